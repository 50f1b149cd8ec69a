import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/** Verifies the manifest, its signature and the hashes of the two candidate classes of a staged release. */
public final class SignedReleaseGate {
    private SignedReleaseGate() {}
    /**
     * Returns lowercase hex, and only after refusing anything but a regular, non-link file.
     */
    static String sha(Path path) throws Exception {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)) throw new SecurityException("UNSAFE_FILE");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(path)) { byte[] buffer = new byte[8192]; int n; while ((n = in.read(buffer)) >= 0) if (n > 0) digest.update(buffer, 0, n); }
        StringBuilder out = new StringBuilder(); for (byte b : digest.digest()) out.append(String.format("%02x", b & 0xff)); return out.toString();
    }
    static Properties load(Path path) throws Exception { return parse(read(path)); }
    /** The file's bytes, read once, and only from a regular, non-link file of at most 8192 bytes. */
    static byte[] read(Path path) throws Exception {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path) || Files.size(path) > 8192) throw new SecurityException("UNSAFE_MANIFEST");
        return Files.readAllBytes(path);
    }
    /** Parses the bytes read returned, so a caller can check those very bytes. */
    static Properties parse(byte[] raw) {
        // Only plain key=value lines of ASCII letters, digits, '_' and '-' are accepted; duplicate keys are rejected.
        // ISO-8859-1 maps each byte to one char, so non-ASCII bytes reach the pattern and are
        // rejected there rather than replaced.
        String text = new String(raw, StandardCharsets.ISO_8859_1); Properties p = new Properties(); Set<String> seen = new HashSet<>();
        // The -1 limit keeps trailing empty strings. Blank lines, including the one after a final
        // newline, are skipped.
        for (String l : text.split("\\r?\\n", -1)) if (l.length() != 0) {
            require(l.matches("[A-Za-z0-9]+=[A-Za-z0-9_-]+"), "NONCANONICAL_MANIFEST"); int i = l.indexOf('='); String k = l.substring(0,i);
            require(seen.add(k), "DUPLICATE_MANIFEST_KEY"); p.setProperty(k,l.substring(i+1));
        }
        return p;
    }
    static void require(boolean ok, String code) { if (!ok) throw new SecurityException(code); }
    /**
     * sha() emits lowercase hex and the comparison is exact, so an uppercase digest is rejected
     * here.
     */
    static String hex(String value) { require(value!=null&&value.matches("[a-f0-9]{64}"), "INVALID_DIGEST"); return value; }
    public static void admit(Path manifestPath, Path signaturePath, Path trustedPublicKeyPath, Path candidateDirectory, String expectedLpar, long previousSequence, long nowMs) throws Exception {
        require(expectedLpar != null && expectedLpar.matches("[A-Za-z0-9_-]{1,128}"), "INVALID_LPAR");
        require(Files.isDirectory(candidateDirectory, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(candidateDirectory), "UNSAFE_CANDIDATE_DIR");
        byte[] manifestBytes = read(manifestPath); Properties p = parse(manifestBytes); Set<String> expected = new HashSet<>(Arrays.asList("schema","lparId","sequence","expiresAtMs","kind","class0Sha256","class1Sha256"));
        require(p.stringPropertyNames().equals(expected), "UNEXPECTED_MANIFEST_KEYS"); require("PMIUPD_SIGNED_CLASSES_V1".equals(p.getProperty("schema")), "BAD_SCHEMA");
        require(expectedLpar.equals(p.getProperty("lparId")), "WRONG_LPAR"); require("COORDINATOR_TWO_CLASSES".equals(p.getProperty("kind")), "BAD_KIND");
        // Manifest values only pass [A-Za-z0-9_-], so a non-numeric one throws
        // NumberFormatException here, not SecurityException.
        long seq = Long.parseLong(p.getProperty("sequence")); long expires = Long.parseLong(p.getProperty("expiresAtMs"));
        // Expiry must be in the future and at most 30 days ahead: 30 × 24 × 60 × 60 × 1000 =
        // 2,592,000,000 ms.
        require(seq > previousSequence && seq > 0, "REPLAY"); require(expires > nowMs && expires - nowMs <= 30L*24*60*60*1000, "EXPIRED_OR_TOO_LONG");
        require(Files.isRegularFile(signaturePath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(signaturePath) && Files.size(signaturePath) < 2048, "UNSAFE_SIGNATURE");
        require(Files.isRegularFile(trustedPublicKeyPath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(trustedPublicKeyPath) && Files.size(trustedPublicKeyPath) < 8192, "UNSAFE_KEY");
        // Once the PEM markers are removed, MIME decoding skips the line breaks in the key body.
        byte[] key = Base64.getMimeDecoder().decode(new String(Files.readAllBytes(trustedPublicKeyPath), StandardCharsets.US_ASCII).replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        // The signature covers the raw manifest file bytes, including line endings: the very bytes
        // parsed above, not a second read of the file.
        Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(publicKey); verifier.update(manifestBytes);
        require(verifier.verify(Files.readAllBytes(signaturePath)), "BAD_SIGNATURE");
        // Each candidate class must match the size limit and the hash listed in the signed manifest.
        String[] names = {"PMIUPDCoordinator.class", "PMIUPDCoordinator$1.class"};
        for (int i = 0; i < names.length; i++) { Path file = candidateDirectory.resolve(names[i]); require(Files.size(file) > 0 && Files.size(file) <= 1_000_000, "BAD_CLASS_SIZE"); require(sha(file).equals(hex(p.getProperty("class"+i+"Sha256"))), "CANDIDATE_HASH_MISMATCH_"+i); }
    }
}
