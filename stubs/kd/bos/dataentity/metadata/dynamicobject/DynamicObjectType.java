// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a record or of an entry row: its name, table and properties. */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String table;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        property.ordinal = properties.size();
        properties.add(property.getName(), property);
    }

    public void addAlias(String alias, String name) {
        properties.add(alias, properties.get(name));
    }
}
