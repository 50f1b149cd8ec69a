/*
 * Turns a JSON envelope into a staged release that ReleaseAdoption can pick up. The bytes must be
 * ASCII and form one flat object with exactly eleven keys. Four base64 payloads are decoded and
 * the manifest's SHA-256 is matched. The payloads are written into a private temporary directory
 * under cloudRoot with the layout ReleaseAdoption reads. SignedReleaseGate.admit then checks those
 * files on disk, and the signed manifest's sequence and expiry must equal the envelope's. Only
 * then is the directory renamed atomically to cloudRoot/ready-release, and the envelope sequence
 * is returned.
 */
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public final class ReleaseEnvelopeStager {
    /**
     * Each class may reach 1,000,000 bytes, which is 1,333,336 base64 characters, so both classes
     * plus manifest and signature fit under this bound.
     */
    private static final int MAX_JSON = 2_800_000;

    private ReleaseEnvelopeStager() {
    }

    static void need(final boolean condition, final String rejection) {
        if (!condition) throw new SecurityException(rejection);
    }

    /**
     * A minimal parser for one flat object whose values are strings or unsigned integers; pos is
     * the shared cursor, and each method advances it.
     */
    static final class Reader {
        final String text;
        int pos;

        Reader(final String raw) {
            text = raw;
            pos = 0;
        }

        void ws() {
            while (pos < text.length() && (text.charAt(pos) == ' '
                    || text.charAt(pos) == '\r'
                    || text.charAt(pos) == '\n'
                    || text.charAt(pos) == '\t')) {
                pos++;
            }
        }

        boolean eat(final char value) {
            ws();
            if (pos < text.length() && text.charAt(pos) == value) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Escapes are not supported: any backslash or character outside 0x20–0x7e is rejected.
         * Returns the text between the quotes and leaves pos after the closing quote.
         */
        String str() {
            ws();
            need(pos < text.length() && text.charAt(pos++) == '"', "JSON_STRING");
            final int start = pos;
            while (pos < text.length() && text.charAt(pos) != '"') {
                final char value = text.charAt(pos++);
                need(value >= 0x20 && value <= 0x7e && value != '\\',
                        "JSON_ESCAPE_REJECTED");
            }
            need(pos < text.length(), "JSON_UNTERMINATED");
            final String value = text.substring(start, pos);
            pos++;
            return value;
        }

        /**
         * Digits only, with no sign, fraction or exponent. Leading zeros pass here and are caught
         * by the regexes in stage.
         */
        String num() {
            ws();
            final int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0'
                    && text.charAt(pos) <= '9') {
                pos++;
            }
            need(pos > start, "JSON_NUMBER");
            return text.substring(start, pos);
        }

        /**
         * Example: {"a":"x","b":12} gives a=x and b=12. Nested objects, arrays and true, false or
         * null fail in num with JSON_NUMBER, and any text after the closing brace fails with
         * JSON_TRAILING.
         */
        Map<String, String> parse() {
            final Map<String, String> values = new HashMap<>();
            need(eat('{'), "JSON_OBJECT");
            if (eat('}')) return values;
            do {
                final String key = str();
                need(eat(':'), "JSON_COLON");
                ws();
                final String value = pos < text.length() && text.charAt(pos) == '"'
                        ? str() : num();
                need(!values.containsKey(key), "JSON_DUPLICATE_KEY");
                values.put(key, value);
            } while (eat(','));
            need(eat('}'), "JSON_CLOSE");
            ws();
            need(pos == text.length(), "JSON_TRAILING");
            return values;
        }
    }

    /**
     * Length bound for maximum 2,047 is (2049/3)*4+4 = 2,736 characters. The regex requires padded
     * standard alphabet with no whitespace. The re-encode check rejects input whose unused padding
     * bits are non-zero.
     */
    static byte[] b64(final String value, final int maximum) {
        need(value != null && value.length() > 0
                && value.length() <= ((maximum + 2) / 3) * 4 + 4
                && value.matches("(?:[A-Za-z0-9+/]{4})*"
                + "(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?"), "BASE64_FORMAT");
        final byte[] decoded = Base64.getDecoder().decode(value);
        need(decoded.length > 0 && decoded.length <= maximum
                && Base64.getEncoder().encodeToString(decoded).equals(value),
                "BASE64_CANONICAL");
        return decoded;
    }

    /**
     * Produces 64 lowercase hex characters, so a manifestSha256 written in uppercase fails the
     * comparison.
     */
    static String sha(final byte[] data) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        final StringBuilder result = new StringBuilder();
        for (final byte b : digest) result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    /**
     * createFile fails if the path exists, and the file starts owner-read/write only. The data is
     * written and then forced to storage.
     */
    static void file(final Path path, final byte[] data) throws Exception {
        Files.createFile(path, PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rw-------")));
        Files.write(path, data, StandardOpenOption.WRITE);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    static void sync(final Path directory) throws Exception {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    public static long stage(final byte[] envelope,
                             final Path cloudRoot,
                             final Path trustedKey,
                             final String expectedLpar,
                             final long previousSequence,
                             final long nowMs) throws Exception {
        need(envelope.length > 0 && envelope.length <= MAX_JSON, "ENVELOPE_SIZE");
        // US_ASCII decoding replaces non-ASCII bytes, so re-encoding differs from the input and
        // the check fails.
        final String text = new String(envelope, StandardCharsets.US_ASCII);
        need(Arrays.equals(text.getBytes(StandardCharsets.US_ASCII), envelope),
                "ENVELOPE_ASCII");
        final Map<String, String> values = new Reader(text).parse();
        need(values.keySet().equals(new HashSet<>(Arrays.asList(
                "schema", "kind", "lparId", "sequence", "expiresAtMs",
                "commandId", "manifestBase64", "manifestSha256", "signatureBase64",
                "class0Base64", "class1Base64"))), "ENVELOPE_SCHEMA");
        need("PMIUPD_SIGNED_CLASSES_V1".equals(values.get("schema"))
                && "COORDINATOR_TWO_CLASSES".equals(values.get("kind"))
                && expectedLpar.equals(values.get("lparId")), "ENVELOPE_SCOPE");
        need(values.get("commandId").matches("[A-Za-z0-9_-]{1,128}"), "COMMAND_ID");
        // One to eighteen digits with no leading zero always fit in a long, so Long.parseLong
        // cannot overflow.
        need(values.get("sequence").matches("[1-9][0-9]{0,17}")
                && values.get("expiresAtMs").matches("[1-9][0-9]{0,17}"),
                "ENVELOPE_NUMBERS");
        final byte[] manifest = b64(values.get("manifestBase64"), 8_192);
        // The 2,047-byte limit matches the gate's requirement that release.sig be under 2,048
        // bytes.
        final byte[] signature = b64(values.get("signatureBase64"), 2_047);
        final byte[] class0 = b64(values.get("class0Base64"), 1_000_000);
        final byte[] class1 = b64(values.get("class1Base64"), 1_000_000);
        need(sha(manifest).equals(values.get("manifestSha256")),
                "ENVELOPE_MANIFEST_HASH");
        need(Files.isDirectory(cloudRoot, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(cloudRoot), "UNSAFE_ROOT");
        final String[] reserved = {
            "candidate", "release.manifest", "release.sig", "admitted-cloud-command"
        };
        for (final String name : reserved) {
            need(!Files.exists(cloudRoot.resolve(name), LinkOption.NOFOLLOW_LINKS),
                    "STAGE_ALREADY_EXISTS");
        }
        // The random-named directory lives inside cloudRoot so the final rename stays on one file
        // system.
        final Path staging = Files.createTempDirectory(cloudRoot, ".cloud-release-",
                PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rwx------")));
        try {
            final Path candidate = Files.createDirectory(staging.resolve("candidate"));
            file(candidate.resolve("PMIUPDCoordinator.class"), class0);
            file(candidate.resolve("PMIUPDCoordinator$1.class"), class1);
            file(staging.resolve("release.manifest"), manifest);
            file(staging.resolve("release.sig"), signature);
            // Three newline-terminated lines: commandId, sequence and the manifest hash computed
            // here.
            final String admission = "commandId=" + values.get("commandId")
                    + "\nsequence=" + values.get("sequence")
                    + "\nmanifestSha256=" + sha(manifest) + "\n";
            file(staging.resolve("admitted-cloud-command"),
                    admission.getBytes(StandardCharsets.US_ASCII));
            sync(candidate);
            sync(staging);
            // admit re-reads the written files and checks them: lparId, a sequence above
            // previousSequence, expiry within 30 days, the RSA signature over the manifest bytes,
            // and both class hashes.
            SignedReleaseGate.admit(staging.resolve("release.manifest"),
                    staging.resolve("release.sig"), trustedKey, candidate,
                    expectedLpar, previousSequence, nowMs);
            final Properties trustedManifest = SignedReleaseGate.load(
                    staging.resolve("release.manifest"));
            // Compared as text, so a manifest sequence with leading zeros does not match the
            // envelope's.
            need(trustedManifest.getProperty("sequence").equals(values.get("sequence"))
                    && trustedManifest.getProperty("expiresAtMs")
                    .equals(values.get("expiresAtMs")), "ENVELOPE_MANIFEST_MISMATCH");
            final Path ready = cloudRoot.resolve("ready-release");
            need(!Files.exists(ready, LinkOption.NOFOLLOW_LINKS),
                    "READY_RELEASE_EXISTS");
            // Fails if ready-release appeared after the check above, instead of replacing it.
            Files.move(staging, ready, StandardCopyOption.ATOMIC_MOVE);
            sync(cloudRoot);
            return Long.parseLong(values.get("sequence"));
        } finally {
            // Staging still exists only when a step failed before the rename; it is reported by
            // name on stderr and left in place.
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                System.err.println("PMIUPD_STAGE_INCOMPLETE=" + staging.getFileName());
            }
        }
    }
}
