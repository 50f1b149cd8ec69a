/*
 * Runs each updater job end to end against a CloudService started once per test JVM and a local
 * database reached through the pmi.db2.path property. The nested Cloud class starts the service
 * and writes its trust files and release inputs into one temporary folder. It also registers the
 * PMIAGENT.PMICFG row before any test runs a job, and @AfterAll stops the service and deletes the
 * folder. Most jobs run as child JVMs through TestSupport.java with the options from jvm, so their
 * output and exit codes are checked as a user would see them; some verification steps call main in
 * this JVM.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import stubs.cloud.CloudService;
import stubs.db2.Db2Sql;
import support.TestSupport;

/**
 * The updater jobs that talk to the cloud service, each run as a user starts it against the
 * cloud stand-in (stubs.cloud.CloudService) and the local database stand-in.
 */
class CloudJobsTest {
    /**
     * The service is started with this LPAR and secret. Registrations and config files built from
     * them are accepted, while the native recovery test registers another secret to be refused.
     */
    static final String LPAR = "LPAR01", SECRET = "cloud-jobs-test-secret-01";

    /**
     * One stand-in per test JVM. The jobs run in child JVMs that trust it through the standard
     * javax.net.ssl properties and find their PMICFG row through pmi.db2.path.
     */
    static final class Cloud {
        static final Path DIR, TRUST;
        static final CloudService SERVICE;

        static {
            try {
                // Every path the tests use lives under DIR, so one recursive delete cleans up.
                DIR = Files.createTempDirectory("cloud-jobs-");
                TRUST = DIR.resolve("trust.pem");
                // Both sides treat the class bytes as opaque; the second file is any compiled class.
                Path classes = Files.createDirectories(DIR.resolve("classes"));
                Files.write(classes.resolve("PMIUPDCoordinator.class"), bytes("/PMIUPDCoordinator.class"));
                Files.write(classes.resolve("PMIUPDCoordinator$1.class"), bytes("/PMIUPDReceive$Json.class"));
                // Port 0 lets the system pick a free port, read back through port(). Each
                // --trust-out path receives the service's trust key where a test expects it: TRUST
                // for the poller and the poll cycle, and trusted-public.pem in the receive and
                // coordinator roots. artifact.sql is not written yet, so the receive test first
                // sees NO_RELEASE.
                SERVICE = CloudService.start("--port", "0", "--state", DIR.resolve("state").toString(), "--lpar", LPAR,
                        "--secret", SECRET, "--trust-out", TRUST.toString(),
                        "--trust-out", DIR.resolve("receive/trusted-public.pem").toString(),
                        "--trust-out", DIR.resolve("coordinator/trusted-public.pem").toString(),
                        "--sql-release", DIR.resolve("artifact.sql").toString(),
                        "--class-release", classes.toString(), "--recovery-delay-ms", "0");
                // Registration runs in the initializer so the db folder and its PMICFG row exist
                // before any child JVM reads them.
                register(DIR.resolve("db"), SECRET);
            } catch (Exception e) {
                // Any failure makes the first use of Cloud throw, and later uses fail with
                // NoClassDefFoundError.
                throw new ExceptionInInitializerError(e);
            }
        }

        static byte[] bytes(String resource) throws Exception {
            // A missing resource makes getResourceAsStream return null, and readAllBytes then
            // fails with NullPointerException.
            try (var in = CloudJobsTest.class.getResourceAsStream(resource)) { return in.readAllBytes(); }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        Cloud.SERVICE.stop();
        // Reverse order deletes children before their folders. Delete results are ignored, so a
        // file that stays only leaves its folders behind.
        try (var files = Files.walk(Cloud.DIR)) { files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }

    /** Lays out the agent's schema (the project's DDL) and registers PMICFG: the stand-in's LPAR and URLs, the given secret. */
    static void register(Path db, String secret) throws Exception {
        // The property is set in this JVM before connecting, so the connection opens the database
        // under db, and it stays set after register returns.
        System.setProperty("pmi.db2.path", db.toString());
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local"); Statement s = c.createStatement()) {
            // Db2Sql.split cuts the DDL script into single statements, which run in turn.
            for (String sql : Db2Sql.split(new String(Cloud.bytes("/sql/pmiagent.sql"), StandardCharsets.UTF_8))) s.execute(sql);
            try (PreparedStatement p = c.prepareStatement("INSERT INTO PMIAGENT.PMICFG (CFG_ID, REGION, CLAIM_URL, HEARTBEAT_URL,"
                    + " LPAR_ID, MACHINE_SECRET, AGENT_VERSION, RUN_ENABLED) VALUES (1, ?, ?, ?, ?, ?, ?, 'Y')")) {
                int i = 0;
                for (String value : List.of("US", url("claim"), url("heartbeat"), LPAR, secret, PMIUPDCoordinator.pmiReleaseVersion()))
                    p.setString(++i, value);
                p.executeUpdate();
            }
        }
    }

