/*
 * Runs one locked poll-and-adopt pass over a recovery root. main checks that the trust key
 * argument names the same file as the config's trust_key entry and that it is a regular file.
 * cycle then checks the root, takes an exclusive file lock, and either adopts a release already
 * sitting in ready-release or polls and adopts whatever the poll staged. The root is checked again
 * after the lock is taken and after polling, because polling and adoption change files under it.
 * Each path through cycle prints one PMI_CLOUD_CYCLE status line.
 */
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Properties;

public final class CloudPollCycle {
    /**
     * Lets cycle run with any poll step; main passes CloudReleasePoller.main.
     */
    @FunctionalInterface interface Poller { void poll(Path config, Path recoveryRoot) throws Exception; }
    @FunctionalInterface interface Adopter { void adopt(Path recoveryRoot, Path trustKey, String lparId) throws Exception; }
    private CloudPollCycle() { }
    /**
     * Fails by throwing SecurityException with the code as its message, so callers see a fixed
     * failure code.
     */
    static void require(boolean value, String code) { if (!value) throw new SecurityException(code); }
    /**
     * Returns "ABSENT" when no recovery.state exists; otherwise it returns the file's trimmed
     * UTF-8 text. A journal holding "RESTORED_HEALTHY\n" yields "RESTORED_HEALTHY".
     */
    static String journal(Path root) throws Exception {
        Path file = root.resolve("recovery.state");
        // NOFOLLOW_LINKS makes even a dangling symlink count as present, so it fails the check
        // below instead of reading as ABSENT.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return "ABSENT";
        require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(file) && Files.size(file) < 128, "UNSAFE_RECOVERY_JOURNAL");
        return new String(Files.readAllBytes(file), "UTF-8").trim();
    }
    static boolean canPoll(String state, boolean semanticApplyBusy) { return "ABSENT".equals(state) && !semanticApplyBusy; }
    /**
     * The root must be a real directory with no recovery journal, and ready-release, if present,
     * must be a real directory.
     */
    static void checkSafeRoot(Path root) throws Exception {
        require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(root), "UNSAFE_RECOVERY_ROOT");
        require("ABSENT".equals(journal(root)), "RECOVERY_IN_PROGRESS");
        Path ready = root.resolve("ready-release");
        if (Files.exists(ready, LinkOption.NOFOLLOW_LINKS)) require(Files.isDirectory(ready, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(ready), "UNSAFE_READY_RELEASE");
    }
    /**
     * tryLock returns null when another process holds the lock, so a second run fails at once with
     * POLL_ALREADY_RUNNING instead of waiting.
     */
    static FileLock acquire(Path root, FileChannel lockChannel) throws Exception { FileLock lock = lockChannel.tryLock(); require(lock != null, "POLL_ALREADY_RUNNING"); return lock; }
    static void cycle(Path config, Path root, Path trustKey, String expectedLpar, Poller polling, Adopter adopting) throws Exception {
        checkSafeRoot(root);
        Path lock = root.resolve(".cloud-poll.lock");
        // Stops the CREATE open below from following a link to some other file.
        require(!Files.isSymbolicLink(lock), "UNSAFE_POLL_LOCK");
        // Resources close in reverse order, so the lock is released before its channel closes.
        try (FileChannel lockChannel = FileChannel.open(lock, EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
             FileLock ignored = acquire(root, lockChannel)) {
            // Repeated under the lock because the root may have changed between the first check
            // and lock acquisition.
            checkSafeRoot(root);
            // A release staged by an earlier run is adopted without polling, because the poller
            // refuses to run while ready-release exists.
            if (Files.exists(root.resolve("ready-release"), LinkOption.NOFOLLOW_LINKS)) { adopting.adopt(root, trustKey, expectedLpar); System.out.println("PMI_CLOUD_CYCLE=PREVIOUS_SIGNED_STAGE_ADOPTED"); return; }
            polling.poll(config, root);
            checkSafeRoot(root);
            if (Files.exists(root.resolve("ready-release"), LinkOption.NOFOLLOW_LINKS)) { adopting.adopt(root, trustKey, expectedLpar); System.out.println("PMI_CLOUD_CYCLE=SIGNED_RELEASE_ADOPTED_NO_ACTIVATION"); }
            else System.out.println("PMI_CLOUD_CYCLE=NO_UPDATE");
        }
    }
    public static void main(String[] args) throws Exception {
        require(args.length == 3, "USAGE_PRIVATE_CONFIG_RECOVERY_ROOT_TRUST_KEY");
        Path config = Paths.get(args[0]), root = Paths.get(args[1]), keyPath = Paths.get(args[2]);
        Properties properties = CloudReleasePoller.config(config);
        // Both paths are made absolute and normalized, so "keys/../keys/t.pem" and the absolute
        // form of "keys/t.pem" compare equal.
        require(keyPath.toAbsolutePath().normalize().equals(Paths.get(properties.getProperty("trust_key")).toAbsolutePath().normalize()), "TRUST_KEY_MISMATCH");
        require(Files.isRegularFile(keyPath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(keyPath), "UNSAFE_TRUST_KEY");
        cycle(config, root, keyPath, properties.getProperty("lpar_id"), (poll, recoveryRoot) -> CloudReleasePoller.main(new String[]{poll.toString(), recoveryRoot.toString()}), (recoveryRoot, key, lpar) -> {
            // Read before adoption so the check after it can require a strictly higher sequence;
            // with last 7, only 8 or more passes.
            long last = RecoveryTransactionAdmission.readSequence(recoveryRoot.resolve("last-admitted-sequence"));
            // The supervisor reads its LPAR and trust key from the environment, so adoption runs
            // only when those match the values this cycle checked.
            require(lpar.equals(System.getenv("PMIUPD_LPAR_ID")), "SUPERVISOR_LPAR_NOT_CONFIGURED");
            require(key.toString().equals(System.getenv("PMIUPD_TRUST_KEY_PATH")), "SUPERVISOR_TRUST_NOT_CONFIGURED");
            RecoverySupervisor.main(new String[]{"adopt-release", recoveryRoot.toString(), "--live"});
            require(RecoveryTransactionAdmission.verify(recoveryRoot, key, lpar, last, System.currentTimeMillis()) > last, "ADOPTION_RESULT_NOT_VERIFIED");
        });
    }
}
