// Stand-in for the host platform's API, written from this project's calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Rows read once in order; copy() gives another pass over the same rows. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    /**
     * Frees nothing here, unlike the platform's close, which releases the data set.
     */
    public void close() {
    }
}
