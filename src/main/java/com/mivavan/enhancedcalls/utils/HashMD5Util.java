/*
 * Hashes a string with MD5 into fixed-width hex.
 */
package com.mivavan.enhancedcalls.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HashMD5Util {

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String EncryptToMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the number positive, and %032x restores the leading zeros BigInteger
            // drops, so a digest starting 0x00 still yields 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
