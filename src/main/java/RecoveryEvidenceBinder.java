/*
 * Binds a health-evidence file to a manifest and a command before producing a result record. The
 * manifest must carry the expected sequence, and the command must name that sequence and the
 * manifest's SHA value. The evidence must repeat the command's id and sequence, report
 * LIVE_HEALTH_EVIDENCE_PASS and list two fixed coordinator hashes. Any mismatch throws
 * SecurityException; success returns the record text.
 */
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

public final class RecoveryEvidenceBinder {
    private RecoveryEvidenceBinder() {
    }

    static String bind(Path manifestPath, Path commandPath, Path evidencePath,
                       long expectedSequence) throws Exception {
        Properties manifest = SignedReleaseGate.load(manifestPath);
        // The sequence must match character for character, so for expectedSequence 7 a stored "07"
        // fails.
        if (!Long.toString(expectedSequence).equals(manifest.getProperty("sequence"))) {
            throw new SecurityException("SEQUENCE_MISMATCH");
        }

        Properties command = SignedReleaseGate.load(commandPath);
        // Comparing the whole key set rejects both missing and extra keys, which is why the
        // sequence and manifestSha256 lookups below cannot return null.
        if (!command.stringPropertyNames().equals(new HashSet<>(Arrays.asList(
                "commandId", "sequence", "manifestSha256")))) {
            throw new SecurityException("COMMAND_SCHEMA");
        }
        String commandId = command.getProperty("commandId");
        if (commandId == null || !commandId.matches("[A-Za-z0-9_-]{1,128}")
                || !command.getProperty("sequence").equals(Long.toString(expectedSequence))
                || !command.getProperty("manifestSha256").equals(SignedReleaseGate.sha(manifestPath))) {
            throw new SecurityException("COMMAND_NOT_BOUND");
        }

        if (!Files.isRegularFile(evidencePath, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(evidencePath)
                || Files.size(evidencePath) < 1
                || Files.size(evidencePath) > 65536) {
            throw new SecurityException("UNSAFE_EVIDENCE");
        }
        Properties evidence = SignedReleaseGate.load(evidencePath);
        if (!evidence.stringPropertyNames().equals(new HashSet<>(Arrays.asList(
                "commandId", "sequence", "result", "coordinator0Sha256", "coordinator1Sha256")))) {
            throw new SecurityException("EVIDENCE_SCHEMA");
        }
        if (!commandId.equals(evidence.getProperty("commandId"))
                || !Long.toString(expectedSequence).equals(evidence.getProperty("sequence"))
                || !"LIVE_HEALTH_EVIDENCE_PASS".equals(evidence.getProperty("result"))) {
            throw new SecurityException("HEALTH_NOT_BOUND");
        }
        // These are the same values as PMIUPDRecoveryHandoff.HASHES, in the same order.
        String old0 = "1422c4aa98460076bb205f60cb781af249c94434f98657383bcb1d96f8a12f5f";
        String old1 = "5736dbcf7d825abc575d21875571fd7604681c1ae204d7e2cb5d4e12bfa74c53";
        if (!old0.equals(evidence.getProperty("coordinator0Sha256"))
                || !old1.equals(evidence.getProperty("coordinator1Sha256"))) {
            throw new SecurityException("HEALTH_WRONG_CODE");
        }

        // Every line of the record ends in a newline, including the last.
        return "schema=PMIUPD_RESULT_V1\n"
                + "sequence=" + expectedSequence + "\n"
                + "manifestSha256=" + SignedReleaseGate.sha(manifestPath) + "\n"
                + "commandId=" + commandId + "\n"
                + "outcome=ROLLED_BACK_HEALTHY\n"
                + "recoveryState=RESTORED_HEALTHY\n"
                + "evidenceSha256=" + SignedReleaseGate.sha(evidencePath) + "\n";
    }
}
