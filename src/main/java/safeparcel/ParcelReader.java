/*
 * Rebuilds a SafeParcelable from marshalled bytes, either given directly or taken from an Intent
 * byte-array extra. It loads the bytes into a pooled Parcel and hands that Parcel to the caller's
 * Creator. fromIntent returns null when the extra is missing and otherwise delegates to fromBytes.
 */
package safeparcel;

import com.google.android.gms.common.internal.Preconditions;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelReader {
    public static <T extends SafeParcelable> T fromBytes(byte[] load, Parcelable.Creator<T> creator) {
        Preconditions.checkNotNull(creator);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(load, 0, load.length);
        // Rewinds to offset 0 so the creator reads from the first unmarshalled byte.
        parcel.setDataPosition(0);
        T createFromParcel = creator.createFromParcel(parcel);
        parcel.recycle();
        return createFromParcel;
    }

    public static <T extends SafeParcelable> T fromIntent(Intent intent, String key, Parcelable.Creator<T> creator) {
        byte[] byteArrayExtra = intent.getByteArrayExtra(key);
        if (byteArrayExtra == null) {
            return null;
        }
        return fromBytes(byteArrayExtra, creator);
    }
}
