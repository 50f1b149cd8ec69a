/*
 * Drives each native-database job end to end. Every test lays out PMIAGENT rows through JDBC on
 * jdbc:db2:*local, then launches the job's main in a child JVM via TestSupport with PMI_DB2_PATH
 * set to the per-test directory. It then checks the exit status, the first stdout line or a report
 * file, and the rows the job left behind. schema() rebuilds the schema in a new temporary
 * directory before every test, so no rows carry over between tests. The seeding helpers build on
 * one another, fresh, then claimed, then running, each adding what the next stage of an
 * installation would hold. Where a job stops at a pinned check, the steps behind that check are
 * reached by calling private NativeMediaAudit methods reflectively on an open connection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.db2.Db2Command;
import support.TestSupport;

/**
 * The jobs that run over jdbc:db2:*local, each started through its main as a user would, against
 * the stand-in IBM i database in a fresh directory holding the PMIAGENT schema.
 */
class NativeDatabaseJobsTest {
    /**
     * Prefix of the claim and heartbeat URLs seeded into PMICFG; the identity seal test hashes the
     * same strings, so both places must keep building them from this constant.
     */
    static final String BASE = "https://ca-api.collector-cloud.example/";
    /**
     * Two distinct 64-character hex strings, the length of a SHA-256 hex digest, used as manifest
     * digests; a verify given SHA2 against a ledger holding SHA must be refused.
     */
    static final String SHA = "ab".repeat(32), SHA2 = "cd".repeat(32);
    /**
     * A new directory per test; the in-process driver reaches it through the system property and
     * every child JVM through PMI_DB2_PATH.
     */
    @TempDir Path dir;

