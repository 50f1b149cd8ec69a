/*
 * Runs the cloud recovery client once and records its outcome in a new file named cloud inside a
 * per-run health directory under /tmp. The destination is checked before any network work, the
 * report is written on success and failure alike, and a failure writes a FAILED_CLOSED report and
 * exits with status 2.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class PMICloudRecoveryNative {
    public static void main(String[] args) throws Exception {
        if (args.length != 1)
            throw new IllegalArgumentException("EXPECTED_RESULT_FILE");
        Path requestedPath = Paths.get(args[0]);
        Path resultPath = requestedPath.toAbsolutePath().normalize();
        Path parent = resultPath.getParent();
        // Checked after normalizing, so the file must be named cloud and its resolved parent must
        // match the health directory pattern.
        if (parent == null || !resultPath.getFileName().toString().equals("cloud")
                || !parent.toString().matches("/tmp/pmi175-health-[0-9]{1,12}-[0-9]{8,14}"))
            throw new IllegalArgumentException("INVALID_RESULT_DESTINATION");
        if (!Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(parent))
            throw new IllegalArgumentException("INVALID_RESULT_DIRECTORY");
        if (Files.exists(requestedPath, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("RESULT_EXISTS");
        String output;
        // Stays CONFIG_LOAD only if loading the config fails, which decides below whether the
        // stage comes from here or from the client's phase.
        String classifiedStage = "CONFIG_LOAD";
        try {
            PMIUPDAgentConfig config = PMIUPDAgentConfig.loadLocal();
            classifiedStage = "CLOUD_REQUEST";
            PMICloudRecoveryClient.run(config.integrityEndpoint, config.lparId, config.machineSecret);
            output = "PMI_NATIVE_CLOUD=COMPLETED_FRESH\nPMI_RECOVERY_FINALIZATION=DISABLED\n";
        } catch (Throwable error) {
            String type = error.getClass().getSimpleName();
            String code = "UNCLASSIFIED";
            String message = error.getMessage();
            // The message is copied into the report only when it has one of the coded shapes;
            // anything else, or a null message, is written as UNCLASSIFIED.
            if (message != null) {
                if (message.matches("(HTTP|STATUS_HTTP)_[0-9]{3}(_EXPECTED_[0-9]{3})?"))
                    code = message;
                else if (message.matches("(MISSING|DUPLICATE)_[A-Za-z0-9_]{1,40}"))
                    code = message;
                else if (message.matches("[A-Z][A-Z0-9_]{1,60}"))
                    code = message;
            }
            String stage = "CONFIG_LOAD".equals(classifiedStage)
                    ? classifiedStage : PMICloudRecoveryClient.phase;
            output = "PMI_NATIVE_CLOUD=FAILED_CLOSED\nPMI_FAILURE_STAGE=" + stage
                    + "\nPMI_FAILURE_TYPE=" + type
                    + "\nPMI_FAILURE_CODE=" + code
                    + "\nPMI_RECOVERY_FINALIZATION=DISABLED\n";
            System.err.println("PMI_NATIVE_CLOUD_FAILURE_TYPE=" + type);
        }
        // CREATE_NEW makes the write fail if the file appeared after the earlier existence check.
        Files.write(requestedPath, output.getBytes(StandardCharsets.US_ASCII),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        if (output.contains("FAILED_CLOSED"))
            System.exit(2);
    }
}
