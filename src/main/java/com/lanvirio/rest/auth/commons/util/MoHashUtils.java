package com.lanvirio.rest.auth.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;

/**
 * Salts and one-way hashes for API keys.
 */
public class MoHashUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new random salt: 16 random bytes as base64 text.
     */
    public static String createSalt() {
        // Sixteen bytes give 24 base64 characters, the last two being "==" padding.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /**
     * SHA-256 of the salt followed by the key (UTF-8), as lower-case hex. The same key and salt
     * always give the same text.
     */
    public static String hash(String key, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is fed in before the key. Swapping the order changes every hash, and stored
            // hashes would no longer match.
            digest.update(salt);
            return Hex.encodeHexString(digest.digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
