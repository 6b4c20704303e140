// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A record of an operation's batch, with its place in the batch. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
