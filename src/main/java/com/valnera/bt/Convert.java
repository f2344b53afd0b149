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
     * Two uppercase hex digits per byte; null gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes == null) {
            return sb.toString();
        }
        for (byte b : bytes) {
            int v = b & 0xff;
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Formats 12 hex digits as an Android Bluetooth address (AA:BB:CC:DD:EE:FF) and keeps it as
     * the chair's audio address. Anything else is ignored and gives null.
     */
    public static String valueToAddress(String value) {
        if (value == null || value.length() != 12) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (Character.digit(value.charAt(i), 16) < 0 || Character.digit(value.charAt(i + 1), 16) < 0) {
                return null;
            }
            if (i > 0) {
                sb.append(':');
            }
            sb.append(value.substring(i, i + 2).toUpperCase());
        }
        sAudioAddress = sb.toString();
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
        if (hex == null) {
            return sb.toString();
        }
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            sb.append("\\u").append(hex, i, i + 4);
        }
        return sb.toString();
    }

    /**
     * Replaces \\uXXXX escapes with their characters; other text is kept. NUL characters
     * (padding) are dropped.
     */
    public static String unicodeToString(String unicode) {
        StringBuilder sb = new StringBuilder();
        if (unicode == null) {
            return sb.toString();
        }
        int i = 0;
        while (i < unicode.length()) {
            if (i + 6 <= unicode.length() && unicode.charAt(i) == '\\' && unicode.charAt(i + 1) == 'u') {
                int c = 0;
                boolean isHex = true;
                for (int j = i + 2; j < i + 6; j++) {
                    int d = Character.digit(unicode.charAt(j), 16);
                    if (d < 0) {
                        isHex = false;
                        break;
                    }
                    c = c * 16 + d;
                }
                if (isHex) {
                    if (c != 0) {
                        sb.append((char) c);
                    }
                    i += 6;
                    continue;
                }
            }
            sb.append(unicode.charAt(i));
            i++;
        }
        return sb.toString();
    }
}
