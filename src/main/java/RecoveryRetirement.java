/*
 * Archives the evidence of one finished recovery transaction, then frees the working slot under
 * the recovery root. retire checks its preconditions and copies each present FILES entry into a
 * hidden staging directory under history. It seals the copies with a SHA-256 properties file,
 * verifies them, and renames the staging directory to history/<sequence>. It then deletes each
 * live file only where it still hashes equal to its archived copy. recovery.state is removed last,
 * so a rerun after a crash at any step still sees the healthy journal, finds or rebuilds the
 * archive, and resumes deleting. Every failure surfaces as a SecurityException carrying a short
 * code.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

public final class RecoveryRetirement {
    private RecoveryRetirement() {}

    /**
     * Throws instead of returning, so one failed check stops the whole retire before any later
     * step runs.
     */
    static void need(boolean condition, String code) {
        if (!condition) throw new SecurityException(code);
    }
    /**
     * Accepts only a plain file: not a link to one and not a directory.
     */
    static boolean regular(Path p) {
        return Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(p);
    }
    /**
     * Forcing a read-only channel pushes content and metadata to storage; retire also calls this
     * on parent directories after creates, renames and deletes so those entry changes are made
     * durable.
     */
    static void sync(Path p) throws Exception {
        try (FileChannel c = FileChannel.open(p, StandardOpenOption.READ)) { c.force(true); }
    }
    /**
     * Reads the file in 8 KiB chunks and renders the digest as 64 lowercase hex characters, two
     * per byte; for example byte -1 is masked to 255 and prints as "ff". verifyArchive checks for
     * exactly this format.
     */
    static String hash(Path p) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) != -1) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte x : d.digest()) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
    /**
     * The size is capped before parsing, so an oversized result or seal file is rejected rather
     * than loaded.
     */
    static Properties props(Path p) throws Exception {
        need(regular(p) && Files.size(p) <= 8192L, "INVALID_RESULT");
        Properties v = new Properties();
        try (InputStream in = Files.newInputStream(p)) { v.load(in); }
        return v;
    }
    /**
     * Copies one evidence file into staging without a replace option, so an existing target makes
     * Files.copy fail. It forces the new file and its directory, then rehashes both sides to catch
     * a source that changed or a copy that differs.
     */
    static void copied(Path source, Path target) throws Exception {
        need(regular(source) && Files.size(source) <= 1000000L, "INVALID_RETIRE_SOURCE");
        Files.createDirectories(target.getParent());
        Files.copy(source, target);
        sync(target); sync(target.getParent());
        need(hash(source).equals(hash(target)), "RETIRE_COPY_HASH_MISMATCH");
    }
    /**
     * Every name that may be archived, relative to the root; the ready-release entries are
     * optional. Order matters: retire deletes in reverse order, so the ready-release files go
     * before the top-level ones.
     */
    private static final String[] FILES = {
        "recovery.state", "manifest.sha256", "release.manifest", "release.sig",
        "admitted-cloud-command", "independent-health-evidence", "pending-cloud-result", "cloud-result.ack",
        "candidate/PMIUPDCoordinator.class", "candidate/PMIUPDCoordinator$1.class",
        "ready-release/release.manifest", "ready-release/release.sig",
        "ready-release/admitted-cloud-command", "ready-release/candidate/PMIUPDCoordinator.class",
        "ready-release/candidate/PMIUPDCoordinator$1.class"};
        
    /**
     * Names that must exist in the live root before a build and must have a hash in any seal; a
     * subset of FILES.
     */
    private static final String[] MANDATORY = {
        "recovery.state", "manifest.sha256", "release.manifest", "release.sig",
        "admitted-cloud-command", "independent-health-evidence", "pending-cloud-result", "cloud-result.ack",
        "candidate/PMIUPDCoordinator.class", "candidate/PMIUPDCoordinator$1.class"};

    /**
     * Checks an archive against its seal: the fixed schema tag, a hash key for each mandatory
     * name, and for each FILES name either a matching regular file or, when no key exists, no
     * entry at all. Keys are paths with slashes turned into underscores, so
     * candidate/PMIUPDCoordinator.class is looked up as candidate_PMIUPDCoordinator.class.
     */
    static void verifyArchive(Path archive) throws Exception {
        Path sealedPath = archive.resolve("sealed.properties");
        need(regular(sealedPath) && Files.size(sealedPath) <= 4096L, "INVALID_ARCHIVE_SEAL");
        Properties sealed = props(sealedPath);
        need("PMIUPD_RETIRE_V1".equals(sealed.getProperty("schema")), "ARCHIVE_SCHEMA");
        for (String name : MANDATORY)
            need(sealed.getProperty(name.replace('/', '_')) != null, "ARCHIVE_MISSING_REQUIRED:" + name);
        for (String name : FILES) {
            String expected = sealed.getProperty(name.replace('/', '_'));
            Path actual = archive.resolve(name);
            if (expected == null) {
                need(!Files.exists(actual, LinkOption.NOFOLLOW_LINKS), "ARCHIVE_UNEXPECTED_FILE");
                continue;
            }
            // The pattern check rejects any value hash could never produce, before the file is
            // read.
            need(expected.matches("[a-f0-9]{64}") && regular(actual), "ARCHIVE_HASH_MISMATCH:" + name);
            need(expected.equals(hash(actual)), "ARCHIVE_HASH_MISMATCH:" + name);
        }
    }

    /**
     * Returns false only when history/<sequence> is absent; an existing archive that is not a real
     * directory, or that fails verification, throws instead.
     */
    static boolean archived(Path root, long sequence) throws Exception {
        Path archive = root.resolve("history").resolve(Long.toString(sequence));
        if (!Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) return false;
        need(Files.isDirectory(archive, LinkOption.NOFOLLOW_LINKS)
            && !Files.isSymbolicLink(archive), "UNSAFE_EXISTING_ARCHIVE");
        verifyArchive(archive);
        return true;
    }
    /**
     * Removes a staging directory left by an interrupted build, but only if every entry in it has
     * an expected name and kind; anything else stops retire, so no foreign file is deleted.
     */
    static void clearInterruptedBuild(Path building) throws Exception {
        if (!Files.exists(building, LinkOption.NOFOLLOW_LINKS)) return;
        need(Files.isDirectory(building, LinkOption.NOFOLLOW_LINKS)
            && !Files.isSymbolicLink(building), "UNSAFE_ARCHIVE_STAGING");
        Set<String> regularAllowed = new HashSet<>(Arrays.asList(FILES));
        regularAllowed.add("sealed.properties");
        Set<String> directoryAllowed = new HashSet<>(Arrays.asList(
            "candidate", "ready-release", "ready-release/candidate"));
        List<Path> entries = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(building)) { walk.forEach(entries::add); }
        // Checked before the name loop, so an oversized tree is refused without inspecting each
        // entry; the allowed names plus the staging directory itself come to 20 entries.
        need(entries.size() <= 22, "ARCHIVE_STAGING_UNEXPECTED_SIZE");
        for (Path path : entries) {
            if (path.equals(building)) continue;
            // Backslashes are normalised so the relative name compares against the slash-separated
            // allowlists.
            String name = building.relativize(path).toString().replace('\\', '/');
            boolean permitted = !Files.isSymbolicLink(path)
                && ((regularAllowed.contains(name) && regular(path))
                || (directoryAllowed.contains(name)
                     && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)));
            need(permitted, "ARCHIVE_STAGING_UNEXPECTED_ENTRY");
        }
        // deepest entries first so directories are empty when deleted
        Collections.sort(entries, (a, b) -> Integer.compare(b.getNameCount(), a.getNameCount()));
        for (Path path : entries) Files.delete(path);
        sync(building.getParent());
    }

    /**
     * Retires the transaction whose sequence is read from last-admitted-sequence; for example,
     * sequence 7 is built in history/.7.building and ends as history/7.
     */
    static void retire(Path root, Path live) throws Exception {
        need(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(root), "UNSAFE_RETIRE_ROOT");
        need(RecoveryStartupGate.pinned(live), "RETIRE_REQUIRES_PINNED_LIVE_CLASSES");
        Path stateFile = root.resolve("recovery.state");
        need(regular(stateFile) && "RESTORED_HEALTHY".equals(
            new String(Files.readAllBytes(stateFile), StandardCharsets.UTF_8).trim()),
            "RETIRE_REQUIRES_HEALTHY_JOURNAL");
        long sequence = RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence"));
        // readSequence yields 0 when the file is absent, so a root with no admitted transaction
        // stops here.
        need(sequence > 0, "RETIRE_REQUIRES_COMMITTED_SEQUENCE");
        Path result = root.resolve("pending-cloud-result");
        Path ack = root.resolve("cloud-result.ack");
        Path history = root.resolve("history");
        if (!Files.exists(history, LinkOption.NOFOLLOW_LINKS))
            Files.createDirectory(history, PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwx------")));
        need(Files.isDirectory(history, LinkOption.NOFOLLOW_LINKS)
            && !Files.isSymbolicLink(history), "UNSAFE_ARCHIVE_DIRECTORY");
        Path archive = history.resolve(Long.toString(sequence));
        // When the archive already exists, an earlier run sealed it, and this run goes straight to
        // verification and deletion.
        if (!Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) {
            need(regular(result) && regular(ack), "RETIRE_REQUIRES_CLOUD_ACK");
            Properties r = props(result);
            // The cloud result must name this same sequence and a healthy recovery, and the ack
            // must hold the exact receipt bytes for it, so the slot is freed only after the result
            // was acknowledged.
            need(Long.toString(sequence).equals(r.getProperty("sequence")) && "RESTORED_HEALTHY".equals(r.getProperty("recoveryState")), "RETIRE_RESULT_MISMATCH");
            need(Arrays.equals(Files.readAllBytes(ack), CloudResultSender.receipt(r)), "RETIRE_ACK_MISMATCH");
            Path building = history.resolve("." + sequence + ".building");
            // Clearing first lets createDirectory below succeed after a crash mid-build.
            clearInterruptedBuild(building);
            Files.createDirectory(building, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            Properties sealed = new Properties();
            sealed.setProperty("schema", "PMIUPD_RETIRE_V1");
            sealed.setProperty("sequence", Long.toString(sequence));
            for (String name : MANDATORY)
                need(regular(root.resolve(name)), "RETIRE_MISSING_REQUIRED:" + name);
            for (String name : FILES) {
                Path s = root.resolve(name);
                // Absent optional files get no seal key, which verifyArchive then treats as
                // must-be-absent.
                if (!Files.exists(s, LinkOption.NOFOLLOW_LINKS)) continue;
                Path t = building.resolve(name);
                copied(s, t); sealed.setProperty(name.replace('/', '_'), hash(t));
            }
            Path sealedPath = building.resolve("sealed.properties");
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            sealed.store(payload, "PMIUPD transaction evidence");
            // CREATE_NEW fails if a seal already exists. The loop writes until the buffer is
            // drained, because one write may be partial, and force makes the seal durable before
            // the rename.
            try (FileChannel channel = FileChannel.open(sealedPath,
                EnumSet.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")))) {
                ByteBuffer buffer = ByteBuffer.wrap(payload.toByteArray());
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            sync(building);
            // Verifying the staging copy before the rename means history/<sequence> never appears
            // unverified.
            verifyArchive(building);
            // ATOMIC_MOVE makes the archive appear in one step; where the rename cannot be atomic
            // it throws instead of copying.
            Files.move(building, archive, StandardCopyOption.ATOMIC_MOVE);
            sync(history);
        }
        need(Files.isDirectory(archive, LinkOption.NOFOLLOW_LINKS)
            && !Files.isSymbolicLink(archive), "UNSAFE_ARCHIVE");
        verifyArchive(archive);
        // Deletes in reverse FILES order, each file only if it still hashes equal to its archived
        // copy; names already removed by an earlier run are skipped.
        for (int i = FILES.length - 1; i >= 0; i--) {
            String name = FILES[i];
            if ("recovery.state".equals(name)) continue;
            Path source = root.resolve(name);
            Path copied = archive.resolve(name);
            if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) continue;
            need(regular(source) && regular(copied) && hash(source).equals(hash(copied)), "RETIRE_SOURCE_CHANGED:" + name);
            Files.delete(source);
            sync(source.getParent());
        }
        // Deepest directory first, because Files.delete fails on a non-empty directory.
        for (String name : new String[] {"ready-release/candidate", "ready-release", "candidate"}) {
            Path d = root.resolve(name);
            if (!Files.exists(d, LinkOption.NOFOLLOW_LINKS)) continue;
            need(Files.isDirectory(d, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(d), "UNSAFE_RETIRE_DIR");
            Files.delete(d); sync(d.getParent());
        }
        // The journal goes last: until every other entry is removed, a rerun still passes the
        // healthy-journal check and resumes.
        need(hash(stateFile).equals(hash(archive.resolve("recovery.state"))), "RETIRE_JOURNAL_CHANGED");
        Files.delete(stateFile);
        sync(root);
        System.out.println("PMIUPD_RETIRE=SEALED_AND_SLOT_RELEASED");
    }
}
