/*
 * Runs an intended failing-candidate apply in the pinned development recovery root and confirms
 * that the supervisor rolled it back. execute refuses unless the root string equals ROOT, three
 * approval variables hold their exact values, and the LPAR and trust key match the supervisor's
 * environment variables. It then needs no recovery journal, a staged and adopted release, and a
 * verified transaction sequence above the last admitted one. It runs the supervisor through Invoke
 * and returns only if the journal then reads RESTORED_HEALTHY. main wires Invoke to
 * NativeServiceCycle.javaRun and exits with status 22 on any failure.
 */
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class DevActivationGate {
    static final String ROOT = "/QIBM/UserData/RenroNor/PMIUPD/CloudChannel-Recovery";
    static final String APPROVAL = "PMI199-DEV-FAILED-CANDIDATE-EXPLICIT";
    @FunctionalInterface interface Invoke { int run(String... arguments) throws Exception; }
    private DevActivationGate() { }
    static void require(boolean condition, String code) { if (!condition) throw new SecurityException(code); }
    static String execute(Path root, Path trustKey, String lpar, Map<String,String> environment, Invoke invoke) throws Exception {
        // An exact string match, so the same directory given as a different path string is
        // refused.
        require(ROOT.equals(root.toString()), "NOT_PINNED_DEV_ROOT");
        require(APPROVAL.equals(environment.get("PMI199_FAILURE_TEST_APPROVAL")), "NO_FAILURE_TEST_APPROVAL");
        require("PMI195-DEV-EXPLICIT-RECOVERY-ONLY".equals(environment.get("PMI195_RECOVERY_APPROVAL")), "NO_RECOVERY_APPROVAL");
        require("PMI195-DEV-EXPLICIT-RECOVERY-ONLY".equals(environment.get("PMI195_DEV_SCOPE")), "NO_DEV_SCOPE");
        require(lpar != null && lpar.equals(environment.get("PMIUPD_LPAR_ID")), "LPAR_MISMATCH");
        require(trustKey.toString().equals(environment.get("PMIUPD_TRUST_KEY_PATH")), "TRUST_MISMATCH");
        require(Files.isRegularFile(trustKey, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(trustKey), "UNSAFE_TRUST");
        require("ABSENT".equals(CloudPollCycle.journal(root)), "RECOVERY_ALREADY_IN_PROGRESS");
        Path ready=root.resolve("ready-release");
        require(Files.isDirectory(ready, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(ready), "NO_SIGNED_STAGED_RELEASE");
        // release.manifest in the root marks a release that has already been adopted, not just
        // staged.
        require(Files.isRegularFile(root.resolve("release.manifest"), LinkOption.NOFOLLOW_LINKS), "RELEASE_NOT_ADOPTED");
        long recovery = RecoveryTransactionAdmission.readSequence(root.resolve("last-admitted-sequence"));
        long transaction = RecoveryTransactionAdmission.verify(root, trustKey, lpar, recovery, System.currentTimeMillis());
        // The verified sequence must be above the last admitted one; with 7 admitted, 8 or more
        // passes.
        require(transaction > recovery, "RELEASE_REPLAY");
        // The supervisor's exit code must be 0; the journal check below then confirms that the
        // rollback ended healthy.
        require(invoke.run("RecoverySupervisor", "apply-failing-candidate", root.toString(), "--live") == 0, "SUPERVISOR_TRANSACTION_FAILED");
        require("RESTORED_HEALTHY".equals(CloudPollCycle.journal(root)), "ROLLBACK_NOT_HEALTHY");
        return "DEV_FAILURE_INJECTION_ROLLED_BACK";
    }

    /**
     * Takes ROOT; the trust key and LPAR are the supervisor's own variables in this process's
     * environment. The supervisor runs in a child JVM on this JVM's class path.
     */
    public static void main(String[] args) {
        try {
            require(args.length == 1, "USAGE_ROOT");
            Map<String, String> environment = System.getenv();
            Path classpath = Paths.get(System.getProperty("java.class.path"));
            // With no PMIUPD_TRUST_KEY_PATH the key path is empty and the environment lookup
            // returns null, so execute fails with TRUST_MISMATCH.
            String outcome = execute(Paths.get(args[0]), Paths.get(environment.getOrDefault("PMIUPD_TRUST_KEY_PATH", "")),
                    environment.get("PMIUPD_LPAR_ID"), environment, arguments -> NativeServiceCycle.javaRun(classpath, environment, arguments));
            System.out.println("PMI_DEV_ACTIVATION_GATE=" + outcome);
        } catch (Exception exception) {
            System.err.println("PMI_DEV_ACTIVATION_GATE=FAILED:" + exception.getMessage());
            // A fixed nonzero exit status lets the calling script detect failure.
            System.exit(22);
        }
    }
}
