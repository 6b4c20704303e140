// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.Store;

/** SQL on the store's database. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new DataSet(Store.query(sql.getSql(), sql.getParams()));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Store.execute(sql, params.get(i));
        }
        return counts;
    }
}
