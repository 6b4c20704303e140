// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity;

import kd.bos.standin.Schema;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Schema.get(name);
    }
}
