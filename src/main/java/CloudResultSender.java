/*
 * Sends the outcome of one recovery transaction to a result endpoint and records the
 * acknowledgement in a local file. main reads a small config and a pending-result properties file
 * and builds the JSON body with request. If the ack file already exists, main only checks that the
 * file holds exactly this result's receipt. Otherwise it POSTs through HttpsURLConnectionHolder,
 * checks the reply with verifyAck against the pending sequence, and writes the receipt to a
 * temporary file, syncs it, and renames it into place. receipt() produces both the bytes written
 * and the bytes an existing ack file is compared with, so a rerun after success prints
 * ALREADY_ACKNOWLEDGED_LOCAL without contacting the server.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class CloudResultSender {
    /**
     * HEX matches a 64-character lowercase hex digest; ID matches LPAR and command identifiers.
     */
    private static final String HEX = "[a-f0-9]{64}", ID = "[A-Za-z0-9_-]{1,128}";

    private static void require(boolean condition, String code) {
        if (!condition) throw new SecurityException(code);
    }

    /**
     * Escapes only backslash and quote; every value passed to it is first limited by a pattern or
     * by an exact-value check in request.
     */
    private static String json(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Properties read(Path path, long maxLength) throws Exception {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path)
                && Files.size(path) <= maxLength, "UNSAFE_FILE");
        Properties value = new Properties();
        try (InputStream input = Files.newInputStream(path)) { value.load(input); }
        return value;
    }

    /**
     * The pending file must have exactly the seven listed keys, each present, with the fixed
     * schema value.
     */
    static String request(Properties pending, String lpar) {
        require(lpar.matches(ID), "BAD_LPAR");
        final String[] keys = {"schema", "sequence", "manifestSha256", "commandId", "outcome", "recoveryState", "evidenceSha256"};
        require(pending.size() == keys.length, "RESULT_SCHEMA");
        for (String key : keys) require(pending.getProperty(key) != null, "MISSING_" + key);
        require("PMIUPD_RESULT_V1".equals(pending.getProperty("schema")), "BAD_SCHEMA");
        // At most 18 digits with no leading zero, so the value always fits in a long and prints
        // the same after parsing.
        require(pending.getProperty("sequence").matches("[1-9][0-9]{0,17}"), "BAD_SEQUENCE");
        require(pending.getProperty("manifestSha256").matches(HEX) && pending.getProperty("evidenceSha256").matches(HEX), "BAD_DIGEST");
        require(pending.getProperty("commandId").matches(ID), "BAD_COMMAND");
        String outcome = pending.getProperty("outcome"), recovery = pending.getProperty("recoveryState");
        // Only three outcome and recovery-state pairs are accepted; any other combination fails
        // with BAD_OUTCOME.
        require(("ROLLED_BACK_HEALTHY".equals(outcome) && "RESTORED_HEALTHY".equals(recovery))
                || ("ACTIVATED_HEALTHY".equals(outcome) && "UPDATE_HEALTHY".equals(recovery))
                || ("RECOVERY_INCOMPLETE".equals(outcome) && "INTERVENTION_REQUIRED".equals(recovery)), "BAD_OUTCOME");
        // With lpar "L1" and sequence 12, the body starts
        // {"operation":"result","lparId":"L1","result":{"sequence":12,"manifestSha256":"… and ends
        // with evidenceSha256 and "}}".
        StringBuilder json = new StringBuilder("{\"operation\":\"result\",\"lparId\":").append(json(lpar)).append(",\"result\":{");
        // The schema key is checked locally and not sent; sequence is sent as a JSON number.
        for (int index = 1; index < keys.length; index++) {
            // Adds a comma before every entry except the first one sent.
            if (index > 1) json.append(',');
            json.append(json(keys[index])).append(':').append(keys[index].equals("sequence") ? pending.getProperty(keys[index]) : json(pending.getProperty(keys[index])));
        }
        return json.append("}}").toString();
    }

    /**
     * The ack must be a JSON object of exactly two members, status and sequence, in either order.
     * Groups 1 and 3 hold the member names, and requiring them to differ rejects a repeated name.
     * The sequence text is compared with Long.toString, so "012" fails for 12, while
     * {"sequence":12,"status":"ACKNOWLEDGED"} passes.
     */
    static void verifyAck(String response, long expectedSequence) {
        require(response != null && response.length() <= 512, "ACK_OVERSIZE");
        Matcher match = Pattern.compile("\\s*\\{\\s*\"(status|sequence)\"\\s*:\\s*(\"[A-Z_]+\"|[0-9]+)\\s*,\\s*\"(status|sequence)\"\\s*:\\s*(\"[A-Z_]+\"|[0-9]+)\\s*\\}\\s*").matcher(response);
        require(match.matches() && !match.group(1).equals(match.group(3)), "ACK_SCHEMA");
        String status = match.group(1).equals("status") ? match.group(2) : match.group(4);
        String reported = match.group(1).equals("sequence") ? match.group(2) : match.group(4);
        require(("\"ACKNOWLEDGED\"".equals(status) || "\"ALREADY_ACKNOWLEDGED\"".equals(status)) && Long.toString(expectedSequence).equals(reported), "ACK_NOT_BOUND");
    }

    /**
     * Compares byte for byte with the receipt this run would write.
     */
    static boolean existingAckMatches(Path ackPath, byte[] expected) throws Exception {
        return Files.isRegularFile(ackPath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(ackPath)
                && Files.size(ackPath) <= 512 && Arrays.equals(Files.readAllBytes(ackPath), expected);
    }

    /**
     * A fixed-order ASCII text of sequence, both digests and commandId, each line ending in a
     * newline.
     */
    static byte[] receipt(Properties pending) throws Exception {
        long sequence = Long.parseLong(pending.getProperty("sequence"));
        return ("sequence=" + sequence + "\nmanifestSha256=" + pending.getProperty("manifestSha256")
                + "\nevidenceSha256=" + pending.getProperty("evidenceSha256") + "\ncommandId=" + pending.getProperty("commandId") + "\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws Exception {
        require(args.length == 3, "USAGE_CONFIG_PENDING_ACK");
        Path configPath = Paths.get(args[0]), pendingPath = Paths.get(args[1]), ackPath = Paths.get(args[2]);
        Properties config = read(configPath, 4096), pending = read(pendingPath, 4096);
        // A two-entry config goes to RegisteredIdentity.load with "result"; the values it returns
        // must pass the checks below.
        if (config.size() == 2) config = RegisteredIdentity.load(config, "result");
        // Missing entries default to "" so they fail the checks below; an empty lpar_id fails as
        // BAD_LPAR in request.
        String resultUrl = config.getProperty("result_url", ""), lpar = config.getProperty("lpar_id", ""), token = config.getProperty("machine_secret", "");
        require(resultUrl.startsWith("https://") && token.matches("[-_A-Za-z0-9]{20,256}"), "BAD_CONFIG");
        URL endpoint = new URL(resultUrl);
        require(endpoint.getUserInfo() == null && endpoint.getQuery() == null && endpoint.getRef() == null, "BAD_ENDPOINT");

        // Built before the ack check, so a malformed pending file fails even when an ack file
        // already exists.
        String requestBody = request(pending, lpar);
        long sequence = Long.parseLong(pending.getProperty("sequence"));
        byte[] receipt = receipt(pending);
        if (Files.exists(ackPath, LinkOption.NOFOLLOW_LINKS)) {
            require(existingAckMatches(ackPath, receipt), "CONFLICTING_EXISTING_ACK");
            System.out.println("PMI_CLOUD_RESULT=ALREADY_ACKNOWLEDGED_LOCAL");
            return;
        }
        verifyAck(new HttpsURLConnectionHolder(endpoint, token).post(requestBody), sequence);
        // The temporary file is created in the ack's own directory, so the atomic move is a rename
        // within one filesystem.
        Path parent = ackPath.toAbsolutePath().getParent();
        require(Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(parent), "UNSAFE_ACK_DIR");
        Path temporary = Files.createTempFile(parent, ".ack-", ".tmp");
        try {
            // Flushes the receipt to disk before the rename makes it visible under the ack name.
            Files.write(temporary, receipt); try (FileChannel synced = FileChannel.open(temporary, StandardOpenOption.WRITE)) { synced.force(true); }
            Files.move(temporary, ackPath, StandardCopyOption.ATOMIC_MOVE);
            // Forces the directory so the rename itself survives a crash.
            try (FileChannel synced = FileChannel.open(parent, StandardOpenOption.READ)) { synced.force(true); }
        } finally { Files.deleteIfExists(temporary); }
        System.out.println("PMI_CLOUD_RESULT=ACKNOWLEDGED");
    }

    /**
     * Holds the endpoint and bearer token; each post call opens a new connection.
     */
    static final class HttpsURLConnectionHolder {
        final URL url; final String token;
        HttpsURLConnectionHolder(URL url, String token) { this.url = url; this.token = token; }
        String post(String json) throws Exception {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = json.getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // Redirects are off, so any reply other than 200, including a 3xx, fails here.
            require(connection.getResponseCode() == 200, "CLOUD_RESULT_NOT_ACKNOWLEDGED");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[512]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the ack at 512 bytes, the same limit verifyAck applies.
                    require(response.size() + read <= 512, "ACK_OVERSIZE");
                    response.write(buffer, 0, read);
                }
                return new String(response.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
