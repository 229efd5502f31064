package com.atlassian.ratelimit.redis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Helper functions for working with Redis
 */
final class RedisUtils {
    private RedisUtils() {
    }

    /**
     * Gives the SHA-1 digest that Redis uses to identify a loaded script.
     *
     * @param text the script
     * @return the lower-case hex SHA-1 of the UTF-8 bytes of {@code text}
     */
    @Nonnull
    static String sha1Hex(@Nonnull final String text) {
        try {
            // Every Java platform must provide SHA-1, so the catch below should never be reached.
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // HexFormat.of() gives lower-case digits, the form Redis uses for script digests. A
            // null text throws NullPointerException.
            return HexFormat.of().formatHex(sha1.digest(Objects.requireNonNull(text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }
}
