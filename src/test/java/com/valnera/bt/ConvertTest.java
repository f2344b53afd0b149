/*
 * Plain JUnit checks of Convert's static helpers. They cover hex formatting, decoding a name split
 * over two notices, and producing colon-separated addresses.
 */
package com.valnera.bt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Convert's rules for the chair's packets. */
public class ConvertTest {
    @Test
    public void hexKeepsHighBitBytesPositive() {
        // Bytes 0x80 and 0xff are negative as Java bytes but must still print as two uppercase
        // digits each, with no separators.
        assertEquals("80FF0A", Convert.bytesToHexString(new byte[]{(byte) 0x80, (byte) 0xff, 0x0a}));
    }

    @Test
    public void nameSplitOverTwoPacketsDecodes() {
        // "摇椅A" as UTF-16BE, cut inside 椅, NUL padding at the end
        String first = Convert.bytesToHexString(new byte[]{0x0c, 0x01, 0x00, 0x01, 0x64, 0x47, 0x69});
        String last = Convert.bytesToHexString(new byte[]{0x0c, 0x01, 0x00, 0x00, 0x05, 0x00, 0x41, 0x00, 0x00});
        // substring(8) drops the first four bytes, eight hex digits, of each packet. The bodies
        // are then joined and lowercased before decoding.
        String buffer = (first.substring(8) + last.substring(8)).toLowerCase();
        assertEquals("摇椅A", Convert.unicodeToString(Convert.notice2unicode(buffer)));
    }

    @Test
    public void reportedAudioAddressIsUsedForA2dp() {
        assertEquals("A1:B2:C3:D4:E5:F6", Convert.valueToAddress("a1b2c3d4e5f6"));
        // bleToA2dp returns the address last given to valueToAddress, not one derived from its
        // argument, so these two asserts must stay in this order.
        assertEquals("A1:B2:C3:D4:E5:F6", Convert.bleToA2dp("11:22:33:44:55:66"));
    }
}
