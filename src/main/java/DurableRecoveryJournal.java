/*
 * Keeps one properties record per activation attempt under a fixed recovery directory, holding the
 * attempt and release ids, two 64-character hex digests of old coordinator class files, the backup
 * directory and the current phase. create writes the first record in BACKED_UP, and transition
 * advances the phase by compare-and-set. load re-reads and revalidates the record on every call,
 * and every write goes through durableWrite, so validate guards both reads and writes. Records are
 * replaced by temp file, fsync and atomic rename, so a reader sees either the old record or the
 * new one. requireQuiescent refuses while any record is unfinished, and the two require methods
 * compare the stored digests with backup or restored class files.
 */
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** Durable, phase-owned activation journal and backup inventory authority. */
public final class DurableRecoveryJournal {
    /**
     * Closed set of phase names accepted by phase(); anything else, including null, is rejected,
     * so a record can never carry an unknown state.
     */
    private static final Set<String> PHASES = new HashSet<String>(Arrays.asList(
            "BACKED_UP", "STOP_REQUESTED", "STOPPED", "INSTALLING", "RESTARTING", "HEALTH_VERIFYING", "COMMITTED", "ROLLBACK_REQUIRED", "RESTORING", "RESTORED_VERIFIED", "RECOVERY_REQUIRED"));

