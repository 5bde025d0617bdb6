/*
 * Serves as the single memberless Creator implementation that every result type assigns to its
 * CREATOR field.
 */
package app.result2;

public final class ResultCreator implements BaseResult.Creator {
}
