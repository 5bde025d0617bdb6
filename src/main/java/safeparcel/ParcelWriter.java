/*
 * Serialises fields into a Parcel as headers followed by payloads, each header keyed by a
 * caller-chosen field index. A fixed-size value uses one int holding the index in the low 16 bits
 * and the byte size in the high 16. A variable-size value uses startHeader, which writes the index
 * with 0xffff in the high half plus a placeholder length int; finishHeader later patches that
 * placeholder with the payload length. An object is bracketed by beginObjectHeader and
 * finishObjectHeader. For nullable fields, a null with hasValue false writes nothing, and with
 * hasValue true writes a zero-size header.
 */
package safeparcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {
    /**
     * Writes one element of a Parcelable array or list as a length int followed by its data. The
     * length is unknown until writeToParcel returns, so a placeholder 1 is written first and
     * overwritten in place. Callers write a null element as a bare 0 instead.
     */
    private static void writeNestedParcelable(Parcel out, Parcelable parcelable, int flags) {
        int offset = out.dataPosition();
        out.writeInt(1);
        int startPos = out.dataPosition();
        parcelable.writeToParcel(out, flags);
        int endPos = out.dataPosition();
        // Jumps back to the placeholder, stores the byte count, then returns to the end so later
        // writes append rather than overwrite the element.
        out.setDataPosition(offset);
        out.writeInt(endPos - startPos);
        out.setDataPosition(endPos);
    }

    /**
     * Returns the offset the caller must pass to finishObjectHeader once every field of the object
     * has been written; 20293 is used as this header's field index.
     */
    public static int beginObjectHeader(Parcel out) {
        return startHeader(out, 20293);
    }

    public static void finishObjectHeader(Parcel out, int headerOffset) {
        finishHeader(out, headerOffset);
    }

    /**
     * A boolean takes a 4-byte slot holding 1 or 0, matching the header size of 4.
     */
    public static void writeBoolean(Parcel out, int index, boolean value) {
        writeHeader(out, index, 4);
        out.writeInt(value ? 1 : 0);
    }

    public static void writeBooleanObject(Parcel out, int index, Boolean value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
            }
            return;
        }
        writeHeader(out, index, 4);
        out.writeInt(value.booleanValue() ? 1 : 0);
    }

    public static void writeBundle(Parcel out, int index, Bundle value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeBundle(value);
        finishHeader(out, offset);
    }

    public static void writeByteArray(Parcel out, int index, byte[] value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeByteArray(value);
        finishHeader(out, offset);
    }

    /**
     * The payload is the array count followed by each inner array via writeByteArray, all inside
     * one length-patched header.
     */
    public static void writeByteArrayArray(Parcel out, int index, byte[][] value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        int count = value.length;
        out.writeInt(count);
        for (byte[] arr : value) {
            out.writeByteArray(arr);
        }
        finishHeader(out, offset);
    }

    public static void writeDouble(Parcel out, int index, double value) {
        writeHeader(out, index, 8);
        out.writeDouble(value);
    }

    public static void writeDoubleObject(Parcel out, int index, Double value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        writeHeader(out, index, 8);
        out.writeDouble(value.doubleValue());
    }

    public static void writeIBinder(Parcel out, int index, IBinder value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeStrongBinder(value);
        finishHeader(out, offset);
    }

    public static void writeInt(Parcel out, int index, int value) {
        writeHeader(out, index, 4);
        out.writeInt(value);
    }

    public static void writeIntArray(Parcel out, int index, int[] value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeIntArray(value);
        finishHeader(out, offset);
    }

    public static void writeIntegerObject(Parcel out, int index, Integer value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        writeHeader(out, index, 4);
        out.writeInt(value.intValue());
    }

    public static void writeLong(Parcel out, int index, long value) {
        writeHeader(out, index, 8);
        out.writeLong(value);
    }

    public static void writeLongObject(Parcel out, int index, Long value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        writeHeader(out, index, 8);
        out.writeLong(value.longValue());
    }

    public static void writeParcel(Parcel out, int index, Parcel value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        // Copies the source parcel's whole contents, from 0 to its dataSize, as this field's
        // payload.
        out.appendFrom(value, 0, value.dataSize());
        finishHeader(out, offset);
    }

    public static void writeParcelable(Parcel out, int index, Parcelable value, int flags, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        value.writeToParcel(out, flags);
        finishHeader(out, offset);
    }

    /**
     * A short is widened to an int, so it occupies 4 bytes like the other int-sized fields.
     */
    public static void writeShort(Parcel out, int index, short value) {
        writeHeader(out, index, 4);
        out.writeInt(value);
    }

    public static void writeString(Parcel out, int index, String value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeString(value);
        finishHeader(out, offset);
    }

    public static void writeStringArray(Parcel out, int index, String[] value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeStringArray(value);
        finishHeader(out, offset);
    }

    public static void writeStringList(Parcel out, int index, List<String> value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        out.writeStringList(value);
        finishHeader(out, offset);
    }

    public static <T extends Parcelable> void writeParcelableArray(Parcel out, int index, T[] value, int flags, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        int count = value.length;
        // The count comes first; each element then takes either a 0 for null or a length-prefixed
        // body from writeNestedParcelable.
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            T item = value[i];
            if (item == null) {
                out.writeInt(0);
            } else {
                writeNestedParcelable(out, item, flags);
            }
        }
        finishHeader(out, offset);
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel out, int index, List<T> value, boolean hasValue) {
        if (value == null) {
            if (hasValue) {
                writeHeader(out, index, 0);
                return;
            }
            return;
        }
        int offset = startHeader(out, index);
        int count = value.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            T item = value.get(i);
            if (item == null) {
                out.writeInt(0);
            } else {
                // Unlike writeParcelableArray, list elements are always written with flags 0.
                writeNestedParcelable(out, item, 0);
            }
        }
        finishHeader(out, offset);
    }

    // Writes a header whose size slot is filled in later by finishHeader.
    private static int startHeader(Parcel out, int index) {
        // The 0xffff high half stands in for the size field, and the real length follows in the
        // next int. The returned position is where the payload starts. Example: at position 0 with
        // index 5 it writes 0xffff0005 and 0, then returns 8.
        out.writeInt(index | 0xffff0000);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void finishHeader(Parcel out, int offset) {
        int end = out.dataPosition();
        // The placeholder sits in the 4 bytes just before the payload start. Continuing the
        // example, a payload ending at 28 stores 20 at position 4, and the position goes back to
        // 28.
        out.setDataPosition(offset - 4);
        out.writeInt(end - offset);
        out.setDataPosition(end);
    }

    private static void writeHeader(Parcel out, int index, int size) {
        // The index must fit in 16 bits or it would spill into the size bits. Example: index 3
        // with size 4 gives 0x00040003.
        out.writeInt(index | (size << 16));
    }
}
