/*
 * Runs the recovery supervisor's actions from their callers against the pinned ROOT and LIVE
 * directories, which lie outside any temporary directory, so each test deletes both trees before
 * and after it runs. Every test generates a new RSA key pair, writes its public half as the PEM
 * trust key and signs staged releases with the private half, so signature and class-hash checks
 * run against real data. Environment maps carry the LPAR id, the trust key and, when approved, the
 * approval values that live and failure-injection actions need, while user.name=PMIAGENT makes a
 * child pass the service-owner check. Results are read from exit codes, marker lines,
 * recovery.state and the files left under ROOT.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.TestSupport;

/**
 * The four supervisor actions from their real callers. The journal only admits backups under the
 * pinned recovery root, so these tests lay that root and its live classes out on this machine.
 */
class RecoverySupervisorTest {
    /**
     * Both paths are fixed by the production classes and shared by every test, so running these
     * tests in parallel would let one test's cleanup delete another's files.
     */
    static final Path ROOT = Paths.get(DevActivationGate.ROOT), LIVE = RecoverySupervisor.LIVE;
    /**
     * The bytes of the two installed coordinator classes; rollback checks compare the live and
     * backed-up files against them.
     */
    static final byte[] OLD0 = "old coordinator".getBytes(StandardCharsets.US_ASCII), OLD1 = "old coordinator$1".getBytes(StandardCharsets.US_ASCII);
    KeyPair keys;
    Path trustKey;

    @BeforeEach
    void layOut() throws Exception {
        // Cleans first so files left by an earlier run cannot affect this one.
        clean();
        Files.createDirectories(ROOT);
        Files.createDirectories(LIVE);
        Files.write(LIVE.resolve("PMIUPDCoordinator.class"), OLD0);
        Files.write(LIVE.resolve("PMIUPDCoordinator$1.class"), OLD1);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        trustKey = Files.createTempFile("trusted-release", ".pem");
        // getEncoded gives the X.509 public key bytes; the MIME encoder breaks them into
        // 76-character lines between the PEM markers.
        Files.writeString(trustKey, "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
    }

    @AfterEach
    void clean() throws Exception {
        // LIVE's parent is removed, not just LIVE; reverse order deletes children before their
        // directories, and File.delete returns false instead of throwing, so leftovers do not fail
        // the test.
        for (Path p : new Path[] {ROOT, LIVE.getParent()}) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> walk = Files.walk(p)) { walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        }
    }

