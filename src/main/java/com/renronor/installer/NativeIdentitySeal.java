/*
 * Reads the configuration row with CFG_ID=1 through the JDBC URL jdbc:db2:*local and requires a
 * non-blank LPAR_ID and MACHINE_SECRET and no second row. It then prints a SHA-256 digest over the
 * six listed column names and their values. Names and values are fed alternately as
 * length-prefixed UTF-8 in a fixed order. Any failure prints an error marker to standard error and
 * exits with status 2.
 */
package com.renronor.installer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public final class NativeIdentitySeal {
    private static final String[] FIELDS = {
        "LPAR_ID", "MACHINE_SECRET", "REGION", "CLAIM_URL", "HEARTBEAT_URL", "MACHINE_SECRET_VERSION"
    };

    private static void require(boolean ok, String code) {
        if (!ok) throw new IllegalStateException(code);
    }

    // Length-prefixed so that adjacent values cannot run into each other in the digest.
    private static void feed(MessageDigest digest, String value) {
        // A null column hashes the same as an empty string.
        if (value == null) value = "";
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // For "REGION" this feeds the four bytes 0,0,0,6 and then the six text bytes.
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static String hex(byte[] bytes) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] output = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 15 is 10,
            // giving 'a', while -85 & 15 is 11, giving 'b'.
            output[i * 2] = alphabet[(bytes[i] >> 4) & 15];
            output[i * 2 + 1] = alphabet[bytes[i] & 15];
        }
        return new String(output);
    }

    public static void main(String[] args) {
        try {
            require(args.length == 1 && "--capture".equals(args[0]), "UNAPPROVED_ACTION");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (Connection connection = DriverManager.getConnection("jdbc:db2:*local");
                 Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(
                     "SELECT LPAR_ID, MACHINE_SECRET, REGION, CLAIM_URL, HEARTBEAT_URL, "
                         + "MACHINE_SECRET_VERSION FROM PMIAGENT.PMICFG WHERE CFG_ID=1")) {
                require(resultSet.next(), "REGISTERED_IDENTITY_MISSING");
                String lpar = resultSet.getString(1);
                String secret = resultSet.getString(2);
                require(lpar != null && lpar.trim().length() > 0 && secret != null
                        && secret.trim().length() > 0, "REGISTERED_IDENTITY_INCOMPLETE");
                // FIELDS must stay in SELECT column order, because FIELDS[i] is paired with column
                // i + 1.
                for (int i = 0; i < FIELDS.length; i++) {
                    feed(digest, FIELDS[i]);
                    feed(digest, resultSet.getString(i + 1));
                }
                // A second row throws after hashing, so the digest is never printed.
                require(!resultSet.next(), "DUPLICATE_IDENTITY");
            }
            System.out.println("PMI_IDENTITY_SHA256|" + hex(digest.digest()));
        } catch (Exception ignored) {
            System.err.println("PMI_IDENTITY_UNVERIFIED");
            // When run through NativeBatchRunner, this exit triggers its shutdown hook, which
            // writes the FAIL receipt.
            System.exit(2);
        }
    }
}
