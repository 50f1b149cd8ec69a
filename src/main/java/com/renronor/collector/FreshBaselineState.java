/*
 * Seeds and checks the unregistered starting state of a fresh installation after confirming that
 * the given plan file matches a pinned SHA-256 and the expected plan shape. main reads and checks
 * the plan before looking at the mode, so --self-test also needs the file. --seed-fresh then opens
 * the local database and calls install(). install() requires empty tables and an UNKNOWN release
 * ledger, inserts one row per table and ends with verify().
 */
package com.renronor.collector;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

/** Fresh-install state generator and verifier. */
public final class FreshBaselineState {
  private static final String PLAN_SHA256 = "51ce349b0ac19f8fddc9421129858a227ec9ca116c25c25970fb18a264a8501b";
  private static final String PENDING = "BASE_PENDING";
  private static void check(boolean ok, String c) { if (!ok) throw new IllegalStateException(c); }
  /**
   * Masks each byte with 255 before formatting, so -1 becomes ff instead of a sign-extended value;
   * two lowercase digits per byte.
   */
  private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x & 255)); return s.toString(); }
  private static String digest(byte[] b) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(b)); }
  /**
   * The file must be a regular file, not a link, at most 16,000 bytes, and must hash exactly to
   * PLAN_SHA256 before parsing. The parsed plan must be version 7 with engine 1.2 and ten sources,
   * and the returned JSON is held to the same size limit.
   */
  private static String readPlan(Path p) throws Exception { check(Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(p), "APPROVED_PLAN_MISSING_OR_LINK"); byte[] b = Files.readAllBytes(p); check(b.length <= 16_000 && digest(b).equals(PLAN_SHA256), "APPROVED_PLAN_HASH_MISMATCH"); Plan r = Plan.parse(new String(b, StandardCharsets.UTF_8)); check(r.version == 7 && "1.2".equals(r.engineVersion) && r.sources.size() == 10, "APPROVED_PLAN_SEMANTICS_CHANGED"); check(r.json.getBytes(StandardCharsets.UTF_8).length <= 16_000, "APPROVED_PLAN_TOO_LARGE"); return r.json; }
  private static int count(Connection c, String sql) throws Exception { try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) { check(r.next(), "QUERY_NO_RESULT"); return r.getInt(1); } }
  private static void empty(Connection c, String t) throws Exception { check(count(c, "SELECT COUNT(*) FROM PMIAGENT." + t) == 0, "NONEMPTY_FRESH_" + t); }
  /**
   * Sixteen random bytes hex-encode to 32 characters, the length that verify() demands of
   * INSTALL_ID.
   */
  private static String newInstallId() { byte[] b=new byte[16]; new SecureRandom().nextBytes(b); return hex(b); }
  private static void install(Connection c, String plan, String region) throws Exception {
    check("CA".equals(region) || "US".equals(region), "UNAPPROVED_REGION");
    // The ledger row must already exist with status UNKNOWN, the state that
    // ExistingReleaseCommit's old() accepts as an original ledger.
    check(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIVERSION WHERE ID=1 AND STATUS='UNKNOWN'") == 1, "INITIAL_VERSION_ROW_REQUIRED");
    String[] tables = {"PMICFG", "PMICINST", "PMIPLAN", "PMIREVS"};
    for (String t : tables) empty(c, t);
    // The pack digest covers the plan text, a newline and the empty packet {}, the same string the
    // self-test hashes.
    String host = "CA".equals(region) ? "ca" : "us", base = "https://" + host + "-api.collector-cloud.example/", install = newInstallId(), revision = UUID.randomUUID().toString(), packDigest = RuntimeStore.digest(plan + "\n" + "{}");
    // The configuration starts disabled, with empty registration fields and the BASE_PENDING
    // placeholder version, so registered() in ExistingReleaseCommit cannot pass yet.
    try (PreparedStatement p = c.prepareStatement("INSERT INTO PMIAGENT.PMICFG(CFG_ID,REGION,CLAIM_URL,HEARTBEAT_URL,CLAIM_TOKEN,LPAR_ID,MACHINE_SECRET,AGENT_VERSION,RUN_ENABLED) VALUES(1,?,?,?,'','','',?,'N')")) { p.setString(1, region); p.setString(2, base + "claim"); p.setString(3, base + "heartbeat"); p.setString(4, PENDING); check(p.executeUpdate() == 1, "CONFIG_INSERT_FAILED"); }
    try (PreparedStatement p = c.prepareStatement("INSERT INTO PMIAGENT.PMICINST(ID,INSTALL_ID,\"VERSION\",READY) VALUES(1,?,?,'N')")) { p.setString(1, install); p.setString(2, PENDING); check(p.executeUpdate() == 1, "INSTALL_RECEIPT_INSERT_FAILED"); }
    try (PreparedStatement p = c.prepareStatement("INSERT INTO PMIAGENT.PMIREVS(REVISION_ID,REVISION_SLOT,\"VERSION\",PACK,PACKET,COLLECTED_AT,DIGEST) VALUES(?,1,7,?,'{}',CURRENT_TIMESTAMP,?)")) { p.setString(1, revision); p.setString(2, plan); p.setString(3, packDigest); check(p.executeUpdate() == 1, "REVISION_INSERT_FAILED"); }
    // The plan row points at the revision just inserted; verify() checks this link through a join.
    try (PreparedStatement p = c.prepareStatement("INSERT INTO PMIAGENT.PMIPLAN(PLAN_ID,\"VERSION\",ACTIVE_REVISION,LAST_STATUS) VALUES(1,7,?,'BOOTSTRAPPED')")) { p.setString(1, revision); check(p.executeUpdate() == 1, "PLAN_INSERT_FAILED"); }
    verify(c, region); System.out.println("PMI_FRESH_BASELINE_STATE_VERIFIED:UNREGISTERED:NOT_STARTED");
  }
  private static void verify(Connection c, String region) throws Exception {
    // install(), the only caller, restricts region to CA or US before it is placed into the SQL
    // text.
    check(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICFG WHERE CFG_ID=1 AND REGION='" + region + "' AND CLAIM_TOKEN='' AND LPAR_ID='' AND MACHINE_SECRET='' AND RUN_ENABLED='N' AND AGENT_VERSION='" + PENDING + "'") == 1, "CONFIG_NOT_UNREGISTERED");
    check(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMICINST WHERE ID=1 AND READY='N' AND \"VERSION\"='" + PENDING + "' AND LENGTH(TRIM(INSTALL_ID))=32") == 1, "INSTALL_RECEIPT_BAD");
    check(count(c, "SELECT COUNT(*) FROM PMIAGENT.PMIPLAN P JOIN PMIAGENT.PMIREVS R ON P.ACTIVE_REVISION=R.REVISION_ID WHERE P.PLAN_ID=1 AND P.\"VERSION\"=7 AND R.\"VERSION\"=7 AND R.REVISION_SLOT=1 AND R.PACKET='{}' AND LENGTH(R.DIGEST)=64") == 1, "REVISION_LINK_INVALID");
    // Counting each whole table rejects extra rows beside the matching row found above.
    for (String t : new String[]{"PMICFG","PMICINST","PMIPLAN","PMIREVS"}) check(count(c, "SELECT COUNT(*) FROM PMIAGENT." + t) == 1, "NOT_EXACTLY_ONE_" + t);
  }
  /**
   * Failures print only the exception class name and exit with status 3; a self-test takes exactly
   * two arguments, and seeding takes exactly three, the third being the region.
   */
  public static void main(String[] args) { try { check(args.length >= 2 && args.length <= 3, "ARGUMENT_COUNT"); String mode = args[0], plan = readPlan(Paths.get(args[1])); if ("--self-test".equals(mode)) { check(args.length == 2, "SELFTEST_ARGUMENTS"); check(RuntimeStore.digest(plan + "\n{}").matches("[0-9a-f]{64}"), "DIGEST_FAILED"); System.out.println("PMI_PLAN_SELF_TEST_OK:V7:ENGINE_1_2:SHA256_PINNED"); return; } check("--seed-fresh".equals(mode) && args.length == 3, "UNAPPROVED_MODE"); try (Connection c = Main.local()) { install(c, plan, args[2]); } } catch (Exception e) { System.err.println("PMI_FRESH_BASELINE_STATE_BLOCKED:" + e.getClass().getSimpleName()); System.exit(3); } }
}
