/*
 * Runs one of a fixed set of classes, chosen by a key, inside the same JVM. It passes on the
 * remaining arguments, captures the class's standard output and checks that output against a
 * pattern set for that key. The result is written as a one-line receipt to a report path that must
 * match a fixed temp-directory pattern. Receipts are created new, so a second write to the same
 * path fails and is ignored. A shutdown hook writes a FAIL receipt unless the success flag was
 * set, which covers targets that call System.exit. Caught failures also write a FAIL receipt and
 * exit with status 5.
 */
package com.renronor.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class NativeBatchRunner {
    /**
     * The whole argument must match, so "/tmp/pmi-native." followed by exactly 16 lowercase hex
     * digits and then "/NativeBatchRunner.report" passes, while any extra path segment or
     * uppercase digit fails.
     */
    private static final Pattern REPORT =
        Pattern.compile("/tmp/pmi-native\\.[a-f0-9]{16}/NativeBatchRunner\\.report");
    private static final String PREFIX = "PMI_BATCH|";
    private NativeBatchRunner() {}

    /**
     * An unknown key throws before the report path is set, so main exits with status 5 and writes
     * no receipt.
     */
    private static String cls(String key) {
        switch (key) {
        case "BASE": return "com.renronor.collector.FreshBaselineState";
        case "CLAIM": return "com.renronor.collector.FreshClaimToken";
        case "FRESH_RELEASE": return "com.renronor.collector.FreshReleaseCommit";
        case "EXISTING_RELEASE": return "com.renronor.collector.ExistingReleaseCommit";
        case "IDENTITY": return "com.renronor.installer.NativeIdentitySeal";
        case "AJE": return "LegacyAjeProbe";
        default: throw new IllegalArgumentException("UNAPPROVED_CLASS");
        }
    }

    /**
     * Each key accepts only its own fixed strings or patterns; IDENTITY, for example, needs
     * "PMI_IDENTITY_SHA256|" plus exactly 64 lowercase hex digits, which is the form
     * NativeIdentitySeal prints.
     */
    private static boolean validOutput(String key, String r) {
        switch (key) {
        case "BASE": return r.equals("PMI_FRESH_BASELINE_STATE_VERIFIED:UNREGISTERED:NOT_STARTED");
        case "CLAIM": return r.equals("PMI_FRESH_CLAIM_TOKEN_PREPARED:PRIVATE:NO_CLOUD_CONTACT")
            || r.equals("PMI_FRESH_CLAIM_VERIFIED:IDENTITY_PRESENT:BASE_NOT_COMMITTED");
        case "FRESH_RELEASE": return r.matches("PMI_FRESH_RELEASE_ACTION_VERIFIED:(ENABLE|DISABLE|COMMIT|VERIFY|RECOVER)");
        case "EXISTING_RELEASE": return r.matches("PMI_EXISTING_RELEASE_ACTION_VERIFIED:(OLD|COMMIT|VERIFY|RECOVER-OLD)");
        case "IDENTITY": return r.matches("PMI_IDENTITY_SHA256\\|[a-f0-9]{64}");
        case "AJE": return r.matches("PMI_AJE\\|(ABSENT|[A-Z0-9#$@_]{1,10}\\|[A-Z0-9#$@_]{1,10})");
        default: return false;
        }
    }

    private static void receipt(Path path, String line) throws Exception {
        // CREATE_NEW below also fails if the file appears after this check, so an existing file or
        // link is never overwritten.
        if (Files.isSymbolicLink(path) || Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("REPORT_COLLISION");
        }
        Files.write(path, (line + "\n").getBytes(StandardCharsets.US_ASCII),
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
    }

    public static void main(String[] args) {
        Path report = null; String key = "";
        try {
            // Two fixed arguments, the key and the report path, plus up to seven passed on to the
            // target.
            if (args.length < 2 || args.length > 9) throw new IllegalArgumentException("ARGUMENT_COUNT");
            key = args[0]; String cls = cls(key);
            if (!REPORT.matcher(args[1]).matches()) throw new IllegalArgumentException("INVALID_REPORT");
            report = Paths.get(args[1]);
            final Path failureReport = report;
            final String failureName = key;
            final AtomicBoolean complete = new AtomicBoolean(false);
            // Writes a failure receipt if the target exits the JVM before success is recorded.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (!complete.get()) {
                    try { receipt(failureReport, PREFIX + "FAIL|" + failureName); }
                    catch (Exception ignored) {}
                }
            }, "pmi-batch-failure-receipt"));
            String[] child = Arrays.copyOfRange(args, 2, args.length);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            PrintStream captured = new PrintStream(raw, true, "UTF-8");
            // Redirecting both streams before the call means the target's println lands in raw and
            // anything on standard error is discarded.
            System.setOut(captured);
            System.setErr(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
            Class.forName(cls).getMethod("main", String[].class).invoke(null, (Object) child);
            captured.flush();
            // The size limit is checked only after the target returns, so the buffer itself can
            // grow past 512 bytes during the run.
            if (raw.size() > 512) throw new IllegalStateException("OUTPUT_TOO_LARGE");
            String result = new String(raw.toByteArray(), StandardCharsets.UTF_8).trim();
            if (!validOutput(key, result)) throw new IllegalStateException("RESULT_UNVERIFIED");
            receipt(report, PREFIX + "OK|" + key + "|" + result);
            // Set only after the OK receipt exists, so the hook skips writing and cannot replace
            // it.
            complete.set(true);
        } catch (Throwable ignored) {
            // The report is still null when the argument count, the key or the path pattern is
            // rejected, so those failures leave no receipt.
            if (report != null) { try { receipt(report, PREFIX + "FAIL|" + key); } catch (Exception ignoredToo) {} }
            System.exit(5);
        }
    }
}
