import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Restores the two coordinator class files from the backup directory into the live directory. Both backup files are checked against their expected hashes first; both are then staged and verified, and each is moved atomically into place. */
public final class VerifiedRecoveryFiles {
    public static final String[] NAMES = {"PMIUPDCoordinator.class", "PMIUPDCoordinator$1.class"};
    public static void restore(Path backupDirectory, Path liveDirectory, String[] backupSha256) throws Exception {
        // The hashes must be lowercase hex in NAMES order, matching what sha() returns.
        if (backupSha256.length != 2) { throw new SecurityException("WRONG_HASH_COUNT"); }
        if (Files.isSymbolicLink(backupDirectory) || Files.isSymbolicLink(liveDirectory) || !Files.isDirectory(backupDirectory, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(liveDirectory, LinkOption.NOFOLLOW_LINKS)) { throw new SecurityException("UNSAFE_DIRECTORY"); }
        // All backups are checked before any live file is touched. A mismatch on either one leaves
        // both live files as they were.
        for (int i = 0; i < 2; i++) { Path backup = backupDirectory.resolve(NAMES[i]); Path live = liveDirectory.resolve(NAMES[i]); if (!Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(backup) || Files.isSymbolicLink(live) || !SignedReleaseGate.sha(backup).equals(backupSha256[i])) { throw new SecurityException("BACKUP_HASH_MISMATCH"); } }
        // Staging inside the live directory keeps the atomic move on one file system. Both files are
        // staged and their hashes checked before either is moved, so a failed copy leaves both live
        // files as they were; each hash is checked again on the live file after its move.
        Path[] staged = new Path[2];
        try {
            for (int i = 0; i < 2; i++) { staged[i] = Files.createTempFile(liveDirectory, ".pmi-restore-", ".tmp"); Files.copy(backupDirectory.resolve(NAMES[i]), staged[i], StandardCopyOption.REPLACE_EXISTING); if (!SignedReleaseGate.sha(staged[i]).equals(backupSha256[i])) { throw new SecurityException("STAGED_RESTORE_HASH_MISMATCH"); } }
            for (int i = 0; i < 2; i++) { Path live = liveDirectory.resolve(NAMES[i]); Files.move(staged[i], live, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); if (!SignedReleaseGate.sha(live).equals(backupSha256[i])) { throw new SecurityException("RESTORED_CODE_HASH_MISMATCH"); } }
        } finally { for (Path s : staged) if (s != null) Files.deleteIfExists(s); }
    }
}
