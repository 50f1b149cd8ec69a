/*
 * Checks two coordinator class files in a channel's bin directory against fixed SHA-256 values
 * and, in recover-offline mode, restores them. The baseline copies sit in the good directory of a
 * sibling tree named with a "-Recovery" suffix. main validates the mode and the approved root,
 * then verifies good. It then branches on the activation journal: with no journal, bin must also
 * match; a journal holding the exact ACTIVATING text stops check mode and, offline, starts the
 * restore. The restore copies each class through a temporary file, re-hashes and swaps it in,
 * verifies bin, and writes a startup-handoff marker, leaving the journal in place.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class PMIUPDRecoveryHandoff {
    static final String LIVE = "/QIBM/UserData/RenroNor/PMIUPD/CloudChannel";
    /**
     * CLASSES[i] pairs with HASHES[i] by index, so verify and the restore loop depend on both
     * arrays keeping the same order and length.
     */
    static final String[] CLASSES = { "PMIUPDCoordinator.class", "PMIUPDCoordinator$1.class" };
    static final String[] HASHES = {
            "1422c4aa98460076bb205f60cb781af249c94434f98657383bcb1d96f8a12f5f",
            "5736dbcf7d825abc575d21875571fd7604681c1ae204d7e2cb5d4e12bfa74c53" };

    // Resolves a direct child of root, rejecting traversal out of root and symbolic links.
    static Path safe(Path root, String name) throws Exception {
        // Normalizing first makes a name such as "../x" collapse to a path whose parent lies above
        // root, so the parent comparison rejects it. A name such as "a/b" fails too, because its
        // parent is root/a. root must already be normalized for equals to match.
        Path p = root.resolve(name).normalize();
        if (!p.getParent().equals(root) || Files.isSymbolicLink(p)) throw new SecurityException("UNSAFE_PATH");
        return p;
    }

    static String hash(Path p) throws Exception {
        if (Files.isSymbolicLink(p) || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
            throw new SecurityException("INVALID_CODE_FILE");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(p)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                if (n > 0) digest.update(buffer, 0, n);
            }
        }
        StringBuilder builder = new StringBuilder();
        // Masking with 255 maps a negative byte into 0..255, so -1 prints as "ff"; the 32 digest
        // bytes give the 64 lowercase hex characters that HASHES holds.
        for (byte b : digest.digest()) builder.append(String.format("%02x", b & 255));
        return builder.toString();
    }

    static void verify(Path directory) throws Exception {
        for (int i = 0; i < CLASSES.length; i++) {
            Path p = safe(directory, CLASSES[i]);
            // The index in the message, 0 or 1, tells which class differed.
            if (!hash(p).equals(HASHES[i])) throw new SecurityException("HASH_MISMATCH_" + i);
        }
    }

    static void requireFileEquals(Path p, String expected) throws Exception {
        if (Files.isSymbolicLink(p) || !Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
            throw new SecurityException("MISSING_OR_LINKED_MARKER");
        // The comparison is exact, so an extra trailing newline or CRLF line endings make the
        // marker invalid.
        String actual = new String(Files.readAllBytes(p), StandardCharsets.US_ASCII);
        if (!actual.equals(expected)) throw new SecurityException("INVALID_MARKER");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || (!args[0].equals("check") && !args[0].equals("recover-offline")))
            throw new IllegalArgumentException("MODE_ROOT");
        // The system property can replace the approved root. The restore branch below refuses to
        // run when the root equals the LIVE constant, so recovery only proceeds under an
        // overridden root.
        String liveRoot = System.getProperty("pmi.test.root", LIVE);
        Path channel = Paths.get(args[1]).toAbsolutePath().normalize();
        // args[1] is made absolute and normalized before the string comparison, but the property
        // value is not, so a trailing slash in the property would never match.
        if (!channel.toString().equals(liveRoot) || Files.isSymbolicLink(channel) || !Files.isDirectory(channel))
            throw new SecurityException("ROOT_NOT_APPROVED");
        Path recoveryRoot = Paths.get(channel.toString() + "-Recovery");
        Path good = recoveryRoot.resolve("good");
        Path bin = channel.resolve("bin");
        for (Path p : new Path[] { recoveryRoot, bin, good })
            if (Files.isSymbolicLink(p) || !Files.isDirectory(p)) throw new SecurityException("UNSAFE_DIRECTORY");
        verify(good);
        Path journal = safe(channel, "activation-journal");
        safe(recoveryRoot, "recovery-state");
        Path handoff = safe(recoveryRoot, "startup-handoff");
        // A handoff marker left by an earlier restore stops both modes before anything in bin is
        // read or written.
        if (Files.exists(handoff, LinkOption.NOFOLLOW_LINKS))
            throw new SecurityException("INCOMPLETE_PRIOR_HANDOFF");
        // With no journal there is nothing to recover, and bin must match the same hashes as good.
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) {
            verify(bin);
            System.out.println("PMI_HANDOFF=BASELINE_AND_LIVE_MATCH");
            return;
        }
        requireFileEquals(journal, "SCHEMA=1\nPHASE=ACTIVATING\n");
        if (args[0].equals("check")) {
            System.out.println("PMI_HANDOFF=PENDING_RECOVERY_START_BLOCKED");
            return;
        }
        if (channel.toString().equals(LIVE))
            throw new SecurityException("LIVE_RECOVERY_NOT_ENABLED");
        // Each class is copied to a temporary sibling, verified, then atomically swapped in.
        for (int i = 0; i < CLASSES.length; i++) {
            Path target = safe(bin, CLASSES[i]);
            Path temp = safe(bin, CLASSES[i] + ".pmi-restore");
            // Checking first gives a distinct error and leaves bin untouched, instead of failing
            // partway through the copy on a leftover temp file.
            if (Files.exists(temp, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target))
                throw new SecurityException("RESTORE_CONFLICT");
            Files.copy(safe(good, CLASSES[i]), temp);
            if (!hash(temp).equals(HASHES[i])) throw new SecurityException("TEMP_HASH_FAIL");
            // The temp file shares target's directory, so the atomic move lets readers see either
            // the old class or the verified new one, never a partial copy.
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        verify(bin);
        // CREATE_NEW makes this write fail if a marker appeared while the restore ran.
        Files.write(handoff, "SCHEMA=1\nSTATE=RESTORED_WAITING_FOR_INDEPENDENT_HEALTH\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE_NEW);
        // Re-reading the journal confirms it still holds the ACTIVATING text; it is not removed
        // here.
        requireFileEquals(journal, "SCHEMA=1\nPHASE=ACTIVATING\n");
        System.out.println("PMI_HANDOFF=OFFLINE_RESTORED_JOURNAL_RETAINED");
    }
}