    final Path root;
    DurableRecoveryJournal(Path root) throws Exception {
        // Root is made absolute and normalized before the check, so every path from record()
        // resolves under one fixed directory; a missing root, a plain file or a symbolic link is
        // refused.
        this.root = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(this.root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(this.root)) throw new SecurityException("UNSAFE_RECOVERY_DIRECTORY");
    }
    static String id(String value) {
        // Ids are 1 to 128 letters, digits, underscores or hyphens, so they can hold no slash or
        // dot and record() cannot leave root; for example "../x" fails with INVALID_ID.
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,128}")) throw new SecurityException("INVALID_ID");
        return value;
    }
    Path record(String attempt) { return root.resolve("transaction-" + id(attempt) + ".properties"); }
    static String hex(String value) {
        // Only exactly 64 lowercase hex characters pass, so an uppercase digest is rejected here
        // rather than failing a later String.equals comparison.
        if (value == null || !value.matches("[0-9a-f]{64}")) throw new SecurityException("BAD_DIGEST");
        return value;
    }
    static String readRequired(Properties p, String name) throws Exception {
        String value = p.getProperty(name);
        if (value == null) throw new SecurityException("MISSING_" + name);
        return value;
    }

    /**
     * Each field is validated on entry except backupPath, which validate checks inside
     * durableWrite before anything is written.
     */
    static Properties fields(String attempt, String releaseId, String old0, String old1, String backupPath, String state) {
        Properties p = new Properties();
        p.setProperty("attempt", id(attempt));
        p.setProperty("release", id(releaseId));
        p.setProperty("old0", hex(old0));
        p.setProperty("old1", hex(old1));
        p.setProperty("backupPath", backupPath);
        p.setProperty("state", phase(state));
        return p;
    }

    static String phase(String value) {
        if (!PHASES.contains(value)) throw new SecurityException("BAD_PHASE");
        return value;
    }

    static void validate(Properties p) throws Exception {
        Set<String> expected = new HashSet<String>(Arrays.asList("attempt", "release", "old0", "old1", "backupPath", "state"));
        // Set equality rejects both a missing key and an extra one; a record with a seventh key
        // such as "note" is refused.
        if (!p.stringPropertyNames().equals(expected)) throw new SecurityException("UNEXPECTED_RECORD_FIELDS");
        id(readRequired(p, "attempt")); id(readRequired(p, "release"));
        hex(readRequired(p, "old0")); hex(readRequired(p, "old1")); phase(readRequired(p, "state"));
        // The backup path is normalized before the prefix test, so a stored path containing ".."
        // segments is judged by where it resolves.
        Path backup = Paths.get(readRequired(p, "backupPath")).toAbsolutePath().normalize();
        if (!backup.isAbsolute() || !backup.toString().startsWith("/QIBM/UserData/RenroNor/PMIUPD/CloudChannel-Recovery/activation-backups/"))
            throw new SecurityException("INVALID_BACKUP_LOCATION");
    }
    /**
     * Validates before touching disk; the temp file is created in the target's own directory so
     * the rename stays on one file system and ATOMIC_MOVE can succeed.
     */
    private static void durableWrite(Path target, Properties p) throws Exception {
        validate(p);
        if (Files.isSymbolicLink(target)) throw new SecurityException("SYMLINK_RECORD");
        Path temp = Files.createTempFile(target.getParent(), ".pmi-recovery-", ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
                p.store(out, "PMIUPD transaction phase");
                // Syncing before the rename ensures the renamed record never names unwritten
                // bytes.
                out.getFD().sync();
            }
            // After a successful move the temp path no longer exists, so the deleteIfExists in
            // finally removes a leftover only when writing or moving failed.
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            try (FileChannel channel = FileChannel.open(target, StandardOpenOption.READ)) { channel.force(true); }
        } finally { Files.deleteIfExists(temp); }
    }
    /**
     * Refuses an existing record, so each attempt id is created once and always starts in
     * BACKED_UP; synchronized keeps the existence check and the write together for callers of this
     * instance.
     */
    synchronized void create(String attempt, String releaseId, String old0, String old1, Path backup) throws Exception {
        Path target = record(attempt);
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new SecurityException("ATTEMPT_ALREADY_EXISTS");
        durableWrite(target, fields(attempt, releaseId, old0, old1, backup.toAbsolutePath().normalize().toString(), "BACKED_UP"));
    }
    synchronized Properties load(String attempt) throws Exception {
        Path target = record(attempt);
        // The 8192-byte cap is checked before parsing, so an oversized file is never loaded into a
        // Properties object.
        if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target) || Files.size(target) > 8192)
            throw new SecurityException("UNSAFE_OR_MISSING_RECORD");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(target)) { p.load(in); }
        validate(p);
        // The stored attempt must equal the id taken from the file name, so a record copied under
        // another name is refused.
        if (!attempt.equals(p.getProperty("attempt"))) throw new SecurityException("WRONG_ATTEMPT");
        return p;
    }
    synchronized void transition(String attempt, String expected, String next) throws Exception {
        Path target = record(attempt);
        Properties p = load(attempt);
        // This is a compare-and-set on the phase. The write happens only if the stored state
        // equals the expected one. The expected/next pair itself is not checked.
        if (!phase(expected).equals(p.getProperty("state"))) throw new SecurityException("PHASE_CONFLICT");
        p.setProperty("state", phase(next)); durableWrite(target, p);
    }
    synchronized void requireQuiescent() throws Exception {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root, "transaction-*.properties")) {
            for (Path p : entries) {
                String name = p.getFileName().toString();
                // Strips the fixed prefix and suffix; for "transaction-.properties" the middle is
                // empty, id() rejects it inside load, and the whole scan stops with that
                // exception.
                String attempt = name.substring("transaction-".length(), name.length() - ".properties".length());
                String state = load(attempt).getProperty("state");
                // Only COMMITTED and RESTORED_VERIFIED count as finished; the first other phase
                // found throws with its attempt id, and an empty directory passes.
                if (!"COMMITTED".equals(state) && !"RESTORED_VERIFIED".equals(state))
                    throw new SecurityException("UNRESOLVED_TRANSACTION_" + attempt);
            }
        }
    }
    void requireRecoveryInputs(String attempt) throws Exception {
        // Checks the backup directory and both class files in it against the digests recorded at
        // create time, so a restore never starts from altered copies.
        Properties p = load(attempt); Path b = Paths.get(p.getProperty("backupPath"));
        if (Files.isSymbolicLink(b) || !Files.isDirectory(b, LinkOption.NOFOLLOW_LINKS)) throw new SecurityException("BACKUP_DIRECTORY_UNSAFE");
        Path c0 = b.resolve("PMIUPDCoordinator.class"), c1 = b.resolve("PMIUPDCoordinator$1.class");
        if (Files.isSymbolicLink(c0) || Files.isSymbolicLink(c1)) throw new SecurityException("BACKUP_SYMLINK");
        if (!SignedReleaseGate.sha(c0).equals(p.getProperty("old0")) || !SignedReleaseGate.sha(c1).equals(p.getProperty("old1")))
            throw new SecurityException("BACKUP_HASH_MISMATCH");
    }
    void requireRestored(String attempt, Path directory) throws Exception {
        Properties p = load(attempt);
        // Passes only if both class files in directory match the old0 and old1 digests that were
        // recorded when the backup was taken.
        if (!SignedReleaseGate.sha(directory.resolve("PMIUPDCoordinator.class")).equals(p.getProperty("old0")) || !SignedReleaseGate.sha(directory.resolve("PMIUPDCoordinator$1.class")).equals(p.getProperty("old1")))
            throw new SecurityException("RESTORE_HASH_VERIFICATION_FAILED");
    }
}
