/*
 * Renders bytes as lowercase hex text, two digits per byte, for logging frames and replies.
 */
package com.torderel.codec;

public class ByteUtil {
    public static String toHex(byte[] buff) {
        StringBuilder sb = new StringBuilder();
        String tempHex;
        for (byte b : buff) {
            tempHex = Integer.toHexString(b & 0x000000ff);
            // Pads single-digit values, so a byte of 10 gives "0a" rather than "a".
            if (tempHex.length() < 2) tempHex = "0" + tempHex;
            sb.append(tempHex);
        }
        return sb.toString();
    }

    public static String toHex(byte[] buff, int from, int to) {
        // Both ends of the range are inclusive, so from=4 and to=9 copies six bytes.
        byte[] tempBuf = new byte[to - from + 1];
        System.arraycopy(buff, from, tempBuf, 0, tempBuf.length);
        return toHex(tempBuf);
    }
}
