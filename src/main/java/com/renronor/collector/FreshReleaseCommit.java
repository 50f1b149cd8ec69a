/*
 * Release state for a registered installation lives in three singleton rows: the version ledger,
 * the install receipt and configuration row 1. Each action guards its writes with counts on those
 * rows. While the ledger is UNKNOWN and the receipt BASE_PENDING, enable and disable toggle
 * RUN_ENABLED. Commit needs RUN_ENABLED='Y'; it writes the version into the receipt, the
 * configuration and the ledger in that order, then runs verify. Recover returns the receipt and
 * configuration to BASE_PENDING while the ledger is still UNKNOWN. Once the ledger is COMMITTED,
 * every action except verify and self-test fails its first check.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Enables, disables, commits, verifies or recovers the release state of a freshly registered
 * installation in the local database.
 */
public final class FreshReleaseCommit {
    /**
     * Throws IllegalStateException carrying the code; main prints only the class name.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * An empty result set throws instead of counting as zero.
     */
    private static int count(Connection connection, String sql) throws Exception {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            require(result.next(), "COUNT_RESULT_MISSING");
            return result.getInt(1);
        }
    }

    /**
     * Same as count, but binds one string to the single placeholder.
     */
    private static int countParam(Connection connection, String sql, String value) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet result = statement.executeQuery()) {
                require(result.next(), "COUNT_RESULT_MISSING");
                return result.getInt(1);
            }
        }
    }

    /**
     * Binds values in order to placeholders 1, 2 and so on, and returns the affected row count,
     * which callers compare with 1 except in recover.
     */
    private static int update(Connection connection, String sql, String... values)
            throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < values.length; index++) {
                statement.setString(index + 1, values[index]);
            }
            return statement.executeUpdate();
        }
    }

    /**
     * Precondition shared by enable, disable and commit: ledger UNKNOWN, receipt BASE_PENDING and
     * not ready, and configuration holding an identity, no claim token and AGENT_VERSION still
     * BASE_PENDING.
     */
    private static void initial(Connection connection) throws Exception {
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 "
                + "AND STATUS='UNKNOWN'") == 1, "UNCOMMITTED_VERSION_REQUIRED");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 "
                + "AND READY='N' AND \"VERSION\"='BASE_PENDING'") == 1, "FRESH_RECEIPT_REQUIRED");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
                + "AND CLAIM_TOKEN='' AND LENGTH(TRIM(LPAR_ID))>0 "
                + "AND LENGTH(TRIM(MACHINE_SECRET))>0 "
                + "AND AGENT_VERSION='BASE_PENDING'") == 1, "REGISTERED_UNCOMMITTED_CONFIG_REQUIRED");
    }

    /**
     * The WHERE clause requires RUN_ENABLED='N', so enabling a row that is already enabled updates
     * nothing and fails.
     */
    private static void enable(Connection connection) throws Exception {
        initial(connection);
        require(update(connection, "UPDATE PMIAGENT.PMICFG SET RUN_ENABLED='Y',"
                        + "LAST_SUCCESS_AT=NULL,UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1 "
                        + "AND RUN_ENABLED='N'") == 1,
                "FRESH_ENABLE_FAILED");
    }

    /**
     * The WHERE clause has no RUN_ENABLED condition, so disabling a row that is already disabled
     * still counts one update and succeeds.
     */
    private static void disable(Connection connection) throws Exception {
        initial(connection);
        require(update(connection, "UPDATE PMIAGENT.PMICFG SET RUN_ENABLED='N',"
                        + "UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1") == 1,
                "FRESH_DISABLE_FAILED");
    }

    /**
     * With auto-commit on, each update persists on its own. A failure partway can leave the
     * receipt or configuration at the new version while the ledger stays UNKNOWN, which is the
     * state recover accepts.
     */
    private static void commit(Connection connection, String version, String releaseId, String manifestSha256)
            throws Exception {
        initial(connection);
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
                + "AND RUN_ENABLED='Y'") == 1, "RUN_ENABLED_REQUIRED");
        require(update(connection, "UPDATE PMIAGENT.PMICINST SET \"VERSION\"=?,READY='Y' "
                        + "WHERE ID=1 AND \"VERSION\"='BASE_PENDING' AND READY='N'",
                version) == 1,
                "INSTALL_RECEIPT_NOT_UPDATED");
        require(update(connection, "UPDATE PMIAGENT.PMICFG SET AGENT_VERSION=?,"
                        + "UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1 "
                        + "AND AGENT_VERSION='BASE_PENDING' AND RUN_ENABLED='Y'", version) == 1,
                "CONFIG_VERSION_NOT_UPDATED");
        // The ledger is written last, so STATUS='COMMITTED' appears only after the receipt and
        // configuration already carry the version.
        require(update(connection, "UPDATE PMIAGENT.PMIVERSION SET \"VERSION\"=?,RELEASE_ID=?,"
                        + "MANIFEST_SHA256=?,INSTALLED_AT=CURRENT_TIMESTAMP,STATUS='COMMITTED' "
                        + "WHERE ID=1 AND STATUS='UNKNOWN'", version, releaseId, manifestSha256) == 1,
                "VERSION_LEDGER_NOT_UPDATED");
        // Re-reads all three rows with the supplied values as a final check.
        verify(connection, version, releaseId, manifestSha256);
    }

    /**
     * Each row may hold BASE_PENDING or the given version, which covers every point where commit
     * could have stopped before the ledger update.
     */
    private static void recover(Connection connection, String version, String releaseId,
            String manifestSha256) throws Exception {
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 "
                + "AND STATUS='UNKNOWN'") == 1, "RECOVERY_REQUIRES_UNCOMMITTED_LEDGER");
        require(countParam(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 "
                + "AND \"VERSION\" IN ('BASE_PENDING',?) AND READY IN ('N','Y')", version) == 1,
                "RECOVERY_INSTALL_VERSION_UNKNOWN");
        require(countParam(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
                + "AND AGENT_VERSION IN ('BASE_PENDING',?) AND CLAIM_TOKEN='' "
                + "AND LENGTH(TRIM(LPAR_ID))>0 AND LENGTH(TRIM(MACHINE_SECRET))>0", version) == 1,
                "RECOVERY_CONFIG_VERSION_UNKNOWN");
        // These updates are not count-checked because a row already at BASE_PENDING matches
        // nothing. For example, a receipt at "1.2.3" and a configuration at BASE_PENDING give zero
        // and one updated rows, and the counts below confirm that both end at BASE_PENDING.
        update(connection, "UPDATE PMIAGENT.PMICFG SET AGENT_VERSION='BASE_PENDING',"
                + "UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1 AND AGENT_VERSION=?", version);
        update(connection, "UPDATE PMIAGENT.PMICINST SET \"VERSION\"='BASE_PENDING',READY='N' "
                + "WHERE ID=1 AND \"VERSION\"=?", version);
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 "
                + "AND AGENT_VERSION='BASE_PENDING'") == 1, "RECOVERY_CONFIG_NOT_RESTORED");
        require(count(connection, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 "
                + "AND \"VERSION\"='BASE_PENDING' AND READY='N'") == 1,
                "RECOVERY_INSTALL_NOT_RESTORED");
    }

    /**
     * Passes only when the ledger, receipt and configuration all carry the given version. The
     * ledger must also match the release ID and digest, the receipt must be ready, and the
     * configuration must be enabled with an identity and no token.
     */
    private static void verify(Connection connection, String version, String releaseId,
            String manifestSha256) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND \"VERSION\"=? "
                        + "AND RELEASE_ID=? AND MANIFEST_SHA256=? AND STATUS='COMMITTED'")) {
            statement.setString(1, version);
            statement.setString(2, releaseId);
            statement.setString(3, manifestSha256);
            try (ResultSet result = statement.executeQuery()) {
                require(result.next() && result.getInt(1) == 1, "SIGNED_VERSION_COMMIT_NOT_VERIFIED");
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND \"VERSION\"=? AND READY='Y'")) {
            statement.setString(1, version);
            try (ResultSet result = statement.executeQuery()) {
                require(result.next() && result.getInt(1) == 1, "INSTALL_RECEIPT_NOT_VERIFIED");
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND AGENT_VERSION=? "
                        + "AND RUN_ENABLED='Y' AND CLAIM_TOKEN='' "
                        + "AND LENGTH(TRIM(LPAR_ID))>0 AND LENGTH(TRIM(MACHINE_SECRET))>0")) {
            statement.setString(1, version);
            try (ResultSet result = statement.executeQuery()) {
                require(result.next() && result.getInt(1) == 1, "RUNNING_CONFIG_NOT_VERIFIED");
            }
        }
    }

    public static void main(String[] args) {
        try {
            require(args.length > 0, "ACTION_REQUIRED");
            String action = args[0];
            // "--self-test" takes no other argument and opens no database.
            if ("--self-test".equals(action)) {
                require(args.length == 1, "UNAPPROVED_ARGS");
                System.out.println("PMI_FRESH_RELEASE_COMMIT_SELF_TEST_OK");
                return;
            }
            require("--enable".equals(action) || "--disable".equals(action)
                    || "--commit".equals(action) || "--verify".equals(action)
                    || "--recover".equals(action), "UNAPPROVED_ACTION");
            if ("--commit".equals(action) || "--verify".equals(action)
                    || "--recover".equals(action)) {
                require(args.length == 4, "RELEASE_FIELDS_REQUIRED");
                // Example: "1.4.10" matches three dot-separated numbers, and the 16-character cap
                // bounds long numbers. The digest below must be 64 lowercase hex characters, the
                // length of a SHA-256 hex string, so uppercase hex fails.
                require(args[1].matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                                && args[1].length() <= 16, "INVALID_VERSION");
                // Release IDs are 8 to 100 letters, digits, underscores or hyphens.
                require(args[2].matches("[A-Za-z0-9_-]{8,100}"), "INVALID_RELEASE_ID");
                require(args[3].matches("[a-f0-9]{64}"), "INVALID_MANIFEST_DIGEST");
            } else {
                require(args.length == 1, "UNEXPECTED_RELEASE_ARGS");
            }
            try (Connection connection = Main.local()) {
                // Auto-commit commits each statement as it completes, so there is no rollback
                // across the steps of an action.
                connection.setAutoCommit(true);
                connection.setTransactionIsolation(Connection.TRANSACTION_NONE);
                if ("--enable".equals(action)) {
                    enable(connection);
                } else if ("--disable".equals(action)) {
                    disable(connection);
                } else if ("--commit".equals(action)) {
                    commit(connection, args[1], args[2], args[3]);
                } else if ("--recover".equals(action)) {
                    recover(connection, args[1], args[2], args[3]);
                } else {
                    verify(connection, args[1], args[2], args[3]);
                }
            }
            // Reached only if the action returned normally; "--commit" prints COMMIT after the
            // leading dashes are stripped.
            System.out.println("PMI_FRESH_RELEASE_ACTION_VERIFIED:" + action.substring(2).toUpperCase());
        } catch (Exception exception) {
            // Any failure, including a require code, prints only the exception's simple class name
            // and exits with status 3.
            System.err.println("PMI_FRESH_RELEASE_ACTION_BLOCKED:" + exception.getClass().getSimpleName());
            System.exit(3);
        }
    }
}
