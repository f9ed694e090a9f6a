// Stand-in for the host platform's data set: an in-memory list of flat rows.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet filter(FilterFunction function) {
        return new DataSet(rows.stream().filter(function::test).collect(Collectors.toList()));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    /**
     * Closing does nothing in this stub, while the platform's data set frees its query resources
     * here.
     */
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }
}
