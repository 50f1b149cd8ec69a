/*
 * Hashes text with SHA-256 over its UTF-8 bytes and returns the digest in lowercase hex.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Digests of the collector's stored runtime text. */
final class RuntimeStore {
    private RuntimeStore() {}

    /** The SHA-256 of the UTF-8 text as 64 lowercase hex characters. */
    static String digest(String text) throws Exception {
        StringBuilder out = new StringBuilder(64);
        // b & 0xff makes each byte 0 to 255, so it prints as exactly two digits (-1 as ff), and 32
        // bytes give 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
