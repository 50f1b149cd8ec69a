/*
 * Polls an HTTPS endpoint for one signed release for this LPAR and passes any body received to
 * ReleaseEnvelopeStager for staging under the recovery root. main loads and checks the private
 * config and refuses to run while a recovery journal or a staged release exists. It then reads the
 * last admitted sequence, POSTs a small JSON request with a bearer token, and reads a capped
 * response body. process turns the status and body into 0 for nothing new, or into the stager's
 * result, and main prints one status line based on that value.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class CloudReleasePoller {
    private CloudReleasePoller() { }
    static void need(boolean value, String code) { if (!value) throw new SecurityException(code); }
    static Properties config(Path path) throws Exception {
        // Caps the config at 4096 bytes and refuses symlinks before loading.
        need(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path) && Files.size(path) <= 4096, "UNSAFE_POLL_CONFIG");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(path)) { p.load(in); }
        // Needs three or four entries, including poll_url, lpar_id and trust_key; a four-entry
        // file must also pass the machine_secret check below.
        need((p.size() == 3 || p.size() == 4) && p.stringPropertyNames().containsAll(Arrays.asList("poll_url", "lpar_id", "trust_key")), "POLL_CONFIG_SCHEMA");
        // A three-entry file goes to RegisteredIdentity.load with "poll", and the Properties it
        // returns must then pass the same token and LPAR checks.
        if (p.size() == 3) p = RegisteredIdentity.load(p, "poll");
        // The token must be 20 to 256 letters, digits, '-' or '_'.
        need(p.getProperty("machine_secret") != null && p.getProperty("machine_secret").matches("[-_A-Za-z0-9]{20,256}"), "POLL_TOKEN_INVALID");
        need(p.getProperty("lpar_id").matches("[A-Za-z0-9_-]{1,128}"), "POLL_LPAR_INVALID");
        try {
            // The permission set must be a subset of rw-------, so 0600 or 0400 pass and 0640
            // fails; filesystems without POSIX attributes throw UnsupportedOperationException,
            // which maps to POLL_POSIX_REQUIRED.
            Set<PosixFilePermission> actual = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            need(PosixFilePermissions.fromString("rw-------").containsAll(actual), "POLL_CONFIG_PERMISSIONS");
        } catch (UnsupportedOperationException e) { throw new SecurityException("POLL_POSIX_REQUIRED"); }
        return p;
    }
    static String request(String lparId, long sequence) {
        // The ID pattern excludes quotes and backslashes, so plain concatenation yields valid
        // JSON; ("LPAR01", 7) gives {"operation":"poll","lparId":"LPAR01","lastSequence":7}.
        need(lparId.matches("[A-Za-z0-9_-]{1,128}") && sequence >= 0, "POLL_ARGUMENTS");
        return "{\"operation\":\"poll\",\"lparId\":\"" + lparId + "\",\"lastSequence\":" + sequence + "}";
    }
    /**
     * A 204 with an empty body returns 0. A 200 with 1 to 2,800,000 bytes goes to staging. Any
     * other status, or a body outside those limits, throws.
     */
    static long process(int status, byte[] body, Path root, Path key, String lpar, long sequence, long now) throws Exception {
        if (status == 204) { need(body.length == 0, "NONEMPTY_NO_CONTENT"); return 0; }
        need(status == 200, "UNEXPECTED_POLL_STATUS");
        need(body.length > 0 && body.length <= 2_800_000, "POLL_RESPONSE_SIZE");
        return ReleaseEnvelopeStager.stage(body, root, key, lpar, sequence, now);
    }
    public static void main(String[] args) throws Exception {
        need(args.length == 2, "USAGE_CONFIG_RECOVERY_ROOT");
        Properties p = config(Paths.get(args[0]));
        Path root = Paths.get(args[1]);
        // The same root and staging-state checks as CloudPollCycle, repeated here so the poller is
        // safe to run on its own.
        need(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(root), "UNSAFE_RECOVERY_ROOT");
        need(!Files.exists(root.resolve("recovery.state"), LinkOption.NOFOLLOW_LINKS), "ACTIVE_RECOVERY");
        need(!Files.exists(root.resolve("ready-release"), LinkOption.NOFOLLOW_LINKS), "RELEASE_ALREADY_STAGED");
        long last = RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence"));
        URL url = new URL(p.getProperty("poll_url"));
        // Only https is accepted, with no user info, query or fragment in the URL.
        need("https".equals(url.getProtocol()) && url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null, "UNSAFE_POLL_ENDPOINT");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // With redirects off, a 3xx reply shows up as its own status and fails in process with
        // UNEXPECTED_POLL_STATUS.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000); connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + p.getProperty("machine_secret"));
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] body = request(p.getProperty("lpar_id"), last).getBytes(StandardCharsets.US_ASCII);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        int status = connection.getResponseCode();
        // Stays empty for every status other than 200, which is what a 204 must carry to pass
        // process.
        byte[] response = new byte[0];
        if (status == 200) {
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192]; int read;
                // Checks before writing, so the buffer never grows past the same 2,800,000-byte
                // cap that process enforces.
                while ((read = in.read(buf)) != -1) { need(raw.size() + read <= 2_800_000, "POLL_RESPONSE_TOO_LARGE"); raw.write(buf, 0, read); }
                response = raw.toByteArray();
            }
        }
        long sequence = process(status, response, root, Paths.get(p.getProperty("trust_key")), p.getProperty("lpar_id"), last, System.currentTimeMillis());
        System.out.println(sequence == 0 ? "PMI_CLOUD_RELEASE=NO_UPDATE" : "PMI_CLOUD_RELEASE=SIGNED_STAGE_READY");
    }
}
