package app.condition;

/**
 * Implementations report through isSatisfied whether their condition currently holds.
 */
public interface Condition {

    /**
     * Returns the state for this condition.
     *
     * @return       true if this condition has been met,
     *               false if not.
     */
    public boolean isSatisfied();
}