    static String url(String route) { return "https://127.0.0.1:" + Cloud.SERVICE.port() + "/" + route; }

    static List<String> jvm(Path db, String... more) {
        // Child JVMs get the test database path and the service's trust store through the standard
        // javax.net.ssl properties; more appends options after these.
        List<String> options = new ArrayList<>(List.of("-Dpmi.db2.path=" + db,
                "-Djavax.net.ssl.trustStore=" + Cloud.SERVICE.trustStore(), "-Djavax.net.ssl.trustStorePassword=changeit"));
        options.addAll(List.of(more));
        return options;
    }

    static TestSupport.Run run(String main, Object... args) throws Exception {
        // Runs a main class in a child JVM with no extra environment, against the shared db.
        return TestSupport.java(Map.of(), jvm(Cloud.DIR.resolve("db")), main, strings(args));
    }

    static String[] strings(Object... args) {
        String[] out = new String[args.length];
        // Each argument is passed as its toString, so paths and numbers can be mixed; a null
        // argument throws.
        for (int i = 0; i < args.length; i++) out[i] = args[i].toString();
        return out;
    }

    /** A private (0600) properties file, as the poller and the sender require. */
    static Path privateFile(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        // The mode is set at creation. createFile fails if the file exists, so each name is used
        // once per test JVM, and writeString then keeps that mode.
        Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        return Files.writeString(file, text);
    }

    static Path pollConfig(String name, Path trustKey) throws Exception {
        // The poller's lines hold the release route, the LPAR, the trust key path and the
        // registered secret.
        return privateFile(Cloud.DIR.resolve(name), "poll_url=" + url("release") + "\nlpar_id=" + LPAR
                + "\ntrust_key=" + trustKey + "\nmachine_secret=" + SECRET + "\n");
    }

