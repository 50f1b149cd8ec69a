/*
 * Runs one live recovery action, named on the command line, against a recovery root. main
 * validates the root and the authorization, then holds .recovery.lock across the chosen action so
 * two actions never run at once. The failing-candidate path and recover share restore, which
 * resumes from whatever phase the journal record holds, and every step writes the journal before
 * recovery.state. The file last-admitted-sequence ties the actions together: it names the journal
 * attempt, feeds admission and adoption, and is the sequence bound into the delivered result.
 */
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

/**
 * Live recovery supervisor: adopts a signed staged release, runs the failure-injection
 * transaction, recovers an interrupted transaction and delivers the recovery result. Every action
 * needs "--live" and passes LiveRecoveryAuthorization, then holds the root's .recovery.lock.
 */
public final class RecoverySupervisor {
    /** The live coordinator classes, the directory RecoveryStartupGate checks by default. */
    static final Path LIVE = Paths.get(PMIUPDRecoveryHandoff.LIVE, "bin");
    /**
     * Both PMI195 environment variables must equal this value for main to pass approved as true.
     */
    static final String RECOVERY_APPROVAL = "PMI195-DEV-EXPLICIT-RECOVERY-ONLY";

    private RecoverySupervisor() {}

    /**
     * Every refusal throws a SecurityException whose message is the given code, so main ends with
     * that code.
     */
    static void require(boolean condition, String code) { if (!condition) throw new SecurityException(code); }

    /**
     * The variable is read on each call. An unset variable refuses the action, and an empty one is
     * passed on as it is.
     */
    static String lpar() {
        String lpar = System.getenv("PMIUPD_LPAR_ID");
        require(lpar != null, "SUPERVISOR_LPAR_NOT_CONFIGURED");
        return lpar;
    }

    static Path trustKey() {
        String key = System.getenv("PMIUPD_TRUST_KEY_PATH");
        require(key != null, "SUPERVISOR_TRUST_NOT_CONFIGURED");
        return Paths.get(key);
    }

