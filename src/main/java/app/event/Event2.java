/*
 * Immutable event that pairs a Class token with a payload, both rejected if null at construction.
 * Only the type has a getter; the payload appears only in toString's formatted text.
 */
package app.event;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

public class Event2<T> {
    private final Class<T> type;
    private final T payload;

    public Event2(@NonNull Class<T> type, @NonNull T payload) {
        this.type = Preconditions.checkNotNull(type);
        this.payload = Preconditions.checkNotNull(payload);
    }
    public Class<T> getType() {
        return this.type;
    }
    @NonNull
    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", this.type, this.payload);
    }
}
