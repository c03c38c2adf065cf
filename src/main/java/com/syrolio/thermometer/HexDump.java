package com.syrolio.thermometer;

/**
 * Hex conversions for characteristic values: upper-case, two digits a byte.
 */
public class HexDump {

    /**
     * The value's bytes, big-endian, with leading zero bytes left out but at least one byte kept:
     * 0x43 gives "43", 5 gives "05", 300 gives "012C".
     */
    public static String toHexString(int value) {
        int bytes = 4;
        while (bytes > 1 && (value >>> ((bytes - 1) * 8)) == 0) {
            bytes--;
        }
        StringBuilder stringBuilder = new StringBuilder(bytes * 2);
        for (int i = bytes - 1; i >= 0; i--) {
            stringBuilder.append(String.format("%02X", (value >>> (i * 8)) & 0xFF));
        }
        return stringBuilder.toString();
    }

    /**
     * Two digits a byte with no separator, the form hexStringToByteArray reads back.
     */
    public static String toHexString(byte[] array) {
        StringBuilder stringBuilder = new StringBuilder(array.length * 2);
        for (byte b : array) {
            stringBuilder.append(String.format("%02X", b));
        }
        return stringBuilder.toString();
    }

    /**
     * Two digits a byte, separated by spaces, for the log.
     */
    public static String createString(byte[] array) {
        StringBuilder stringBuilder = new StringBuilder(array.length * 3);
        for (byte b : array) {
            stringBuilder.append(String.format("%02X ", b));
        }
        return stringBuilder.toString().trim();
    }

    /**
     * Two hex digits make one byte, high nibble first; an odd length leaves the last digit unused.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
