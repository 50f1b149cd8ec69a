/*
 * Runs the installer's native discovery against an SSH target process started from
 * stubs.ibmi.SshTarget and checks the JSON it returns. The target's database is first prepared
 * through JDBC, then the target is started in its own JVM. An InstallerDesktop is started in this
 * JVM, and its printed UI address and session key are parsed into a Desktop record that posts
 * discovery forms. Started targets are tracked per test instance and stopped after each test, and
 * symbolic links in the temp folder are deleted after all tests.
 */
package com.renronor.installer.desktop;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The installer's discovery jobs against the IBM i SSH target stand-in (stubs.ibmi.SshTarget). */
class NativeDiscoveryTargetTest {
    @TempDir static Path temp;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Per instance, as JUnit makes a new instance for each test; stopTargets empties it after each
     * test and is also called partway through one.
     */
    private final List<Process> targets = new ArrayList<>();

    @BeforeAll static void pinsInTemp() {
        // Set before any test, so every helper started in this JVM keeps its installer state under
        // the temp folder.
        System.setProperty("renronor.installer.dir", temp.resolve("installer").toString());
    }

    @AfterEach void stopTargets() throws Exception {
        // destroy asks each target to end, then waits up to 10 s so the port is free before a
        // restart on the same port.
        for (Process p : targets) { p.destroy(); p.waitFor(10, TimeUnit.SECONDS); }
        targets.clear();
    }

    /** The stand-in links sh and awk to the system's; JUnit would warn about deleting them. */
    @AfterAll static void dropLinks() throws Exception {
        // Only symbolic links are deleted; Files.delete removes the link itself, not the file it
        // points to.
        try (Stream<Path> all = Files.walk(temp)) { for (Path p : all.filter(Files::isSymbolicLink).toList()) Files.delete(p); }
    }

    @Test void nativeDiscoveryAssessesAFreshTargetAndRefusesWrongPasswordAndChangedKey() throws Exception {
        Path dir = temp.resolve("fresh");
        // The system name is written to the target's database before the target starts, so
        // discovery can be checked for FRESH1.
        database(dir, "UPDATE QSYS2.NETWORK_ATTRIBUTE_INFO SET SYSTEM_NAME=?", "FRESH1");
        // Port 0 lets the target pick a free port, which is reused for the restart below.
        int port = target(dir, 0);
        Desktop ui = desktop();
        JsonObject fresh = ui.discover(port, "secret1");
        assertEquals("ASSESSED_READ_ONLY", text(fresh, "status"), fresh.toString());
        assertEquals("NO_KNOWN_INSTALLATION_PATHS", text(fresh, "reason"));
        assertEquals("AUTO_PINNED", text(fresh, "hostTrust"));
        // The paths object must have exactly the allowed path keys, each false on a target with
        // nothing installed.
        assertEquals(NativeDiscovery.ALLOWED_PATHS, fresh.getAsJsonObject("paths").keySet());
        fresh.getAsJsonObject("paths").entrySet().forEach(e -> assertEquals(false, e.getValue().getAsBoolean(), e.getKey()));
        assertEquals("OK", text(fresh, "profileQueryStatus"));
        assertEquals("UNAVAILABLE", text(fresh, "fileQueryStatus"));
        assertEquals("NOT_VISIBLE", text(fresh.getAsJsonObject("profileEvidence"), "PMIAGENT"));
        assertEquals("FRESH1", text(fresh, "systemName"));
        assertEquals("NOT_ASSESSED", text(fresh.getAsJsonObject("legacyUpgradePlan"), "classification"));
        for (String part : new String[] {"legacyUpgradePlan", "upgradeEvidenceContract", "upgradeExecutionPlan"}) {
            assertTrue(fresh.get(part).isJsonObject(), part);
        }
        // A wrong password still gets 200 from the API, since discover asserts that; the failure
        // shows only in reason.
        assertEquals("SSH_AUTH_OR_CONNECTION_FAILED", text(ui.discover(port, "wrong"), "reason"));

        stopTargets();
        // The restart on the same port and folder begins without the earlier host key file, and
        // the helper, having seen the earlier key, must block.
        Files.delete(dir.resolve("ssh_host_key"));
        target(dir, port);
        JsonObject changed = ui.discover(port, "secret1");
        assertEquals("BLOCKED", text(changed, "status"));
        assertEquals("SSH_HOST_KEY_CHANGED", text(changed, "reason"));
    }

