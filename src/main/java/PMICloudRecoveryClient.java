/*
 * Sends one recovery request to a cloud endpoint over HTTPS and waits for the server to report it
 * completed. run validates the settings, queues a request carrying a fresh random id, then posts
 * status queries for that id until a 200 reply with consistent evidence and timing arrives, or an
 * attempt or time limit is hit. Each reply field is pulled out by regular expression and must
 * appear exactly once. phase records the stage reached so a caller can report where a failure
 * happened, and failures are IOExceptions with a short code as message.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Queues a fresh recovery request at the cloud endpoint and polls its status until it completes.
 */
public final class PMICloudRecoveryClient {
    static final Pattern HEX32 = Pattern.compile("[a-f0-9]{32}");
    static final Pattern HEX64 = Pattern.compile("[a-f0-9]{64}");
    static final SecureRandom RANDOM = new SecureRandom();
    // Last stage reached; reported by the native wrapper when the request fails.
    static volatile String phase = "CLIENT_START";

    /**
     * Finds a quoted string value for name anywhere in the text, without parsing JSON, so nesting
     * is ignored. The value may hold at most 256 characters and no quote or backslash; no match
     * and a second match both throw, with the code carrying the field name.
     */
    static String field(String json, String name) throws Exception {
        Matcher matcher = Pattern.compile("\\\"" + name + "\\\"\\s*:\\s*\\\"([^\\\"\\\\]{0,256})\\\"")
                .matcher(json);
        if (!matcher.find())
            throw new IOException("MISSING_" + name);
        String value = matcher.group(1);
        if (matcher.find())
            throw new IOException("DUPLICATE_" + name);
        return value;
    }

    static long number(String json, String name) throws Exception {
        // Digits are capped at 17 so parsing cannot overflow a long; a signed or quoted value does
        // not match and reports MISSING.
        Matcher matcher = Pattern.compile("\\\"" + name + "\\\"\\s*:\\s*(\\d{1,17})").matcher(json);
        if (!matcher.find())
            throw new IOException("MISSING_" + name);
        long value = Long.parseLong(matcher.group(1));
        if (matcher.find())
            throw new IOException("DUPLICATE_" + name);
        return value;
    }

