/*
 * Checks, without changing anything, whether the lock in a given directory is held, and prints
 * LOCK_IDLE or TRANSACTION_ACTIVE. It tests the same .recovery.lock that RecoverySupervisor locks
 * for the whole of each action, so it reports whether an action is running. The directory and the
 * lock file must already exist, with exact owner-only permissions and no symbolic links, or the
 * probe exits 4.
 */
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;

public final class RecoveryLockProbe {
    // Exit 4: bad arguments or unsafe lock layout; exit 3: the recovery lock is held.
    public static void main(String[] arguments) throws Exception {
        // System.exit does not return, so each failed check ends the probe before later lines run.
        if (arguments.length != 1) System.exit(4);
        Path directory = Paths.get(arguments[0]);
        Path lockFile = directory.resolve(".recovery.lock");
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(lockFile, LinkOption.NOFOLLOW_LINKS)) System.exit(4);
        // Permissions must match exactly; any bit beyond owner rwx on the directory, or owner rw
        // on the lock file, exits 4.
        if (!Files.getPosixFilePermissions(directory).equals(
                PosixFilePermissions.fromString("rwx------"))) System.exit(4);
        if (!Files.getPosixFilePermissions(lockFile).equals(
                PosixFilePermissions.fromString("rw-------"))) System.exit(4);
        // The file is opened for WRITE because tryLock takes an exclusive lock, and without CREATE
        // so the probe never makes the file. NOFOLLOW_LINKS makes the open fail if the path is a
        // symbolic link.
        try (FileChannel channel = FileChannel.open(
                lockFile, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            // tryLock returns null when another process holds the lock.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                System.out.println("PMI208=TRANSACTION_ACTIVE");
                System.exit(3);
            }
            try {
                System.out.println("PMI208=LOCK_IDLE");
            } finally {
                // The lock is held only while reporting; the probe never keeps it.
                lock.release();
            }
        } catch (OverlappingFileLockException ignored) {
            // An overlapping lock already held in this JVM also counts as held.
            System.exit(3);
        }
    }
}
