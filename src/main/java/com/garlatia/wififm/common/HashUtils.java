/*
 * Hashes text with SHA-256 and returns the digest as lowercase hex.
 */
package com.garlatia.wififm.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * @return the SHA-256 digest of the text's UTF-8 bytes, as 64 hex digits
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            // Sign 1 reads the bytes as a positive number. %064x pads with leading zeros, so a
            // digest that starts with zero bytes still gives 64 digits.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
