/*
 * Both channels read their release from disk on every poll and pass its digest through sequence()
 * before comparing with lastSequence. New content is therefore numbered even when the answer is
 * 204 UP_TO_DATE. A missing or unusable release returns before the ledger is read, so it is never
 * numbered.
 */
package stubs.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;

import stubs.cloud.CloudService.Reply;

/**
 * Stand-in for the cloud service's release channels. A release to hand out is given as a file
 * (artifact.sql) or a directory (the two coordinator classes), read at each poll; the first time
 * new content is seen it gets the channel's next sequence number, kept in STATE/releases.properties.
 * A poll whose lastSequence is below that number gets the release, signed then with a 24-hour
 * expiry; otherwise it gets 204.
 */
final class Releases {
    static final long TTL_MS = 24L * 60 * 60 * 1000;
    private static final String[] CLASSES = {"PMIUPDCoordinator.class", "PMIUPDCoordinator$1.class"};

    private final CloudService.Options options;
    private final CloudKeys keys;
    private final Path ledger;

    Releases(CloudService.Options options, CloudKeys keys) {
        this.options = options;
        this.keys = keys;
        this.ledger = options.state.resolve("releases.properties");
    }

    /** The sequence of this content on this channel; new content takes the next number. */
    private long sequence(String channel, String digest) throws Exception {
        Properties p = new Properties();
        if (Files.exists(ledger)) try (InputStream in = Files.newInputStream(ledger)) { p.load(in); }
        long current = Long.parseLong(p.getProperty(channel + ".sequence", "0"));
        if (digest.equals(p.getProperty(channel + ".sha256"))) return current;
        p.setProperty(channel + ".sha256", digest);
        p.setProperty(channel + ".sequence", Long.toString(current + 1));
        Path temp = Files.createTempFile(options.state, ".releases-", ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) { p.store(out, "release sequences per channel"); }
        Files.move(temp, ledger, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return current + 1;
    }

    /** PMIUPDReceive's channel: a JSON envelope around the SQL artifact and its signed JSON manifest. */
    Reply sqlRelease(long lastSequence) throws Exception {
        Path file = options.sqlRelease;
        if (file == null || !Files.isRegularFile(file)) return new Reply(204, null, "NO_RELEASE");
        byte[] artifact = Files.readAllBytes(file);
        if (artifact.length == 0 || artifact.length > 131_072) return new Reply(204, null, "RELEASE_FILE_UNUSABLE");
        String digest = CloudKeys.sha256(artifact);
        long sequence = sequence("sql", digest);
        if (sequence <= lastSequence) return new Reply(204, null, "UP_TO_DATE");
        long expires = System.currentTimeMillis() + TTL_MS;
        String id = "SQL-" + sequence;
        String manifest = Json.write("lparId", options.lpar, "releaseId", id, "sequence", sequence, "expiresAtMs", expires,
                "artifactSha256", digest, "workloadType", "SQL_READONLY_V1", "permissions", "SQL_READ", "intervalSeconds", 300L);
        byte[] signed = manifest.getBytes(StandardCharsets.UTF_8);
        return new Reply(200, Json.write("releaseId", id, "artifactId", id, "lparId", options.lpar, "sequence", sequence,
                "expiresAtMs", expires, "workloadType", "SQL_READONLY_V1", "permissions", "SQL_READ", "intervalSeconds", 300L,
                "artifactSha256", digest, "artifactBase64", Base64.getEncoder().encodeToString(artifact),
                "manifest", manifest, "manifestSha256", CloudKeys.sha256(signed),
                "signatureBase64", Base64.getEncoder().encodeToString(keys.sign(signed))), "SEQUENCE=" + sequence);
    }

    /** The poller's channel: the PMIUPD_SIGNED_CLASSES_V1 envelope with a signed properties manifest. */
    Reply classRelease(long lastSequence) throws Exception {
        Path dir = options.classRelease;
        byte[][] classes = new byte[2][];
        for (int i = 0; i < 2; i++) {
            Path file = dir == null ? null : dir.resolve(CLASSES[i]);
            if (file == null || !Files.isRegularFile(file)) return new Reply(204, null, "NO_RELEASE");
            classes[i] = Files.readAllBytes(file);
            if (classes[i].length == 0 || classes[i].length > 1_000_000) return new Reply(204, null, "RELEASE_FILE_UNUSABLE");
        }
        String class0 = CloudKeys.sha256(classes[0]), class1 = CloudKeys.sha256(classes[1]);
        long sequence = sequence("classes", CloudKeys.sha256((class0 + class1).getBytes(StandardCharsets.US_ASCII)));
        if (sequence <= lastSequence) return new Reply(204, null, "UP_TO_DATE");
        long expires = System.currentTimeMillis() + TTL_MS;
        byte[] manifest = ("schema=PMIUPD_SIGNED_CLASSES_V1\nlparId=" + options.lpar + "\nsequence=" + sequence
                + "\nexpiresAtMs=" + expires + "\nkind=COORDINATOR_TWO_CLASSES\nclass0Sha256=" + class0
                + "\nclass1Sha256=" + class1 + "\n").getBytes(StandardCharsets.US_ASCII);
        Base64.Encoder b64 = Base64.getEncoder();
        return new Reply(200, Json.write("schema", "PMIUPD_SIGNED_CLASSES_V1", "kind", "COORDINATOR_TWO_CLASSES",
                "lparId", options.lpar, "sequence", sequence, "expiresAtMs", expires, "commandId", "CMD-" + sequence,
                "manifestBase64", b64.encodeToString(manifest), "manifestSha256", CloudKeys.sha256(manifest),
                "signatureBase64", b64.encodeToString(keys.sign(manifest)),
                "class0Base64", b64.encodeToString(classes[0]), "class1Base64", b64.encodeToString(classes[1])),
                "SEQUENCE=" + sequence);
    }
}
