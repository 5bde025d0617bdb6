/*
 * Object whose equals and hashCode always throw NullPointerException via throw null.
 */
package melvinor;

public final class ThrowingKey {

    @Override
    public final boolean equals(Object obj) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }

}
