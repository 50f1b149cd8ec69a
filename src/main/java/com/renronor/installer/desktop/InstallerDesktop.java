/*
 * Runs two loopback-only HTTP servers for assessing a remote host over SSH and installing onto it.
 * One is a local UI server routed by dispatch and keyed by a per-process secret. The other is an
 * optional portal bridge routed by bridgeDispatch, which accepts only requests carrying the fixed
 * portal Origin. Both share the assessed connection (host, user, port, result) in volatile fields.
 * The bridge also keeps the password and assessment time, so an install can reuse them within 15
 * minutes. Readiness is recomputed on demand by running an external engine process, and bridge
 * work runs on its own threads and reports through the shared OperationProgress.
 */
package com.renronor.installer.desktop;

import com.renronor.installer.v7r3.InstallerDecision;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Local-only customer user interface for the signed installer. */
public final class InstallerDesktop {
    static final String VERSION = "0.36.7-installer-build";
    /**
     * Upper bound on a form body. Both form readers reject once the buffered size passes it, so at
     * most 4096 plus one 1024-byte block (5120 bytes) is ever held.
     */
    static final long MAX_POST_BYTES = 4096;
    /**
     * Resolved against root. The constructor only checks that it is a regular file without
     * following links; its contents are not read here.
     */
    static final String MEDIA_NAME = "payload/gold-three-save/PMIGLIB.savf";
    static final String CSV_NAME = "evidence/PMI73BK-61-OBJECT-REFERENCE.csv";
    /**
     * 64 lowercase hex characters drawn from 32 random bytes, new for each process. It must appear
     * as ?key= on the index page and as the X-PMI-Session header on every other local request
     * except the two static assets.
     */
    private final String secret;
    private final Path root;
    private final HttpServer server;
    /**
     * Null when the bridge was turned off; start and the exit handler check for that.
     */
    private final HttpServer bridge;
    /**
     * The only Origin the bridge accepts on any path except /launch. It is also the redirect
     * target of /launch and the page start opens in the browser.
     */
    private static final String PORTAL_ORIGIN = "https://app.portal.example";
    /**
     * Non-null when the media file was absent at construction. It is never re-evaluated, so
     * installReadiness keeps answering MEDIA_NOT_VERIFIED until the process restarts.
     */
    private final String mediaError;
    /**
     * Final and assigned null, so status always reports it as an empty string.
     */
    private final String mediaHash;
    /**
     * The four assessed* fields are written by both the local discovery handler and the bridge
     * assessment thread. Each is volatile on its own, so readers take them one at a time rather
     * than as a group.
     */
    private volatile String assessedHost = null;
    private volatile String assessedUser = null;
    private volatile int assessedPort = 0;
    private volatile NativeDiscovery.Result assessedResult = null;
    /**
     * Shared busy/cancel/phase state for both servers. It also provides the progress, diagnostics
     * and audit JSON embedded in reports.
     */
    private final OperationProgress operation = new OperationProgress();
    /**
     * Set only after a successful bridge assessment. It is cleared on expiry seen by /health, on
     * an idle /cancel, when a new assessment starts, and in the finally block of every bridge
     * install.
     */
    private volatile String bridgePassword = null;
    private volatile long bridgeAssessmentAt = 0L;
    /**
     * These JSON snapshots are replaced as whole strings, so /assessment and /report readers see
     * either the old or the new value, never a mix.
     */
    private volatile String bridgeAssessmentJson = "{\"status\":\"NOT_ASSESSED\"}";
    private volatile String bridgeInstallJson = "{\"status\":\"NOT_STARTED\"}";
    /**
     * Guards the busy check plus operation.begin in /assess and /install, so two concurrent
     * requests cannot both start an operation.
     */
    private final Object bridgeLock = new Object();
    /**
     * File name only, not path, of the latest failure report. It stays empty until a write
     * succeeds and is reported by /report.
     */
    private volatile String supportReportName = "";

