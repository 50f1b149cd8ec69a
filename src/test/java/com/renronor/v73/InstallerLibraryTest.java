/*
 * Checks the installer's two decision tables and the media audit through small helpers: mode() and
 * assess() reduce each result to "ACTION REASON" so one assertEquals checks both fields. The
 * decision and compatibility tests change one field of a shared snapshot or candidate between
 * assertions, so each expected reason pins down the condition that changed and which check wins
 * when several hold. The audit tests build a 61-row reference CSV with reference(), pass a
 * UnaryOperator to plant one defect, and read the refusal back as the IllegalStateException
 * message. The offline audit runs NativeMediaAudit in a separate JVM through TestSupport.java and
 * checks its exit code and streams.
 */
package com.renronor.v73;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronor.installer.v7r3.InstallerDecision;
import com.renronor.installer.v7r3.ReleaseCompatibility;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import support.TestSupport;

/** The installer's decision and release policies and the media audit behind its pinned digests. */
class InstallerLibraryTest {
    /**
     * Each is 64 hex characters, the length of a SHA-256 hex digest, and the two differ so a test
     * can set a matching or a differing manifest digest.
     */
    static final String SHA_A = "a".repeat(64), SHA_B = "b".repeat(64);
    /**
     * JUnit makes a fresh directory for each test method, so the media and CSV files written here
     * never leak between tests.
     */
    @TempDir Path dir;

    /**
     * The baseline every decision test starts from: inventory finished without interruption or
     * warnings, and every presence flag is known and false.
     */
    static InstallerDecision.Snapshot fresh() {
        InstallerDecision.Snapshot s = new InstallerDecision.Snapshot();
        s.inventoryComplete = true; s.interruptedTransaction = false;
        s.libraryPresent = false; s.profilesPresent = false; s.ifsPresent = false;
        s.startupDefinitionsPresent = false; s.identityPresent = false;
        return s;
    }

    @Test
    void decisionInstallsOnlyOnACompleteCleanInventory() {
        assertEquals("INSTALL CLEAN_TARGET", mode(fresh(), "1.0.0"));
        // inventoryComplete stays true, yet a presence flag left null still gives
        // INCOMPLETE_INVENTORY, so an unknown flag counts as incomplete inventory.
        InstallerDecision.Snapshot partial = fresh(); partial.profilesPresent = null;
        assertEquals("BLOCK INCOMPLETE_INVENTORY", mode(partial, "1.0.0"));
        partial.libraryPresent = true;   // presence is reported even when the inventory is partial
        // The same incomplete snapshot with a known library now gives ALREADY_INSTALLED, so a
        // present library is reported ahead of the incompleteness.
        assertEquals("BLOCK ALREADY_INSTALLED", mode(partial, "1.0.0"));
        InstallerDecision.Snapshot warned = fresh(); warned.inventoryHasWarnings = true;
        assertEquals("BLOCK UNCERTAIN_INVENTORY", mode(warned, "1.0.0"));
        // A blank paired version on an otherwise clean snapshot is enough to block.
        assertEquals("BLOCK SIGNED_BASELINE_NOT_VERIFIED", mode(fresh(), " "));
    }

    /**
     * Joins mode and reason with one space, e.g. "BLOCK ALREADY_INSTALLED", so a single equality
     * check covers both fields.
     */
    static String mode(InstallerDecision.Snapshot snapshot, String paired) {
        InstallerDecision.Result result = InstallerDecision.choose(snapshot, paired);
        return result.mode + " " + result.reason;
    }

