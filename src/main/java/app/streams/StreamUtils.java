/*
 * Reads a whole InputStream into one byte array by filling a queue of growing chunks and joining
 * them once end of stream is seen, with the total capped at maxArraySize. A discarding
 * OutputStream is also kept, whose array writes still validate their arguments.
 */
package app.streams;

import com.google.common.math.IntMath;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public final class StreamUtils {
    /**
     * Drops every byte; the array overloads still throw for a null array or for an offset and
     * length that fall outside it.
     */
    private static final OutputStream nullStream = new OutputStream() {
        @Override
        public String toString() {
            return "ByteStreams.nullOutputStream()";
        }

        @Override
        public void write(int value) {
        }

        @Override
        public void write(byte[] bytes) {
            Preconditions.checkNotNull(bytes);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            Preconditions.checkNotNull(bytes);
            Preconditions.checkPositionIndexes(offset, offset + length, bytes.length);
        }
    };

    // Joins the queued chunks into one array of the given total length.
    private static byte[] concatChunks(Queue<byte[]> queue, int totalLength) {
        if (queue.isEmpty()) {
            return new byte[0];
        }
        byte[] first = queue.remove();
        // A first chunk that already holds exactly totalLength bytes is returned without copying.
        if (first.length == totalLength) {
            return first;
        }
        int remaining = totalLength - first.length;
        // copyOf keeps the first chunk's bytes and pads to totalLength, and later chunks fill the
        // rest, the last one only partly. Example: 300 bytes read into chunks of 128 and 512 gives
        // a 300-byte copy, then 172 bytes from the second chunk at offset 128. For an empty stream
        // totalLength is 0, so remaining is negative and copyOf returns an empty array.
        byte[] result = Arrays.copyOf(first, totalLength);
        while (remaining > 0) {
            byte[] chunk = queue.remove();
            int count = Math.min(remaining, chunk.length);
            System.arraycopy(chunk, 0, result, totalLength - remaining, count);
            remaining -= count;
        }
        return result;
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        Preconditions.checkNotNull(inputStream);
        return readChunks(inputStream, new ArrayDeque(20), 0);
    }

    private static byte[] readChunks(InputStream inputStream, Queue<byte[]> queue, int totalLength) throws IOException {
        int maxArraySize = 2147483639;
        // With totalLength 0 the first chunk is max(128, 0) = 128 bytes; sizes then grow fourfold
        // while below 4096 and double after that: 128, 512, 2048, 8192, 16384.
        int bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLength) * 2));
        while (totalLength < 2147483639) {
            // Never asks for more bytes than would push the total past maxArraySize.
            int chunkSize = Math.min(bufferSize, 2147483639 - totalLength);
            byte[] chunk = new byte[chunkSize];
            queue.add(chunk);
            int offset = 0;
            while (offset < chunkSize) {
                // read may return fewer bytes than requested, so each chunk is filled in a loop;
                // -1 ends reading with the bytes counted so far.
                int read = inputStream.read(chunk, offset, chunkSize - offset);
                if (read == -1) {
                    return concatChunks(queue, totalLength);
                }
                offset += read;
                totalLength += read;
            }
            bufferSize = IntMath.saturatedMultiply(bufferSize, bufferSize < 4096 ? 4 : 2);
        }
        // At the cap one extra byte is probed: end of stream means the input fit exactly,
        // otherwise it cannot fit in a single array.
        if (inputStream.read() == -1) {
            return concatChunks(queue, maxArraySize);
        }
        throw new OutOfMemoryError("input is too large to fit in a byte array");
    }
}
