package app.util;

public class HexUtils {

    @SuppressWarnings("SpellCheckingInspection")
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lowercase, two digits per byte. For example, {0x0A, (byte) 0xFF} gives "0aff". A null array
     * throws NullPointerException.
     */
    public static String toHex(byte[] bytes) {
        return encodeHex(bytes, 0, bytes.length, HEX_DIGITS);
    }

    /**
     * Encode binary data into hexadecimal digits, from the start <code>index</code> up to the
     * end position <code>length</code>, using a specific array of digits.
     *
     * @param data     the source data to be encoded.
     * @param index    the start index of the data to be encoded.
     * @param length   the end index (exclusive) of the data to be encoded, capped at the data length.
     * @param toDigits the digits used to hexadecimal encoding.
     * @return Returns the hexadecimal digitized data.
     */
    public static String encodeHex(final byte[] data, final int index, final int length, final char[] toDigits) {
        // length is an end index, not a count. This check runs before length is capped to the data
        // size.
        if (index > length) {
            throw new IllegalArgumentException();
        }

        final int l = data.length;

        if (index < 0 || index > l) {
            throw new ArrayIndexOutOfBoundsException();
        }

        if (toDigits.length != 16) {
            throw new IllegalArgumentException();
        }

        // Example: 4 bytes, index 1, length 10. The end is capped at 4, so len is 3 and the result
        // has six digits.
        final int len = (length > l ? l : length) - index;
        final StringBuilder StringBuilder = new StringBuilder(len << 1);

        for (int i = index; i < len + index; i++) {
            // Masking before the unsigned shift keeps the sign-extended byte within 0..15.
            StringBuilder.append(toDigits[(0xF0 & data[i]) >>> 4]).append(toDigits[0x0F & data[i]]);
        }

        return StringBuilder.toString();
    }
}
