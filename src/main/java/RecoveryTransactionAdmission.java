/*
 * Admits an incoming release under a recovery root and reads stored sequence numbers. verify hands
 * the signature and candidate checks to SignedReleaseGate, then requires the manifest's sequence
 * to be strictly newer than current.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class RecoveryTransactionAdmission {
    private RecoveryTransactionAdmission() {}
    public static long verify(Path root, Path trustKey, String lpar, long current,
                              long now) throws Exception {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(root)) throw new SecurityException("UNSAFE_RECOVERY_ROOT");
        Path candidate = root.resolve("candidate");
        Path manifest = root.resolve("release.manifest");
        Path signature = root.resolve("release.sig");
        SignedReleaseGate.admit(manifest, signature, trustKey, candidate, lpar, current, now);
        long sequence = Long.parseLong(
            SignedReleaseGate.load(manifest).getProperty("sequence"));
        // Strictly greater: with current 5, a manifest sequence of 5 or 4 is rejected. A missing
        // sequence property makes parseLong throw instead.
        if (sequence <= current) throw new SecurityException("REPLAY");
        return sequence;
    }
    public static long readSequence(Path file) throws Exception {
        // An absent file means nothing has been admitted yet and yields 0.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return 0L;
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(file) || Files.size(file) > 32L)
            throw new SecurityException("UNSAFE_SEQUENCE_FILE");
        String value = new String(Files.readAllBytes(file),
            StandardCharsets.US_ASCII).trim();
        // At most 18 digits with no leading zero, so the value is positive and cannot overflow a
        // long; "0", "007" and "-3" are all rejected.
        if (!value.matches("[1-9][0-9]{0,17}"))
            throw new SecurityException("INVALID_SEQUENCE");
        return Long.parseLong(value);
    }
}
