/*
 * Drives the installer desktop end to end from the test side. InstallerDesktop.main is started in
 * this JVM with stdout captured, and its printed local page address, session key and portal bridge
 * address are parsed into a Helper. HTTP requests are then sent to those addresses. One shared
 * helper is started before all tests, with renronor.installer.dir pointed at a folder inside the
 * JUnit temp directory, and that property is restored after all tests. Local /api calls carry the
 * session key and the page's own Origin, bridge calls carry only the portal Origin, and background
 * operations are awaited by polling /progress.
 */
package com.renronor.installer.desktop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer desktop run as a user runs it: its main, its page, its /api and portal bridge routes. */
class InstallerDesktopTest {
    /**
     * Resolved against the working directory at class load, so tests must run from the folder that
     * holds stubs/installer-root; the absolute form is what --root receives and what the
     * noisy-root copy relativizes against.
     */
    static final Path ROOT = Paths.get("stubs/installer-root").toAbsolutePath();
    /**
     * The Origin the bridge is expected to accept; the /launch redirect target and the
     * Access-Control-Allow-Origin header are both checked against it.
     */
    static final String PORTAL = "https://app.portal.example";
    /**
     * Shared client; the 5 s limit bounds only connecting, while each request sets its own 120 s
     * timeout in send.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    @TempDir static Path dir;
    static Helper helper;

    /** One running helper: its local page address, session key and portal bridge address. */
    record Helper(String ui, String key, String bridge) {}

    /**
     * The earlier value of renronor.installer.dir, or null when it was unset, kept so
     * restoreInstallerDir can put it back.
     */
    static String installerDir;

    @BeforeAll
    static void startHelper() throws Exception {
        // setProperty returns the earlier value; the property is set before start so the helper in
        // this JVM writes its installer files, such as the audit folder read later, under the temp
        // folder.
        installerDir = System.setProperty("renronor.installer.dir", dir.resolve("installer").toString());
        helper = start(ROOT);
    }

    @AfterAll
    static void restoreInstallerDir() {
        // A null earlier value means the property did not exist, so it is cleared;
        // System.setProperty would throw on a null value.
        if (installerDir == null) System.clearProperty("renronor.installer.dir");
        else System.setProperty("renronor.installer.dir", installerDir);
    }

    /** Runs InstallerDesktop.main in this JVM and reads the addresses it prints. */
    static Helper start(Path root) throws Exception {
        // Bridge port 0 lets the bridge take any free port, so the real ports are learned only
        // from the printed lines.
        String[] args = {"--root", root.toString(), "--no-browser", "--bridge-port", "0"};
        // System.out is swapped only around main and restored in finally, so main must print both
        // addresses before it returns for them to be captured.
        PrintStream saved = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        try { InstallerDesktop.main(args); } finally { System.setOut(saved); }
        return helper(printed.toString(UTF_8));
    }

    static Helper helper(String printed) {
        Matcher ui = Pattern.compile("RENRONOR_LOCAL_UI=(http://127\\.0\\.0\\.1:[0-9]+)/\\?key=([0-9a-f]{64})").matcher(printed);
        // On no match the whole captured output becomes the failure message.
        assertTrue(ui.find(), printed);
        Matcher bridge = Pattern.compile("RENRONOR_PORTAL_BRIDGE=(http://127\\.0\\.0\\.1:[0-9]+)").matcher(printed);
        // The bridge line is optional: without it bridge stays null, which exitStopsTheHelper
        // relies on.
        return new Helper(ui.group(1), ui.group(2), bridge.find() ? bridge.group(1) : null);
    }

