package com.valnera.bt;

/**
 * Hex, address and Unicode helpers for the chair's BLE packets.
 */
public final class Convert {
    /**
     * Audio (A2DP) address last reported by the chair, as AA:BB:CC:DD:EE:FF; null until reported.
     */
    private static String sAudioAddress = null;

    private Convert() {
    }

    /**
     * Two uppercase hex digits per byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask gives 0..255, e.g. byte -91 becomes "A5".
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Formats 12 hex digits as an Android Bluetooth address (AA:BB:CC:DD:EE:FF) and keeps it as
     * the chair's audio address.
     */
    public static String valueToAddress(String value) {
        StringBuilder sb = new StringBuilder();
        // Expects an even length; "001122334455" becomes "00:11:22:33:44:55".
        for (int i = 0; i < value.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(value, i, i + 2);
        }
        // Static, so it holds for the rest of the process and every call overwrites it.
        sAudioAddress = sb.toString().toUpperCase();
        return sAudioAddress;
    }

    /**
     * The audio address to check for a BLE address: the one the chair reported, if any, otherwise
     * the BLE address itself.
     */
    public static String bleToA2dp(String bleAddress) {
        return sAudioAddress != null ? sAudioAddress : bleAddress;
    }

    /**
     * Turns every four hex digits into a \\uXXXX escape; leftover digits are dropped.
     */
    public static String notice2unicode(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            sb.append("\\u").append(hex, i, i + 4);
        }
        return sb.toString();
    }

    /**
     * Replaces \\uXXXX escapes with their characters; other text is kept. NUL characters (the
     * padding of the last packet) are dropped.
     */
    public static String unicodeToString(String unicode) {
        String[] parts = unicode.split("\\\\u");
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            // Each part must begin with four hex digits, or parseInt or substring throws.
            char c = (char) Integer.parseInt(parts[i].substring(0, 4), 16);
            if (c != 0) {
                sb.append(c);
            }
            sb.append(parts[i].substring(4));
        }
        return sb.toString();
    }
}