    /** Writes recovery.state, the journal that CloudPollCycle and RecoveryStartupGate read. */
    static void state(Path root, String value) throws Exception {
        // The value plus a newline, in US-ASCII, replaces the whole file through
        // PMIUPDReceive.writeAtomically.
        PMIUPDReceive.writeAtomically(root.resolve("recovery.state"), (value + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** The durable record moves first, then recovery.state, so a crash between them is still recoverable. */
    static void phase(Path root, DurableRecoveryJournal journal, String attempt, String from, String to, String state) throws Exception {
        journal.transition(attempt, from, to);
        state(root, state);
    }

    /**
     * The arguments are evaluated in order, so a missing trust key or LPAR variable refuses the
     * action before ReleaseAdoption.adopt runs with the last admitted sequence and the current
     * time.
     */
    static void adopt(Path root) throws Exception {
        ReleaseAdoption.adopt(root, trustKey(), lpar(),
                RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence")), System.currentTimeMillis());
    }

    /**
     * Admits the adopted release, backs up the live classes, installs the candidate and then fails
     * its verification on purpose, so the transaction must end in a verified rollback.
     */
    static void applyFailingCandidate(Path root) throws Exception {
        // verify returns the newly admitted sequence, which becomes the attempt name and the
        // backup folder name.
        long sequence = RecoveryTransactionAdmission.verify(root, trustKey(), lpar(),
                RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence")), System.currentTimeMillis());
        DurableRecoveryJournal journal = new DurableRecoveryJournal(root);
        // No file has been written yet, so a refusal here leaves the root untouched.
        journal.requireQuiescent();
        String attempt = Long.toString(sequence);
        Path manifest = root.resolve("release.manifest");
        // The sequence is recorded first. Once the journal record exists, recover, which reads
        // last-admitted-sequence, finds this attempt after a crash.
        PMIUPDReceive.writeAtomically(root.resolve("last-admitted-sequence"), (attempt + "\n").getBytes(StandardCharsets.US_ASCII));
        PMIUPDReceive.writeAtomically(root.resolve("manifest.sha256"), (SignedReleaseGate.sha(manifest) + "\n").getBytes(StandardCharsets.US_ASCII));
        // Files.copy without REPLACE_EXISTING throws if the attempt's backup already holds the
        // file, so one sequence can be backed up only once.
        Path backup = Files.createDirectories(root.resolve("activation-backups").resolve(attempt));
        String[] old = new String[2];
        for (int i = 0; i < 2; i++) {
            // The digests of the two live classes are taken before they are copied and stored in
            // the record; restore later passes them back as the expected digests.
            old[i] = SignedReleaseGate.sha(LIVE.resolve(VerifiedRecoveryFiles.NAMES[i]));
            Files.copy(LIVE.resolve(VerifiedRecoveryFiles.NAMES[i]), backup.resolve(VerifiedRecoveryFiles.NAMES[i]));
        }
        journal.create(attempt, "release-" + attempt, old[0], old[1], backup);
        journal.requireRecoveryInputs(attempt);
        // recovery.state says PREPARED only after the record is created and its recovery inputs
        // pass the check.
        state(root, "PREPARED");
        phase(root, journal, attempt, "BACKED_UP", "INSTALLING", "INSTALLING");
        Properties signed = SignedReleaseGate.load(manifest);
        // The candidate is installed against the digests listed in the signed manifest, not
        // digests taken from the candidate files.
        VerifiedRecoveryFiles.restore(root.resolve("candidate"), LIVE,
                new String[] {signed.getProperty("class0Sha256"), signed.getProperty("class1Sha256")});
        phase(root, journal, attempt, "INSTALLING", "RESTARTING", "RESTARTING");
        // Journal and state names differ here: HEALTH_VERIFYING in the record is UPDATE_VERIFYING
        // in recovery.state.
        phase(root, journal, attempt, "RESTARTING", "HEALTH_VERIFYING", "UPDATE_VERIFYING");
        // No health check runs; verification moves straight to ROLLBACK_REQUIRED, which is the
        // failure this action injects.
        phase(root, journal, attempt, "HEALTH_VERIFYING", "ROLLBACK_REQUIRED", "RECOVERY_REQUIRED");
        restore(root, journal, attempt);
        System.out.println("PMI_SUPERVISOR175=FAILURE_INJECTED_ROLLED_BACK:RESTORED_HEALTHY");
    }

    /** Recovers the transaction of the last admitted sequence, whatever phase it stopped in. */
    static void recover(Path root) throws Exception {
        // The attempt is always the last admitted sequence, so only the latest transaction is
        // recovered.
        restore(root, new DurableRecoveryJournal(root),
                Long.toString(RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence"))));
        System.out.println("PMI_SUPERVISOR175=RECOVERED:RESTORED_HEALTHY");
    }

    /**
     * Resumes a transaction from its recorded phase. Example: a record left at INSTALLING moves to
     * RESTORING, is restored and checked, and moves to RESTORED_VERIFIED. One left at RESTORING
     * skips the transition and restores again. One at RESTORED_VERIFIED goes straight to
     * completion.
     */
    static void restore(Path root, DurableRecoveryJournal journal, String attempt) throws Exception {
        Properties record = journal.load(attempt);
        String phase = record.getProperty("state");
        // A record already RESTORED_VERIFIED stopped after its restore; only completion is left.
        if (!"RESTORED_VERIFIED".equals(phase)) {
            journal.requireRecoveryInputs(attempt);
            if (!"RESTORING".equals(phase)) phase(root, journal, attempt, phase, "RESTORING", "RESTORING");
            // The backup taken before install is restored against the old digests captured at that
            // time.
            VerifiedRecoveryFiles.restore(Paths.get(record.getProperty("backupPath")), LIVE,
                    new String[] {record.getProperty("old0"), record.getProperty("old1")});
            journal.requireRestored(attempt, LIVE);
            phase(root, journal, attempt, "RESTORING", "RESTORED_VERIFIED", "VERIFYING");
        }
        // Both final steps, writing RESTORED_HEALTHY and deleting the journal record, are handed
        // to RecoveryCompletion.finish. Files.delete throws if the record is already gone.
        RecoveryCompletion.finish(() -> state(root, "RESTORED_HEALTHY"), () -> Files.delete(journal.record(attempt)));
    }

    /** Binds the health evidence into the pending result, sends it, and retires the transaction once acknowledged. */
    static void deliverResult(Path root) throws Exception {
        long sequence = RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence"));
        Path pending = root.resolve("pending-cloud-result");
        // The health evidence, admitted command, manifest and sequence are bound into the pending
        // result before anything is sent, so the sender reads the bound version.
        PendingResultStore.put(pending, RecoveryEvidenceBinder.bind(root.resolve("release.manifest"),
                root.resolve("admitted-cloud-command"), root.resolve("independent-health-evidence"), sequence));
        // The sender's main runs in this JVM with the same three arguments as its command line:
        // config, pending result and acknowledgement path.
        CloudResultSender.main(new String[] {root.resolve("cloud-result.properties").toString(), pending.toString(),
                root.resolve("cloud-result.ack").toString()});
        // Retirement runs only when the sender returns normally.
        RecoveryRetirement.retire(root, LIVE);
    }

    public static void main(String[] args) throws Exception {
        // The arguments are the action, the recovery root and the --live flag. The flag's value is
        // passed to the authorization check rather than tested here.
        require(args.length == 3, "USAGE_ACTION_ROOT_LIVE");
        String action = args[0];
        Path root = Paths.get(args[1]);
        require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(root), "UNSAFE_RECOVERY_ROOT");
        Map<String, String> environment = System.getenv();
        // All three variables must match for approved to be true; an unset one makes its equals
        // false.
        boolean approved = DevActivationGate.APPROVAL.equals(environment.get("PMI199_FAILURE_TEST_APPROVAL"))
                && RECOVERY_APPROVAL.equals(environment.get("PMI195_RECOVERY_APPROVAL"))
                && RECOVERY_APPROVAL.equals(environment.get("PMI195_DEV_SCOPE"));
        // Authorization runs before the lock is touched. It also receives the journal path from
        // CloudPollCycle and whether the JVM user name is PMIAGENT, in any letter case.
        LiveRecoveryAuthorization.check(action, CloudPollCycle.journal(root), approved,
                "PMIAGENT".equalsIgnoreCase(System.getProperty("user.name", "")), "--live".equals(args[2]));
        Path lockPath = root.resolve(".recovery.lock");
        // A symbolic link is refused before opening. The owner-only permission applies only when
        // this open creates the file.
        require(!Files.isSymbolicLink(lockPath), "UNSAFE_RECOVERY_LOCK");
        try (FileChannel channel = FileChannel.open(lockPath, EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))) {
            FileLock held;
            // An overlapping lock already held in this JVM is treated the same as one held by
            // another process.
            try { held = channel.tryLock(); } catch (OverlappingFileLockException e) { held = null; }
            require(held != null, "RECOVERY_LOCK_HELD");
            // The lock stays held for the whole action and is released when the channel closes at
            // the end of the try.
            switch (action) {
                case "adopt-release" -> adopt(root);
                case "apply-failing-candidate" -> applyFailingCandidate(root);
                case "recover" -> recover(root);
                case "deliver-result" -> deliverResult(root);
                default -> throw new SecurityException("UNKNOWN_LIVE_ACTION");
            }
        }
    }
}