    /** A GET when body is null, else a form POST; headers come in name, value pairs. */
    static HttpResponse<String> send(String url, String body, String... headers) throws Exception {
        // Each request may wait up to 120 s, since install and discovery calls answer only when
        // their work is done.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(120));
        // Any non-null body, even an empty one, makes a POST; the empty string is how /api/exit
        // and /cancel are posted with no fields.
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/x-www-form-urlencoded");
        // setHeader replaces rather than adds, so a later Content-Type pair overrides the form
        // type set above; headers must come in complete pairs.
        for (int i = 0; i < headers.length; i += 2) request.setHeader(headers[i], headers[i + 1]);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A local /api call as the page makes it: session key, page Origin, form body. */
    static HttpResponse<String> api(Helper h, String path, String form) throws Exception {
        return send(h.ui + path, form, "X-PMI-Session", h.key, "Origin", h.ui);
    }

    /**
     * Only the portal Origin is sent and no session key, so the bridge is expected to admit
     * requests by Origin alone.
     */
    static HttpResponse<String> portal(Helper h, String path, String form) throws Exception {
        return send(h.bridge + path, form, "Origin", PORTAL);
    }

    static void answers(HttpResponse<String> response, int status, String... parts) {
        assertEquals(status, response.statusCode(), response.uri() + " " + response.body());
        // Plain substring checks, so JSON fragments must match the emitted key order and spacing
        // exactly.
        for (String part : parts) assertTrue(response.body().contains(part), response.uri() + " " + response.body());
    }

    /** A main started in a JVM of its own, with this test run's classpath; stderr is dropped. */
    static Process child(String property, String mainClass, String... args) throws Exception {
        // The same java binary and classpath as the running tests, so the child loads the same
        // compiled classes; property is a single -D option placed before the main class.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), property, mainClass));
        command.addAll(List.of(args));
        // stderr is discarded so a full pipe cannot stall the child; stdout stays piped because
        // callers read the child's first line from it.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** An IBM i SSH target stand-in with its own folder and database; answers its port. */
    static int target(List<Process> started, String name) throws Exception {
        // Each target gets its own folder and database path derived from the name, such as
        // target-local and target-local-db, so two targets never share state.
        Process target = child("-Dpmi.db2.path=" + dir.resolve(name + "-db"), "stubs.ibmi.SshTarget",
                "--port", "0", "--dir", dir.resolve(name).toString(), "--user", "QSECOFR:secret1");
        // Registered before the ready line is read, so the caller's finally can kill it even when
        // startup fails.
        started.add(target);
        // Blocks until the child prints its first line; with --port 0 that line carries the port
        // actually bound.
        String line = new BufferedReader(new InputStreamReader(target.getInputStream(), UTF_8)).readLine();
        assertTrue(line != null && line.startsWith("IBMI_SSH_TARGET=127.0.0.1:"), line);
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    /** Polls the bridge's /progress until the running operation has ended. */
    static String settled(Helper h) throws Exception {
        // 1200 polls spaced 100 ms apart allow about 120 s; the sleep runs after each poll, so the
        // first poll is immediate.
        for (int i = 0; i < 1200; i++, Thread.sleep(100)) {
            String progress = portal(h, "/progress", null).body();
            // The final body is returned so callers can read the result, milestone counts and
            // audit file name from it.
            if (progress.contains("\"busy\":false")) return progress;
        }
        throw new AssertionError("operation still running");
    }

    @Test
    void pageAndItsAssetsLoadWithTheKeyFromTheAddress() throws Exception {
        // The key goes in the query string, as when the printed address is opened; the asset
        // requests below carry no key and are still expected to answer 200.
        HttpResponse<String> page = send(helper.ui + "/?key=" + helper.key, null);
        answers(page, 200, "<script src=\"app.js\"", "href=\"app.css\"", "id=\"install-form\"");
        // Scripts must be allowed from self, since the page loads app.js from its own origin.
        assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").contains("script-src 'self'"));
        answers(send(helper.ui + "/app.css", null), 200, "pre");
        answers(send(helper.ui + "/app.js", null), 200, "X-PMI-Session", "URLSearchParams");
        answers(send(helper.ui + "/?key=" + "0".repeat(64), null), 403, "SESSION_REQUIRED");
    }

    @Test
    void apiRoutesAnswerFromTheRealCode() throws Exception {
        answers(api(helper, "/api/status", null), 200, "\"installAvailable\":true", "\"mediaVerified\":true");
        answers(api(helper, "/api/install-readiness", null), 200, "{\"installAvailable\":true,\"version\":\"1.0.0\"");
        // Before any discovery, admission refuses with NEW_SERVER_ASSESSMENT_REQUIRED, and the
        // install below gets 409 with the same reason.
        answers(api(helper, "/api/target-admission", null), 200, "\"installAllowed\":false", "NEW_SERVER_ASSESSMENT_REQUIRED");
        answers(api(helper, "/api/install", "host=127.0.0.1&port=22&user=QSECOFR&password=x&region=CA&claimToken=T1"),
                409, "NEW_SERVER_ASSESSMENT_REQUIRED");
        // A loopback socket with backlog 1 plays a server that only sends a banner line; its free
        // port is passed in the form.
        try (ServerSocket ssh = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread banner = new Thread(() -> {
                // One connection is accepted, sent the banner and closed; errors are swallowed
                // because a failure already shows in the API answer.
                try (Socket s = ssh.accept()) { s.getOutputStream().write("SSH-2.0-Banner\r\n".getBytes(UTF_8)); } catch (Exception ignored) { }
            });
            banner.start();
            answers(api(helper, "/api/ssh-service", "host=127.0.0.1&port=" + ssh.getLocalPort()), 200,
                    "\"reachable\":true", "\"banner\":\"SSH-2.0-Banner\"");
            // A bounded join so a probe that never connects cannot hang the test.
            banner.join(5000);
        }
        // Without the media file the helper refuses before it asks the engine.
        Helper noMedia = start(java.nio.file.Files.createDirectories(dir.resolve("empty-root")));
        answers(api(noMedia, "/api/install-readiness", null), 200, "{\"installAvailable\":false,\"reason\":\"MEDIA_NOT_VERIFIED\"}");
        answers(api(noMedia, "/api/status", null), 200, "\"installAvailable\":false", "GOLD_THREE_SAVF_NOT_QUALIFIED");
        // An engine that writes more to stderr than a pipe holds still gets its readiness read.
        Path noisy = dir.resolve("noisy-root");
        // Files.walk visits a directory before its contents, so each directory exists before its
        // files are copied; the first entry, ROOT itself, relativizes to an empty path and creates
        // noisy-root.
        try (var files = Files.walk(ROOT)) { for (Path f : files.toList()) Files.copy(f, noisy.resolve(ROOT.relativize(f).toString())); }
        Path engine = noisy.resolve("upgrade_engine/desktop_install.py");
        // Prepends a line writing 1,000,000 characters to stderr, far more than a pipe buffer
        // holds, before the engine's own code runs.
        Files.writeString(engine, "import sys; sys.stderr.write('x' * 1000000)\n" + Files.readString(engine));
        answers(api(start(noisy), "/api/install-readiness", null), 200, "{\"installAvailable\":true,");
    }

    @Test
    void previewShowsTheDecisionForEachScenario() throws Exception {
        // Map.of has no fixed iteration order; each scenario is checked on its own, so order does
        // not matter.
        Map<String, String> expected = Map.of("fresh", "\"mode\":\"INSTALL\",\"reason\":\"CLEAN_TARGET\"",
                "upgrade", "\"mode\":\"BLOCK\",\"reason\":\"ALREADY_INSTALLED\"");
        for (Map.Entry<String, String> scenario : expected.entrySet())
            answers(api(helper, "/api/preview", "scenario=" + scenario.getKey()), 200, scenario.getValue(), "\"mutationAuthorized\":false");
        answers(api(helper, "/api/preview", "scenario=other"), 400, "INVALID_PREVIEW_SCENARIO");
    }

    @Test
    void apiRefusesWithoutTheKeyThePageOriginOrAForm() throws Exception {
        // Each request lacks exactly one requirement: no key, no key with the page Origin, the
        // portal Origin instead of the page's, a JSON body, and a repeated field.
        answers(send(helper.ui + "/api/status", null), 403, "SESSION_REQUIRED");
        answers(send(helper.ui + "/api/preview", "scenario=fresh", "Origin", helper.ui), 403, "SESSION_REQUIRED");
        answers(send(helper.ui + "/api/preview", "scenario=fresh", "X-PMI-Session", helper.key, "Origin", PORTAL), 400, "ORIGIN_REFUSED");
        // This Content-Type pair replaces the form type that send sets.
        answers(send(helper.ui + "/api/preview", "{}", "X-PMI-Session", helper.key, "Origin", helper.ui, "Content-Type", "application/json"),
                400, "FORM_REQUIRED");
        // A field given twice is refused outright rather than one of its values being picked.
        answers(api(helper, "/api/preview", "scenario=fresh&scenario=blocked"), 400, "DUPLICATE_FIELD");
    }

    @Test
    void exitStopsTheHelper() throws Exception {
        // The helper runs in its own JVM so its exit can be observed without ending the test JVM;
        // with --no-portal-bridge no bridge line is printed.
        Process child = child("-Drenronor.installer.dir=" + dir.resolve("installer"), InstallerDesktop.class.getName(),
                "--root", ROOT.toString(), "--no-browser", "--no-portal-bridge");
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), UTF_8));
            StringBuilder printed = new StringBuilder();
            // Reads only until the UI line has appeared, because the child keeps running and a
            // further readLine would block.
            for (String line; !printed.toString().contains("RENRONOR_LOCAL_UI=") && (line = out.readLine()) != null; )
                printed.append(line).append('\n');
            Helper running = helper(printed.toString());
            assertEquals(null, running.bridge);
            answers(api(running, "/api/exit", ""), 200, "{\"closed\":true}");
            // After /api/exit answers, the child must end on its own within 10 s with status 0.
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally { child.destroyForcibly(); }
    }

