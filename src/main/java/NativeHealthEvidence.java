/*
 * Builds and stores a health-evidence payload only after several checks all pass. payload finds a
 * single evidence directory named in pointer text and reads its result file, requiring exactly one
 * job-match line and one health-pass line and no failure line. It then checks that the handoff
 * properties carry the expected sequence, the manifest digest and a well-formed command id, and
 * compares digests of two class files with fixed values. persist writes the returned text with
 * owner-only permissions by temp file, fsync and atomic rename, then syncs the directory.
 */
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Fail-closed validation and persistence of native live health evidence. */
public final class NativeHealthEvidence {
    private NativeHealthEvidence() {}
    private static void require(boolean ok, String code) { if (!ok) throw new SecurityException(code); }

    static String uniqueEvidencePath(String text) {
        String found = null;
        // The -1 limit keeps trailing empty lines; a second directory line fails even if it
        // repeats the same value.
        for (String line : text.split("\\n", -1)) {
            if (line.startsWith("PMI_HEALTH_EVIDENCE_DIR=")) {
                require(found == null, "DUPLICATE_HEALTH_DIRECTORY");
                found = line.substring("PMI_HEALTH_EVIDENCE_DIR=".length());
            }
        }
        // The value must match the fixed temp-directory pattern with two numeric parts, so no ".."
        // or other location can be named.
        require(found != null && found.matches("/tmp/pmi175-health-[0-9]+-[0-9]+"), "UNSAFE_HEALTH_DIRECTORY");
        return found;
    }

    /**
     * Rejects links, non-files, empty files and files over maximum; with maximum 16384 a
     * 16385-byte result fails HEALTH_RESULT_SIZE.
     */
    private static Path regular(Path file, long maximum) throws Exception {
        require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(file), "UNSAFE_HEALTH_RESULT");
        require(Files.size(file) > 0 && Files.size(file) <= maximum, "HEALTH_RESULT_SIZE");
        return file;
    }

    static String payload(Path manifest, Path handoff, Path c0, Path c1, String pointerText, long sequence) throws Exception {
        Path dir = Paths.get(uniqueEvidencePath(pointerText));
        require(Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(dir), "HEALTH_DIRECTORY_UNSAFE");
        List<String> lines = Files.readAllLines(regular(dir.resolve("result"), 16384), StandardCharsets.UTF_8);
        // frequency counts exact whole lines, so a duplicated pass line fails just as a missing
        // one does.
        require(Collections.frequency(lines, "PMI_INTEGRATED=JOB_CLOUD_JOB_MATCH") == 1, "NO_JOB_CLOUD_MATCH");
        require(Collections.frequency(lines, "PMI_INTEGRATED=LIVE_HEALTH_EVIDENCE_PASS") == 1, "NO_NATIVE_HEALTH_PASS");
        // Matching on prefix catches any failure variant, such as a line beginning PMI_HEALTH=FAIL
        // followed by more text.
        for (String line : lines) if (line.startsWith("PMI_INTEGRATED=FAIL") || line.startsWith("PMI_HEALTH=FAIL")) throw new SecurityException("NEGATIVE_NATIVE_HEALTH");
        Properties p = SignedReleaseGate.load(handoff);
        require(Long.toString(sequence).equals(p.getProperty("sequence")), "HEALTH_SEQUENCE_MISMATCH");
        require(SignedReleaseGate.sha(manifest).equals(p.getProperty("manifestSha256")), "HEALTH_MANIFEST_MISMATCH");
        // A missing commandId defaults to an empty string, which the pattern below then rejects.
        String command = p.getProperty("commandId", "");
        require(command.matches("[A-Za-z0-9_-]{1,128}"), "HEALTH_COMMAND_ID");
        String hash0 = SignedReleaseGate.sha(regular(c0, 1000000));
        String hash1 = SignedReleaseGate.sha(regular(c1, 1000000));
        // Both digests must equal fixed expected values, so only those exact class files pass.
        require("1422c4aa98460076bb205f60cb781af249c94434f98657383bcb1d96f8a12f5f".equals(hash0)
                && "5736dbcf7d825abc575d21875571fd7604681c1ae204d7e2cb5d4e12bfa74c53".equals(hash1), "HEALTH_COORDINATOR_HASH_MISMATCH");
        return "commandId=" + command + "\nsequence=" + sequence + "\nresult=LIVE_HEALTH_EVIDENCE_PASS\ncoordinator0Sha256=" + hash0 + "\ncoordinator1Sha256=" + hash1 + "\n";
    }

    static void persist(Path destination, String payload) throws Exception {
        // An existing destination may be replaced only if it is a regular file of at most 65536
        // bytes.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
            require(Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(destination), "UNSAFE_PREVIOUS_HEALTH_EVIDENCE");
        require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS) || Files.size(destination) <= 65536,
                "PREVIOUS_HEALTH_EVIDENCE_OVERSIZE");
        Path parent = destination.getParent();
        require(Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(parent), "UNSAFE_EVIDENCE_PARENT");
        Path temp = Files.createTempFile(parent, ".native-health-", ".tmp",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        try {
            Files.write(temp, payload.getBytes(StandardCharsets.US_ASCII));
            try (FileChannel c = FileChannel.open(temp, StandardOpenOption.WRITE)) { c.force(true); }
            Files.move(temp, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Forcing the parent directory after the rename makes the new directory entry itself
            // durable, not just the file contents.
            try (FileChannel d = FileChannel.open(parent, StandardOpenOption.READ)) { d.force(true); }
        } finally { Files.deleteIfExists(temp); }
    }
}
