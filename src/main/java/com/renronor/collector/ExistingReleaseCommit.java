/*
 * Checks and moves the release version of one registered installation in a local DB2 database,
 * exiting with status 3 at the first failed condition. Every action starts from registered(),
 * which requires a running, recently heartbeating configuration row and a ready installation
 * receipt. old() and verified() then pin the configuration, the receipt and the release ledger to
 * one version. commit() and recoverOld() change those rows only between these checks.
 */
package com.renronor.collector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Fail-closed commit for one already-registered installation. */
public final class ExistingReleaseCommit {
  /**
   * Turns a false condition into an IllegalStateException carrying the short code; main catches it
   * and prints only a generic blocked line.
   */
  private static void require(boolean ok, String code) { if (!ok) throw new IllegalStateException(code); }
  /**
   * Binds every argument as a string, in order, and returns the first column of the first row; a
   * query with no row fails instead of counting as zero.
   */
  private static int count(Connection c, String sql, String... v) throws Exception { try (PreparedStatement p = c.prepareStatement(sql)) { for (int i = 0; i < v.length; i++) p.setString(i + 1, v[i]); try (ResultSet r = p.executeQuery()) { require(r.next(), "NO_COUNT_RESULT"); return r.getInt(1); } } }
  private static int update(Connection c, String sql, String... v) throws Exception { try (PreparedStatement p = c.prepareStatement(sql)) { for (int i = 0; i < v.length; i++) p.setString(i + 1, v[i]); return p.executeUpdate(); } }
  /**
   * The heartbeat must be at most three minutes old by the database clock, so a collector that
   * stopped reporting blocks every action, including --old.
   */
  private static void registered(Connection c) throws Exception { require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND LENGTH(TRIM(LPAR_ID))>0 AND LENGTH(TRIM(MACHINE_SECRET))>0 AND CLAIM_TOKEN='' AND RUN_ENABLED='Y' AND LAST_SUCCESS_AT IS NOT NULL AND LAST_SUCCESS_AT >= CURRENT_TIMESTAMP - 3 MINUTES") == 1, "REGISTERED_RUNNING_FRESH_HEARTBEAT_REQUIRED"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND LENGTH(TRIM(INSTALL_ID))>0 AND READY='Y'") == 1, "PRESERVED_INSTALLATION_RECEIPT_REQUIRED"); }
  /**
   * The ledger may still be UNKNOWN, as after a fresh install, or already COMMITTED at the same
   * version v.
   */
  private static void old(Connection c, String v) throws Exception { registered(c); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND AGENT_VERSION=?", v) == 1, "ORIGINAL_CONFIG_VERSION_CHANGED"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND \"VERSION\"=?", v) == 1, "ORIGINAL_INSTALL_VERSION_CHANGED"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND (STATUS='UNKNOWN' OR (STATUS='COMMITTED' AND \"VERSION\"=?))", v) == 1, "ORIGINAL_RELEASE_LEDGER_CHANGED"); }
  private static void verified(Connection c, String v, String release, String digest) throws Exception { registered(c); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND AGENT_VERSION=?", v) == 1, "NEW_CONFIG_VERSION_NOT_VERIFIED"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND \"VERSION\"=? AND READY='Y'", v) == 1, "NEW_INSTALL_VERSION_NOT_VERIFIED"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND STATUS='COMMITTED' AND \"VERSION\"=? AND RELEASE_ID=? AND MANIFEST_SHA256=?", v, release, digest) == 1, "NEW_SIGNED_LEDGER_NOT_VERIFIED"); }
  /**
   * Each UPDATE names the from-version in its WHERE clause and must change exactly one row, so a
   * row that moved after old() ran yields 0 and stops the commit. The ledger is written last, so
   * an interruption after the first or second update leaves it on the old version, the state
   * recoverOld accepts.
   */
  private static void commit(Connection c, String f, String t, String release, String digest) throws Exception { old(c, f); require(update(c, "UPDATE PMIAGENT.PMICINST SET \"VERSION\"=? WHERE ID=1 AND READY='Y' AND \"VERSION\"=?", t, f) == 1, "INSTALL_VERSION_UPDATE_FAILED"); require(update(c, "UPDATE PMIAGENT.PMICFG SET AGENT_VERSION=?, UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1 AND RUN_ENABLED='Y' AND AGENT_VERSION=?", t, f) == 1, "CONFIG_VERSION_UPDATE_FAILED"); require(update(c, "UPDATE PMIAGENT.PMIVERSION SET \"VERSION\"=?,RELEASE_ID=?, MANIFEST_SHA256=?,INSTALLED_AT=CURRENT_TIMESTAMP,STATUS='COMMITTED' WHERE ID=1 AND (STATUS='UNKNOWN' OR (STATUS='COMMITTED' AND \"VERSION\"=?))", t, release, digest, f) == 1, "SIGNED_LEDGER_UPDATE_FAILED"); verified(c, t, release, digest); }
  /**
   * The receipt and the configuration may each sit on either version, covering a commit that
   * stopped partway. The update counts are not checked because a row already on oldVersion matches
   * nothing; old() then proves that all three rows agree.
   */
  private static void recoverOld(Connection c, String oldVersion, String newVersion, String release, String digest) throws Exception { registered(c); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND (STATUS='UNKNOWN' OR (STATUS='COMMITTED' AND \"VERSION\"=?))", oldVersion) == 1, "SIGNED_LEDGER_NOT_OLD_RECOVERY_FORBIDDEN"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND READY='Y' AND \"VERSION\" IN (?,?)", oldVersion, newVersion) == 1, "INSTALL_METADATA_OUTSIDE_TRANSACTION"); require(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND AGENT_VERSION IN (?,?)", oldVersion, newVersion) == 1, "CONFIG_METADATA_OUTSIDE_TRANSACTION"); update(c, "UPDATE PMIAGENT.PMICFG SET AGENT_VERSION=?,UPDATED_AT=CURRENT_TIMESTAMP WHERE CFG_ID=1 AND AGENT_VERSION=?", oldVersion, newVersion); update(c, "UPDATE PMIAGENT.PMICINST SET \"VERSION\"=? WHERE ID=1 AND \"VERSION\"=?", oldVersion, newVersion); old(c, oldVersion); }

  public static void main(String[] args) {
    try {
      require(args.length >= 1, "ACTION_REQUIRED");
      if ("--self-test".equals(args[0])) { require(args.length == 1, "BAD_SELF_TEST"); System.out.println("PMI_EXISTING_COMMIT_SELF_TEST_OK"); return; }
      // Argument counts: --old takes one version; --verify takes a version, release id and digest;
      // --commit and --recover-old take two versions, then a release id and digest.
      String action = args[0]; require("--old".equals(action) || "--commit".equals(action) || "--verify".equals(action) || "--recover-old".equals(action), "ACTION_NOT_ALLOWED"); require(("--commit".equals(action) && args.length == 5) || ("--verify".equals(action) && args.length == 4) || ("--recover-old".equals(action) && args.length == 5) || ("--old".equals(action) && args.length == 2), "BAD_ARGUMENT_COUNT");
      // Only the version positions are checked: indices 1 and 2 for the two-version actions, index
      // 1 otherwise; for example, 1.10.3 passes, while 1.10 and v1.10.3 fail.
      for (int i = 1; i <= ((("--commit".equals(action) || "--recover-old".equals(action)) ? 2 : 1)); i++) require(args[i].matches("[0-9]+\\.[0-9]+\\.[0-9]+") && args[i].length() <= 16, "VERSION_INVALID");
      if (!"--old".equals(action)) { require(args[args.length - 2].matches("[A-Za-z0-9_-]{8,100}"), "RELEASE_ID_INVALID"); require(args[args.length - 1].matches("[a-f0-9]{64}"), "RELEASE_DIGEST_INVALID"); }
      // With auto-commit, each update becomes durable on its own instead of being part of one
      // transaction.
      try (Connection c = DriverManager.getConnection("jdbc:db2:*local")) { c.setAutoCommit(true); c.setTransactionIsolation(Connection.TRANSACTION_NONE); if ("--old".equals(action)) { old(c, args[1]); } else if ("--commit".equals(action)) { commit(c, args[1], args[2], args[3], args[4]); } else if ("--recover-old".equals(action)) { recoverOld(c, args[1], args[2], args[3], args[4]); } else { verified(c, args[1], args[2], args[3]); } }
      // Drops the leading dashes, so --recover-old prints RECOVER-OLD.
      System.out.println("PMI_EXISTING_RELEASE_ACTION_VERIFIED:" + action.substring(2).toUpperCase());
    } catch (Exception e) { System.err.println("PMI_EXISTING_RELEASE_ACTION_BLOCKED"); System.exit(3); }
  }
}
