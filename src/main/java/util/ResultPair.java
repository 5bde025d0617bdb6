/*
 * An immutable pair with public final fields. Either value may be null.
 */
package util;

/** Two results of one call. */
public final class ResultPair<F, S> {
    public final F first;
    public final S second;

    private ResultPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Lets the compiler infer F and S from the arguments.
     */
    public static <F, S> ResultPair<F, S> create(F first, S second) {
        return new ResultPair<>(first, second);
    }
}
