/*
 * Implements the two actions the coordinator calls with a root directory. "poll" posts a JSON
 * request to the configured endpoint with a bearer token and, if a valid, unexpired command comes
 * back, records its id in integrity-request. "result" reads that id and the integrity-report,
 * checks both, posts the report and, after a matching acknowledgement, deletes both files so the
 * next cycle polls again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Read-only PMIUPD integrity polling: queues integrity requests from the server
 * and posts the locally collected evidence back.
 */
public final class PMIUPDIntegrity {
    static String read(Path p, int max) throws Exception { return PMIUPDReceive.readTrimmed(p, max); }

    /**
     * Accepts only https URLs and does not follow redirects. HTTP 204 returns null, meaning
     * nothing is queued; any other status except 200 throws INTEGRITY_HTTP_<code>; a 200 body is
     * read up to 20 000 bytes.
     */
    static byte[] post(String url, String token, String body) throws Exception {
        URL u = new URL(url);
        PMIUPDReceive.require("https".equalsIgnoreCase(u.getProtocol()), "HTTPS_REQUIRED");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setInstanceFollowRedirects(false); c.setRequestMethod("POST");
        c.setConnectTimeout(10_000); c.setReadTimeout(45_000); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + token);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        c.setFixedLengthStreamingMode(b.length);
        try (OutputStream out = c.getOutputStream()) { out.write(b); }
        int code = c.getResponseCode();
        if (code == 204) { c.disconnect(); return null; }
        if (code != 200) throw new IOException("INTEGRITY_HTTP_" + code);
        try (InputStream in = c.getInputStream()) { return PMIUPDReceive.readBounded(in, 20_000); }
        finally { c.disconnect(); }
    }

    /**
     * Escapes for a JSON string: backslash and quote gain a backslash, CR and LF become \r and \n,
     * and any other character below 0x20, such as a tab, throws CONTROL_CHAR instead of being
     * encoded.
     */
    static String escape(String s) {
        StringBuilder r = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\\' || ch == '"') r.append('\\').append(ch);
            else if (ch == '\n') r.append("\\n");
            else if (ch == '\r') r.append("\\r");
            else if (ch < 0x20) throw new IllegalArgumentException("CONTROL_CHAR");
            else r.append(ch);
        }
        return r.toString();
    }

    public static void main(String[] a) throws Exception {
        PMIUPDReceive.require(a.length == 2, "USAGE ROOT poll|result");
        Path root = Paths.get(a[0]);
        PMIUPDAgentConfig cfg = PMIUPDAgentConfig.loadLocal();
        String url = cfg.integrityEndpoint, token = cfg.machineSecret, lpar = cfg.lparId;
        // The lparId is concatenated straight into both JSON bodies, so it must match ID first.
        PMIUPDReceive.require(PMIUPDReceive.ID.matcher(lpar).matches(), "BAD_LPAR");
        if (a[1].equals("poll")) {
            byte[] response = post(url, token, "{\"lparId\":\"" + lpar + "\",\"action\":\"poll\"}");
            if (response == null) { System.out.println("PMIUPD_INTEGRITY_POLL=EMPTY"); return; }
            Map<String, Object> m = PMIUPDReceive.parseJson(response);
            String id = PMIUPDReceive.stringValue(m, "requestId");
            // Nothing is queued unless the id matches ID, the command is INTEGRITY_READ_ONLY and
            // expiresAtMs is still in the future.
            PMIUPDReceive.require(PMIUPDReceive.ID.matcher(id).matches() && "INTEGRITY_READ_ONLY".equals(PMIUPDReceive.stringValue(m,"command")), "BAD_COMMAND");
            PMIUPDReceive.require(PMIUPDReceive.longValue(m, "expiresAtMs") > System.currentTimeMillis(), "EXPIRED_COMMAND");
            PMIUPDReceive.writeAtomically(root.resolve("integrity-request"), id.getBytes(StandardCharsets.US_ASCII));
            System.out.println("PMIUPD_INTEGRITY_POLL=QUEUED");
        } else if (a[1].equals("result")) {
            String id = PMIUPDIntegrity.read(root.resolve("integrity-request"), 128);
            String evidence = PMIUPDIntegrity.read(root.resolve("integrity-report"), 16_384);
            PMIUPDReceive.require(PMIUPDReceive.ID.matcher(id).matches(), "BAD_REQUEST_ID");
            // A newline is appended to the evidence before escaping, so the posted text ends with
            // a line break.
            PMIUPDReceive.require(evidence.startsWith("PMIUPD_INTEGRITY_SCHEMA=1\n") && evidence.endsWith("PMIUPD_INTEGRITY=REPORT_ONLY"), "BAD_EVIDENCE");
            byte[] response = post(url, token, "{\"lparId\":\"" + lpar + "\",\"action\":\"result\","
                + "\"requestId\":\"" + id + "\",\"evidence\":\"" + escape(evidence + "\n") + "\"}");
            PMIUPDReceive.require(response != null, "MISSING_ACK");
            Map<String,Object> m = PMIUPDReceive.parseJson(response);
            // The acknowledgement must echo the same requestId, and both COMPLETED and DUPLICATE
            // count as done.
            PMIUPDReceive.require(id.equals(PMIUPDReceive.stringValue(m, "requestId")) &&
                ("COMPLETED".equals(PMIUPDReceive.stringValue(m, "ack")) || "DUPLICATE".equals(PMIUPDReceive.stringValue(m, "ack"))), "BAD_ACK");
            // Reached only after a valid acknowledgement; if posting or checking throws, both
            // files remain and the next cycle skips polling and posts again.
            Files.delete(root.resolve("integrity-request")); Files.delete(root.resolve("integrity-report"));
            System.out.println("PMIUPD_INTEGRITY_ACK=" + PMIUPDReceive.stringValue(m, "ack"));
        } else throw new IllegalArgumentException("BAD_ACTION");
    }
}
