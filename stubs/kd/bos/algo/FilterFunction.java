// Stand-in for the host platform's data-set row predicate.
package kd.bos.algo;

public interface FilterFunction {

    boolean test(Row row);
}
