package com.st.vcbp;

/**
 * Static methods to convert data.
 */
public final class DataUtil {

    /**
     * Pack a string of hex digits into bytes, two digits a byte: "0A1F" gives 0x0A 0x1F.
     * @param hex string of an even number of hex digits
     * @return the packed bytes
     */
    public static byte[] stringToCompressedByteArray(String hex) {
        // An odd trailing digit is dropped, so "0A1" gives one byte; a non-hex pair throws
        // NumberFormatException.
        byte[] out = new byte[hex.length() / 2];
        for (short i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
