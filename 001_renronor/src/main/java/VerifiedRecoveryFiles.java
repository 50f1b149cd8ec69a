import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Restores the two coordinator class files from the backup directory into the live directory. Both backup files are checked against their expected hashes first; each file is then staged, verified and moved atomically into place. */
public final class VerifiedRecoveryFiles {
    public static final String[] NAMES = {"PMIUPDCoordinator.class", "PMIUPDCoordinator$1.class"};
    public static void restore(Path backupDirectory, Path liveDirectory, String[] backupSha256) throws Exception {
        // The hashes must be lowercase hex in NAMES order, matching what sha() returns.
        if (backupSha256.length != 2) { throw new SecurityException("WRONG_HASH_COUNT"); }
        if (Files.isSymbolicLink(backupDirectory) || Files.isSymbolicLink(liveDirectory) || !Files.isDirectory(backupDirectory, LinkOption.NOFOLLOW_LINKS) || !Files.isDirectory(liveDirectory, LinkOption.NOFOLLOW_LINKS)) { throw new SecurityException("UNSAFE_DIRECTORY"); }
        // All backups are checked before any live file is touched. A mismatch on either one leaves
        // both live files as they were.
        for (int i = 0; i < 2; i++) { Path backup = backupDirectory.resolve(NAMES[i]); Path live = liveDirectory.resolve(NAMES[i]); if (!Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(backup) || Files.isSymbolicLink(live) || !SignedReleaseGate.sha(backup).equals(backupSha256[i])) { throw new SecurityException("BACKUP_HASH_MISMATCH"); } }
        // Staging inside the live directory keeps the atomic move on one file system. The hash is
        // checked on the staged copy and again on the live file after the move.
        for (int i = 0; i < 2; i++) { Path backup = backupDirectory.resolve(NAMES[i]); Path live = liveDirectory.resolve(NAMES[i]); Path staged = Files.createTempFile(liveDirectory, ".pmi-restore-", ".tmp"); try { Files.copy(backup, staged, StandardCopyOption.REPLACE_EXISTING); if (!SignedReleaseGate.sha(staged).equals(backupSha256[i])) { throw new SecurityException("STAGED_RESTORE_HASH_MISMATCH"); } Files.move(staged, live, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); if (!SignedReleaseGate.sha(live).equals(backupSha256[i])) { throw new SecurityException("RESTORED_CODE_HASH_MISMATCH"); } } finally { Files.deleteIfExists(staged); } }
    }
}
