/*
 * Single-method interface combining two typed arguments into one result, so lambdas can implement
 * it.
 */
package app.functional;

public interface BinaryMapper<P1,P2,R> {
    public R combine(P1 arg1, P2 arg2);
}