    @Test
    void compatibilityInstallsKeepsOrUpgradesOnlyOnEvidence() {
        ReleaseCompatibility.Candidate candidate = new ReleaseCompatibility.Candidate();
        // The candidate starts with all three pieces of evidence set; the last assertion clears
        // one to show it is still required.
        candidate.trustedPublisherSignatureVerified = candidate.publisherApproved = candidate.exactDistributionMediaVerified = true;
        candidate.version = "1.10.0"; candidate.releaseId = "R-110"; candidate.manifestSha256 = SHA_B;
        candidate.minimumInstallerProtocol = 2; candidate.maximumSchemaRevision = 3;
        ReleaseCompatibility.Installed installed = new ReleaseCompatibility.Installed();
        installed.inventoryReliable = true;
        // installed.present is left at its default, so a reliable inventory with nothing installed
        // and installer protocol 2, equal to the minimum of 2, gives a clean install.
        assertEquals("INSTALL CLEAN_TARGET", assess(installed, candidate, 2));
        // Protocol 1 is below minimumInstallerProtocol 2.
        assertEquals("BLOCK NEW_INSTALLER_REQUIRED", assess(installed, candidate, 1));
        installed.present = true; installed.status = "COMMITTED"; installed.committedManifestVerified = true;
        installed.version = "1.9.0"; installed.releaseId = "R-19"; installed.manifestSha256 = SHA_A; installed.schemaRevision = 2;
        // A committed, verified 1.9.0 that is not in approvedPredecessors blocks the upgrade.
        assertEquals("BLOCK UNAPPROVED_PREDECESSOR", assess(installed, candidate, 2));
        // The fingerprint is built from the installed version, release id and manifest digest, so
        // the approval matches only this exact predecessor.
        candidate.approvedPredecessors = Set.of(ReleaseCompatibility.fingerprint("1.9.0", "R-19", SHA_A));
        candidate.schemaMigrationApproved = true;
        assertEquals("UPGRADE APPROVED_PREDECESSOR", assess(installed, candidate, 2));
        installed.version = "1.10.0"; installed.releaseId = "R-110";
        // Version and release id now equal the candidate's but the manifest digest is SHA_A
        // against SHA_B, so the digest alone decides this block.
        assertEquals("BLOCK SAME_VERSION_DIFFERENT_RELEASE", assess(installed, candidate, 2));
        installed.manifestSha256 = SHA_B;
        // With the digest matching too, the same release without healthVerified is offered as a
        // repair.
        assertEquals("REPAIR CURRENT_REPAIR_CANDIDATE", assess(installed, candidate, 2));
        installed.healthVerified = true;
        assertEquals("NO_ACTION CURRENT_HEALTHY", assess(installed, candidate, 2));
        candidate.exactDistributionMediaVerified = false;
        // Even a healthy current install is blocked once exact media is unverified, so this
        // evidence is checked before NO_ACTION is chosen.
        assertEquals("BLOCK APPROVED_SIGNED_MEDIA_REQUIRED", assess(installed, candidate, 2));
    }

    static String assess(ReleaseCompatibility.Installed installed, ReleaseCompatibility.Candidate candidate, int protocol) {
        ReleaseCompatibility.Result result = ReleaseCompatibility.assess(installed, candidate, protocol);
        return result.action + " " + result.reason;
    }

    /** Media of the exact size the audit pins, but not its digest. */
    Path mediaOfPinnedSize() throws Exception {
        Path media = dir.resolve("PMIGLIB.savf");
        // setLength makes a zero-filled file of the pinned length, so the size check passes and
        // only the digest can refuse it.
        try (RandomAccessFile file = new RandomAccessFile(media.toFile(), "rw")) { file.setLength(13_630_848L); }
        return media;
    }

    @Test
    void mediaGateStopsAtThePinnedMediaDigest() throws Exception {
        Path csv = reference(rows -> rows);
        // Media of the right size reaches the digest check and is refused there.
        assertEquals("MEDIA_SHA256_DIFFERS",
                assertThrows(IllegalStateException.class, () -> MediaGate.verify(mediaOfPinnedSize(), csv)).getMessage());
        // The CSV itself, used as media, has another length and is refused on size, before its
        // digest is looked at.
        assertEquals("MEDIA_SIZE_DIFFERS",
                assertThrows(IllegalStateException.class, () -> MediaGate.verify(csv, csv)).getMessage());
    }

    @Test
    void offlineAuditStopsAtThePinnedMediaDigest() throws Exception {
        // No extra environment or JVM options; the child reads --offline, the media path and the
        // reference CSV path.
        TestSupport.Run run = TestSupport.java(Map.of(), List.of(), NativeMediaAudit.class.getName(),
                "--offline", mediaOfPinnedSize().toString(), reference(rows -> rows).toString());
        // run.toString() as the failure message shows the exit code and both streams when the
        // assertion fails.
        assertEquals(2, run.exit, run.toString());
        assertTrue(run.err.contains("PMI_NATIVE_MEDIA_AUDIT=BLOCKED: MEDIA_SHA256_DIFFERS"), run.toString());
        // A blocked audit writes nothing to standard output; the refusal goes only to standard
        // error.
        assertEquals("", run.out);
    }

