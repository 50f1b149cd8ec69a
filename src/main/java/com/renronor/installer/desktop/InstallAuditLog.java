/*
 * Keeps one install's audit trail as JSON Lines in a new file under the installer directory's
 * audit folder, and serves it back as a JSON array. record builds each object by hand with quote.
 * array joins the stored lines with commas, which works because each line is one complete object.
 * summarize and safeCommand reduce a raw remote command to a short token or to a masked single
 * line before it is logged.
 */
package com.renronor.installer.desktop;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;

/**
 * The audit log of one install: one JSON object a line, appended as the install goes, in the
 * installer's folder under audit/. The progress and report routes read it back.
 */
public final class InstallAuditLog {
    private static final int RECENT = 20;
    private final Path file;

    private InstallAuditLog(Path file) { this.file = file; }

    public static InstallAuditLog create() throws IOException {
        Path directory = Files.createDirectories(HostTrustStore.installerDirectory().resolve("audit"));
        // createFile fails if the name already exists; the time and the process id keep names
        // apart between runs.
        return new InstallAuditLog(Files.createFile(directory.resolve("install-audit-" + System.currentTimeMillis()
                + "-" + ProcessHandle.current().pid() + ".jsonl")));
    }

    public void record(String type, String action, String outcome, long millis) { record(type, action, outcome, millis, null); }

    public void record(String type, String action, String outcome, long millis, String command) {
        String line = "{\"at\":" + System.currentTimeMillis() + ",\"type\":" + quote(type) + ",\"action\":" + quote(action)
                + ",\"outcome\":" + quote(outcome) + ",\"millis\":" + millis
                + (command == null ? "" : ",\"command\":" + quote(command)) + "}\n";
        try {
            // APPEND without CREATE needs the file that create made. type, action and outcome must
            // not be null, because quote reads their characters.
            Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException e) { throw new UncheckedIOException("INSTALL_AUDIT_WRITE_FAILED", e); }
    }

    public String filename() { return file.getFileName().toString(); }

    public String json() { return array(0); }

    public String recentJson() { return array(RECENT); }

    /** The last limit entries, or all of them when limit is 0. */
    private String array(int limit) {
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            int from = limit == 0 ? 0 : Math.max(0, lines.size() - limit);
            return "[" + String.join(",", lines.subList(from, lines.size())) + "]";
        } catch (IOException e) { throw new UncheckedIOException("INSTALL_AUDIT_READ_FAILED", e); }
    }

    /** Names a remote action: a transfer's own token, else REMOTE_ and the program it starts, such as REMOTE_MKDIR. */
    public static String summarize(String raw) {
        String text = raw == null ? "" : raw.trim();
        // Text that is already an upper-case token of up to 90 characters is kept. Anything else,
        // such as /usr/bin/mkdir -p /x, becomes REMOTE_MKDIR, and empty input becomes REMOTE
        // because the trailing underscore is stripped.
        if (text.matches("[A-Z0-9_]{1,90}")) return text;
        String program = text.split("\\s+", 2)[0];
        program = program.substring(program.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
        String token = ("REMOTE_" + program).replaceAll("_+$", "");
        return token.length() > 90 ? token.substring(0, 90) : token;
    }

    /** One line of at most 240 characters, with any password, token or secret value masked. */
    public static String safeCommand(String raw) {
        // Control characters become spaces first. Then the value after password, pwd, token or
        // secret and a (, = or : is masked, in any letter case: PASSWORD(abc) becomes
        // PASSWORD(***) and token = xyz becomes token = ***. Truncation happens after masking.
        String text = (raw == null ? "" : raw).replaceAll("[\\x00-\\x1f]+", " ").trim()
                .replaceAll("(?i)(password|pwd|token|secret)(\\s*[(=:]\\s*)[^)\\s'\",;]+", "$1$2***");
        return text.length() > 240 ? text.substring(0, 240) : text;
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            // Quotes and backslashes are escaped and control characters become spaces, so every
            // record stays on one line; other characters, non-ASCII included, pass through.
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(' ');
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
