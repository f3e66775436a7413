/*
 * Stand-in for the business platform's query result set: the rows of one SQL query, read one after another.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements AutoCloseable {

    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
        // the rows are already read into memory; nothing stays open
    }
}
