/*
 * Marker interface for Parcelable types read back by ParcelReader, with a shared NULL string
 * constant.
 */
package safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
    public static final String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