    @Test
    void receiveStagesASignedReleaseThatVerifiesOfflineAndRefusesATamperedCopy() throws Exception {
        // root is the receive folder, where --trust-out wrote trusted-public.pem, and it must hold
        // an inbox.
        Path root = Files.createDirectories(Cloud.DIR.resolve("receive/inbox")).getParent();
        Files.writeString(root.resolve("lpar-id"), LPAR);
        TestSupport.Run none = run("PMIUPDReceive", root);
        assertEquals("PMIUPD_RESULT=NO_RELEASE", none.out.trim(), none.toString());
        Files.writeString(Cloud.DIR.resolve("artifact.sql"), "SELECT CURRENT_TIMESTAMP FROM SYSIBM.SYSDUMMY1\n");
        TestSupport.Run staged = run("PMIUPDReceive", root);
        // Once artifact.sql exists, the next run stages sequence 1 and marks it with a VERIFIED
        // file beside response.json.
        assertTrue(staged.out.startsWith("PMIUPD_RESULT=SIGNED_RELEASE_STAGED;SEQUENCE=1;"), staged.toString());
        Path response = root.resolve("inbox/release-1/response.json");
        assertTrue(Files.isRegularFile(response.resolveSibling("VERIFIED")));

        // The fetched response stages again in a second root, and matches what the first staged.
        Path copy = Files.createDirectories(Cloud.DIR.resolve("copy/inbox")).getParent();
        Files.writeString(copy.resolve("lpar-id"), LPAR);
        Files.copy(root.resolve("trusted-public.pem"), copy.resolve("trusted-public.pem"));
        // These calls run in this JVM and throw on refusal, as the tampered case shows, so
        // reaching the next line is the check.
        PMIUPDReceive.main(new String[] {copy.toString(), "--verify-response=" + response});
        assertTrue(Files.isRegularFile(copy.resolve("inbox/release-1/VERIFIED")));
        PMIUPDReceive.main(new String[] {root.toString(), "--verify-staged=" + response});

        // The other allow-listed statement with its own digest: only the signed manifest can tell.
        String text = Files.readString(response);
        Map<String, Object> envelope = PMIUPDReceive.parseJson(text.getBytes());
        byte[] other = "SELECT CURRENT_DATE FROM SYSIBM.SYSDUMMY1".getBytes();
        // Replacing the artifact and its stated digest together keeps the envelope consistent with
        // itself, so the refusal must come as SIGNED_ARTIFACT_MISMATCH.
        Path tampered = Files.writeString(Cloud.DIR.resolve("tampered.json"), text
                .replace((String) envelope.get("artifactBase64"), Base64.getEncoder().encodeToString(other))
                .replace("\"artifactSha256\":\"" + envelope.get("artifactSha256"), "\"artifactSha256\":\"" + PMIUPDReceive.sha256Hex(other)));
        assertEquals("SIGNED_ARTIFACT_MISMATCH", assertThrows(IllegalArgumentException.class,
                () -> PMIUPDReceive.main(new String[] {copy.toString(), "--verify-response=" + tampered})).getMessage());
    }

    @Test
    void integrityPollThenResultDeliversTheCollectedEvidence() throws Exception {
        Path root = Files.createDirectories(Cloud.DIR.resolve("integrity"));
        TestSupport.Run poll = run("PMIUPDIntegrity", root, "poll");
        assertEquals("PMIUPD_INTEGRITY_POLL=QUEUED", poll.out.trim(), poll.toString());
        // The poll leaves the request id in integrity-request, and evidence, run in this JVM,
        // writes integrity-report from the root.
        String id = Files.readString(root.resolve("integrity-request"));
        PMIUPDCoordinator.evidence(root);
        String report = Files.readString(root.resolve("integrity-report"));
        TestSupport.Run result = run("PMIUPDIntegrity", root, "result");
        assertEquals("PMIUPD_INTEGRITY_ACK=COMPLETED", result.out.trim(), result.toString());
        // The service stores what it receives as state/integrity/<id>.evidence, which must equal
        // the local report, and the request file is gone after the acknowledgement.
        assertEquals(report, Files.readString(Cloud.DIR.resolve("state/integrity/" + id + ".evidence")));
        assertFalse(Files.exists(root.resolve("integrity-request")));
    }

    @Test
    void coordinatorRunsOneReceiveAndIntegrityCycle() throws Exception {
        Path root = Files.createDirectories(Cloud.DIR.resolve("coordinator/inbox")).getParent();
        // The coordinator runs as a separate process on the test's own java and classpath with the
        // same JVM options, and its output goes to coordinator.log for the failure message.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(jvm(Cloud.DIR.resolve("db")));
        command.addAll(List.of("PMIUPDCoordinator", root.toString()));
        File log = Cloud.DIR.resolve("coordinator.log").toFile();
        Process coordinator = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        Path status = root.resolve("coordinator-status");
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            // Polls coordinator-status every 200 ms for up to 60 seconds. The process is destroyed
            // either way, and a status file that never appeared then fails at readString.
            while (!(Files.exists(status) && Files.readString(status).contains("\nINTEGRITY=SUCCEEDED\n")) && System.nanoTime() < deadline)
                Thread.sleep(200);
        } finally {
            coordinator.destroy();
            coordinator.waitFor(10, TimeUnit.SECONDS);
        }
        String state = Files.readString(status);
        // The three lines must appear together, in this order, each on its own line.
        assertTrue(state.contains("\nRELEASE=SUCCEEDED\nINTEGRITY=SUCCEEDED\nERROR=NONE\n"), state + Files.readString(log.toPath()));
    }

