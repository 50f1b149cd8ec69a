package stubs.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the cloud service the IBM i update agent talks to. One HTTPS listener on
 * 127.0.0.1 serves the two routes the agent derives from its registered HEARTBEAT_URL:
 * "release" (signed SQL releases for PMIUPDReceive, signed class releases for CloudReleasePoller)
 * and "integrity" (integrity requests, recovery requests, result acknowledgements). It knows one
 * LPAR and its bearer secret, keeps every queue and record in its state directory, and signs what
 * it hands out with a key pair of its own.
 *
 * <pre>
 * java -cp 'target/classes:target/lib/*' stubs.cloud.CloudService --port 8443 --state DIR --lpar LPAR01
 *     --secret SECRET [--trust-out FILE]... [--truststore-password P] [--sql-release FILE]
 *     [--class-release DIR] [--recovery-delay-ms N] [--recovery-fail] [--integrity-interval-ms N]
 * </pre>
 */
public final class CloudService {
    static final String ID = "[A-Za-z0-9_-]{1,128}";
    private static final int MAX_BODY = 65_536;

    final Options options;
    final CloudKeys keys;
    final Releases releases;
    final Requests requests;
    private final HttpsServer server;

    static final class Options {
        int port = 8443;
        Path state, sqlRelease, classRelease;
        String lpar, secret, trustPassword = "changeit";
        final List<Path> trustOut = new ArrayList<>();
        long recoveryDelayMs = 3_000, integrityIntervalMs;
        boolean recoveryFail;

        static Options parse(String... args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String name = args[i];
                if (name.equals("--recovery-fail")) { o.recoveryFail = true; continue; }
                if (i + 1 >= args.length) throw new IllegalArgumentException("MISSING_VALUE " + name);
                String value = args[++i];
                switch (name) {
                    case "--port" -> o.port = Integer.parseInt(value);
                    case "--state" -> o.state = Path.of(value);
                    case "--lpar" -> o.lpar = value;
                    case "--secret" -> o.secret = value;
                    case "--trust-out" -> o.trustOut.add(Path.of(value));
                    case "--truststore-password" -> o.trustPassword = value;
                    case "--sql-release" -> o.sqlRelease = Path.of(value);
                    case "--class-release" -> o.classRelease = Path.of(value);
                    case "--recovery-delay-ms" -> o.recoveryDelayMs = Long.parseLong(value);
                    case "--integrity-interval-ms" -> o.integrityIntervalMs = Long.parseLong(value);
                    default -> throw new IllegalArgumentException("UNKNOWN_OPTION " + name);
                }
            }
            if (o.state == null || o.lpar == null || !o.lpar.matches(ID)
                    || o.secret == null || !o.secret.matches("[A-Za-z0-9_-]{20,256}") || o.trustPassword.length() < 6)
                throw new IllegalArgumentException("USAGE: --state DIR --lpar ID --secret <20-256 of A-Za-z0-9_-> [options]");
            return o;
        }
    }

    private CloudService(Options options) throws Exception {
        this.options = options;
        Files.createDirectories(options.state);
        keys = new CloudKeys(options.state, options.trustPassword);
        for (Path out : options.trustOut) {
            if (out.getParent() != null) Files.createDirectories(out.getParent());
            Files.writeString(out, keys.publicPem(), StandardCharsets.US_ASCII);
        }
        releases = new Releases(options, keys);
        requests = new Requests(options);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), options.port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(keys.tls));
        server.createContext("/", this::handle);
        // One dispatcher thread: requests are answered one at a time, so the state files never
        // see two writers.
        server.setExecutor(null);
    }

    /** Starts a listener; --port 0 picks a free port, read back with port(). */
    public static CloudService start(String... args) throws Exception {
        CloudService service = new CloudService(Options.parse(args));
        service.server.start();
        return service;
    }

    public int port() { return server.getAddress().getPort(); }

    public Path trustStore() { return options.state.resolve("truststore.p12"); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        System.out.println("CLOUD_STAND_IN: stand-in for the cloud service of the IBM i update agent (test use only)");
        CloudService service = start(args);
        System.out.println("CLOUD_STAND_IN=LISTENING;URL=https://127.0.0.1:" + service.port() + "/;LPAR=" + service.options.lpar);
        System.out.println("CLOUD_STAND_IN_TRUST=-Djavax.net.ssl.trustStore=" + service.trustStore().toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + service.options.trustPassword);
        for (Path out : service.options.trustOut) System.out.println("CLOUD_STAND_IN_PUBLIC_KEY=" + out.toAbsolutePath());
    }

    /** An answer: status, and a body or null for none. */
    record Reply(int status, String body, String note) {
        static Reply of(int status, String body) { return new Reply(status, body, ""); }
        static Reply refuse(int status, String why) { return new Reply(status, Json.write("error", why), why); }
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = route(exchange, path);
        } catch (IllegalArgumentException e) {
            reply = Reply.refuse(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            reply = Reply.refuse(500, e.getClass().getSimpleName());
        }
        System.out.println("CLOUD_STAND_IN_REQUEST=" + path + ";STATUS=" + reply.status() + (reply.note().isEmpty() ? "" : ";NOTE=" + reply.note()));
        try {
            if (reply.body() == null) exchange.sendResponseHeaders(reply.status(), -1);
            else {
                byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(reply.status(), body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
        } catch (Exception e) {
            System.out.println("CLOUD_STAND_IN_REPLY_FAILED=" + e.getClass().getSimpleName());
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, String path) throws Exception {
        if (!path.equals("/release") && !path.equals("/integrity")) return Reply.refuse(404, "NO_ROUTE");
        if (!"POST".equals(exchange.getRequestMethod())) return Reply.refuse(405, "POST_ONLY");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] expected = ("Bearer " + options.secret).getBytes(StandardCharsets.UTF_8);
        if (auth == null || !MessageDigest.isEqual(expected, auth.getBytes(StandardCharsets.UTF_8)))
            return Reply.refuse(401, "BAD_BEARER");
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) { raw = in.readNBytes(MAX_BODY + 1); }
        if (raw.length > MAX_BODY) return Reply.refuse(413, "BODY_TOO_LARGE");
        Map<String, Object> body = Json.parse(new String(raw, StandardCharsets.UTF_8));
        if (!options.lpar.equals(body.get("lparId"))) return Reply.refuse(403, "UNKNOWN_LPAR");
        if (path.equals("/release")) {
            // The signed-class poller names its operation; PMIUPDReceive sends lparId and
            // lastSequence alone.
            if (body.containsKey("operation")) {
                if (!"poll".equals(body.get("operation"))) return Reply.refuse(400, "BAD_OPERATION");
                return releases.classRelease(Json.integer(body, "lastSequence"));
            }
            return releases.sqlRelease(Json.integer(body, "lastSequence"));
        }
        if (body.containsKey("operation")) {
            if (!"result".equals(body.get("operation")) || !(body.get("result") instanceof Map))
                return Reply.refuse(400, "BAD_OPERATION");
            @SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) body.get("result");
            return requests.acknowledge(result);
        }
        return switch (Json.text(body, "action")) {
            case "poll" -> requests.integrityPoll();
            case "result" -> requests.integrityResult(Json.text(body, "requestId"), Json.text(body, "evidence"));
            case "queue" -> requests.recoveryQueue(Json.text(body, "requestId"));
            case "status" -> requests.recoveryStatus(Json.text(body, "requestId"));
            default -> Reply.refuse(400, "BAD_ACTION");
        };
    }
}
