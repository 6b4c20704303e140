// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters).isEmpty();
    }

    /** Rows holding the selected fields, references as ids. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.rows(entity, selectFields, filters);
    }
}
