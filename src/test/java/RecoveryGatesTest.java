/*
 * Runs the recovery gates as child JVMs against trees built in a temporary directory. The layout
 * is a live root CloudChannel whose bin folder holds candidate files, next to a
 * CloudChannel-Recovery root holding known-good copies and a SHA-256 manifest. The gates' pinned
 * roots are redirected to this tree only through -Dpmi.test.* options, and results are read from
 * the marker lines and exit codes they print. The first test moves from a clean preflight, through
 * a journal that blocks startup, to a reconcile that restores the good files, and ends with a
 * tampered baseline that stops everything.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.TestSupport;

/** The startup and offline recovery gates, on live and recovery roots laid out for them. */
class RecoveryGatesTest {
    @TempDir Path dir;

    /**
     * Builds both trees and returns the live root; for each name the good copy and the live
     * candidate differ, and baseline.sha256 lists the good copy's hex digest, two spaces and the
     * name, one line per file as sha256sum writes them.
     */
    Path live() throws Exception {
        // getParent turns the created CloudChannel/bin back into CloudChannel.
        Path live = Files.createDirectories(dir.resolve("CloudChannel/bin")).getParent();
        Path good = Files.createDirectories(dir.resolve("CloudChannel-Recovery/good"));
        StringBuilder manifest = new StringBuilder();
        for (String name : VerifiedRecoveryFiles.NAMES) {
            Files.writeString(good.resolve(name), "good " + name);
            Files.writeString(live.resolve("bin").resolve(name), "candidate " + name);
            manifest.append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(good.resolve(name)))))
                    .append("  ").append(name).append('\n');
        }
        // resolveSibling puts the manifest beside the good folder, directly in
        // CloudChannel-Recovery.
        Files.writeString(good.resolveSibling("baseline.sha256"), manifest);
        return live;
    }

    @Test
    void recoveryGateAndStartupGuardHoldAPendingActivationUntilReconciled() throws Exception {
        Path live = live();
        // The recovery root is derived by suffix, matching the layout live() built.
        String root = live.toString(), recovery = root + "-Recovery";
        // Every gate run here gets the temporary live root and verify-only mode.
        List<String> test = List.of("-Dpmi.test.liveRoot=" + root, "-Dpmi.test.verifyOnly=true");
        assertTrue(TestSupport.java(Map.of(), test, "PMIUPDRecoveryGate", "preflight", root, recovery).out
                .contains("PMI_RECOVERY_GATE=BASELINE_VERIFIED\nPMI_RECOVERY_GATE=NO_PENDING_JOURNAL"));
        // An ACTIVATING journal is what the startup guard treats as pending, exiting 21.
        Files.writeString(live.resolve("activation-journal"), "SCHEMA=1\nPHASE=ACTIVATING\n");
        TestSupport.Run guard = TestSupport.java(Map.of(), test, "PMIUPDStartupGuard", root);
        assertEquals(21, guard.exit);
        assertTrue(guard.out.contains("ACTIVATION_PENDING_START_BLOCKED") && guard.err.contains("PMIUPD_STARTUP=BLOCKED_PENDING_RECOVERY"));
        TestSupport.Run reconcile = TestSupport.java(Map.of(), test, "PMIUPDRecoveryGate", "reconcile", root, recovery);
        // Reconcile restores and verifies the files but keeps the journal; startup is only
        // released after the journal is deleted below.
        assertTrue(reconcile.out.contains("PMI_RECOVERY_GATE=RESTORED_HASH_VERIFIED_JOURNAL_RETAINED"), reconcile.toString());
        for (String name : VerifiedRecoveryFiles.NAMES)
            assertArrayEquals(Files.readAllBytes(dir.resolve("CloudChannel-Recovery/good").resolve(name)), Files.readAllBytes(live.resolve("bin").resolve(name)));
        assertEquals("RECOVERY_VERIFIED\n", Files.readString(Path.of(recovery, "recovery-state")));
        Files.delete(live.resolve("activation-journal"));
        assertTrue(TestSupport.java(Map.of(), test, "PMIUPDStartupGuard", root).out.contains("PMIUPD_STARTUP=VALIDATION_PASS_NO_COORDINATOR_STARTED"));
        // A baseline that no longer matches its manifest stops both modes before anything is restored.
        Files.writeString(Path.of(recovery, "good", VerifiedRecoveryFiles.NAMES[1]), "tampered");
        assertTrue(TestSupport.java(Map.of(), test, "PMIUPDRecoveryGate", "reconcile", root, recovery).err.contains("baseline hash mismatch"));
    }

    @Test
    void offlineHandoffStopsAtThePinnedBaseline() throws Exception {
        Path live = live();
        Files.writeString(live.resolve("activation-journal"), "SCHEMA=1\nPHASE=ACTIVATING\n");
        // With the journal present, offline recovery fails with HASH_MISMATCH_0 because these
        // files are not the pinned baseline.
        TestSupport.Run run = TestSupport.java(Map.of(), List.of("-Dpmi.test.root=" + live), "PMIUPDRecoveryHandoff", "recover-offline", live.toString());
        assertTrue(run.exit != 0 && run.err.contains("HASH_MISMATCH_0"), run.toString());
        // Without the -Dpmi.test.root option the same directory is not an approved root.
        assertTrue(TestSupport.java(Map.of(), List.of(), "PMIUPDRecoveryHandoff", "check", live.toString()).err.contains("ROOT_NOT_APPROVED"));
    }

    @Test
    void lockProbeReportsAHeldTransactionLock() throws Exception {
        // The directory is narrowed to its owner and given a private lock file before the probe
        // runs.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
        Path lock = Files.createFile(dir.resolve(".recovery.lock"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        // No process holds the lock, so the probe exits 0.
        TestSupport.Run idle = TestSupport.java(Map.of(), List.of(), "RecoveryLockProbe", dir.toString());
        assertEquals(0, idle.exit);
        assertEquals("PMI208=LOCK_IDLE", idle.out.trim());
        // FileChannel.lock takes an operating-system file lock, so the child probe sees it held
        // and reports an active transaction with exit 3.
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE); FileLock held = channel.lock()) {
            TestSupport.Run busy = TestSupport.java(Map.of(), List.of(), "RecoveryLockProbe", dir.toString());
            assertEquals(3, busy.exit);
            assertEquals("PMI208=TRANSACTION_ACTIVE", busy.out.trim());
        }
        // Once the lock file is readable by group and others, the probe refuses with exit 4.
        Files.setPosixFilePermissions(lock, PosixFilePermissions.fromString("rw-r--r--"));
        assertEquals(4, TestSupport.java(Map.of(), List.of(), "RecoveryLockProbe", dir.toString()).exit);
    }

    @Test
    void serviceCycleNeedsItsOwnerAndStopsAtThePinnedStartupGate() throws Exception {
        // The trust key file holds placeholder text rather than a real key.
        Path root = Files.createDirectories(dir.resolve("recovery")), key = Files.writeString(dir.resolve("trusted-release.pem"), "key");
        Path config = Files.writeString(dir.resolve("cloud-poll.properties"), "poll_url=https://127.0.0.1:9/poll\nlpar_id=LPAR01\ntrust_key=" + key
                + "\nmachine_secret=abcdefghijklmnopqrstuvwxyz\n");
        // The config holding the machine secret is made owner-only before the cycle reads it.
        Files.setPosixFilePermissions(config, PosixFilePermissions.fromString("rw-------"));
        // Arguments are the recovery root, the config, the trust key and a classes directory.
        String[] args = {root.toString(), config.toString(), key.toString(), Files.createDirectories(dir.resolve("classes")).toString()};
        // Under the test's own user name the cycle stops at the owner check with exit 22.
        TestSupport.Run stranger = TestSupport.java(Map.of(), List.of(), "NativeServiceCycle", args);
        assertEquals(22, stranger.exit);
        assertTrue(stranger.err.contains("PMI_NATIVE_SERVICE_CYCLE=FAILED:SERVICE_OWNER_REQUIRED"));
        // Claiming PMIAGENT through user.name passes the owner check; it still exits 22 because
        // the startup gate blocks with no journal and a hash mismatch.
        TestSupport.Run owner = TestSupport.java(Map.of(), List.of("-Duser.name=PMIAGENT"), "NativeServiceCycle", args);
        assertEquals(22, owner.exit);
        assertTrue(owner.out.contains("PMI_STARTUP_GATE=BLOCKED:NO_JOURNAL_HASH_MISMATCH"), owner.toString());
        assertTrue(owner.err.contains("PMI_NATIVE_SERVICE_CYCLE=FAILED:STARTUP_RECOVERY_NOT_VERIFIED"));
    }
}
