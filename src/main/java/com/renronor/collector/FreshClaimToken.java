/*
 * Prepare mode checks that configuration row 1 is unregistered and idle, the install receipt
 * pending and the version ledger uncommitted, then copies a token from an owner-only file into the
 * empty CLAIM_TOKEN column. Verify mode runs once LPAR_ID and MACHINE_SECRET are filled: it
 * confirms that identity, clears the token, sets RUN_ENABLED to 'N' and rechecks that nothing was
 * committed. Each check throws through require, and main turns any exception into one error line
 * and exit status 3.
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Set;

/**
 * Stores the claim token from a private file into a fresh, unregistered configuration, or verifies
 * after the claim that an identity is present and puts the configuration back on standby.
 */
public final class FreshClaimToken {
    /**
     * Throws with the code string as its message; main prints only the exception's class name, so
     * the code itself is not shown.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Only "US" and "CA" pass, so lowercase or null input throws before toLowerCase runs. The
     * trailing slash lets callers append "claim" or "heartbeat" directly.
     */
    private static String endpoint(String region) {
        require("US".equals(region) || "CA".equals(region), "UNAPPROVED_REGION");
        return "https://" + region.toLowerCase() + "-api.collector-cloud.example/";
    }

    /**
     * An empty result set throws instead of counting as zero.
     */
    private static int count(Connection connection, String sql) throws Exception {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            require(result.next(), "NO_RESULT");
            return result.getInt(1);
        }
    }

    private static char[] readSecret(Path path) throws Exception {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(path), "TOKEN_NOT_REGULAR");
        // The 130-byte ceiling leaves room for a 128-character token plus a line ending, which
        // trim removes below; an empty file fails here.
        require(Files.size(path) > 0 && Files.size(path) <= 130, "TOKEN_FILE_SIZE");
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
        // Owner-only modes such as 0600 pass and 0640 fails; execute bits are not checked.
        require(!permissions.contains(PosixFilePermission.GROUP_READ)
                && !permissions.contains(PosixFilePermission.OTHERS_READ)
                && !permissions.contains(PosixFilePermission.GROUP_WRITE)
                && !permissions.contains(PosixFilePermission.OTHERS_WRITE), "TOKEN_PERMISSIONS");
        // Example: "abc_123" plus a newline is 8 bytes, trims to 7 characters and matches; an
        // inner space fails the pattern.
        String secret = new String(Files.readAllBytes(path), StandardCharsets.US_ASCII).trim();
        require(secret.matches("[A-Za-z0-9_-]{1,128}"), "INVALID_TOKEN_FORMAT");
        return secret.toCharArray();
    }

    /**
     * Returns true only when exactly one row matches every unregistered marker together with the
     * approved region and its two derived URLs, so zero or several matches both give false.
     */
    private static boolean fresh(Connection connection, String region) throws Exception {
        String base = endpoint(region);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND REGION=? AND CLAIM_URL=? "
                        + "AND HEARTBEAT_URL=? AND LPAR_ID='' AND MACHINE_SECRET='' "
                        + "AND AGENT_VERSION='BASE_PENDING' AND RUN_ENABLED='N' AND CLAIM_TOKEN=''")) {
            statement.setString(1, region);
            statement.setString(2, base + "claim");
            statement.setString(3, base + "heartbeat");
            try (ResultSet result = statement.executeQuery()) {
                require(result.next(), "CONFIG_QUERY_EMPTY");
                return result.getInt(1) == 1;
            }
        }
    }

    /**
     * The three database checks run before the token file is read, so a wrong state fails without
     * touching the secret.
     */
    private static void prepare(Connection connection, Path secretFile, String region) throws Exception {
        require(fresh(connection, region), "NOT_FRESH_UNREGISTERED_CONFIG");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND READY='N' "
                + "AND \"VERSION\"='BASE_PENDING'") == 1, "INSTALL_RECEIPT_NOT_PENDING");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND STATUS='UNKNOWN'") == 1,
                "VERSION_NOT_UNKNOWN");
        char[] secret = readSecret(secretFile);
        // Repeating the empty-field conditions makes a row changed since the fresh check match
        // nothing, and the resulting count of zero fails the step.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE PMIAGENT.PMICFG SET CLAIM_TOKEN=?, UPDATED_AT=CURRENT_TIMESTAMP "
                        + "WHERE CFG_ID=1 AND CLAIM_TOKEN='' AND LPAR_ID='' AND MACHINE_SECRET='' "
                        + "AND RUN_ENABLED='N'")) {
            statement.setString(1, new String(secret));
            require(statement.executeUpdate() == 1, "CLAIM_PREPARE_NOT_SINGLETON");
        } finally {
            // Clears the token array whether or not the update succeeded.
            Arrays.fill(secret, '\0');
        }
        System.out.println("PMI_FRESH_CLAIM_TOKEN_PREPARED:PRIVATE:NO_CLOUD_CONTACT");
    }

    /**
     * Identity counts as present when LPAR_ID and MACHINE_SECRET are non-blank after TRIM on the
     * row matching the approved endpoint.
     */
    private static void verify(Connection connection, String region) throws Exception {
        String base = endpoint(region);
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND REGION=? AND CLAIM_URL=? "
                        + "AND HEARTBEAT_URL=? AND LENGTH(TRIM(LPAR_ID))>0 "
                        + "AND LENGTH(TRIM(MACHINE_SECRET))>0")) {
            statement.setString(1, region);
            statement.setString(2, base + "claim");
            statement.setString(3, base + "heartbeat");
            try (ResultSet result = statement.executeQuery()) {
                require(result.next() && result.getInt(1) == 1, "CLAIM_IDENTITY_NOT_VERIFIED");
            }
        }
        // A ledger that is already committed stops verification before the configuration changes.
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND STATUS='UNKNOWN'") == 1,
                "VERSION_WAS_COMMITTED_EARLY");
        // Uses the same conditions as the identity check, so only that row changes; any count
        // other than one throws.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE PMIAGENT.PMICFG SET RUN_ENABLED='N',CLAIM_TOKEN='',"
                        + "UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1 AND REGION=? AND CLAIM_URL=? "
                        + "AND HEARTBEAT_URL=? AND LENGTH(TRIM(LPAR_ID))>0 "
                        + "AND LENGTH(TRIM(MACHINE_SECRET))>0")) {
            statement.setString(1, region);
            statement.setString(2, base + "claim");
            statement.setString(3, base + "heartbeat");
            require(statement.executeUpdate() == 1, "POST_CLAIM_STANDBY_FAILED");
        }
        // These rereads confirm the end state: no token, not enabled, receipt not ready and ledger
        // still UNKNOWN.
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
                + "AND CLAIM_TOKEN='' AND RUN_ENABLED='N'") == 1, "TOKEN_OR_RUNNING_STATE_REMAINS");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND READY='N'") == 1,
                "INSTALLED_BASELINE_PREMATURE");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 "
                + "AND STATUS='UNKNOWN'") == 1, "VERSION_WAS_COMMITTED_EARLY");
        System.out.println("PMI_FRESH_CLAIM_VERIFIED:IDENTITY_PRESENT:BASE_NOT_COMMITTED");
    }

    /**
     * "--self-test" alone checks both endpoints without a database. Otherwise the mode, token path
     * and region are all required, though only prepare reads the path.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 1 && "--self-test".equals(args[0])) {
                require(endpoint("CA").equals("https://ca-api.collector-cloud.example/"), "SELFTEST_CA");
                require(endpoint("US").equals("https://us-api.collector-cloud.example/"), "SELFTEST_US");
                System.out.println("PMI_FRESH_CLAIM_SELFTEST_OK:NO_DATABASE_OR_CLOUD");
                return;
            }
            require(args.length == 3 && ("--prepare".equals(args[0])
                    || "--verify".equals(args[0])), "INVALID_ARGUMENTS");
            // Rejects a bad region before any connection is opened.
            endpoint(args[2]);
            try (Connection connection = Main.local()) {
                if ("--prepare".equals(args[0])) {
                    prepare(connection, Paths.get(args[1]), args[2]);
                } else {
                    verify(connection, args[2]);
                }
            }
        } catch (Exception exception) {
            System.err.println("PMI_FRESH_CLAIM_BLOCKED:" + exception.getClass().getSimpleName());
            System.exit(3);
        }
    }
}