    /** A 61-object reference: 54 programs (11 owned by PMIAGENT) and 7 RPGLE modules owned by PMIQRY. */
    Path reference(UnaryOperator<List<String>> change) throws Exception {
        // Row 0 is the header, rows 1 to 54 are programs PMIP1 to PMIP54 and rows 55 to 61 are
        // modules PMIM1 to PMIM7, so the indexes the tests pass to row() follow from this layout.
        List<String> rows = new ArrayList<>();
        rows.add("SAVE_FILE_LIBRARY,SAVE_FILE,LIBRARY_NAME,OBJECT_NAME,OBJECT_TYPE,OBJECT_OWNER,OBJECT_ATTRIBUTE,SAVE_TIMESTAMP");
        // Programs 1 to 11 are owned by PMIAGENT and the rest by PMIQRY; even numbers are RPGLE
        // and odd ones CLLE, e.g. PMIP20 is RPGLE.
        for (int i = 1; i <= 54; i++)
            rows.add("PMB32D9B6B,PMI73BK,PMIPF26,PMIP" + i + ",*PGM," + (i <= 11 ? "PMIAGENT" : "PMIQRY") + "," + (i % 2 == 0 ? "RPGLE" : "CLLE") + ",2024-01-01");
        for (int i = 1; i <= 7; i++) rows.add("PMB32D9B6B,PMI73BK,PMIPF26,PMIM" + i + ",*MODULE,PMIQRY,RPGLE,2024-01-01");
        Path csv = Files.createTempFile(dir, "reference", ".csv");
        // The operator may edit the list in place or return a shorter view such as subList;
        // whatever it returns is what is written.
        Files.write(csv, change.apply(rows));
        return csv;
    }

    String refusal(UnaryOperator<List<String>> change) throws Exception {
        Path csv = reference(change);
        // Parses the altered reference and returns the message it was refused with; the test fails
        // if parsing succeeds.
        return assertThrows(IllegalStateException.class, () -> NativeMediaAudit.csv(csv)).getMessage();
    }

    static UnaryOperator<List<String>> row(int index, String from, String to) {
        // String.replace changes every occurrence of from in that one row only.
        return rows -> { rows.set(index, rows.get(index).replace(from, to)); return rows; };
    }

    @Test
    void referenceInventoryHoldsExactlyTheSixtyOneCodeObjects() throws Exception {
        Map<NativeMediaAudit.ObjectKey, NativeMediaAudit.ObjectDetail> objects = NativeMediaAudit.csv(reference(rows -> rows));
        assertEquals(61, objects.size());
        // Row 5 (PMIP5) lowercased in every field still parses and matches the unchanged reference
        // without throwing, so these values compare without regard to case.
        NativeMediaAudit.match(objects, NativeMediaAudit.csv(reference(rows -> { rows.set(5, rows.get(5).toLowerCase()); return rows; })));
        // Same eight column names, but two swapped, is still refused.
        assertEquals("REFERENCE_COLUMNS_DIFFER", refusal(row(0, "OBJECT_OWNER,OBJECT_ATTRIBUTE", "OBJECT_ATTRIBUTE,OBJECT_OWNER")));
        // Row 2 renamed to pmip1 collides with row 1's PMIP1, which also shows the key ignores
        // case.
        assertEquals("REFERENCE_DUPLICATE", refusal(row(2, "PMIP2,", "pmip1,")));
        // subList(0, 61) drops the last row, PMIM7, leaving 60 objects.
        assertEquals("INVENTORY_COUNT_NOT_61", refusal(rows -> rows.subList(0, 61)));
        // Row 56 is PMIM2; a module owned by PMIAGENT is refused.
        assertEquals("MODULE_PROPERTIES_DIFFERS", refusal(row(56, "PMIQRY", "PMIAGENT")));
        // Row 12 is PMIP12, the first PMIQRY program, so PMIAGENT would own 12 programs instead of
        // 11.
        assertEquals("CODE_OR_OWNER_COUNTS_DIFFER", refusal(row(12, "PMIQRY", "PMIAGENT")));
        // Row 3 (PMIP3) moved to another library is refused.
        assertEquals("SAVED_SCOPE_DIFFERS", refusal(row(3, "PMIPF26", "QGPL")));
        // Row 3 recast as *FILE is refused as not a code object.
        assertEquals("NONCODE_OBJECT", refusal(row(3, "*PGM", "*FILE")));
        // Row 20 (PMIP20) switched from RPGLE to CLLE still parses on its own; only matching it
        // against the untouched reference refuses it.
        Map<NativeMediaAudit.ObjectKey, NativeMediaAudit.ObjectDetail> saved = NativeMediaAudit.csv(reference(row(20, ",RPGLE,", ",CLLE,")));
        assertEquals("SAVF_OBJECT_NAME_OWNER_OR_ATTRIBUTE_DIFFERS",
                assertThrows(IllegalStateException.class, () -> NativeMediaAudit.match(objects, saved)).getMessage());
    }
}