    /**
     * Writes a JSON bundle of progress, diagnostics, the install result and audit history into the
     * user's Downloads folder. Every IO or security failure is swallowed, so callers never see an
     * error from it.
     */
    private void saveLocalFailureReport() {
        try {
            final Path downloads = Paths.get(System.getProperty("user.home"), "Downloads");
            // With NOFOLLOW_LINKS a symlinked Downloads does not count as a directory, so no
            // report is written in that case.
            if (!Files.isDirectory(downloads, LinkOption.NOFOLLOW_LINKS)) return;
            // A millisecond timestamp names the file. CREATE_NEW makes a second report in the same
            // millisecond fail with an IOException, which the catch swallows instead of
            // overwriting.
            final String name = "RenroNor-install-failure-" + System.currentTimeMillis() + ".json";
            final Path destination = downloads.resolve(name);
            // The progress, diagnostics, install and history parts are spliced in raw, so they
            // must already be valid JSON for the file to parse.
            Files.write(destination, ("{\"schema\":\"pmi-install-diagnostics-v1\",\"installerVersion\":" + quote(VERSION) + ",\"progress\":" + operation.json() + ",\"diagnostics\":" + operation.diagnosticsJson() + ",\"install\":" + bridgeInstallJson + ",\"history\":" + operation.auditJson() + "}\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            // Restricts the file to the owner after writing. On file systems without POSIX
            // attributes the exception is ignored and default permissions remain.
            try { Files.setPosixFilePermissions(destination, PosixFilePermissions.fromString("rw-------")); } catch (UnsupportedOperationException ignored) {}
            // Recorded only after the write succeeded, so /report never names a file that was not
            // created.
            supportReportName = name;
            // Prints the absolute path on stdout in the same KEY=value form as the startup lines.
            System.out.println("RENRONOR_SUPPORT_REPORT=" + destination.toString());
        } catch (IOException | SecurityException ignored) { }
    }

    /**
     * Builds the secret, checks the media and binds both servers, but does not start them; start
     * does that. A port of 0 binds an ephemeral port.
     */
    private InstallerDesktop(Path root, int port, boolean withBridge, int bridgePort) throws Exception {
        this.root = root;
        final byte[] tokenData = new byte[32];
        new SecureRandom().nextBytes(tokenData);
        final StringBuilder token = new StringBuilder(64);
        // Each byte becomes two hex digits, for example 0xA3 becomes "a3", so 32 bytes always give
        // 64 characters.
        for (byte value : tokenData) token.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        secret = token.toString();

        String error = null;
        try {
            // Any exception here, including a SecurityException from the file check, is mapped to
            // the same error code, and the thrown message is discarded.
            if (!Files.isRegularFile(root.resolve(MEDIA_NAME), LinkOption.NOFOLLOW_LINKS)) throw new IOException("THREE_SAVF_NOT_YET_SIGNED");
        } catch (Exception e) {
            error = "GOLD_THREE_SAVF_NOT_QUALIFIED";
        }
        mediaHash = null;
        mediaError = error;

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::dispatch);
        // Daemon threads let System.exit or the end of main stop the JVM without shutting the pool
        // down. The local /api/install runs synchronously on one of these four threads.
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            final Thread thread = new Thread(task, "pmi-desktop-local");
            thread.setDaemon(true);
            return thread;
        }));
        HttpServer sidecar = null;
        if (withBridge) {
            try {
            // The bridge gets its own two-thread pool. Its heavy work is handed to dedicated
            // threads, so these handlers return quickly.
            sidecar = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), bridgePort), 0);
            sidecar.createContext("/", this::bridgeDispatch);
            sidecar.setExecutor(Executors.newFixedThreadPool(2, task -> {
                final Thread thread = new Thread(task, "pmi-portal-bridge");
                thread.setDaemon(true);
                return thread;
            }));
            } catch (IOException ex) {
                // Stops the already-bound local server so its port is released before the
                // constructor fails.
                server.stop(0);
                throw new IOException("Portal bridge port " + bridgePort + " is unavailable. Another helper may already be running; close only that helper, or use --no-portal-bridge for the standalone preview.", ex);
            }
        }
        // Assigned once after the try, which keeps the field final whether or not the bridge
        // exists.
        bridge = sidecar;
    }

    private static String escape(String value) {
        if (value == null) return "";
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) switch (value.charAt(i)) {
            case '\\' -> out.append("\\\\");
            case '"' -> out.append("\\\"");
            case '\n' -> out.append("\\n");
            case '\r' -> out.append("\\r");
            case '\t' -> out.append("\\t");
            default -> {
                if (value.charAt(i) < 0x20) out.append(' ');
                else out.append(value.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * A null value becomes the empty JSON string "" rather than JSON null.
     */
    private static String quote(String value) {
        return "\"" + escape(value) + "\"";
    }

    /**
     * Plus signs decode to spaces. A malformed escape such as "%zz" throws inside decode and
     * yields an empty string instead of an error.
     */
    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits at '&' and then at the first '=' of each pair, so "t=a=b" maps t to "a=b". Pairs
     * without '=' or with an empty name are skipped, so "a=1&=x&b" gives {a=1}. An empty body
     * gives an empty map. A name repeated after decoding, such as "a=1&%61=2", throws
     * DUPLICATE_FIELD.
     */
    private static Map<String, String> parseFields(String body) {
        final Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            final int separator = pair.indexOf('=');
            if (separator < 1) continue;
            final String name = urlDecode(pair.substring(0, separator));
            if (values.containsKey(name)) throw new IllegalArgumentException("DUPLICATE_FIELD");
            values.put(name, urlDecode(pair.substring(separator + 1)));
        }
        return values;
    }

    /**
     * Only GET / reads the key from the query string, matching the URL printed at startup; every
     * other request needs the header. A missing key compares against null and fails. A duplicated
     * key parameter throws from parseFields, which dispatch turns into a 400.
     */
    private boolean authed(HttpExchange exchange) {
        if ("GET".equals(exchange.getRequestMethod()) && "/".equals(exchange.getRequestURI().getPath())) {
            final Map<String, String> query = parseFields(exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery());
            return secret.equals(query.get("key"));
        }
        return secret.equals(exchange.getRequestHeaders().getFirst("X-PMI-Session"));
    }

    private void applySecurityHeaders(HttpExchange exchange, String contentType) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        exchange.getResponseHeaders().set("X-Frame-Options", "DENY");
        exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        // Limits scripts, styles and fetches to the same origin and forbids framing, forms and
        // base changes.
        exchange.getResponseHeaders().set("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; img-src 'self' data:; base-uri 'none'; form-action 'none'; frame-ancestors 'none'");
    }

    /**
     * Sends a fixed-length body after the shared headers and closes the stream, which completes
     * the exchange.
     */
    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        applySecurityHeaders(exchange, contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private void plainText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private void json(HttpExchange exchange, int status, String body) throws IOException {
        plainText(exchange, status, "application/json; charset=utf-8", body);
    }

    /**
     * Loads the file from the classpath under /ui/ into memory in 16 KiB blocks. A missing
     * resource answers 500 JSON rather than throwing.
     */
    private void page(HttpExchange exchange, String resource, String contentType) throws IOException {
        try (InputStream input = InstallerDesktop.class.getResourceAsStream("/ui/" + resource)) {
            if (input == null) {
                json(exchange, 500, "{\"error\":\"UI_RESOURCE_MISSING\"}");
                return;
            }
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] block = new byte[16384];
            int read;
            while ((read = input.read(block)) != -1) buffer.write(block, 0, read);
            send(exchange, 200, contentType, buffer.toByteArray());
        }
    }

    /**
     * An exact string match, so another scheme, port or a trailing slash is refused.
     */
    private static boolean portalOrigin(HttpExchange exchange) {
        return PORTAL_ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"));
    }

    private static boolean safeBridgeHost(HttpExchange exchange) {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null && host.equals("127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    /**
     * Adds CORS headers only for the portal origin. Vary: Origin keeps caches from reusing a
     * response across origins. The private-network allowance is echoed only when the preflight
     * asks for it.
     */
    private void bridgeHeaders(HttpExchange exchange) {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        exchange.getResponseHeaders().set("Vary", "Origin");
        if (portalOrigin(exchange)) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", PORTAL_ORIGIN);
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
            if ("true".equals(exchange.getRequestHeaders().getFirst("Access-Control-Request-Private-Network"))) exchange.getResponseHeaders().set("Access-Control-Allow-Private-Network", "true");
        }
    }

    private void bridgeResponse(HttpExchange exchange, int status, String body) throws IOException {
        bridgeHeaders(exchange);
        // Set after bridgeHeaders so every bridge JSON response carries this content type.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        final byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /**
     * A wrong method, origin or host all raise the same PORTAL_ORIGIN_REQUIRED. The content-type
     * check is a lowercase prefix match, so a "; charset=UTF-8" suffix is accepted.
     */
    private Map<String, String> portalForm(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !portalOrigin(exchange) || !safeBridgeHost(exchange)) throw new IllegalArgumentException("PORTAL_ORIGIN_REQUIRED");
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) throw new IllegalArgumentException("FORM_REQUIRED");
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            final byte[] block = new byte[1024];
            int read;
            while ((read = input.read(block)) != -1) {
                buffer.write(block, 0, read);
                if (buffer.size() > MAX_POST_BYTES) throw new IllegalArgumentException("REQUEST_TOO_LARGE");
            }
            return parseFields(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /** An assessment session stays usable for 15 minutes after it was recorded. */
    static String bridgeSessionRefusal(long now, long assessmentMillis, boolean hasAssessment, boolean hasPassword) {
        // Checks run in order: missing assessment, then the time window, then the password. The
        // first match is the reason returned, and null means the session is usable.
        if (assessmentMillis <= 0L || !hasAssessment) return "ASSESSMENT_REQUIRED";
        // The window is 900,000 ms. An assessment at 1,000,000 is valid at 1,899,999 and expired
        // at 1,900,000. A clock that moved backwards (now < assessment) also counts as expired.
        if (now < assessmentMillis || now - assessmentMillis >= 15L * 60L * 1000L) return "ASSESSMENT_SESSION_EXPIRED";
        if (!hasPassword) return "ASSESSMENT_CREDENTIALS_UNAVAILABLE";
        return null;
    }

    /**
     * Samples the volatile fields one by one at call time.
     */
    private String bridgeSessionRefusal() {
        return bridgeSessionRefusal(System.currentTimeMillis(), bridgeAssessmentAt,
                assessedResult != null, bridgePassword != null);
    }

    private void bridgeInstallRefused(HttpExchange exchange, String reason) throws IOException {
        // Records the refusal so /report shows why the install did not start, then answers 409.
        bridgeInstallJson = "{\"successful\":false,\"reason\":" + quote(reason) + "}";
        bridgeResponse(exchange, 409, "{\"error\":" + quote(reason) + "}");
    }

    /**
     * Repeats the serial number and system name outside the assessment. /install requires its
     * expectedSerialNumber and expectedSystemName fields to equal these exactly.
     */
    private static String bridgeTargetResult(NativeDiscovery.Result result) {
        if (result == null) return "{\"error\":\"ASSESSMENT_REQUIRED\"}";
        return "{\"assessment\":" + result.json() + ",\"identity\":{\"serialNumber\":"
                + quote(result.serialNumber) + ",\"systemName\":" + quote(result.systemName) + "}}";
    }

    private void bridgeDispatch(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        // The Host check comes first, so every bridge response, including preflights and /launch,
        // requires the exact loopback host.
        if (!safeBridgeHost(exchange)) { bridgeResponse(exchange, 403, "{\"error\":\"HOST_REFUSED\"}"); return; }
        // Preflight is answered only for these paths. OPTIONS on any other path falls through to
        // the origin check and then 404.
        if ("OPTIONS".equals(method) && Arrays.asList("/health", "/progress", "/assessment", "/target-admission", "/assess", "/install", "/cancel", "/report").contains(path)) {
            if (!portalOrigin(exchange)) { bridgeResponse(exchange, 403, "{\"error\":\"ORIGIN_REFUSED\"}"); return; }
            bridgeHeaders(exchange);
            // 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        // /launch needs only the Host check, not an Origin, and redirects to the portal's connect
        // page.
        if ("GET".equals(method) && "/launch".equals(path)) {
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
            exchange.getResponseHeaders().set("Location", PORTAL_ORIGIN + "/#connect-ibmi");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (!portalOrigin(exchange)) { bridgeResponse(exchange, 403, "{\"error\":\"ORIGIN_REFUSED\"}"); return; }
        if ("GET".equals(method) && "/health".equals(path)) {
            // /health expires a stale session lazily by dropping the password, timestamp and
            // result. The assessed host, user and port stay set.
            if (bridgeAssessmentAt > 0L && System.currentTimeMillis() - bridgeAssessmentAt >= 15L * 60L * 1000L) {
                bridgePassword = null; bridgeAssessmentAt = 0L; assessedResult = null;
            }
            // mediaVerified runs the readiness engine on every health call, so this response can
            // wait up to the engine's 20-second limit.
            bridgeResponse(exchange, 200, "{\"version\":" + quote(VERSION) + ",\"bridgeProtocol\":\"pmi-portal-native-v2\",\"status\":\"READY\",\"sshReady\":true,\"nativeAssessmentReady\":true,\"nativeInstallReady\":true,\"mediaVerified\":" + installReadiness().startsWith("{\"installAvailable\":true,") + "}");
            return;
        }
        if ("GET".equals(method) && "/progress".equals(path)) { bridgeResponse(exchange, 200, operation.json()); return; }
        if ("GET".equals(method) && "/assessment".equals(path)) { bridgeResponse(exchange, 200, bridgeAssessmentJson); return; }
        if ("GET".equals(method) && "/target-admission".equals(path)) {
            final String refusal = bridgeSessionRefusal();
            if (refusal != null) {
                // A refused admission also replaces bridgeInstallJson, so /report shows the latest
                // refusal even though no install was tried.
                bridgeInstallJson = "{\"successful\":false,\"reason\":" + quote(refusal) + "}";
                bridgeResponse(exchange, 200, "{\"installAllowed\":false,\"nativeMutationAuthorized\":false,\"reason\":" + quote(refusal) + "}");
                return;
            }
            bridgeResponse(exchange, 200, InstallerTargetGate.decide(assessedResult, installReadiness()).json());
            return;
        }
        if ("GET".equals(method) && "/report".equals(path)) {
            bridgeResponse(exchange, 200, "{\"installerVersion\":" + quote(VERSION) + ",\"assessment\":" + bridgeAssessmentJson + ",\"progress\":" + operation.json() + ",\"install\":" + bridgeInstallJson + ",\"localReportName\":" + quote(supportReportName) + ",\"history\":" + operation.auditJson() + ",\"diagnostics\":" + operation.diagnosticsJson() + "}");
            return;
        }
        if ("POST".equals(method) && "/cancel".equals(path)) {
            // The parsed form is discarded; the call is made only for its method, origin, host,
            // content-type and size checks.
            try { portalForm(exchange); } catch (IllegalArgumentException ex) { bridgeResponse(exchange, 400, "{\"error\":\"INVALID_REQUEST\"}"); return; }
            // While busy, cancellation is only requested and takes effect wherever the running
            // operation checks it. When idle, the stored session is discarded instead.
            if (operation.busy()) operation.requestCancel();
            else { bridgePassword = null; bridgeAssessmentAt = 0L; assessedResult = null; }
            bridgeResponse(exchange, 200, "{\"cancelRequested\":true,\"safeBoundaryOnly\":true}");
            return;
        }
        if ("POST".equals(method) && "/assess".equals(path)) {
            final Map<String, String> values;
            try { values = portalForm(exchange); } catch (IllegalArgumentException ex) { bridgeResponse(exchange, 400, "{\"error\":\"INVALID_ASSESSMENT_FORM\"}"); return; }
            final String host = values.getOrDefault("host", "");
            final String user = values.getOrDefault("user", "");
            final String password = values.getOrDefault("password", "");
            int parsedPort = 0;
            // Port defaults to "22". A non-numeric value leaves 0, which the check below rejects.
            try { parsedPort = Integer.parseInt(values.getOrDefault("port", "22")); } catch (Exception ignored) { }
            // Host allows letters, digits, '.', '_', ':' and '-' up to 253 characters. User also
            // allows $, #, @ up to 128. The password must be 1 to 256 characters.
            if (!host.matches("[A-Za-z0-9._:-]{1,253}") || !user.matches("[A-Za-z0-9_$#@.\\-]{1,128}")
                    || parsedPort <= 0 || parsedPort > 65535 || password.isEmpty() || password.length() > 256) {
                bridgeResponse(exchange, 400, "{\"error\":\"INVALID_CONNECTION_DETAILS\"}");
                return;
            }
            final int portNumber = parsedPort;
            synchronized (bridgeLock) {
                if (operation.busy()) { bridgeResponse(exchange, 409, "{\"error\":\"INSTALLER_BUSY\"}"); return; }
                operation.begin("Checking IBM i connection");
                // Clears any earlier session before starting, so a failed or cancelled assessment
                // leaves nothing an install could use.
                assessedResult = null; bridgePassword = null; bridgeAssessmentAt = 0L;
                bridgeAssessmentJson = "{\"status\":\"ASSESSING\"}";
            }
            // Runs on its own thread so the request can return 202 at once, while progress is read
            // through /progress and /assessment.
            new Thread(() -> {
                try {
                    operation.phase("Reading IBM i installation evidence");
                    final NativeDiscovery.Result result = NativeDiscovery.assess(host, portNumber, user, password);
                    // The session and password are stored only when the read-only assessment
                    // completed and no cancel arrived meanwhile.
                    if ("ASSESSED_READ_ONLY".equals(result.status) && !operation.cancelled()) {
                        assessedHost = host; assessedUser = user; assessedPort = portNumber; assessedResult = result;
                        bridgePassword = password; bridgeAssessmentAt = System.currentTimeMillis();
                    }
                    // Published even for an incomplete result, so the portal sees what the
                    // assessment found.
                    bridgeAssessmentJson = bridgeTargetResult(result);
                    operation.finish("ASSESSED_READ_ONLY".equals(result.status) && !operation.cancelled(), operation.cancelled() ? "CANCELLED" : "ASSESSMENT_INCOMPLETE");
                } catch (Exception ex) { bridgeAssessmentJson = "{\"error\":\"ASSESSMENT_FAILED\"}"; operation.finish(false, "ASSESSMENT_FAILED"); }
            }, "pmi-native-assessment").start();
            bridgeResponse(exchange, 202, "{\"started\":true,\"readOnly\":true}");
            return;
        }
        if ("POST".equals(method) && "/install".equals(path)) {
            final Map<String, String> form;
            try { form = portalForm(exchange); } catch (IllegalArgumentException ex) { bridgeResponse(exchange, 400, "{\"error\":\"INVALID_INSTALL_FORM\"}"); return; }
            // Read once so the gate decision and every check below use the same result object.
            final NativeDiscovery.Result current = assessedResult;
            final InstallerTargetGate.Decision target = InstallerTargetGate.decide(current, installReadiness());
            // This answer comes before the busy and session checks and is not recorded in
            // bridgeInstallJson.
            if ("ALREADY_INSTALLED".equals(target.reason)) { bridgeResponse(exchange, 409, "{\"error\":\"ALREADY_INSTALLED\",\"message\":\"Already installed\"}"); return; }
            // Each later check runs only while no failure is set, so the first failing rule is the
            // reason reported.
            String failure = operation.busy() ? "INSTALLER_BUSY" : bridgeSessionRefusal();
            if (failure == null && (current == null || !"ASSESSED_READ_ONLY".equals(current.status))) failure = "ASSESSMENT_INCOMPLETE";
            if (failure == null && !target.installAllowed) failure = target.reason;
            if (failure == null && (current.serialNumber == null || current.systemName == null
                    || !current.serialNumber.equals(form.get("expectedSerialNumber"))
                    || !current.systemName.equals(form.get("expectedSystemName")))) failure = "ASSESSED_IDENTITY_MISMATCH";
            // Port is compared as a decimal string, so "022" does not match an assessed port of
            // 22. A missing field compares as null and fails.
            if (failure == null && (!Objects.equals(assessedHost, form.get("host")) || !Objects.equals(assessedUser, form.get("user"))
                    || !String.valueOf(assessedPort).equals(form.get("port")))) failure = "ASSESSED_CONNECTION_MISMATCH";
            // Only the exact string "YES" counts as approval.
            if (failure == null && !"YES".equals(form.get("approved"))) failure = "EXPLICIT_APPROVAL_REQUIRED";
            if (failure != null) { bridgeInstallRefused(exchange, failure); return; }
            final String region = form.getOrDefault("region", "");
            final String claimToken = form.getOrDefault("claimToken", "");
            // Region must be CA or US. The claim token must be 1 to 128 characters of letters,
            // digits, '_' or '-'. This refusal is not written to bridgeInstallJson.
            if (!Arrays.asList("CA", "US").contains(region) || !claimToken.matches("[A-Za-z0-9_-]{1,128}")) {
                bridgeResponse(exchange, 400, "{\"error\":\"CLOUD_CLAIM_REQUIRED\"}");
                return;
            }
            // Copied into locals so the install thread uses the credentials validated above even
            // if the fields change later.
            final String installPassword = bridgePassword;
            final String installHost = assessedHost;
            final String installUser = assessedUser;
            final int installPort = assessedPort;
            synchronized (bridgeLock) {
                // Busy is checked again under the lock because another request may have begun an
                // operation since the earlier check.
                if (operation.busy()) { bridgeResponse(exchange, 409, "{\"error\":\"INSTALLER_BUSY\"}"); return; }
                try {
                    operation.begin("Verifying signed baseline and remote target");
                    operation.plan("FRESH");
                } catch (IllegalStateException ex) { bridgeResponse(exchange, 503, "{\"error\":\"INSTALL_AUDIT_START_FAILED\"}"); return; }
                bridgeInstallJson = "{\"status\":\"RUNNING\"}";
            }
            new Thread(() -> {
                try {
                    // A cancel that arrives between acceptance and thread start ends the attempt
                    // before anything is written.
                    if (operation.cancelled()) { bridgeInstallJson = "{\"reason\":\"CANCELLED_BEFORE_WRITE\"}"; operation.finish(false, "CANCELLED_BEFORE_WRITE"); return; }
                    // The shared progress object is passed in so the pipeline can report phases
                    // and observe cancellation.
                    final NativeInstallPipe.Result installed = NativeInstallPipe.run(root, installHost, installPort, installUser,
                            installPassword, region, claimToken, "FRESH", operation);
                    bridgeInstallJson = installed.json(); operation.finish(installed.successful, installed.reason);
                    // A failure report is saved for unsuccessful results and for exceptions, never
                    // after success.
                    if (!installed.successful) saveLocalFailureReport();
                } catch (Exception ex) { bridgeInstallJson = "{\"reason\":\"NATIVE_INSTALL_FAILED\"}"; operation.finish(false, "NATIVE_INSTALL_FAILED"); saveLocalFailureReport(); } finally {
                    // Every attempt, successful or not, drops the password and timestamp, so
                    // bridgeSessionRefusal then answers ASSESSMENT_REQUIRED until a new
                    // assessment.
                    bridgePassword = null; bridgeAssessmentAt = 0L;
                }
            }, "pmi-native-install").start();
            bridgeResponse(exchange, 202, "{\"started\":true,\"installationStarted\":true}");
            return;
        }
        // Unmatched method and path pairs that passed the origin check end here.
        bridgeResponse(exchange, 404, "{\"error\":\"NOT_FOUND\"}");
    }

    private Map<String, String> form(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST_REQUIRED");
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) throw new IllegalArgumentException("FORM_REQUIRED");
        final String origin = exchange.getRequestHeaders().getFirst("Origin");
        final int port = server.getAddress().getPort();
        if (origin == null || !origin.equals("http://127.0.0.1:" + port)) throw new IllegalArgumentException("ORIGIN_REFUSED");
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            final byte[] block = new byte[1024];
            int read;
            while ((read = input.read(block)) != -1) {
                buffer.write(block, 0, read);
                if (buffer.size() > MAX_POST_BYTES) throw new IllegalArgumentException("REQUEST_TOO_LARGE");
            }
            return parseFields(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs an external engine module with root as the working directory. Its stdout is returned
     * only when the process exits 0 in time and the output starts with the expected key. Every
     * other outcome maps to a fixed refusal JSON. Callers test readiness with the prefix
     * {"installAvailable":true, so the engine's key order matters.
     */
    private String installReadiness() {
        if (mediaError != null) return "{\"installAvailable\":false,\"reason\":\"MEDIA_NOT_VERIFIED\"}";
        try {
            final ProcessBuilder builder = new ProcessBuilder(
                    NativeInstallPipe.pythonModuleCommand(root, "upgrade_engine.desktop_install"));
            builder.directory(root.toFile());
            // stderr is discarded, so only stdout is parsed as the readiness result and a full
            // stderr pipe cannot stall the engine.
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            final Process process = builder.start();
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                final byte[] block = new byte[1024];
                int read;
                while ((read = input.read(block)) != -1) {
                    // Caps stdout at 8192 bytes. For example, 8000 bytes held plus a 1024-byte
                    // read exceeds it, so the process is killed and the output rejected.
                    if (output.size() + read > 8192) {
                        process.destroyForcibly();
                        return "{\"installAvailable\":false,\"reason\":\"READINESS_OUTPUT_INVALID\"}";
                    }
                    output.write(block, 0, read);
                }
            }
            // Reading stops only at end of stdout, so this wait bounds how long the process takes
            // to exit after that.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "{\"installAvailable\":false,\"reason\":\"READINESS_TIMEOUT\"}";
            }
            final String result = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            // A nonzero exit or output of an unexpected shape both map to
            // RELEASE_VERIFICATION_INCOMPLETE.
            if (process.exitValue() != 0 || !result.startsWith("{\"installAvailable\":")) {
                return "{\"installAvailable\":false,\"reason\":\"RELEASE_VERIFICATION_INCOMPLETE\"}";
            }
            return result;
        } catch (Exception ex) {
            // Any exception, including failure to start the process, is reported as the engine
            // being unavailable.
            return "{\"installAvailable\":false,\"reason\":\"INSTALL_ENGINE_NOT_AVAILABLE\"}";
        }
    }

    /**
     * releaseApproved, installAvailable and mediaVerified all come from one readiness call. The
     * other fields are constants.
     */
    private String status() {
        final String readiness = installReadiness();
        final boolean ready = readiness.startsWith("{\"installAvailable\":true,");
        return "{\"version\":" + quote(VERSION)
                + ",\"status\":\"ENGINEERING_PREVIEW\""
                + ",\"releaseApproved\":" + ready
                + ",\"installAvailable\":" + ready
                + ",\"sshAuthenticationAvailable\":true"
                + ",\"nativeReadOnlyDiscovery\":true"
                + ",\"mediaVerified\":" + ready
                + ",\"mediaHash\":" + quote(mediaHash == null ? "" : mediaHash)
                + ",\"mediaError\":" + quote(mediaError)
                + ",\"programs\":54,\"modules\":7"
                + ",\"historicalIncluded\":0,\"schema\":\"PENDING\",\"runtime\":\"PENDING\",\"nativeTests\":\"PENDING\"}";
    }

    /**
     * Validates host and port, connects with a 3-second timeout and reads the first line of the
     * SSH version exchange. Only a line starting with SSH-2.0- or SSH-1.99- counts. No
     * authentication is tried.
     */
    private String bannerCheck(Map<String, String> values) {
        final String host = values.getOrDefault("host", "").trim();
        final String portText = values.getOrDefault("port", "22").trim();
        if (!host.matches("[A-Za-z0-9._:-]{1,253}")) return "{\"reachable\":false,\"error\":\"INVALID_HOST\"}";
        final int port;
        // Port text is trimmed first, so " 22 " parses as 22.
        try { port = Integer.parseInt(portText); } catch (Exception ignored) { return "{\"reachable\":false,\"error\":\"INVALID_PORT\"}"; }
        if (port < 1 || port > 65535) return "{\"reachable\":false,\"error\":\"INVALID_PORT\"}";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(3000);
            final InputStream input = socket.getInputStream();
            final ByteArrayOutputStream banner = new ByteArrayOutputStream();
            int value;
            // Stops at 255 bytes, end of stream or LF, and drops CR. A read that takes longer than
            // 3 seconds throws and is reported as unreachable.
            while (banner.size() < 255 && (value = input.read()) != -1 && value != '\n') {
                if (value != '\r') banner.write(value);
            }
            // Decoded as US-ASCII, so any non-ASCII bytes become replacement characters.
            final String line = new String(banner.toByteArray(), StandardCharsets.US_ASCII);
            if (!line.startsWith("SSH-2.0-") && !line.startsWith("SSH-1.99-")) {
                return "{\"reachable\":false,\"error\":\"NOT_SSH_SERVICE\"}";
            }
            return "{\"reachable\":true,\"authenticated\":false,\"hostTrusted\":false,\"inventoryRead\":false,\"banner\":" + quote(line) + "}";
        } catch (Exception ignored) {
            return "{\"reachable\":false,\"error\":\"SSH_SERVICE_UNREACHABLE\"}";
        }
    }

    /**
     * Builds a synthetic snapshot that starts fully healthy with no approved upgrade, then flips
     * the flags for the chosen scenario. An unknown or empty scenario throws, and dispatch turns
     * that into a 400 carrying INVALID_PREVIEW_SCENARIO.
     */
    private static InstallerDecision.Snapshot fixture(String scenario, String preview) {
        final InstallerDecision.Snapshot snapshot = new InstallerDecision.Snapshot();
        snapshot.inventoryComplete = true;
        snapshot.inventoryHasWarnings = false;
        snapshot.interruptedTransaction = false;
        snapshot.libraryPresent = true;
        snapshot.profilesPresent = true;
        snapshot.ifsPresent = true;
        snapshot.startupDefinitionsPresent = true;
        snapshot.identityPresent = true;
        snapshot.schemaKnown = true;
        snapshot.schemaCompatible = true;
        snapshot.workerHealth = true;
        snapshot.programIntegrity = true;
        snapshot.runtimeIntegrity = true;
        snapshot.upgradePathApproved = false;
        snapshot.installedRelease = preview;
        switch (scenario) {
            case "fresh" -> {
                snapshot.libraryPresent = false;
                snapshot.profilesPresent = false;
                snapshot.ifsPresent = false;
                snapshot.startupDefinitionsPresent = false;
                snapshot.identityPresent = false;
                // A fresh target has nothing installed, so no release is recorded.
                snapshot.installedRelease = null;
            }
            case "upgrade" -> {
                snapshot.installedRelease = "OLD-PREVIEW";
                snapshot.upgradePathApproved = true;
                snapshot.upgradeSource = "OLD-PREVIEW";
                snapshot.upgradeTarget = preview;
            }
            // A repair scenario differs from current only in program integrity.
            case "repair" -> snapshot.programIntegrity = false;
            case "current" -> {
            }
            case "blocked" -> snapshot.schemaKnown = false;
            default -> throw new IllegalArgumentException("INVALID_PREVIEW_SCENARIO");
        }
        return snapshot;
    }

    private String preview(Map<String, String> values) {
        final String scenario = values.getOrDefault("scenario", "");
        final String release = "V73-PREVIEW-ONLY";
        // Feeds the fixture to the real decision logic, so the preview shows which mode that logic
        // picks.
        final InstallerDecision.Result result = InstallerDecision.choose(fixture(scenario, release), release);
        // Always reports mutationAuthorized and installerAvailable as false, whatever mode was
        // chosen.
        return "{\"source\":\"SYNTHETIC_UI_PREVIEW\",\"scenario\":" + quote(scenario)
                + ",\"mode\":" + quote(result.mode.name())
                + ",\"reason\":" + quote(result.reason)
                + ",\"mutationAuthorized\":false,\"installerAvailable\":false}";
    }

    /**
     * Routes local UI requests. Only the CSS and JS assets skip authentication. An
     * IllegalArgumentException becomes a 400 with its message as the error code, and any other
     * exception becomes a generic 500.
     */
    private void dispatch(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            final boolean publicStaticAsset = "GET".equals(exchange.getRequestMethod()) &&
                    ("/app.css".equals(path) || "/app.js".equals(path));
            // Authentication runs before routing, so unauthenticated requests to unknown paths get
            // 403, not 404.
            if (!publicStaticAsset && !authed(exchange)) { json(exchange, 403, "{\"error\":\"SESSION_REQUIRED\"}"); return; }
            if ("GET".equals(exchange.getRequestMethod()) && "/".equals(path)) page(exchange, "index.html", "text/html; charset=utf-8");
            else if ("GET".equals(exchange.getRequestMethod()) && "/app.css".equals(path)) page(exchange, "app.css", "text/css; charset=utf-8");
            else if ("GET".equals(exchange.getRequestMethod()) && "/app.js".equals(path)) page(exchange, "app.js", "text/javascript; charset=utf-8");
            else if ("GET".equals(exchange.getRequestMethod()) && "/api/status".equals(path)) json(exchange, 200, status());
            else if ("GET".equals(exchange.getRequestMethod()) && "/api/install-readiness".equals(path)) json(exchange, 200, installReadiness());
            else if ("GET".equals(exchange.getRequestMethod()) && "/api/target-admission".equals(path)) json(exchange, 200, InstallerTargetGate.decide(assessedResult, installReadiness()).json());
            else if ("POST".equals(exchange.getRequestMethod()) && "/api/install".equals(path)) {
                // Readiness is computed once and used both for the gate decision and for the
                // qualified-release check.
                final Map<String, String> values = form(exchange);
                final String readiness = installReadiness();
                final NativeDiscovery.Result assessed = assessedResult;
                // Requires an earlier successful assessment of the same host, user and port, from
                // either server. Port is compared as its decimal string.
                if (assessed == null || !"ASSESSED_READ_ONLY".equals(assessed.status)
                        || !Objects.equals(values.get("host"), assessedHost)
                        || !Objects.equals(values.get("user"), assessedUser)
                        || !Objects.equals(values.get("port"), String.valueOf(assessedPort))) {
                    json(exchange, 409, "{\"error\":\"NEW_SERVER_ASSESSMENT_REQUIRED\"}");
                } else {
                    final InstallerTargetGate.Decision target = InstallerTargetGate.decide(assessed, readiness);
                    if (!target.installAllowed) {
                        // ALREADY_INSTALLED gets an extra human-readable message; other refusals
                        // carry only the reason.
                        json(exchange, 409, "{\"error\":\"" + target.reason + "\"" +
                                ("ALREADY_INSTALLED".equals(target.reason) ? ",\"message\":\"Already installed\"" : "") + "}");
                    } else if (!readiness.startsWith("{\"installAvailable\":true,")) {
                        json(exchange, 409, "{\"error\":\"INSTALL_REQUIRES_QUALIFIED_RELEASE\",\"readiness\":" +
                                readiness + "}");
                    } else if (values.getOrDefault("password", "").length() == 0) {
                        json(exchange, 400, "{\"error\":\"INSTALL_PASSWORD_REQUIRED\"}");
                    } else {
                        // Runs synchronously on the request thread, and the response waits for the
                        // whole install. Region and claim token are passed as given.
                        final NativeInstallPipe.Result result = NativeInstallPipe.run(root,
                                assessedHost, assessedPort, assessedUser, values.get("password"),
                                values.get("region"), values.get("claimToken"), "FRESH");
                        json(exchange, result.successful ? 200 : 409, result.json());
                    }
                }
            }
            else if ("POST".equals(exchange.getRequestMethod()) && "/api/ssh-service".equals(path)) json(exchange, 200, bannerCheck(form(exchange)));
            else if ("POST".equals(exchange.getRequestMethod()) && "/api/native-discovery".equals(path)) {
                final Map<String, String> values = form(exchange);
                final int port;
                try { port = Integer.parseInt(values.getOrDefault("port", "22")); }
                catch (NumberFormatException ignored) { json(exchange, 400, "{\"error\":\"INVALID_PORT\"}"); return; }
                // Clears the earlier assessment first, so a failed discovery leaves nothing an
                // install could use.
                assessedResult = null; assessedHost = null; assessedUser = null; assessedPort = 0;
                final NativeDiscovery.Result result = NativeDiscovery.assess(values.get("host"), port,
                        values.get("user"), values.get("password"));
                if ("ASSESSED_READ_ONLY".equals(result.status)) {
                    assessedHost = values.get("host"); assessedUser = values.get("user");
                    assessedPort = port; assessedResult = result;
                }
                json(exchange, 200, result.json());
            }
            else if ("POST".equals(exchange.getRequestMethod()) && "/api/preview".equals(path)) json(exchange, 200, preview(form(exchange)));
            else if ("POST".equals(exchange.getRequestMethod()) && "/api/exit".equals(path)) {
                // Called only for its origin, content-type and size checks, so a cross-origin
                // request cannot shut the helper down.
                form(exchange);
                json(exchange, 200, "{\"closed\":true}");
                new Thread(() -> {
                    // The short delay gives the 200 response time to flush before the servers
                    // stop.
                    try { Thread.sleep(150); } catch (InterruptedException ignored) { }
                    if (bridge != null) bridge.stop(0);
                    server.stop(0);
                    // Ends the JVM explicitly instead of relying on the daemon pools.
                    System.exit(0);
                }, "pmi-exit").start();
            }
            else json(exchange, 404, "{\"error\":\"NOT_FOUND\"}");
        } catch (IllegalArgumentException invalid) {
            // The exception message becomes the error code, for example DUPLICATE_FIELD or
            // ORIGIN_REFUSED.
            json(exchange, 400, "{\"error\":" + quote(invalid.getMessage()) + "}");
        } catch (Exception failure) {
            json(exchange, 500, "{\"error\":\"LOCAL_HELPER_ERROR\"}");
        }
    }

    /**
     * Starts the servers and prints KEY=value lines on stdout, then flushes so a parent process
     * reading them sees them at once.
     */
    private void start(boolean openBrowser) {
        server.start();
        if (bridge != null) {
            bridge.start();
            System.out.println("RENRONOR_PORTAL_BRIDGE=http://127.0.0.1:" + bridge.getAddress().getPort());
        }
        final String uiUrl = PORTAL_ORIGIN + "/#connect-ibmi";
        // The printed local URL carries the secret, and authed needs it on the first page load.
        System.out.println("RENRONOR_LOCAL_UI=http://127.0.0.1:" + server.getAddress().getPort() + "/?key=" + secret);
        System.out.println("RENRONOR_PORTAL_UI=" + uiUrl);
        System.out.println("RELEASE_STATUS=SIGNED_RELEASE_AND_NATIVE_GATE_REQUIRED");
        System.out.flush();
        if (openBrowser) {
            try {
                // The browser is sent to the portal page, not the local UI URL. Without desktop
                // support, or on any failure, only a hint is printed.
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI.create(uiUrl));
                else System.out.println("Open the local URL above in a browser.");
            } catch (Exception ignored) { System.out.println("Open the local URL above in a browser."); }
        }
    }

    /**
     * Defaults: root is the working directory, the local port is 0 (ephemeral), the bridge port is
     * 17842 and the browser opens. An unknown flag or a flag missing its value throws the usage
     * message. A non-numeric port throws NumberFormatException.
     */
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        boolean openBrowser = true;
        boolean withBridge = true;
        int port = 0;
        int bridgePort = 17842;
        for (int i = 0; i < args.length; i++) {
            if ("--no-browser".equals(args[i])) openBrowser = false;
            else if ("--no-portal-bridge".equals(args[i])) withBridge = false;
            else if ("--bridge-port".equals(args[i]) && i + 1 < args.length) bridgePort = Integer.parseInt(args[++i]);
            else if ("--root".equals(args[i]) && i + 1 < args.length) root = Paths.get(args[++i]).toAbsolutePath();
            else if ("--port".equals(args[i]) && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else throw new IllegalArgumentException("Usage: [--no-browser] [--no-portal-bridge] [--root directory] [--port N] [--bridge-port N]");
        }
        // Zero is allowed for both ports and means ephemeral. For the bridge, the Host check then
        // uses whichever port was actually bound.
        if (port < 0 || port > 65535 || bridgePort < 0 || bridgePort > 65535) throw new IllegalArgumentException("Invalid port");
        new InstallerDesktop(root, port, withBridge, bridgePort).start(openBrowser);
    }
}