    @Test
    void recoveryNativeRecordsCompletionAndFailsClosedOnARefusedRequest() throws Exception {
        // Two new folders under /tmp, named with the pid and the time and ending in 0 and 1, hold
        // the record files.
        String base = "/tmp/pmi175-health-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis();
        Path done = Files.createDirectories(Path.of(base + "0")), refused = Files.createDirectories(Path.of(base + "1"));
        try {
            TestSupport.Run ok = run("PMICloudRecoveryNative", done.resolve("cloud"));
            assertEquals(0, ok.exit, ok.toString());
            // The whole record file is compared, so any extra line fails.
            assertEquals("PMI_NATIVE_CLOUD=COMPLETED_FRESH\nPMI_RECOVERY_FINALIZATION=DISABLED\n", Files.readString(done.resolve("cloud")));
            // A registration whose secret the service does not hold.
            Path wrong = Cloud.DIR.resolve("db-wrong");
            // register also lays out the schema in db-wrong and points this JVM's pmi.db2.path
            // there.
            register(wrong, "not-the-service-secret-0");
            TestSupport.Run failed = TestSupport.java(Map.of(), jvm(wrong), "PMICloudRecoveryNative", refused.resolve("cloud").toString());
            // Exit 2 with FAILED_CLOSED at stage QUEUE_HTTP: the service answered 401 where the
            // job expected 202.
            assertEquals(2, failed.exit, failed.toString());
            String record = Files.readString(refused.resolve("cloud"));
            assertTrue(record.startsWith("PMI_NATIVE_CLOUD=FAILED_CLOSED\nPMI_FAILURE_STAGE=QUEUE_HTTP\n")
                    && record.contains("\nPMI_FAILURE_CODE=HTTP_401_EXPECTED_202\n"), record);
        } finally {
            // Files.delete fails if a job left anything else in the folder.
            for (Path dir : List.of(done, refused)) {
                Files.deleteIfExists(dir.resolve("cloud"));
                Files.delete(dir);
            }
        }
    }

