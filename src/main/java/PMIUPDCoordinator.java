/*
 * Runs one loop until its thread is interrupted, each cycle calling the release receiver and then
 * the integrity step, and pausing a minute between cycles. Startup refuses a root that is not a
 * real directory or that holds an activation-journal entry. The integrity step polls for a
 * request, builds a report of SHA-256 digests of a fixed file list when one is queued, then posts
 * the result through PMIUPDIntegrity. The coordinator-status file is rewritten before and after
 * each phase, so it always shows the phase in progress and the last outcome of each.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

/**
 * Single-owner PMIUPD coordinator. It only sequences the existing receiver and
 * integrity polling primitives.
 */
public final class PMIUPDCoordinator {
    /**
     * Delay between cycles; a new cycle starts 60 000 ms after the previous one ends, not on a
     * fixed schedule.
     */
    private static final long PAUSE_MS = 60_000;

    /**
     * Reads the file in 8 KiB chunks so it is never held in memory whole, and returns the SHA-256
     * as 64 lowercase hex characters.
     */
    static String digest(Path p) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; )
                d.update(b, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte v : d.digest())
            hex.append(String.format("%02x", v & 0xff));
        return hex.toString();
    }

    // Updater-owned files whose digests are reported as integrity evidence.
    private static final String[] FILES = {
        "bin/PMIUPDReceive.class",
        "bin/PMIUPDIntegrity.class",
        "bin/PMIUPDAgentConfig.class",
        "bin/PMIUPDCoordinator.class",
        "trusted-public.pem",
        "active/artifact.sql"
    };

    /**
     * The first and last lines written here are exactly what PMIUPDIntegrity's result action
     * checks before posting the report.
     */
    static void evidence(Path root) throws Exception {
        StringBuilder r = new StringBuilder(
            "PMIUPD_INTEGRITY_SCHEMA=1\nSCOPE=EXAMPLECO_OWNED_UPDATER_FILES_ONLY\n");
        for (String rel : FILES) {
            Path p = root.resolve(rel);
            // A symlinked file is rejected, and so is any active/ file when the
            // active directory itself is a symlink.
            boolean live = !Files.isSymbolicLink(p) &&
                !(rel.startsWith("active/") && Files.isSymbolicLink(root.resolve("active")));
            // Slashes become underscores, so "active/artifact.sql" is reported as
            // "active_artifact.sql"; a rejected or missing file ends its line after the status,
            // with no digest.
            r.append("FILE|").append(rel.replace('/', '_')).append('|');
            if (!live) r.append("SYMLINK_REJECTED|");
            else if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) r.append("MISSING|");
            else r.append("PRESENT|").append(digest(p));
            r.append('\n');
        }
        // Job and version facts are not gathered here and are always reported as UNVERIFIED;
        // ACTIVATION depends only on whether an activation-journal entry exists, checked without
        // following links.
        r.append("NATIVE_PMIUPD_JOB=UNVERIFIED\nNATIVE_PMISQL_JOB=UNVERIFIED\n")
            .append("RUNNING_VERSION=UNVERIFIED\n")
            .append("ACTIVATION=").append(Files.exists(root.resolve("activation-journal"),
                LinkOption.NOFOLLOW_LINKS) ? "RECOVERY_PENDING_OR_BLOCKED" : "NO_OPEN_JOURNAL")
            .append("\nPMIUPD_INTEGRITY=REPORT_ONLY\n");
        PMIUPDReceive.writeAtomically(root.resolve("integrity-report"),
            r.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls only when no request is already queued, so a request left unanswered by an earlier
     * cycle is retried with fresh evidence instead of replaced. The second check is needed because
     * a poll that gets HTTP 204 leaves no request file.
     */
    static void integrity(Path root) throws Exception {
        Path request = root.resolve("integrity-request");
        if (!Files.exists(request, LinkOption.NOFOLLOW_LINKS))
            PMIUPDIntegrity.main(new String[] { root.toString(), "poll" });
        if (Files.exists(request, LinkOption.NOFOLLOW_LINKS)) {
            evidence(root);
            PMIUPDIntegrity.main(new String[] { root.toString(), "result" });
        }
    }

    /**
     * A failure to write the status is only printed to stderr and swallowed, so status-file
     * trouble never ends the loop.
     */
    static void state(Path root, String receive, String integrity, String error) {
        try {
            String content = "PMIUPD_STATE_SCHEMA=1\nUPDATED_AT_MS=" + System.currentTimeMillis()
                + "\nRELEASE=" + receive
                + "\nINTEGRITY=" + integrity + "\nERROR=" + error + "\n";
            PMIUPDReceive.writeAtomically(root.resolve("coordinator-status"),
                content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("PMIUPD_STATUS_WRITE=" + e.getClass().getSimpleName());
        }
    }

    public static void main(String[] a) throws Exception {
        if (a.length != 1) throw new IllegalArgumentException("ROOT_REQUIRED");
        Path root = Paths.get(a[0]);
        // The root must be a directory itself, not a link to one.
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS))
            throw new IllegalArgumentException("INVALID_ROOT");
        // Startup stops while a journal exists; the report shows the same condition as
        // RECOVERY_PENDING_OR_BLOCKED.
        if (Files.exists(root.resolve("activation-journal"),
                LinkOption.NOFOLLOW_LINKS))
            throw new IllegalStateException("ACTIVATION_PENDING_SAFE_STOP");
        // Loads the config once before the loop, so if loading throws, the process ends before any
        // cycle runs; the returned object is not kept.
        PMIUPDAgentConfig.loadLocal();
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
            System.out.println("PMIUPD_COORDINATOR=SHUTDOWN_REQUESTED"), "PMIUPD-shutdown"));
        System.out.println(
            "PMIUPD_COORDINATOR=STARTED;MODE=RECEIVE_AND_INTEGRITY;ACTIVATION=DISABLED");
        // Counts consecutive receive failures; reset to zero on success and shown only as ATTEMPTS
        // in the retry log.
        int failures = 0;
        // Publish NOT_ATTEMPTED before entering either phase.
        state(root, "NOT_ATTEMPTED", "NOT_ATTEMPTED", "NONE");
        // Any Throwable from either phase is caught, so the loop ends only through the interrupt
        // flag restored around the sleep.
        while (!Thread.currentThread().isInterrupted()) {
            // A receive failure does not skip the integrity phase of the same cycle.
            String receive = "STARTED", integrity = "NOT_ATTEMPTED", error = "NONE";
            state(root, receive, integrity, error);
            String releasePhase;
            try {
                PMIUPDReceive.main(new String[] { root.toString() });
                failures = 0;
                releasePhase = "SUCCEEDED";
            } catch (Throwable e) {
                failures++;
                String cls = e.getClass().getSimpleName();
                releasePhase = "FAILED";
                error = "RELEASE_" + cls;
                // The message is cut to 80 characters, then replaced by REDACTED unless it is
                // entirely letters, digits, underscore, space, dot, colon or hyphen;
                // "HTTPS_REQUIRED" passes, while one with a slash or newline does not.
                String m = e.getMessage() == null ? "NONE" : e.getMessage();
                if (m.length() > 80) m = m.substring(0, 80);
                if (!m.matches("[A-Za-z0-9_ .:-]{1,80}")) m = "REDACTED";
                System.err.println("PMIUPD_COORDINATOR=RETRY;ERROR=" + cls
                    + ";DETAIL=" + m + ";ATTEMPTS=" + failures);
            }

            // The error from the receive phase stays in effect unless the integrity phase fails
            // and overwrites it.
            state(root, releasePhase, "STARTED", error);
            String provenancePhase;
            try {
                integrity(root);
                provenancePhase = "SUCCEEDED";
            } catch (Throwable e) {
                String cls = e.getClass().getSimpleName();
                provenancePhase = "FAILED";
                error = "INTEGRITY_" + cls;
                System.err.println("PMIUPD_INTEGRITY=RETRY;ERROR=" + cls);
            }
            state(root, releasePhase, provenancePhase, error);
            try {
                Thread.sleep(PAUSE_MS);
            } catch (InterruptedException e) {
                // Restoring the flag makes the while condition false, so the loop exits and
                // STOPPED is printed.
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("PMIUPD_COORDINATOR=STOPPED");
    }

    public static String pmiReleaseVersion() { return "14.0.1"; }
}