    @BeforeEach
    void schema() throws Exception {
        // Set before Db2Command runs, so the schema script and the later sql and value helpers all
        // use the database in this test's directory.
        System.setProperty("pmi.db2.path", dir.toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script's output is captured so that a failing schema load shows its messages as the
        // assertion text.
        int status = Db2Command.run(new String[]{"-f", "src/main/resources/sql/pmiagent.sql"}, new PrintStream(out, true, StandardCharsets.UTF_8));
        assertEquals(0, status, out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Opens a new connection for every call, binds values in order to the ? markers from index 1
     * as JDBC requires, and returns the update count, for example 1 for an UPDATE that hits row
     * CFG_ID=1.
     */
    static int sql(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local"); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) p.setObject(i + 1, values[i]);
            return p.executeUpdate();
        }
    }

    /**
     * Returns column 1 of the first row as text; a query with no row fails the test with the query
     * as the message, and any further rows are ignored.
     */
    static String value(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local"); ResultSet r = c.createStatement().executeQuery(sql)) {
            assertTrue(r.next(), sql);
            return r.getString(1);
        }
    }

    /**
     * Child JVMs get no extra JVM options here, only the database path in their environment.
     */
    TestSupport.Run run(String main, String... args) throws Exception {
        return TestSupport.java(Map.of("PMI_DB2_PATH", dir.toString()), List.of(), main, args);
    }

    /** Runs main and returns its exit status and the first stdout line, e.g. "0 PMI_..." or "3 ". */
    String line(String main, String... args) throws Exception {
        TestSupport.Run r = run(main, args);
        // Only the first stdout line counts; when nothing is printed the result still ends with
        // the space after the status, which is why refusals compare against "3 ".
        return r.exit + " " + r.out.lines().findFirst().orElse("");
    }

    /** The rows FreshBaselineState's seeding leaves; its runs stop at the pinned plan, so they are laid out here. */
    static void fresh() throws Exception {
        // Seeds configuration row 1 in region CA with the claim token, LPAR id and machine secret
        // set empty, version BASE_PENDING and the run flag off.
        sql("INSERT INTO PMIAGENT.PMICFG(CFG_ID,REGION,CLAIM_URL,HEARTBEAT_URL,CLAIM_TOKEN,LPAR_ID,MACHINE_SECRET,AGENT_VERSION,RUN_ENABLED) "
                + "VALUES(1,?,?,?,'','','',?,'N')", "CA", BASE + "claim", BASE + "heartbeat", "BASE_PENDING");
        // The receipt row carries a 32-character hex install id and the same BASE_PENDING version
        // as PMICFG, not yet ready.
        sql("INSERT INTO PMIAGENT.PMICINST(ID,INSTALL_ID,\"VERSION\",READY) VALUES(1,?,?,'N')", "0123456789abcdef".repeat(2), "BASE_PENDING");
    }

    /** What the cloud claim and FreshClaimToken --verify leave: an identity, no token, not running. */
    static void claimed() throws Exception {
        fresh();
        // MACHINE_SECRET_VERSION 1 is one of the fields the identity seal test hashes, so changing
        // it here changes that expected digest.
        sql("UPDATE PMIAGENT.PMICFG SET LPAR_ID=?, MACHINE_SECRET=?, MACHINE_SECRET_VERSION=1 WHERE CFG_ID=1", "LPAR-0001", "s3cret");
    }

    /** A registered, running installation committed at version, with a heartbeat minutesAgo. */
    static void running(String version, int minutesAgo) throws Exception {
        claimed();
        // LAST_SUCCESS_AT comes from this JVM's clock; with minutesAgo 10 the existing-release job
        // must refuse, and with 1 it must accept, matching the three-minute window the tests
        // expect.
        sql("UPDATE PMIAGENT.PMICFG SET RUN_ENABLED='Y', AGENT_VERSION=?, LAST_SUCCESS_AT=? WHERE CFG_ID=1", version,
                Timestamp.valueOf(LocalDateTime.now().minusMinutes(minutesAgo)));
        sql("UPDATE PMIAGENT.PMICINST SET \"VERSION\"=?, READY='Y' WHERE ID=1", version);
        // PMIVERSION is updated, not inserted, so its row 1 must come from the schema script; the
        // ledger ends COMMITTED at the same version as the configuration and receipt, with release
        // REL-0001-A and digest SHA.
        sql("UPDATE PMIAGENT.PMIVERSION SET \"VERSION\"=?, RELEASE_ID=?, MANIFEST_SHA256=?, STATUS='COMMITTED' WHERE ID=1", version, "REL-0001-A", SHA);
    }

    @Test
    void claimTokenIsStoredOnlyFromAPrivateFileAndClearedOnVerify() throws Exception {
        // The self-test succeeds before any row exists, and its marker says it used neither the
        // database nor the cloud.
        assertEquals("0 PMI_FRESH_CLAIM_SELFTEST_OK:NO_DATABASE_OR_CLOUD", line("com.renronor.collector.FreshClaimToken", "--self-test"));
        fresh();
        // The token ends with CR LF; the stored value is compared without a line ending, so the
        // job must strip it.
        Path token = Files.writeString(dir.resolve("token"), "tok_ABC-123\r\n");
        Files.setPosixFilePermissions(token, PosixFilePermissions.fromString("rw-r--r--"));
        // With group and other read bits set the job exits 3, prints nothing and leaves
        // CLAIM_TOKEN as seeded.
        assertEquals("3 ", line("com.renronor.collector.FreshClaimToken", "--prepare", token.toString(), "CA"));
        assertEquals("", value("SELECT CLAIM_TOKEN FROM PMIAGENT.PMICFG"));
        Files.setPosixFilePermissions(token, PosixFilePermissions.fromString("rw-------"));
        // The same file narrowed to owner read and write is accepted, and the job reports that it
        // did not contact the cloud.
        assertEquals("0 PMI_FRESH_CLAIM_TOKEN_PREPARED:PRIVATE:NO_CLOUD_CONTACT", line("com.renronor.collector.FreshClaimToken", "--prepare", token.toString(), "CA"));
        assertEquals("tok_ABC-123", value("SELECT CLAIM_TOKEN FROM PMIAGENT.PMICFG"));
        // No identity has come back from the cloud yet.
        assertEquals("3 ", line("com.renronor.collector.FreshClaimToken", "--verify", token.toString(), "CA"));
        // Stands in for the cloud returning an identity; the run flag is also set to Y so the next
        // step can show that verify turns it back off.
        sql("UPDATE PMIAGENT.PMICFG SET LPAR_ID=?, MACHINE_SECRET=?, RUN_ENABLED='Y' WHERE CFG_ID=1", "LPAR-0001", "s3cret");
        assertEquals("0 PMI_FRESH_CLAIM_VERIFIED:IDENTITY_PRESENT:BASE_NOT_COMMITTED", line("com.renronor.collector.FreshClaimToken", "--verify", token.toString(), "CA"));
        // Verify leaves "|N": nothing before the bar in the token column and RUN_ENABLED back to
        // N.
        assertEquals("|N", value("SELECT CLAIM_TOKEN || '|' || RUN_ENABLED FROM PMIAGENT.PMICFG"));
    }

    @Test
    void freshReleaseEnablesCommitsVerifiesAndRecoversOnlyBeforeTheLedgerIsCommitted() throws Exception {
        claimed();
        String main = "com.renronor.collector.FreshReleaseCommit";
        // Commit is refused while the run flag is off; the message argument only labels the
        // assertion.
        assertEquals("3 ", line(main, "--commit", "1.2.3", "REL-0001-A", SHA), "commit needs the run flag");
        assertEquals("0 PMI_FRESH_RELEASE_ACTION_VERIFIED:ENABLE", line(main, "--enable"));
        // A second enable is refused, so enabling only succeeds from the state claimed() leaves.
        assertEquals("3 ", line(main, "--enable"), "enabling twice fails");
        // A commit that stopped after the receipt update: the ledger is still UNKNOWN.
        sql("UPDATE PMIAGENT.PMICINST SET \"VERSION\"=?, READY='Y' WHERE ID=1", "1.2.3");
        assertEquals("0 PMI_FRESH_RELEASE_ACTION_VERIFIED:RECOVER", line(main, "--recover", "1.2.3", "REL-0001-A", SHA));
        // Recover puts the receipt back to BASE_PENDING and not ready, the values fresh() seeded.
        assertEquals("BASE_PENDING|N", value("SELECT \"VERSION\" || '|' || READY FROM PMIAGENT.PMICINST"));
        assertEquals("0 PMI_FRESH_RELEASE_ACTION_VERIFIED:COMMIT", line(main, "--commit", "1.2.3", "REL-0001-A", SHA));
        // Commit moves the ledger to the given version and release and marks it COMMITTED.
        assertEquals("1.2.3|REL-0001-A|COMMITTED", value("SELECT \"VERSION\" || '|' || RELEASE_ID || '|' || STATUS FROM PMIAGENT.PMIVERSION"));
        assertEquals("0 PMI_FRESH_RELEASE_ACTION_VERIFIED:VERIFY", line(main, "--verify", "1.2.3", "REL-0001-A", SHA));
        // Verify compares the stored manifest digest too, so SHA2 is refused even with the right
        // version and release.
        assertEquals("3 ", line(main, "--verify", "1.2.3", "REL-0001-A", SHA2), "another manifest digest");
        assertEquals("3 ", line(main, "--recover", "1.2.3", "REL-0001-A", SHA), "committed ledger");
        // Once the ledger is committed, both recover and disable are refused.
        assertEquals("3 ", line(main, "--disable"), "no longer a fresh installation");
    }

    @Test
    void existingReleaseNeedsAFreshHeartbeatAndRecoversOnlyWhileTheLedgerIsOld() throws Exception {
        // Starts from a committed, running 1.2.3 whose last heartbeat is 10 minutes old.
        running("1.2.3", 10);
        String main = "com.renronor.collector.ExistingReleaseCommit";
        assertEquals("3 ", line(main, "--old", "1.2.3"), "heartbeat older than 3 minutes");
        // Moving the heartbeat to one minute ago is the only change between the refused and the
        // accepted --old call.
        sql("UPDATE PMIAGENT.PMICFG SET LAST_SUCCESS_AT=? WHERE CFG_ID=1", Timestamp.valueOf(LocalDateTime.now().minusMinutes(1)));
        assertEquals("0 PMI_EXISTING_RELEASE_ACTION_VERIFIED:OLD", line(main, "--old", "1.2.3"));
        // A commit that stopped after the receipt update.
        sql("UPDATE PMIAGENT.PMICINST SET \"VERSION\"=? WHERE ID=1", "1.2.4");
        // --recover-old takes the old version, then the new version, release and digest, and puts
        // the receipt back to the old version.
        assertEquals("0 PMI_EXISTING_RELEASE_ACTION_VERIFIED:RECOVER-OLD", line(main, "--recover-old", "1.2.3", "1.2.4", "REL-0002-B", SHA2));
        assertEquals("1.2.3", value("SELECT \"VERSION\" FROM PMIAGENT.PMICINST"));
        // Commit takes the same four arguments as recover-old; verify afterwards takes only the
        // new version, release and digest.
        assertEquals("0 PMI_EXISTING_RELEASE_ACTION_VERIFIED:COMMIT", line(main, "--commit", "1.2.3", "1.2.4", "REL-0002-B", SHA2));
        assertEquals("0 PMI_EXISTING_RELEASE_ACTION_VERIFIED:VERIFY", line(main, "--verify", "1.2.4", "REL-0002-B", SHA2));
        // With the ledger at 1.2.4, recovering to the old release is refused.
        assertEquals("3 ", line(main, "--recover-old", "1.2.3", "1.2.4", "REL-0002-B", SHA2), "ledger already at the new release");
    }

    /**
     * 16 lowercase hex characters from 8 random bytes, so report directories under /tmp from
     * different runs are unlikely to share a name.
     */
    static String hex8() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Runs NativeBatchRunner for key into a new report directory and returns "exit receipt". */
    String batch(String key, String... args) throws Exception {
        // createDirectory fails if the name already exists, so a collision fails the run instead
        // of reusing someone else's directory.
        Path report = Files.createDirectory(Path.of("/tmp/pmi-native." + hex8()));
        try {
            // The runner's arguments are the job key, the report path, then the job's own
            // arguments, in that order.
            List<String> all = new ArrayList<>(List.of(key, report.resolve("NativeBatchRunner.report").toString()));
            all.addAll(List.of(args));
            TestSupport.Run r = run("com.renronor.installer.NativeBatchRunner", all.toArray(new String[0]));
            Path receipt = report.resolve("NativeBatchRunner.report");
            // When the runner writes no report, the result is the exit status and a trailing space
            // only.
            return r.exit + " " + (Files.exists(receipt) ? Files.readString(receipt).trim() : "");
        } finally {
            // Deletes only the direct entries and then the directory, so the runner is expected to
            // leave plain files in it; a subdirectory would make Files.delete throw.
            try (var files = Files.list(report)) { for (Path p : files.toList()) Files.delete(p); }
            Files.delete(report);
        }
    }

    @Test
    void batchRunnerWritesAReceiptForEveryJob() throws Exception {
        // A minimal plan with version 7, engine 1.2 and no sources.
        Path plan = Files.writeString(dir.resolve("plan.json"), "{\"version\":7,\"engineVersion\":\"1.2\",\"sources\":[]}");
        // BASE exits 3 with a FAIL receipt naming the job, because it stops at the pinned plan
        // digest.
        assertEquals("3 PMI_BATCH|FAIL|BASE", batch("BASE", "--self-test", plan.toString()), "stops at the pinned plan digest");
        fresh();
        Path token = Files.writeString(dir.resolve("token"), "tok_ABC-123");
        Files.setPosixFilePermissions(token, PosixFilePermissions.fromString("rw-------"));
        // A successful job's receipt is PMI_BATCH|OK|key followed by the job's own first output
        // line.
        assertEquals("0 PMI_BATCH|OK|CLAIM|PMI_FRESH_CLAIM_TOKEN_PREPARED:PRIVATE:NO_CLOUD_CONTACT", batch("CLAIM", "--prepare", token.toString(), "CA"));
        // Sets the identity and empties the token, as the cloud claim and verify would.
        sql("UPDATE PMIAGENT.PMICFG SET LPAR_ID=?, MACHINE_SECRET=?, CLAIM_TOKEN='' WHERE CFG_ID=1", "LPAR-0001", "s3cret");
        assertEquals("0 PMI_BATCH|OK|FRESH_RELEASE|PMI_FRESH_RELEASE_ACTION_VERIFIED:ENABLE", batch("FRESH_RELEASE", "--enable"));
        // The identity digest depends on the seeded values, so only its shape is checked: 64
        // lowercase hex characters after the marker.
        assertTrue(batch("IDENTITY", "--capture").matches("0 PMI_BATCH\\|OK\\|IDENTITY\\|PMI_IDENTITY_SHA256\\|[0-9a-f]{64}"));
        sql("INSERT INTO QSYS2.AUTOSTART_JOB_INFO VALUES(?,?,?,?,?)", "PMIAGENT", "PMIAGENT", "PMIAGENT", "PMIAGENT", "PMIAGENTJD");
        // With exactly one autostart row, AJE succeeds and echoes two of that row's values.
        assertEquals("0 PMI_BATCH|OK|AJE|PMI_AJE|PMIAGENT|PMIAGENTJD", batch("AJE"));
        sql("INSERT INTO QSYS2.AUTOSTART_JOB_INFO VALUES(?,?,?,?,?)", "PMIAGENT", "PMIAGENT", "PMIOLD", "PMIAGENT", "PMIOLDJD");
        // A second autostart row makes AJE fail with exit 5, unlike the exit 3 of the other
        // refusals.
        assertEquals("5 PMI_BATCH|FAIL|AJE", batch("AJE"), "more than one autostart entry");
        // Both tables are emptied so running() can seed them again through fresh().
        sql("DELETE FROM PMIAGENT.PMICFG");
        sql("DELETE FROM PMIAGENT.PMICINST");
        running("1.2.3", 1);
        assertEquals("0 PMI_BATCH|OK|EXISTING_RELEASE|PMI_EXISTING_RELEASE_ACTION_VERIFIED:OLD", batch("EXISTING_RELEASE", "--old", "1.2.3"));
    }

    /**
     * Feeds a value as a 4-byte big-endian length (ByteBuffer's default order) followed by its
     * UTF-8 bytes; for "CA" that is 00 00 00 02 and then the two bytes, so adjacent fields cannot
     * run together.
     */
    static void feed(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    @Test
    void identitySealHashesTheRegisteredIdentityAndRefusesABlankOne() throws Exception {
        claimed();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Name and value pairs in the order the seal must hash them; a different order, name or
        // value changes the digest.
        String[] fields = {"LPAR_ID", "LPAR-0001", "MACHINE_SECRET", "s3cret", "REGION", "CA", "CLAIM_URL", BASE + "claim",
                "HEARTBEAT_URL", BASE + "heartbeat", "MACHINE_SECRET_VERSION", "1"};
        for (String f : fields) feed(digest, f);
        // The expected digest is computed independently here and must equal the job's output
        // exactly.
        assertEquals("0 PMI_IDENTITY_SHA256|" + HexFormat.of().formatHex(digest.digest()), line("com.renronor.installer.NativeIdentitySeal", "--capture"));
        // A secret of only spaces counts as blank: the seal exits 2 and prints nothing on stdout.
        sql("UPDATE PMIAGENT.PMICFG SET MACHINE_SECRET=? WHERE CFG_ID=1", "  ");
        TestSupport.Run r = run("com.renronor.installer.NativeIdentitySeal", "--capture");
        assertEquals(2, r.exit);
        assertEquals("", r.out);
    }

    @Test
    void jobGateCountsTheTargetsJobsInThePmiagentSubsystemAndRefusesMalformedJobNames() throws Exception {
        String jobs = "INSERT INTO QSYS2.STANDIN_ACTIVE_JOB(JOB_NAME, SUBSYSTEM, SUBSYSTEM_LIBRARY_NAME) VALUES(?,?,?)";
        // Of these four rows only the first should count: the second runs in QSYSWRK, the third is
        // PMIUPDX rather than PMIUPD, and the fourth is another job name.
        sql(jobs, "123456/QUSER/PMIUPD", "PMIAGENT", "PMIAGENT");
        sql(jobs, "123457/QUSER/PMIUPD", "QSYSWRK", "QSYS");
        sql(jobs, "123458/QUSER/PMIUPDX", "PMIAGENT", "PMIAGENT");
        sql(jobs, "123459/QUSER/PMISQL", "PMIAGENT", "PMIAGENT");
        // Three key=value lines; a count of 1 shows that both the exact name and the PMIAGENT
        // subsystem are matched.
        assertEquals("NATIVE_JOB_GATE=QUERY_OK\nNATIVE_JOB_TARGET=PMIUPD\nNATIVE_JOB_COUNT=1\n", run("PMIUPDNativeJobGate", "PMIUPD").out);
        // A five-digit job number makes the whole query fail with exit 2, reporting only the
        // exception class name.
        sql(jobs, "12345/QUSER/PMIUPD", "PMIAGENT", "PMIAGENT");
        TestSupport.Run r = run("PMIUPDNativeJobGate", "PMIUPD");
        assertEquals(2, r.exit);
        assertEquals("NATIVE_JOB_GATE=QUERY_FAILED\nNATIVE_JOB_REASON=SQLException\n", r.out);
    }

    /** Runs NativeTableVerifier on two libraries and returns "exit report". */
    String verify(String table, String mapping) throws Exception {
        Path out = Files.createDirectory(Path.of("/tmp/pmi-verify." + hex8()));
        try {
            Path report = out.resolve("NativeTableVerifier.report");
            // Arguments are the production library, the copy library, the table, the column
            // mapping and the report path.
            TestSupport.Run r = run("NativeTableVerifier", "PMIAGENT", "PMISABC123", table, mapping, report.toString());
            // A missing report makes readString throw, so a run that writes none fails the test
            // instead of returning just the status.
            return r.exit + " " + Files.readString(report).trim();
        } finally {
            try (var files = Files.list(out)) { for (Path p : files.toList()) Files.delete(p); }
            Files.delete(out);
        }
    }

    @Test
    void tableVerifierComparesAProductionAndACopyLibrary() throws Exception {
        assertEquals("0 PMI_VERIFIER_SELF_TEST|PASS", line("NativeTableVerifier", "--self-test"));
        running("1.2.3", 1);
        // The copy library's schema is the same script with every occurrence of PMIAGENT replaced
        // by PMISABC123.
        String copy = Files.readString(Path.of("src/main/resources/sql/pmiagent.sql")).replace("PMIAGENT", "PMISABC123");
        Path script = Files.writeString(dir.resolve("copy.sql"), copy
                + "INSERT INTO PMISABC123.PMICFG SELECT * FROM PMIAGENT.PMICFG;\n"
                + "INSERT INTO PMISABC123.PMICINST SELECT ID, INSTALL_ID, '1.2.4', READY FROM PMIAGENT.PMICINST;\n");
        assertEquals(0, Db2Command.run(new String[]{"-f", script.toString()}, new PrintStream(new ByteArrayOutputStream())));
        // Every mapped column is equal, so the verifier reports MATCH, with one row seeded on each
        // side.
        assertEquals("0 PMI_VERIFY|MATCH|1|1", verify("PMICFG", "CFG_ID=CFG_ID,LPAR_ID=LPAR_ID,MACHINE_SECRET=MACHINE_SECRET,"
                + "MACHINE_SECRET_VERSION=MACHINE_SECRET_VERSION,LAST_SUCCESS_AT=LAST_SUCCESS_AT,UPDATED_AT=UPDATED_AT"));
        // Only VERSION differs, so the same single-row tables give DIFFERENT.
        assertEquals("0 PMI_VERIFY|DIFFERENT|1|1", verify("PMICINST", "ID=ID,INSTALL_ID=INSTALL_ID,VERSION=VERSION"));
    }

    /** The 61 objects of the approved media: 54 programs (11 owned by PMIAGENT) and 7 modules. */
    static List<String> objects() {
        List<String> rows = new ArrayList<>();
        // Rows are NAME,TYPE,OWNER,ATTRIBUTE; PGM00 to PGM10 are owned by PMIAGENT and the rest by
        // PMIQRY, with RPGLE on even numbers and CLLE on odd ones.
        for (int i = 0; i < 54; i++) rows.add(String.format("PGM%02d,*PGM,%s,%s", i, i < 11 ? "PMIAGENT" : "PMIQRY", i % 2 == 0 ? "RPGLE" : "CLLE"));
        for (int i = 0; i < 7; i++) rows.add(String.format("MOD%02d,*MODULE,PMIQRY,RPGLE", i));
        return rows;
    }

    /**
     * Invokes the first declared method of NativeMediaAudit with this name, private ones included,
     * as a static call; overloads are not told apart, and an exception thrown inside is rethrown
     * unwrapped.
     */
    static Object call(String method, Object... args) throws Exception {
        for (Method m : Class.forName("com.renronor.v73.NativeMediaAudit").getDeclaredMethods()) {
            if (!m.getName().equals(method)) continue;
            m.setAccessible(true);
            try { return m.invoke(null, args); } catch (InvocationTargetException e) { throw (Exception) e.getCause(); }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    void mediaAuditStopsAtThePinnedMediaAndMatchesTheSaveFileInventoryBehindIt() throws Exception {
        // A 4096-byte file whose size is not the pinned media size, so the full run must stop with
        // exit 2.
        Path media = Files.write(dir.resolve("media.savf"), new byte[4096]), reference = dir.resolve("reference.csv");
        StringBuilder csv = new StringBuilder("SAVE_FILE_LIBRARY,SAVE_FILE,LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,OBJECT_OWNER,OBJECT_ATTRIBUTE,SAVE_TIMESTAMP\n");
        // Every reference row is the save file library and name, the library, the object row and
        // one save timestamp.
        for (String row : objects()) csv.append("PMB32D9B6B,PMI73BK,PMIPF26,").append(row).append(",2024-05-01-10.00.00\n");
        Files.writeString(reference, csv);
        TestSupport.Run r = run("com.renronor.v73.NativeMediaAudit", "--ibmi-verify", media.toString(), reference.toString());
        assertEquals(2, r.exit);
        assertTrue(r.err.contains("MEDIA_SIZE_DIFFERS"), r.err);
        // Behind the media check: the save file the run would create in QTEMP, holding the stand-in listing.
        Path listing = Files.write(dir.resolve("listing"), objects().stream().map(o -> "PMIPF26," + o).toList());
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local")) {
            // Uses the audit's own command method on this connection to create the save file and
            // then replace its member with the listing.
            call("command", c, "CRTSAVF FILE(QTEMP/PMI73BK) AUT(*EXCLUDE)");
            call("command", c, "CPYFRMSTMF FROMSTMF('" + listing + "') TOMBR('/QSYS.LIB/QTEMP.LIB/PMI73BK.FILE') "
                    + "MBROPT(*REPLACE) CVTDTA(*NONE) ENDLINFMT(*FIXED) TABEXPN(*NO)");
            // match is expected to throw when the parsed reference and the save-file inventory
            // disagree; the test passes only if it returns normally.
            call("match", call("csv", reference), call("ibmiInventory", c));
        }
    }
}
