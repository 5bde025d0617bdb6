/*
 * Round-trips objects through Java serialization: serialize writes one object into an in-memory
 * byte array and deserialize reads one object back from such an array. The value's class must be
 * loadable on the reading side, or ClassNotFoundException is thrown.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        return new ObjectInputStream(bis).readObject();
    }

    public static byte[] serialize(Serializable value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ObjectOutputStream(out).writeObject(value);
        return out.toByteArray();
    }
}