    @Test
    void bridgeRoutesAnswerOnlyThePortal() throws Exception {
        // HttpClient follows no redirects by default, so the 302 and its Location header are seen
        // directly.
        HttpResponse<String> launch = send(helper.bridge + "/launch", null);
        assertEquals(302, launch.statusCode());
        assertEquals(PORTAL + "/#connect-ibmi", launch.headers().firstValue("Location").orElse(""));
        String form = "host=127.0.0.1&port=22&user=QSECOFR&password=x";
        // GETs that carry no Origin are refused with 403.
        for (String path : List.of("/health", "/progress", "/assessment", "/target-admission", "/report"))
            answers(send(helper.bridge + path, null), 403, "ORIGIN_REFUSED");
        // POSTs from another origin are refused the same way.
        for (String path : List.of("/cancel", "/assess", "/install"))
            answers(send(helper.bridge + path, form, "Origin", "http://evil.example"), 403, "ORIGIN_REFUSED");
        // The portal's preflight before it posts an assessment.
        assertEquals(204, HTTP.send(HttpRequest.newBuilder(URI.create(helper.bridge + "/assess")).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", PORTAL).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpResponse<String> health = portal(helper, "/health", null);
        answers(health, 200, "\"status\":\"READY\"", "\"mediaVerified\":true");
        // The CORS header must carry exactly the portal origin.
        assertEquals(PORTAL, health.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        answers(portal(helper, "/progress", null), 200, "\"busy\":false");
        answers(portal(helper, "/assessment", null), 200, "NOT_ASSESSED");
        answers(portal(helper, "/target-admission", null), 200, "\"installAllowed\":false", "ASSESSMENT_REQUIRED");
        answers(portal(helper, "/report", null), 200, "\"installerVersion\"", "\"install\":{\"successful\":false,\"reason\":\"ASSESSMENT_REQUIRED\"}");
        // Cancel is accepted even when nothing is running.
        answers(portal(helper, "/cancel", ""), 200, "\"cancelRequested\":true");
        // An empty password is rejected as invalid connection details.
        answers(portal(helper, "/assess", "host=127.0.0.1&port=22&user=QSECOFR&password="), 400, "INVALID_CONNECTION_DETAILS");
        // An approved install without a finished assessment gets 409.
        answers(portal(helper, "/install", form + "&approved=YES&region=CA&claimToken=T1"), 409, "ASSESSMENT_REQUIRED");
    }

    @Test
    void freshInstallCompletesAndTheNextAssessmentSeesItInstalled() throws Exception {
        // Collected so the finally block can kill every started target, even when a later step
        // fails.
        List<Process> targets = new ArrayList<>();
        try {
            // One target serves the local /api flow and the other the bridge flow, so the bridge
            // flow starts from a target with nothing installed.
            int local = target(targets, "target-local"), bridged = target(targets, "target-bridge");
            // A fresh helper, so assessment state from the shared helper does not carry over.
            Helper h = start(ROOT);
            String login = "host=127.0.0.1&port=" + local + "&user=QSECOFR&password=secret1";
            answers(api(h, "/api/native-discovery", login), 200, "\"status\":\"ASSESSED_READ_ONLY\"", "NO_KNOWN_INSTALLATION_PATHS");
            answers(api(h, "/api/target-admission", null), 200, "\"installAllowed\":true");
            answers(api(h, "/api/install", login + "&region=CA&claimToken=CLAIM-1"), 200, "{\"successful\":true,\"reason\":\"INSTALL_COMPLETE\"}");
            // The claim token sent in the form must appear in the target's folder after the
            // install.
            assertEquals("CLAIM-1", Files.readString(dir.resolve("target-local/tmp/pmi-install/claim-token")));
            answers(api(h, "/api/native-discovery", login), 200, "\"version\":\"1.0.0\"", "\"versionStatus\":\"COMMITTED\"");
            // Once installed, the same install is refused with 409 ALREADY_INSTALLED.
            answers(api(h, "/api/install", login + "&region=CA&claimToken=CLAIM-1"), 409, "ALREADY_INSTALLED");

            String portalLogin = "host=127.0.0.1&port=" + bridged + "&user=QSECOFR&password=secret1";
            // Bridge /assess answers 202 at once and works in the background, so settled waits for
            // it to end.
            answers(portal(h, "/assess", portalLogin), 202, "\"started\":true");
            settled(h);
            // The serial number and system name from the assessment are sent back as
            // expectedSerialNumber and expectedSystemName with the install.
            Matcher identity = Pattern.compile("\"serialNumber\":\"([A-Z0-9]+)\",\"systemName\":\"([A-Z0-9]+)\"")
                    .matcher(portal(h, "/assessment", null).body());
            assertTrue(identity.find());
            answers(portal(h, "/install", portalLogin + "&approved=YES&region=US&claimToken=CLAIM-2&expectedSerialNumber="
                    + identity.group(1) + "&expectedSystemName=" + identity.group(2)), 202, "\"installationStarted\":true");
            String progress = settled(h);
            // The run must report COMPLETED with 14 milestones in total and a completed count
            // other than zero.
            assertTrue(progress.contains("\"result\":\"COMPLETED\"") && progress.contains("\"milestonesTotal\":14")
                    && !progress.contains("\"milestonesCompleted\":0,"), progress);
            // The audit file name from progress locates the JSONL file under installer/audit in
            // the folder set by startHelper.
            Matcher audit = Pattern.compile("\"auditFileName\":\"(install-audit-[0-9-]+\\.jsonl)\"").matcher(progress);
            assertTrue(audit.find(), progress);
            List<String> logged = Files.readAllLines(dir.resolve("installer/audit").resolve(audit.group(1)));
            // The report history must open with the file's first line and close with its last
            // line, so it carries the audit log in file order.
            answers(portal(h, "/report", null), 200, "\"install\":{\"successful\":true,\"reason\":\"INSTALL_COMPLETE\"}",
                    "\"history\":[" + logged.get(0), logged.get(logged.size() - 1) + "]",
                    "\"action\":\"PRIVATE_CLAIM_UPLOAD\",\"outcome\":\"OK\"", "\"action\":\"NATIVE_INSTALL\",\"outcome\":\"COMPLETED\"");

            // A second bridge assessment must now see the target as installed.
            answers(portal(h, "/assess", portalLogin), 202, "\"started\":true");
            settled(h);
            answers(portal(h, "/target-admission", null), 200, "\"installAllowed\":false", "ALREADY_INSTALLED");
            answers(portal(h, "/install", portalLogin + "&approved=YES&region=US&claimToken=CLAIM-2"), 409, "ALREADY_INSTALLED");
        } finally {
            // Targets are killed first, so their folders are no longer in use when the links are
            // removed.
            targets.forEach(Process::destroyForcibly);
            // The targets link their sh and awk to the system's; unlinked here, not left to the temp folder's cleanup.
            for (String link : List.of("target-local/QOpenSys/usr/bin/sh", "target-local/QOpenSys/usr/bin/awk",
                    "target-bridge/QOpenSys/usr/bin/sh", "target-bridge/QOpenSys/usr/bin/awk")) Files.deleteIfExists(dir.resolve(link));
        }
    }
}
