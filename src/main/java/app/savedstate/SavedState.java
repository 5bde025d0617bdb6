/*
 * Saved view state that adds a map from string keys to Bundles on top of the superclass state.
 * writeToParcel writes the superclass state first, then the entry count, then all keys, then all
 * Bundles. The private Parcel constructor reads these back in exactly that order and rebuilds the
 * map entry by entry, so any change to one side must be matched on the other.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class SavedState extends AbsSavedState {

    /**
     * The ClassLoader variant passes the loader on so the superclass can restore nested state,
     * while the plain variant passes null.
     */
    public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.ClassLoaderCreator<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new SavedState(in, loader);
                }

                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in, null);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    public final SimpleArrayMap<String, Bundle> states;

    public SavedState(Parcelable source) {
        super(source);
        states = new SimpleArrayMap<>();
    }

    private SavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        int size = in.readInt();
        // Both arrays are sized from the count read first, because readStringArray and
        // readTypedArray expect an array of exactly the length that was written.
        String[] keys = new String[size];
        in.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        in.readTypedArray(states, Bundle.CREATOR);

        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int size = states.size();
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        // Keys and values are copied by index into parallel arrays, so entry i pairs keys[i] with
        // states[i]. For two entries a and b, the parcel holds 2, then [a, b], then [bundleA,
        // bundleB].
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }
}
