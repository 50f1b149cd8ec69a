/*
 * Runs one piece of work while holding an exclusive OS file lock on a hidden lock file inside the
 * given directory, so two cycles in the same directory cannot overlap. The lock file is created
 * once with owner-only permissions and reused afterwards. Both the directory and the lock file
 * must be real entries, not symbolic links. If another process or another channel in this JVM
 * holds the lock, execute fails at once instead of waiting.
 */
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;

/** Exclusive file lock serializing native cycles within a working directory. */
public final class NativeCycleLock {
    interface Work<T> { T run() throws Exception; }

    static <T> T execute(Path workingDirectory, Work<T> work) throws Exception {
        if (!Files.isDirectory(workingDirectory, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(workingDirectory)) {
            throw new SecurityException("UNSAFE_CYCLE_ROOT");
        }
        Path lock = workingDirectory.resolve(".native-cycle.lock");
        if (!Files.exists(lock, LinkOption.NOFOLLOW_LINKS)) {
            // The existence check above is not atomic with creation, so CREATE_NEW together with
            // the caught FileAlreadyExistsException lets a concurrent creator win without an
            // error.
            try (FileChannel channel = FileChannel.open(lock,
                    EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))) {
                channel.force(true);
            } catch (FileAlreadyExistsException alreadyCreated) {
                // Another valid opener won the creation race.
            }
        }
        if (!Files.isRegularFile(lock, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(lock)) throw new SecurityException("UNSAFE_CYCLE_LOCK");
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS)) {
            FileLock held;
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both cases mean a cycle
            // is running.
            try { held = channel.tryLock(); }
            catch (OverlappingFileLockException e) {
                throw new SecurityException("NATIVE_CYCLE_ALREADY_RUNNING");
            }
            if (held == null) throw new SecurityException("NATIVE_CYCLE_ALREADY_RUNNING");
            // The lock is released whether work returns or throws, and its result or exception
            // passes through unchanged.
            try { return work.run(); }
            finally { held.release(); }
        }
    }
}
