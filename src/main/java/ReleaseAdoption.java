/*
 * Copies a release staged under recovery/ready-release into the recovery directory itself, with
 * the same relative layout. Directories and all five staged files are checked first, and adoption
 * is refused while recovery.state exists. RecoveryTransactionAdmission.verify is run on the staged
 * copy to get a sequence. Each file then reaches its target through a hidden temporary file and an
 * atomic move. A second verify on the recovery directory must return that same sequence. A target
 * that already holds identical bytes is skipped, so an interrupted adoption can be run again.
 */
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

public final class ReleaseAdoption {
    private ReleaseAdoption() {
    }

    /**
     * Paths are relative to both ready-release and recovery; the two class entries lie in
     * candidate/, so that directory must exist before the copy loop runs.
     */
    static final String[] NAMES = {
        "candidate/PMIUPDCoordinator.class",
        "candidate/PMIUPDCoordinator$1.class",
        "release.manifest",
        "release.sig",
        "admitted-cloud-command"
    };

    static void need(final boolean condition, final String rejection) {
        if (!condition) throw new SecurityException(rejection);
    }

    static void directory(final Path directory) {
        need(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(directory), "UNSAFE_DIRECTORY");
    }

    /**
     * Size must be between 1 and maximum, so an empty file fails as well as an oversized one.
     */
    static void regular(final Path file, final long maximum) throws Exception {
        need(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(file)
                && Files.size(file) > 0L && Files.size(file) <= maximum,
                "UNSAFE_ADOPTION_FILE");
    }

    /**
     * Used on directories after an entry is created or renamed, so the new entry is forced to
     * storage as well as the file data.
     */
    static void sync(final Path file) throws Exception {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    public static long adopt(final Path recovery,
                             final Path key,
                             final String expectedLpar,
                             final long previousSequence,
                             final long nowMs) throws Exception {
        directory(recovery);
        final Path ready = recovery.resolve("ready-release");
        directory(ready);
        directory(ready.resolve("candidate"));
        need(!Files.exists(recovery.resolve("recovery.state"),
                LinkOption.NOFOLLOW_LINKS), "RECOVERY_IN_PROGRESS");
        for (final String name : NAMES) {
            // Class entries allow 1,000,000 bytes; release.manifest, release.sig and
            // admitted-cloud-command allow 8,192.
            regular(ready.resolve(name), name.endsWith(".class") ? 1_000_000L : 8_192L);
        }
        final long expectedSequence = RecoveryTransactionAdmission.verify(
                ready, key, expectedLpar, previousSequence, nowMs);

        final Path candidate = recovery.resolve("candidate");
        if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
            directory(candidate);
        } else {
            Files.createDirectory(candidate, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------")));
            sync(recovery);
        }
        for (final String name : NAMES) {
            final Path source = ready.resolve(name);
            final Path target = recovery.resolve(name);
            // Identical bytes mean an earlier run already placed this file; any difference stops
            // adoption with ADOPTION_CONFLICT and the name.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                regular(target, name.endsWith(".class") ? 1_000_000L : 8_192L);
                need(Arrays.equals(
                        Files.readAllBytes(source), Files.readAllBytes(target)),
                        "ADOPTION_CONFLICT:" + name);
                continue;
            }
            // For candidate/PMIUPDCoordinator.class this gives
            // recovery/candidate/.PMIUPDCoordinator.class.adopting, in the target's own directory,
            // so the move stays on one file system.
            final Path temporary = target.resolveSibling("." + target.getFileName() + ".adopting");
            // A leftover from an interrupted run is removed, but only if it is a plain file within
            // the class size limit.
            if (Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) {
                need(Files.isRegularFile(temporary, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isSymbolicLink(temporary)
                        && Files.size(temporary) <= 1_000_000L, "UNSAFE_ADOPTION_TEMP");
                Files.delete(temporary);
            }
            Files.createFile(temporary, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
            try {
                Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING);
                sync(temporary);
                // No REPLACE_EXISTING: the target was seen absent above, and a file that appeared
                // since makes the move fail instead of being overwritten.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
                sync(target.getParent());
            } finally {
                // After a successful move nothing remains here; after a failure the partial copy
                // is removed.
                Files.deleteIfExists(temporary);
            }
        }
        // Checks the adopted files in place; the result must match the staged copy's sequence.
        need(RecoveryTransactionAdmission.verify(
                recovery, key, expectedLpar, previousSequence, nowMs) == expectedSequence,
                "POST_ADOPTION_INVALID");
        System.out.println("PMI_RELEASE_ADOPTION=VERIFIED_READY_FOR_TRANSACTION");
        return expectedSequence;
    }
}
