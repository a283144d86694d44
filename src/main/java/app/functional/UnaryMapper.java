/*
 * Single-method interface mapping one typed argument to a result, so lambdas can implement it.
 */
package app.functional;

public interface UnaryMapper<P1,R> {
    public R map(P1 arg1);
}
