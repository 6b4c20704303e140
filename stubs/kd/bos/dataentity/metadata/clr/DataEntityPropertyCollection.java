// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, each once, found by name or by a second name (alias). */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public void add(String name, IDataEntityProperty property) {
        if (!contains(property)) {
            add(property);
        }
        byName.put(name, property);
    }
}