    static String sha(byte[] data) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }

    /** A release signed with this run's key, staged the way ReleaseEnvelopeStager leaves it. */
    void stage(long sequence) throws Exception {
        Path ready = Files.createDirectories(ROOT.resolve("ready-release/candidate"));
        // The sequence is part of the content, so every staged release has its own class hashes.
        byte[] c0 = ("candidate " + sequence).getBytes(StandardCharsets.US_ASCII), c1 = ("candidate$1 " + sequence).getBytes(StandardCharsets.US_ASCII);
        Files.write(ready.resolve("PMIUPDCoordinator.class"), c0);
        Files.write(ready.resolve("PMIUPDCoordinator$1.class"), c1);
        // Manifest lines: schema, lparId matching PMIUPD_LPAR_ID, sequence, an expiry one day
        // ahead (86,400,000 ms), kind and both class hashes, each line ending in a newline.
        byte[] manifest = ("schema=PMIUPD_SIGNED_CLASSES_V1\nlparId=LPAR01\nsequence=" + sequence + "\nexpiresAtMs="
                + (System.currentTimeMillis() + 86_400_000L) + "\nkind=COORDINATOR_TWO_CLASSES\nclass0Sha256=" + sha(c0)
                + "\nclass1Sha256=" + sha(c1) + "\n").getBytes(StandardCharsets.US_ASCII);
        // SHA256withRSA signs the exact manifest bytes written below; any later change to the
        // manifest file invalidates release.sig.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(manifest);
        Files.write(ROOT.resolve("ready-release/release.manifest"), manifest);
        Files.write(ROOT.resolve("ready-release/release.sig"), signer.sign());
        // The admitted command ties CMD<sequence> to the manifest through its SHA-256, e.g. CMD7
        // for stage(7).
        Files.writeString(ROOT.resolve("ready-release/admitted-cloud-command"),
                "commandId=CMD" + sequence + "\nsequence=" + sequence + "\nmanifestSha256=" + sha(manifest) + "\n");
    }

    Map<String, String> environment(boolean approved) {
        // Copied into a HashMap because Map.of is immutable and approval values may be added.
        Map<String, String> env = new HashMap<>(Map.of("PMIUPD_LPAR_ID", "LPAR01", "PMIUPD_TRUST_KEY_PATH", trustKey.toString()));
        // PMI195_DEV_SCOPE takes the same value as the recovery approval.
        if (approved) env.putAll(Map.of("PMI199_FAILURE_TEST_APPROVAL", DevActivationGate.APPROVAL,
                "PMI195_RECOVERY_APPROVAL", RecoverySupervisor.RECOVERY_APPROVAL, "PMI195_DEV_SCOPE", RecoverySupervisor.RECOVERY_APPROVAL));
        return env;
    }

    /** The supervisor in its own JVM, run by the PMIAGENT service identity. */
    TestSupport.Run supervisor(Map<String, String> env, String... args) throws Exception {
        // The owner name is overridden on the child's command line, so the child's owner check
        // sees PMIAGENT.
        return TestSupport.java(env, List.of("-Duser.name=PMIAGENT"), "RecoverySupervisor", args);
    }

    String journal() throws Exception { return Files.readString(ROOT.resolve("recovery.state")).trim(); }

    @Test
    void adoptReleaseCopiesTheVerifiedStageWithoutAdmittingIt() throws Exception {
        stage(7);
        TestSupport.Run run = supervisor(environment(false), "adopt-release", ROOT.toString(), "--live");
        assertEquals(0, run.exit, run.toString());
        assertTrue(run.out.contains("PMI_RELEASE_ADOPTION=VERIFIED_READY_FOR_TRANSACTION"));
        for (String name : ReleaseAdoption.NAMES) assertTrue(Files.isRegularFile(ROOT.resolve(name)), name);
        // Verifying the adopted files independently with this run's key returns the staged
        // sequence, 7.
        assertEquals(7, RecoveryTransactionAdmission.verify(ROOT, trustKey, "LPAR01", 0, System.currentTimeMillis()));
        // Adoption records no admitted sequence and starts no journal, so the release is verified
        // but not admitted.
        assertFalse(Files.exists(ROOT.resolve("last-admitted-sequence")));
        assertFalse(Files.exists(ROOT.resolve("recovery.state")));
    }

    @Test
    void failureInjectionRollsBackToTheBackedUpClasses() throws Exception {
        stage(8);
        assertEquals(0, supervisor(environment(false), "adopt-release", ROOT.toString(), "--live").exit);
        Map<String, String> env = new HashMap<>(environment(true));
        // JAVA_TOOL_OPTIONS is read by every JVM started with this environment, so the owner name
        // reaches the gate and any JVM it starts.
        env.put("JAVA_TOOL_OPTIONS", "-Duser.name=PMIAGENT");
        TestSupport.Run gate = TestSupport.java(env, List.of(), "DevActivationGate", ROOT.toString());
        assertEquals(0, gate.exit, gate.toString());
        assertTrue(gate.out.contains("PMI_SUPERVISOR175=FAILURE_INJECTED_ROLLED_BACK"), gate.toString());
        assertTrue(gate.out.contains("PMI_DEV_ACTIVATION_GATE=DEV_FAILURE_INJECTION_ROLLED_BACK"), gate.toString());
        // The injected failure ends with the journal at RESTORED_HEALTHY and both live classes
        // back to their old bytes.
        assertEquals("RESTORED_HEALTHY", journal());
        assertArrayEquals(OLD0, Files.readAllBytes(LIVE.resolve("PMIUPDCoordinator.class")));
        assertArrayEquals(OLD1, Files.readAllBytes(LIVE.resolve("PMIUPDCoordinator$1.class")));
        // Sequence 8 is now admitted and the manifest digest recorded, while the completed
        // transaction record is gone.
        assertEquals("8", Files.readString(ROOT.resolve("last-admitted-sequence")).trim());
        assertEquals(sha(Files.readAllBytes(ROOT.resolve("release.manifest"))), Files.readString(ROOT.resolve("manifest.sha256")).trim());
        assertFalse(Files.exists(ROOT.resolve("transaction-8.properties")), "completed record removed");
        // The backup of the old classes stays under activation-backups/8 after rollback.
        assertArrayEquals(OLD0, Files.readAllBytes(ROOT.resolve("activation-backups/8/PMIUPDCoordinator.class")));
    }

    @Test
    void failureInjectionOnAnotherRootIsRefusedBeforeAnythingIsAdmitted() throws Exception {
        // A temporary directory, not the pinned ROOT, so the gate must refuse it.
        Path other = Files.createTempDirectory("recovery");
        Files.createDirectories(other.resolve("ready-release"));
        TestSupport.Run gate = TestSupport.java(environment(true), List.of(), "DevActivationGate", other.toString());
        assertTrue(gate.exit != 0 && gate.err.contains("PMI_DEV_ACTIVATION_GATE=FAILED:NOT_PINNED_DEV_ROOT"), gate.toString());
        // The other root still holds only ready-release, showing nothing was written before the
        // refusal.
        try (Stream<Path> files = Files.list(other)) { assertEquals(List.of(other.resolve("ready-release")), files.toList()); }
    }

    @Test
    void startupGateRecoversAnInterruptedTransactionThenStopsAtThePinnedClasses() throws Exception {
        // Builds the state of a transaction interrupted while installing: old classes backed up
        // under sequence 9, the journal moved from BACKED_UP to INSTALLING, the state and
        // admitted-sequence files, and one live class overwritten.
        Path backup = Files.createDirectories(ROOT.resolve("activation-backups/9"));
        Files.write(backup.resolve("PMIUPDCoordinator.class"), OLD0);
        Files.write(backup.resolve("PMIUPDCoordinator$1.class"), OLD1);
        DurableRecoveryJournal journal = new DurableRecoveryJournal(ROOT);
        journal.create("9", "release-9", sha(OLD0), sha(OLD1), backup);
        journal.transition("9", "BACKED_UP", "INSTALLING");
        Files.writeString(ROOT.resolve("recovery.state"), "INSTALLING\n");
        Files.writeString(ROOT.resolve("last-admitted-sequence"), "9\n");
        Files.writeString(LIVE.resolve("PMIUPDCoordinator.class"), "half-installed candidate");
        // The gate gets this JVM's classpath as its class location, and the owner name through
        // JAVA_TOOL_OPTIONS.
        TestSupport.Run gate = TestSupport.java(Map.of("JAVA_TOOL_OPTIONS", "-Duser.name=PMIAGENT"), List.of(),
                "RecoveryStartupGate", ROOT.toString(), System.getProperty("java.class.path"));
        assertTrue(gate.out.contains("PMI_SUPERVISOR175=RECOVERED:RESTORED_HEALTHY"), gate.toString());
        assertEquals("RESTORED_HEALTHY", journal());
        // Recovery copies the backup back over the half-installed class and removes the
        // transaction record.
        assertArrayEquals(OLD0, Files.readAllBytes(LIVE.resolve("PMIUPDCoordinator.class")));
        assertFalse(Files.exists(ROOT.resolve("transaction-9.properties")));
        // The restored classes are not the pinned known-good build, so the gate still blocks.
        assertEquals(20, gate.exit);
        assertTrue(gate.out.contains("PMI_STARTUP_GATE=BLOCKED:RECOVERY_HASH_MISMATCH"));
    }

    @Test
    void serviceCycleDeliversTheResultThenRetirementStopsAtThePinnedClasses() throws Exception {
        stage(11);
        assertEquals(0, supervisor(environment(false), "adopt-release", ROOT.toString(), "--live").exit);
        assertEquals(0, supervisor(environment(true), "apply-failing-candidate", ROOT.toString(), "--live").exit);
        // Behind NativeHealthEvidence's pinned check: the evidence a passing native health run writes.
        Files.writeString(ROOT.resolve("independent-health-evidence"), "commandId=CMD11\nsequence=11\nresult=LIVE_HEALTH_EVIDENCE_PASS\n"
                + "coordinator0Sha256=" + PMIUPDRecoveryHandoff.HASHES[0] + "\ncoordinator1Sha256=" + PMIUPDRecoveryHandoff.HASHES[1] + "\n");
        Path state = Files.createTempDirectory("cloud");
        // Port 0 lets the service pick a free port; its LPAR and secret match the result
        // properties written below.
        stubs.cloud.CloudService cloud = stubs.cloud.CloudService.start("--port", "0", "--state", state.toString(), "--lpar", "LPAR01",
                "--secret", "supervisor-test-secret-0001");
        try {
            Files.writeString(ROOT.resolve("cloud-result.properties"), "result_url=https://127.0.0.1:" + cloud.port()
                    + "/integrity\nlpar_id=LPAR01\nmachine_secret=supervisor-test-secret-0001\n");
            Map<String, String> env = new HashMap<>(environment(false));
            env.put("JAVA_TOOL_OPTIONS", "-Duser.name=PMIAGENT -Djavax.net.ssl.trustStore=" + cloud.trustStore() + " -Djavax.net.ssl.trustStorePassword=changeit");
            // The location RecoverySupervisor was loaded from, passed to the cycle as its classes
            // path.
            Path classes = Paths.get(RecoverySupervisor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> seen = new ArrayList<>();
            // A one-element array lets the lambda record the last child run, since a captured
            // local must be effectively final.
            TestSupport.Run[] child = new TestSupport.Run[1];
            // The cycle runs in-process with a launcher callback: the startup gate is reported as
            // passing (0) without running, and every other launch is recorded and forwarded to the
            // supervisor without its first element.
            SecurityException stopped = org.junit.jupiter.api.Assertions.assertThrows(SecurityException.class, () -> NativeServiceCycle.run(
                    ROOT, ROOT.resolve("cloud-result.properties"), trustKey, classes, "PMIAGENT", arguments -> {
                        if ("RecoveryStartupGate".equals(arguments[0])) return 0;
                        seen.add(String.join(" ", arguments));
                        child[0] = supervisor(env, java.util.Arrays.copyOfRange(arguments, 1, arguments.length));
                        return child[0].exit;
                    }));
            // Only deliver-result was launched, and that child's error output names the retirement
            // refusal.
            assertEquals("CLOUD_ACK_RETRY_REQUIRED", stopped.getMessage());
            assertEquals(List.of("RecoverySupervisor deliver-result " + ROOT + " --live"), seen);
            assertTrue(child[0].err.contains("RETIRE_REQUIRES_PINNED_LIVE_CLASSES"), child[0].toString());
        } finally { cloud.stop(); }
        // The pending result keeps the rolled-back outcome and the RESTORED_HEALTHY state.
        assertTrue(Files.readString(ROOT.resolve("pending-cloud-result")).contains("outcome=ROLLED_BACK_HEALTHY\nrecoveryState=RESTORED_HEALTHY"));
        // The acknowledgment lists sequence, manifest digest, evidence digest and command id in
        // that order, so delivery got as far as recording the acknowledgment.
        assertEquals("sequence=11\nmanifestSha256=" + sha(Files.readAllBytes(ROOT.resolve("release.manifest"))) + "\nevidenceSha256="
                + sha(Files.readAllBytes(ROOT.resolve("independent-health-evidence"))) + "\ncommandId=CMD11\n", Files.readString(ROOT.resolve("cloud-result.ack")));
        // RecoveryRetirement refuses to seal while the live classes are not the pinned build, so the slot stays held.
        assertEquals("RESTORED_HEALTHY", journal());
        // No history/11 entry exists, so the sequence-11 slot was not sealed.
        assertFalse(Files.exists(ROOT.resolve("history/11")));
    }

    @Test
    void refusedActionsEndWithTheAuthorizationCode() throws Exception {
        stage(10);
        String root = ROOT.toString();
        Map<String, String> env = environment(false);
        // Without a pending journal there is nothing to recover.
        assertTrue(supervisor(env, "recover", root, "--live").err.contains("NO_PENDING_RECOVERY"));
        // The live root is refused when --dry is given.
        assertTrue(supervisor(env, "adopt-release", root, "--dry").err.contains("LIVE_ROOT_REJECTED"));
        // Applying a candidate needs the approval values that environment(false) leaves out.
        assertTrue(supervisor(env, "apply-failing-candidate", root, "--live").err.contains("LIVE_ACTIVATION_APPROVAL_REQUIRED"));
        // rollback is not an accepted live action name.
        assertTrue(supervisor(env, "rollback", root, "--live").err.contains("UNKNOWN_LIVE_ACTION"));
        // Without the user.name override the child is refused as not the owner.
        assertTrue(TestSupport.java(env, List.of(), "RecoverySupervisor", "adopt-release", root, "--live").err.contains("PMIAGENT_OWNER_REQUIRED"));
        // A root that does not exist is refused as unsafe.
        assertTrue(supervisor(env, "adopt-release", ROOT.resolve("missing").toString(), "--live").err.contains("UNSAFE_RECOVERY_ROOT"));
        // A RESTORING journal blocks adoption, and no candidate directory appears under ROOT.
        Files.writeString(ROOT.resolve("recovery.state"), "RESTORING\n");
        TestSupport.Run blocked = supervisor(env, "adopt-release", root, "--live");
        assertTrue(blocked.exit != 0 && blocked.err.contains("PENDING_RECOVERY_BLOCKS_ADOPTION"), blocked.toString());
        assertFalse(Files.exists(ROOT.resolve("candidate")));
    }
}
