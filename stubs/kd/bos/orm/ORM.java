// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return new DataSet(Store.rowMaps(entity, selectFields, filters));
    }

    /** A new id from the store's sequence. */
    public long genLongId(String entity) {
        return Store.newId();
    }
}
