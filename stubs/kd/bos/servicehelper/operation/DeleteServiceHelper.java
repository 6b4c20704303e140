// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    /** Deletes the matching records with their entry rows; gives the count. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.select(entity, filters)) {
            Store.delete(entity, obj.getPkValue());
            count++;
        }
        return count;
    }
}