    @Test
    void pollerStagesASignedReleaseOnlyAboveItsSequenceAndUnderItsTrustKey() throws Exception {
        Path config = pollConfig("poll.properties", Cloud.TRUST), root = Files.createDirectories(Cloud.DIR.resolve("poll"));
        TestSupport.Run staged = run("CloudReleasePoller", config, root);
        assertEquals("PMI_CLOUD_RELEASE=SIGNED_STAGE_READY", staged.out.trim(), staged.toString());
        Path ready = root.resolve("ready-release");
        assertTrue(Files.isRegularFile(ready.resolve("candidate/PMIUPDCoordinator$1.class")));
        // The admitted sequence is read from the staged command, so the next check does not depend
        // on its value.
        String sequence = SignedReleaseGate.load(ready.resolve("admitted-cloud-command")).getProperty("sequence");

        Path current = Files.createDirectories(Cloud.DIR.resolve("poll-current"));
        Files.writeString(current.resolve("last-admitted-sequence"), sequence + "\n");
        // A root whose last-admitted-sequence already equals the offered sequence gets NO_UPDATE.
        assertEquals("PMI_CLOUD_RELEASE=NO_UPDATE", run("CloudReleasePoller", config, current).out.trim());

        // A trust key other than the one the service signs with: refused, nothing staged.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        // A newly generated RSA public key, written as PEM from its X.509 encoding, cannot verify
        // the service's signature.
        Path otherKey = Files.writeString(Cloud.DIR.resolve("other.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(rsa.generateKeyPair().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        Path other = Files.createDirectories(Cloud.DIR.resolve("poll-other"));
        TestSupport.Run refused = run("CloudReleasePoller", pollConfig("poll-other.properties", otherKey), other);
        assertTrue(refused.exit != 0 && refused.err.contains("BAD_SIGNATURE"), refused.toString());
        assertFalse(Files.exists(other.resolve("ready-release")));
    }

    @Test
    void pollCycleAdoptsTheSignedReleaseWithoutActivation() throws Exception {
        Path root = Files.createDirectories(Cloud.DIR.resolve("cycle"));
        // These are the environment names RecoverySupervisor reads, and user.name PMIAGENT is the
        // account name RecoverySupervisor.main tests for.
        Map<String, String> env = Map.of("PMIUPD_LPAR_ID", LPAR, "PMIUPD_TRUST_KEY_PATH", Cloud.TRUST.toString());
        TestSupport.Run cycle = TestSupport.java(env, jvm(Cloud.DIR.resolve("db"), "-Duser.name=PMIAGENT"), "CloudPollCycle",
                strings(pollConfig("cycle.properties", Cloud.TRUST), root, Cloud.TRUST));
        // Only the end of the output is checked, so earlier lines are allowed; the listed files
        // must be adopted into root itself.
        assertTrue(cycle.out.trim().endsWith("PMI_CLOUD_CYCLE=SIGNED_RELEASE_ADOPTED_NO_ACTIVATION"), cycle.toString());
        for (String name : List.of("candidate/PMIUPDCoordinator.class", "candidate/PMIUPDCoordinator$1.class",
                "release.manifest", "release.sig", "admitted-cloud-command"))
            assertTrue(Files.isRegularFile(root.resolve(name)), name);
    }

    @Test
    void resultSenderDeliversOnceAndKeepsTheAcknowledgement() throws Exception {
        Path dir = Cloud.DIR.resolve("result"), ack = dir.resolve("cloud-result.ack");
        Path config = privateFile(dir.resolve("cloud-result.properties"),
                "result_url=" + url("integrity") + "\nlpar_id=" + LPAR + "\nmachine_secret=" + SECRET + "\n");
        String digests = "manifestSha256=" + "a".repeat(64) + "\nevidenceSha256=" + "b".repeat(64) + "\n";
        Path pending = Files.writeString(dir.resolve("pending-cloud-result"), "schema=PMIUPD_RESULT_V1\nsequence=7\ncommandId=CMD-7\n"
                + "outcome=ROLLED_BACK_HEALTHY\nrecoveryState=RESTORED_HEALTHY\n" + digests);
        TestSupport.Run sent = run("CloudResultSender", config, pending, ack);
        assertEquals("PMI_CLOUD_RESULT=ACKNOWLEDGED", sent.out.trim(), sent.toString());
        // The receipt keeps only the sequence, the two digests and commandId, in that order;
        // schema, outcome and recoveryState are left out.
        assertEquals("sequence=7\n" + digests + "commandId=CMD-7\n", Files.readString(ack));
        // With the receipt present, the sender reports ALREADY_ACKNOWLEDGED_LOCAL.
        assertEquals("PMI_CLOUD_RESULT=ALREADY_ACKNOWLEDGED_LOCAL", run("CloudResultSender", config, pending, ack).out.trim());

        // A lost acknowledgement: the service answers ALREADY_ACKNOWLEDGED and the same receipt is kept.
        Files.delete(ack);
        // The output is ACKNOWLEDGED again, and the rewritten receipt equals the first one byte
        // for byte.
        assertEquals("PMI_CLOUD_RESULT=ACKNOWLEDGED", run("CloudResultSender", config, pending, ack).out.trim());
        assertEquals("sequence=7\n" + digests + "commandId=CMD-7\n", Files.readString(ack));
        // Another outcome for the same sequence is not acknowledged, and no receipt is written.
        Path conflicting = Files.writeString(dir.resolve("conflicting-result"), Files.readString(pending)
                .replace("ROLLED_BACK_HEALTHY", "RECOVERY_INCOMPLETE").replace("RESTORED_HEALTHY", "INTERVENTION_REQUIRED"));
        // A changed outcome and recovery state under sequence 7 make the sender exit non-zero with
        // CLOUD_RESULT_NOT_ACKNOWLEDGED.
        TestSupport.Run refused = run("CloudResultSender", config, conflicting, dir.resolve("conflicting.ack"));
        assertTrue(refused.exit != 0 && refused.err.contains("CLOUD_RESULT_NOT_ACKNOWLEDGED"), refused.toString());
        assertFalse(Files.exists(dir.resolve("conflicting.ack")));
    }
}
