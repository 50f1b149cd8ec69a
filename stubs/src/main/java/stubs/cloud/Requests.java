/*
 * Every record is written to a temporary file in the same directory and then moved into place
 * atomically, so a reader never sees half a record. Nothing changes between calls: integrityPoll
 * rescans every integrity record on each call, and a recovery request moves out of QUEUED only
 * when recoveryStatus is called for it.
 */
package stubs.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import stubs.cloud.CloudService.Reply;

/**
 * Stand-in for the cloud service's request records, one properties file each under the state
 * directory: integrity requests it queues and the evidence posted back (integrity/), recovery
 * requests the agent queues and that move from QUEUED to COMPLETED after a settable delay
 * (recovery/), and recovery results it acknowledges once per sequence (results/).
 */
final class Requests {
    static final long INTEGRITY_TTL_MS = 15 * 60 * 1000, RECOVERY_TTL_MS = 180_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CloudService.Options options;
    private final Path integrity, recovery, results;

    Requests(CloudService.Options options) throws Exception {
        this.options = options;
        integrity = Files.createDirectories(options.state.resolve("integrity"));
        recovery = Files.createDirectories(options.state.resolve("recovery"));
        results = Files.createDirectories(options.state.resolve("results"));
    }

    private static Properties load(Path file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) { p.load(in); }
        return p;
    }

    private static void save(Path file, Properties p) throws Exception {
        Path temp = Files.createTempFile(file.getParent(), ".record-", ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) { p.store(out, null); }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Properties record(Object... keysAndValues) {
        Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) p.setProperty((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        return p;
    }

    private static long number(Properties p, String key) { return Long.parseLong(p.getProperty(key)); }

    /**
     * Hands back the oldest open request; when none is open it queues a new one, unless the last
     * one was queued less than --integrity-interval-ms ago.
     */
    Reply integrityPoll() throws Exception {
        long now = System.currentTimeMillis(), newest = Long.MIN_VALUE;
        Path open = null;
        long openQueued = Long.MAX_VALUE;
        try (Stream<Path> files = Files.list(integrity)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties"))::iterator) {
                Properties p = load(file);
                long queued = number(p, "queuedAtMs");
                newest = Math.max(newest, queued);
                if ("QUEUED".equals(p.getProperty("status")) && number(p, "expiresAtMs") > now && queued < openQueued) {
                    open = file;
                    openQueued = queued;
                }
            }
        }
        String id;
        long expires;
        if (open != null) {
            Properties p = load(open);
            id = p.getProperty("requestId");
            expires = number(p, "expiresAtMs");
        } else {
            if (newest != Long.MIN_VALUE && now - newest < options.integrityIntervalMs) return new Reply(204, null, "NO_REQUEST");
            byte[] random = new byte[12];
            RANDOM.nextBytes(random);
            id = "INT-" + HexFormat.of().formatHex(random);
            expires = now + INTEGRITY_TTL_MS;
            save(integrity.resolve(id + ".properties"), record("requestId", id, "status", "QUEUED", "queuedAtMs", now, "expiresAtMs", expires));
        }
        return new Reply(200, Json.write("requestId", id, "command", "INTEGRITY_READ_ONLY", "expiresAtMs", expires), id);
    }

    /** Records the evidence once; the same evidence again is a DUPLICATE, other evidence a conflict. */
    Reply integrityResult(String id, String evidence) throws Exception {
        if (!id.matches(CloudService.ID)) return Reply.refuse(400, "BAD_REQUEST_ID");
        Path file = integrity.resolve(id + ".properties");
        if (!Files.isRegularFile(file)) return Reply.refuse(404, "NO_SUCH_REQUEST");
        if (!evidence.startsWith("PMIUPD_INTEGRITY_SCHEMA=1\n") || evidence.length() > 16_384) return Reply.refuse(400, "BAD_EVIDENCE");
        Properties p = load(file);
        String digest = CloudKeys.sha256(evidence.getBytes(StandardCharsets.UTF_8));
        if ("COMPLETED".equals(p.getProperty("status"))) {
            if (!digest.equals(p.getProperty("evidenceSha256"))) return Reply.refuse(409, "EVIDENCE_CONFLICT");
            return new Reply(200, Json.write("requestId", id, "ack", "DUPLICATE"), id);
        }
        long now = System.currentTimeMillis();
        if (number(p, "expiresAtMs") <= now) return Reply.refuse(410, "REQUEST_EXPIRED");
        Files.writeString(integrity.resolve(id + ".evidence"), evidence, StandardCharsets.UTF_8);
        p.setProperty("status", "COMPLETED");
        p.setProperty("completedAtMs", Long.toString(now));
        p.setProperty("evidenceSha256", digest);
        save(file, p);
        return new Reply(200, Json.write("requestId", id, "ack", "COMPLETED"), id);
    }

    Reply recoveryQueue(String id) throws Exception {
        if (!id.matches("[a-f0-9]{32}")) return Reply.refuse(400, "BAD_REQUEST_ID");
        Path file = recovery.resolve(id + ".properties");
        if (Files.exists(file)) return Reply.refuse(409, "REQUEST_EXISTS");
        long now = System.currentTimeMillis(), expires = now + RECOVERY_TTL_MS;
        save(file, record("requestId", id, "status", "QUEUED", "queuedAtMs", now, "expiresAtMs", expires));
        return new Reply(202, Json.write("status", "QUEUED", "requestId", id, "expiresAtMs", expires), id);
    }

    /**
     * A queued request completes at the first status call made --recovery-delay-ms after queuing
     * and before expiry; with --recovery-fail it fails instead. Completion writes an evidence
     * record whose digest the answer carries.
     */
    Reply recoveryStatus(String id) throws Exception {
        if (!id.matches("[a-f0-9]{32}")) return Reply.refuse(400, "BAD_REQUEST_ID");
        Path file = recovery.resolve(id + ".properties");
        if (!Files.isRegularFile(file)) return Reply.refuse(404, "NO_SUCH_REQUEST");
        Properties p = load(file);
        long now = System.currentTimeMillis(), queued = number(p, "queuedAtMs"), expires = number(p, "expiresAtMs");
        if ("QUEUED".equals(p.getProperty("status"))) {
            if (now > expires) return Reply.refuse(410, "REQUEST_EXPIRED");
            if (options.recoveryFail) {
                p.setProperty("status", "FAILED");
                save(file, p);
            } else if (now - queued >= options.recoveryDelayMs) {
                String evidence = "requestId=" + id + "\nlparId=" + options.lpar + "\nqueuedAtMs=" + queued + "\ncompletedAtMs=" + now + "\n";
                Files.writeString(recovery.resolve(id + ".evidence"), evidence, StandardCharsets.US_ASCII);
                p.setProperty("status", "COMPLETED");
                p.setProperty("completedAtMs", Long.toString(now));
                p.setProperty("evidenceSha256", CloudKeys.sha256(evidence.getBytes(StandardCharsets.US_ASCII)));
                save(file, p);
            }
        }
        return switch (p.getProperty("status")) {
            case "COMPLETED" -> new Reply(200, Json.write("requestId", id, "status", "COMPLETED",
                    "evidenceSha256", p.getProperty("evidenceSha256"), "queuedAtMs", queued, "expiresAtMs", expires,
                    "completedAtMs", number(p, "completedAtMs")), id);
            case "FAILED" -> new Reply(200, Json.write("requestId", id, "status", "FAILED"), id);
            default -> new Reply(202, Json.write("requestId", id, "status", "QUEUED"), id);
        };
    }

    /** Acknowledges a recovery result once per sequence; the same result again is ALREADY_ACKNOWLEDGED. */
    Reply acknowledge(Map<String, Object> result) throws Exception {
        if (!result.keySet().equals(Set.of("sequence", "manifestSha256", "commandId", "outcome", "recoveryState", "evidenceSha256")))
            return Reply.refuse(400, "RESULT_SCHEMA");
        long sequence = Json.integer(result, "sequence");
        String manifest = Json.text(result, "manifestSha256"), command = Json.text(result, "commandId");
        String outcome = Json.text(result, "outcome"), state = Json.text(result, "recoveryState"), evidence = Json.text(result, "evidenceSha256");
        if (sequence <= 0 || !manifest.matches("[a-f0-9]{64}") || !evidence.matches("[a-f0-9]{64}")
                || !command.matches(CloudService.ID) || !outcome.matches("[A-Z_]{1,64}") || !state.matches("[A-Z_]{1,64}"))
            return Reply.refuse(400, "RESULT_VALUES");
        Path file = results.resolve(sequence + ".properties");
        Properties p = record("sequence", sequence, "manifestSha256", manifest, "commandId", command, "outcome", outcome,
                "recoveryState", state, "evidenceSha256", evidence);
        String status = "ACKNOWLEDGED";
        if (Files.exists(file)) {
            if (!load(file).equals(p)) return Reply.refuse(409, "RESULT_CONFLICT");
            status = "ALREADY_ACKNOWLEDGED";
        } else save(file, p);
        return new Reply(200, Json.write("status", status, "sequence", sequence), status);
    }
}
