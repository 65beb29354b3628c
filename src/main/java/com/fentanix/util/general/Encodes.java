/*
 * Thin wrapper over commons-codec Hex: encoding gives two lowercase characters per byte, so {0x0A,
 * 0xFF} becomes "0aff".
 */
package com.fentanix.util.general;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 编码工具
 */
public class Encodes {

    /**
     * Hex编码，小写
     */
    public static String encodeHex(byte[] input) {
        return Hex.encodeHexString(input);
    }

    /**
     * Hex解码
     */
    public static byte[] decodeHex(String input) {
        try {
            return Hex.decodeHex(input);
        } catch (DecoderException e) {
            // Odd-length input or non-hex characters surface as an unchecked
            // IllegalArgumentException, so callers need no checked handling.
            throw new IllegalArgumentException(e);
        }
    }
}
