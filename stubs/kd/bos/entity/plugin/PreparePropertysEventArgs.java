// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields a plug-in wants loaded; the stand-in loads whole records. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