    /** Sets the target's data through the database stand-in's driver: one statement with values. */
    private static void database(Path dir, String sql, String... values) throws Exception {
        String previous = System.getProperty("pmi.db2.path");
        // The property is swapped only for this call, so the driver opens the same path the target
        // later gets: dir followed by -db.
        System.setProperty("pmi.db2.path", dir + "-db");
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local"); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) p.setString(i + 1, values[i]);
            // Exactly one row must change, so the statement has to match one existing row.
            assertEquals(1, p.executeUpdate());
        } finally {
            if (previous == null) System.clearProperty("pmi.db2.path"); else System.setProperty("pmi.db2.path", previous);
        }
    }

    private static String text(JsonObject o, String name) {
        // A missing field and JSON null both give null; any other value comes back through
        // getAsString.
        return o.get(name) == null || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }

    /** Starts the stand-in the way a user does and returns its port. */
    private int target(Path dir, int port) throws Exception {
        // The same java binary and classpath as the tests, with the database path that database()
        // wrote to.
        List<String> command = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dpmi.db2.path=" + dir + "-db",
            "stubs.ibmi.SshTarget", "--port", "" + port, "--dir", dir.toString(), "--user", "QSECOFR:secret1");
        // stderr is discarded so a full pipe cannot stall the target; stdout is read for its ready
        // line.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Added before the ready line is read, so stopTargets kills it even when startup fails.
        targets.add(p);
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line != null && line.startsWith("IBMI_SSH_TARGET=127.0.0.1:"), "stand-in did not start: " + line);
        return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
    }

    private static String form(String... pairs) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (b.length() > 0) b.append('&');
            // Only values are URL-encoded and names are used as given; password a&b becomes
            // password=a%26b.
            b.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    /** InstallerDesktop started in-process, as its launcher does; its printed addresses are read back. */
    private Desktop desktop() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The root is an empty folder under temp, and bridge port 0 takes any free port.
            InstallerDesktop.main(new String[] {"--root", Files.createDirectories(temp.resolve("root")).toString(), "--no-browser", "--bridge-port", "0"});
        } finally { System.setOut(out); }
        Map<String, String> lines = new LinkedHashMap<>();
        for (String line : printed.toString(StandardCharsets.UTF_8).split("\n")) {
            // Each line is split at its first '=', so the value keeps later '=' signs such as the
            // one in ?key=; lines with no '=' or starting with one are skipped.
            if (line.indexOf('=') > 0) lines.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
        }
        String ui = lines.get("RENRONOR_LOCAL_UI");
        return new Desktop(ui.substring(0, ui.indexOf("/?key=")), ui.substring(ui.indexOf("key=") + 4));
    }

    private record Desktop(String local, String key) {
        HttpResponse<String> local(String path, String body) throws Exception {
            // Every call carries the session key and the page's own address as Origin, as the
            // page's calls do.
            HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(local + path)).header("X-PMI-Session", key).header("Origin", local);
            if (body != null) r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
            return HTTP.send(r.build(), HttpResponse.BodyHandlers.ofString());
        }

        JsonObject discover(int port, String password) throws Exception {
            HttpResponse<String> r = local("/api/native-discovery", form("host", "127.0.0.1", "port", "" + port, "user", "QSECOFR", "password", password));
            // Failed logins are expected to answer 200 too, with the failure read from the JSON
            // fields.
            assertEquals(200, r.statusCode(), r.body());
            return JsonParser.parseString(r.body()).getAsJsonObject();
        }
    }
}