    /**
     * Sixteen random bytes become 32 lowercase hex characters, two per byte; masking with 0xff
     * keeps negative bytes from printing with an ffffff prefix.
     */
    static String requestId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder(32);
        for (byte b : bytes)
            out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String clean(String value) {
        // Backslashes are escaped before quotes so the backslash added for each quote is not
        // doubled again; a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Posts body with the bearer secret and returns the reply text. Redirects are not followed,
     * and any status other than expectedCode throws before the body is read.
     */
    static String post(String endpoint, String secret, String body, int expectedCode)
            throws Exception {
        URL url = new URL(endpoint);
        if (!"https".equals(url.getProtocol()))
            throw new IOException("HTTPS_REQUIRED");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + secret);
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(data);
        }
        int code = connection.getResponseCode();
        if (code != expectedCode)
            throw new IOException("HTTP_" + code + "_EXPECTED_" + expectedCode);
        // A declared length over 16384 bytes is refused up front; when the length is unknown, the
        // read loop below enforces the same cap.
        if (connection.getContentLengthLong() > 16384L)
            throw new IOException("RESPONSE_TOO_LARGE");
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                result.write(buffer, 0, read);
                if (result.size() > 16384)
                    throw new IOException("RESPONSE_TOO_LARGE");
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public static void run(String endpoint, String lparId, String secret) throws Exception {
        // The endpoint must use https; lparId must be 1 to 128 and the secret 20 to 256
        // characters, drawn from letters, digits, underscore and hyphen.
        if (!endpoint.startsWith("https://") || !lparId.matches("[A-Za-z0-9_-]{1,128}")
                || !secret.matches("[A-Za-z0-9_-]{20,256}"))
            throw new IOException("CONFIG_INVALID");
        String requestId = requestId();
        long localStart = System.nanoTime();
        String queue = "{\"action\":\"queue\",\"lparId\":\"" + clean(lparId)
                + "\",\"requestId\":\"" + requestId + "\"}";
        phase = "QUEUE_HTTP";
        String queued = post(endpoint, secret, queue, 202);
        // The queue reply must echo status QUEUED and this request's id, so a reply for another
        // request is rejected.
        if (!"QUEUED".equals(field(queued, "status")) || !requestId.equals(field(queued, "requestId")))
            throw new IOException("QUEUE_MISMATCH");
        long expiresAtMs = number(queued, "expiresAtMs");
        // The expiry must fall inside a fixed millisecond range; it also anchors the
        // completion-time checks below.
        if (expiresAtMs < 1700000000000L || expiresAtMs > 4102444800000L)
            throw new IOException("BAD_EXPIRY");
        System.out.println("PMI_CLOUD=QUEUED_FRESH_REQUEST");

        String status = "{\"action\":\"status\",\"lparId\":\"" + clean(lparId)
                + "\",\"requestId\":\"" + requestId + "\"}";
        phase = "STATUS_HTTP";
        // Up to 21 status queries with a 7 second pause between them and none after the last; the
        // 180 second local limit counts from before the queue request, so it can end the loop
        // first.
        for (int attempt = 0; attempt < 21; attempt++) {
            if ((System.nanoTime() - localStart) / 1_000_000L > 180000L)
                throw new IOException("LOCAL_TIMEOUT");
            URL url = new URL(endpoint);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + secret);
            byte[] data = status.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(data);
            }
            int code = connection.getResponseCode();
            // 202 means still pending and 200 means finished; any other status throws.
            if (code != 200 && code != 202)
                throw new IOException("STATUS_HTTP_" + code);
            String statusJson;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    result.write(buffer, 0, read);
                    if (result.size() > 16384)
                        throw new IOException("STATUS_TOO_LARGE");
                }
                statusJson = new String(result.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            // Every status reply must carry this request's id, whether pending or finished.
            if (!requestId.equals(field(statusJson, "requestId")))
                throw new IOException("STATUS_REQUEST_MISMATCH");
            if (code == 200) {
                if (!"COMPLETED".equals(field(statusJson, "status")))
                    throw new IOException("NOT_COMPLETED");
                if (!HEX64.matcher(field(statusJson, "evidenceSha256")).matches())
                    throw new IOException("INVALID_HASH");
                long queuedAt = number(statusJson, "queuedAtMs");
                long completedAt = number(statusJson, "completedAtMs");
                // The server's queue time must be exactly 180 seconds before expiry, and
                // completion must lie between queue time and expiry. For example, expiry
                // 1,800,000,180,000 requires queuedAtMs 1,800,000,000,000 and completedAtMs no
                // later than the expiry.
                if (queuedAt != expiresAtMs - 180000L || completedAt < queuedAt
                        || completedAt > expiresAtMs)
                    throw new IOException("INVALID_COMPLETION_TIME");
                phase = "CLOUD_COMPLETED";
                System.out.println("PMI_CLOUD=FRESH_COMPLETED_SERVER_VERIFIED");
                System.out.println("PMI_CLOUD_REQUEST_ID=" + requestId);
                System.out.println("PMI_CLOUD_EVIDENCE_SHA256=" + field(statusJson, "evidenceSha256"));
                System.out.println("PMI_RECOVERY_FINALIZATION=DISABLED");
                return;
            }
            // A pending reply must still say QUEUED; any other status is rejected.
            if (!"QUEUED".equals(field(statusJson, "status")))
                throw new IOException("BAD_PENDING_STATUS");
            if (attempt < 20)
                Thread.sleep(7000L);
        }
        // Reached only when all 21 attempts returned 202.
        throw new IOException("NO_COMPLETION");
    }
}
