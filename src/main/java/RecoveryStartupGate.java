/*
 * Decides whether the service may start, from the recovery journal under a root and from whether
 * two live class files match fixed SHA-256 values. inspect reads the journal state. Absent or
 * terminal states pass only when the classes are pinned, and unknown states block. Incomplete
 * states either defer to a supervisor holding .recovery.lock, or run the supplied recovery and
 * pass only if it leaves RESTORED_HEALTHY with pinned classes. main runs recovery in a child JVM
 * and turns the Decision into a printed line and an exit status.
 */
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

public final class RecoveryStartupGate {
    /**
     * Returns a process-style status; any nonzero value makes inspect report RECOVERY_FAILED.
     */
    public interface RecoveryRunner { int run() throws Exception; }
    /**
     * reason is a fixed code naming the branch of inspect that produced the result.
     */
    public static final class Decision {
        public final boolean mayStart; public final String reason;
        Decision(boolean mayStart, String reason) { this.mayStart = mayStart; this.reason = reason; }
    }
    /**
     * Journal states that mark an interrupted update or recovery; only these may lead to running
     * recovery.
     */
    private static final String[] INCOMPLETE = {
        "PREPARED", "STOPPING", "INSTALLING", "RESTARTING",
        "UPDATE_VERIFYING", "RECOVERY_REQUIRED", "RESTORING", "VERIFYING"};
    private static final String[] TERMINAL = {"ABSENT", "RESTORED_HEALTHY"};
    private static final String[] KNOWN_GOOD = {
        "1422c4aa98460076bb205f60cb781af249c94434f98657383bcb1d96f8a12f5f",
        "5736dbcf7d825abc575d21875571fd7604681c1ae204d7e2cb5d4e12bfa74c53"};
    private static final String[] CLASS_NAMES = {
        "PMIUPDCoordinator.class", "PMIUPDCoordinator$1.class"};

    static boolean member(String value, String[] values) {
        for (String candidate : values) if (candidate.equals(value)) return true;
        return false;
    }
    /**
     * Returns an empty string instead of throwing for a missing, linked or non-regular file, so a
     * bad class file simply fails to match in pinned.
     */
    static String sha(Path path) throws Exception {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) != -1) {
                if (n > 0) digest.update(b, 0, n);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte x : digest.digest()) out.append(String.format("%02x", x & 0xff));
        return out.toString();
    }
    /**
     * Pairs CLASS_NAMES[i] with KNOWN_GOOD[i] by index, so both arrays must keep the same order.
     */
    static boolean pinned(Path directory) throws Exception {
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return false;
        for (int i = 0; i < 2; i++)
            if (!KNOWN_GOOD[i].equals(sha(directory.resolve(CLASS_NAMES[i])))) return false;
        return true;
    }
    /**
     * True only when the lock file is a plain file, the live classes are pinned, and this process
     * cannot take the lock.
     */
    static boolean supervisorOwnedRestart(Path root, Path live) throws Exception {
        Path lockPath = root.resolve(".recovery.lock");
        if (Files.isSymbolicLink(lockPath)
                || !Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS)
                || !pinned(live)) return false;
        try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.WRITE)) {
            // the restart counts as supervisor-owned while another holder has the lock
            try (FileLock lock = channel.tryLock()) {
                // tryLock returns null when another process holds the lock. If it succeeds, the
                // lock is released on close and false is returned, since no supervisor owns it.
                return lock == null;
            } catch (OverlappingFileLockException expected) {
                return true;
            }
        }
    }

    public static Decision inspect(Path root, RecoveryRunner recover) throws Exception { return inspect(root, Paths.get("/QIBM/UserData/RenroNor/PMIUPD/CloudChannel/bin"), recover); }
    public static Decision inspect(Path root, Path liveClasses, RecoveryRunner recover) throws Exception {
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return new Decision(false, "UNSAFE_RECOVERY_ROOT");
        Path journal = root.resolve("recovery.state");
        if (Files.isSymbolicLink(journal)) return new Decision(false, "UNSAFE_JOURNAL");
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS))
            return new Decision(pinned(liveClasses), pinned(liveClasses) ? "NO_PENDING_JOURNAL_PINNED" : "NO_JOURNAL_HASH_MISMATCH");
        if (!Files.isRegularFile(journal, LinkOption.NOFOLLOW_LINKS) || Files.size(journal) > 128L)
            return new Decision(false, "INVALID_JOURNAL");
        String state = new String(Files.readAllBytes(journal), StandardCharsets.UTF_8).trim();
        if (member(state, TERMINAL)) return new Decision(pinned(liveClasses), pinned(liveClasses) ? "RECOVERY_TERMINAL_PINNED" : "RECOVERY_TERMINAL_HASH_MISMATCH");
        if (!member(state, INCOMPLETE)) return new Decision(false, "UNKNOWN_RECOVERY_STATE");
        // Only these two states can belong to a supervisor's restart phase; the other incomplete
        // states fall through to recovery.
        if (("RESTARTING".equals(state) || "VERIFYING".equals(state)) && supervisorOwnedRestart(root, liveClasses))
            return new Decision(true, "SUPERVISOR_OWNED_KNOWN_GOOD_RESTART");
        Path lockPath = root.resolve(".recovery.lock");
        if (Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isSymbolicLink(lockPath)
                    || !Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS))
                return new Decision(false, "UNSAFE_RECOVERY_LOCK");
            // Probes the lock only to learn whether someone holds it; the lock taken here is
            // released when the try closes, before recovery runs. If no lock file exists, recovery
            // runs without this probe.
            try (FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.WRITE)) {
                boolean locked;
                try (FileLock lock = channel.tryLock()) { locked = lock != null; }
                catch (OverlappingFileLockException busy) { locked = false; }
                if (!locked) return new Decision(false, "SUPERVISOR_BUSY");
            }
        }
        if (recover.run() != 0) return new Decision(false, "RECOVERY_FAILED");
        // Recovery rewrites the journal, so it is re-read with the same link and 128-byte checks
        // as before.
        if (!Files.isRegularFile(journal, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(journal)
                || Files.size(journal) > 128L) return new Decision(false, "RECOVERY_JOURNAL_INVALID");
        if (!"RESTORED_HEALTHY".equals(new String(Files.readAllBytes(journal), StandardCharsets.UTF_8).trim()))
            return new Decision(false, "RECOVERY_NOT_VERIFIED");
        if (!pinned(liveClasses)) return new Decision(false, "RECOVERY_HASH_MISMATCH");
        return new Decision(true, "RECOVERY_VERIFIED");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("USAGE_RECOVERY_ROOT_SUPERVISOR_CLASSPATH");
        Path root = Paths.get(args[0]);
        // Recovery runs in a child JVM on the given classpath and shares this process's console. A
        // child still running after 240 seconds is killed and reported as 124, which inspect
        // treats as a failure like any nonzero status.
        Decision decision = inspect(root, () -> {
            ProcessBuilder builder = new ProcessBuilder("java", "-cp", args[1], "RecoverySupervisor", "recover", root.toString(), "--live");
            builder.inheritIO();
            Process process = builder.start();
            if (!process.waitFor(240, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return 124;
            }
            return process.exitValue();
        });
        System.out.println("PMI_STARTUP_GATE=" + (decision.mayStart ? "PASS" : "BLOCKED") + ":" + decision.reason);
        // Exit status 20 signals a blocked start; a passing decision returns normally.
        if (!decision.mayStart) System.exit(20);
    }
}
