// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    /** Inserts new records and updates stored ones; gives the records. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }
}
