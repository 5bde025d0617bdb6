/*
 * Turns a Serializable object into a byte array with Java object serialization and reads such an
 * array back; the two methods work as a pair.
 */
package com.draratro.snei.np.android.sso.share.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

    public static byte[] serialize(final Serializable src) throws IOException {
        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(byteOutputStream);

        out.writeObject(src);

        final byte[] dst = byteOutputStream.toByteArray();

        return dst;
    }

    /**
     * Returns Object, so callers cast the result; ClassNotFoundException arises when the
     * serialized class is not on the classpath.
     */
    public static Object deserialize(final byte[] src) throws IOException, ClassNotFoundException {
        final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(src);
        final ObjectInputStream in = new ObjectInputStream(byteInputStream);
        final Object dst = in.readObject();

        return dst;
    }

}
