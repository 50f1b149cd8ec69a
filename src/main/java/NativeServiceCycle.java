/*
 * Runs one guarded service cycle for a recovery root. main verifies the running user and builds a
 * child environment from the poll config. Then, inside NativeCycleLock.execute, run checks the
 * paths, passes the startup gate, and either delivers a restored recovery result or performs one
 * cloud poll. run reaches each phase only through its Command, which main binds to inProcessRun.
 * That method runs the startup gate and the poll in this JVM and sends each RecoverySupervisor
 * step to a child java process through javaRun. Failed checks throw SecurityException with a short
 * code, which main prints before exiting with status 22.
 */
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class NativeServiceCycle {
    /**
     * Runs one named phase with its arguments and returns its exit status; run treats only 0 as
     * success.
     */
    interface Command {
        int execute(String... arguments) throws Exception;
    }

    /**
     * Turns a failed check into a SecurityException whose message is the given code, so callers
     * report fixed codes rather than free text.
     */
    private static void require(boolean condition, String code)
    {
        if (!condition) {
            throw new SecurityException(code);
        }
    }

    /**
     * Reads the recovery journal state for root; run compares it only with RESTORED_HEALTHY and
     * ABSENT.
     */
    static String phase(Path root) throws Exception
    {
        return CloudPollCycle.journal(root);
    }

    /**
     * Returns a status string naming how the cycle ended, or throws on the first failed check. The
     * order matters: the startup gate must pass before the journal is read, and a staged release
     * without ready-release stops the cycle before any poll. For example, journal ABSENT, a
     * candidate entry present and no ready-release returns STAGED_RELEASE_PENDING_TRANSACTION
     * without running CloudPollCycle.
     */
    static String run(
        Path root,
        Path config,
        Path trustKey,
        Path serviceClasses,
        String user,
        Command command
    ) throws Exception {
        // The user name is compared case-insensitively, so any letter case of the required service
        // user passes.
        require("PMIAGENT".equalsIgnoreCase(user), "SERVICE_OWNER_REQUIRED");
        // Each path must exist as the expected kind of entry when checked without following links,
        // and must not itself be a symbolic link.
        require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(root), "UNSAFE_ROOT");
        require(Files.isRegularFile(config, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(config), "UNSAFE_CONFIG");
        require(Files.isRegularFile(trustKey, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(trustKey), "UNSAFE_TRUST");
        require(Files.isDirectory(serviceClasses, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isSymbolicLink(serviceClasses), "UNSAFE_CLASSPATH");

        String classpath = serviceClasses.toString();
        String rootText = root.toString();
        // The startup gate gets the root and class directory; any nonzero status, including 20 for
        // a blocked gate, aborts the cycle.
        require(command.execute("RecoveryStartupGate", rootText, classpath) == 0,
            "STARTUP_RECOVERY_NOT_VERIFIED");

        String phase = phase(root);
        // A restored, healthy recovery takes priority: its result is delivered and no poll runs in
        // this cycle.
        if ("RESTORED_HEALTHY".equals(phase)) {
            require(command.execute("RecoverySupervisor", "deliver-result", rootText,
                "--live") == 0, "CLOUD_ACK_RETRY_REQUIRED");
            return "RECOVERY_RESULT_DELIVERED";
        }
        // Any journal state other than the two handled ones blocks polling.
        require("ABSENT".equals(phase), "RECOVERY_STATE_BLOCKS_POLL");
        Path ready = root.resolve("ready-release");
        // Recorded before the poll so an existing ready-release can be validated, and so a staged
        // candidate only continues to the poll when ready-release already exists.
        boolean hadReady = Files.exists(ready, LinkOption.NOFOLLOW_LINKS);
        if (hadReady) {
            require(Files.isDirectory(ready, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(ready), "UNSAFE_READY_RELEASE");
        }
        // Either a candidate entry or a release manifest counts as a staged release.
        boolean hasCandidate = Files.exists(root.resolve("candidate"),
            LinkOption.NOFOLLOW_LINKS) ||
            Files.exists(root.resolve("release.manifest"), LinkOption.NOFOLLOW_LINKS);
        if (hasCandidate && !hadReady) {
            return "STAGED_RELEASE_PENDING_TRANSACTION";
        }
        require(command.execute("CloudPollCycle", config.toString(), rootText,
            trustKey.toString()) == 0, "POLL_ADOPTION_FAILED");
        // ready-release is checked again after the poll: present means a staged release was
        // resumed, absent means the poll ended with nothing staged; neither outcome activates
        // anything.
        return Files.exists(ready, LinkOption.NOFOLLOW_LINKS) ?
            "STAGED_RELEASE_RESUMED_NO_ACTIVATION" : "POLL_COMPLETED_NO_ACTIVATION";
    }

    static String readOwner() throws Exception
    {
        // A missing user.name property becomes the empty string, which fails the owner check.
        String user = System.getProperty("user.name", "");
        require("PMIAGENT".equalsIgnoreCase(user), "SERVICE_OWNER_REQUIRED");
        System.err.println("PMI_OWNER=JVM_SERVICE_IDENTITY_VERIFIED");
        return user;
    }

    /**
     * Builds the two variables each child java process receives. lpar_id must be 1 to 128 letters,
     * digits, underscores or hyphens, and the trust key argument must resolve to the same
     * absolute, normalized path as the config's trust_key entry; that normalized form is what gets
     * stored.
     */
    static Map<String, String> supervisorEnvironment(
        Properties cloudConfig,
        Path trustKey
    ) throws Exception {
        String lparId = cloudConfig.getProperty("lpar_id");
        require(lparId != null && lparId.matches("[A-Za-z0-9_-]{1,128}"),
            "INVALID_LPAR");
        require(trustKey.toAbsolutePath().normalize().equals(
            Paths.get(cloudConfig.getProperty("trust_key")).toAbsolutePath()
                .normalize()), "TRUST_KEY_MISMATCH");
        HashMap<String, String> environment = new HashMap<String, String>();
        environment.put("PMIUPD_LPAR_ID", lparId);
        environment.put("PMIUPD_TRUST_KEY_PATH",
            trustKey.toAbsolutePath().normalize().toString());
        return environment;
    }

    /**
     * Dispatches on the phase name. RecoverySupervisor always runs as a child process, the
     * other two approved phases run in this JVM, and any other name throws.
     */
    static int inProcessRun(
        Path serviceClasses,
        Map<String, String> supervisorEnvironment,
        String... arguments
    ) throws Exception {
        require(arguments.length > 0, "MISSING_PHASE");
        String phase = arguments[0];
        if ("RecoverySupervisor".equals(phase)) {
            return javaRun(serviceClasses, supervisorEnvironment, arguments);
        }
        if ("RecoveryStartupGate".equals(phase)) {
            // Expects the phase name, root and class directory; the class directory is not read
            // here because the gate runs in this JVM.
            require(arguments.length == 3, "STARTUP_ARGUMENTS");
            System.err.println("PMI_PHASE_BEGIN=RecoveryStartupGate:IN_JVM");
            Path root = Paths.get(arguments[1]);
            // The gate is handed a callback that, when invoked, runs a RecoverySupervisor recover
            // child for the same root with the supervisor environment.
            RecoveryStartupGate.Decision decision = RecoveryStartupGate.inspect(
                root,
                () -> javaRun(serviceClasses, supervisorEnvironment,
                    "RecoverySupervisor", "recover", root.toString(),
                    "--live")
            );
            System.out.println("PMI_STARTUP_GATE=" + (decision.mayStart
                ? "PASS" : "BLOCKED") + ":" + decision.reason);
            System.err.println("PMI_PHASE_END=RecoveryStartupGate:" +
                (decision.mayStart ? "PASS" : "BLOCKED"));
            // A blocked gate yields 20, which run reports as STARTUP_RECOVERY_NOT_VERIFIED.
            return decision.mayStart ? 0 : 20;
        }
        if ("CloudPollCycle".equals(phase)) {
            require(arguments.length == 4, "POLL_ARGUMENTS");
            System.err.println("PMI_PHASE_BEGIN=CloudPollCycle:IN_JVM");
            Path configPath = Paths.get(arguments[1]);
            Path rootPath = Paths.get(arguments[2]);
            Path trustKeyPath = Paths.get(arguments[3]);
            Properties poll = CloudReleasePoller.config(configPath);
            // The config is reloaded here, so its trust_key is compared again with the key
            // argument.
            require(trustKeyPath.toAbsolutePath().normalize().equals(
                Paths.get(poll.getProperty("trust_key")).toAbsolutePath()
                    .normalize()), "TRUST_KEY_MISMATCH");
            require(Files.isRegularFile(trustKeyPath,
                LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(trustKeyPath),
                "UNSAFE_TRUST_KEY");
            String lparId = poll.getProperty("lpar_id");
            // Ties this poll to the environment given to children: lpar_id must equal
            // PMIUPD_LPAR_ID, and the key argument text must equal the stored absolute normalized
            // path, so a relative key path fails here even when it names the same file.
            require(lparId.equals(supervisorEnvironment.get("PMIUPD_LPAR_ID")) &&
                trustKeyPath.toString().equals(
                    supervisorEnvironment.get("PMIUPD_TRUST_KEY_PATH")),
                "SUPERVISOR_IDENTITY_MISMATCH");
            CloudPollCycle.cycle(
                configPath,
                rootPath,
                trustKeyPath,
                lparId,
                (directory, out) -> {
                    CloudReleasePoller.main(new String[]{
                        directory.toString(), out.toString()});
                },
                (recoveryRoot, key, lpar) -> {
                    // The admitted sequence is read before adoption so verify can be required to
                    // report a larger one afterwards; a child exit of 0 alone is not accepted. For
                    // example, admitted 7 and verified 7 fails with ADOPTION_RESULT_NOT_VERIFIED,
                    // while verified 8 passes.
                    long admitted = RecoveryTransactionAdmission.readSequence(
                        recoveryRoot.resolve("last-admitted-sequence"));
                    int adopted = javaRun(serviceClasses, supervisorEnvironment,
                        "RecoverySupervisor", "adopt-release", recoveryRoot.toString(),
                        "--live");
                    require(adopted == 0, "ADOPTION_FAILED");
                    long verified = RecoveryTransactionAdmission.verify(
                        recoveryRoot, key, lpar, admitted,
                        System.currentTimeMillis());
                    require(verified > admitted, "ADOPTION_RESULT_NOT_VERIFIED");
                }
            );
            System.err.println("PMI_PHASE_END=CloudPollCycle:PASS");
            return 0;
        }
        throw new SecurityException("UNAPPROVED_IN_PROCESS_PHASE");
    }

    static int javaRun(
        Path serviceClasses,
        Map<String, String> supervisorEnvironment,
        String... arguments
    ) throws Exception {
        // Launches java found on the process search path, with the service classes directory as
        // the only class path entry, followed by the phase class and its arguments.
        ArrayList<String> command = new ArrayList<String>();
        command.add("java");
        command.add("-cp");
        command.add(serviceClasses.toString());
        for (String argument : arguments) {
            command.add(argument);
        }
        String phase = arguments.length == 0 ? "INVALID" : arguments[0];
        // Only the three known phase classes may be launched; an empty argument list maps to
        // INVALID and fails here, before anything starts.
        require("RecoveryStartupGate".equals(phase) ||
            "RecoverySupervisor".equals(phase) ||
            "CloudPollCycle".equals(phase), "UNAPPROVED_CHILD_CLASS");
        System.err.println("PMI_CHILD_BEGIN=" + phase);
        // The child shares this process's standard streams and gets the current environment plus
        // the supervisor variables, which replace any inherited ones of the same name.
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        builder.environment().putAll(supervisorEnvironment);
        Process process = builder.start();
        // A child still running after 300 seconds is killed forcibly and reported as status 124,
        // which callers treat as failure.
        if (!process.waitFor(300L, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            System.err.println("PMI_CHILD_END=" + phase + ":TIMEOUT");
            return 124;
        }
        int result = process.exitValue();
        System.err.println("PMI_CHILD_END=" + phase + ":EXIT_" + result);
        return result;
    }

    public static void main(String[] args)
    {
        try {
            // With no arguments, a fixed installation directory supplies the root, and the config,
            // trust key and class directory inside it.
            if (args.length == 0) {
                String base = "/QIBM/UserData/RenroNor/PMIUPD/CloudChannel-Recovery";
                args = new String[]{
                    base,
                    base + "/cloud-poll.properties",
                    base + "/trusted-release.pem",
                    base + "/service-classes"
                };
            }
            require(args.length == 4, "USAGE_ROOT_CONFIG_TRUST_CLASSPATH");
            Path root = Paths.get(args[0]);
            Path config = Paths.get(args[1]);
            Path trustKey = Paths.get(args[2]);
            Path serviceClasses = Paths.get(args[3]);
            String user = readOwner();
            require("PMIAGENT".equalsIgnoreCase(user), "SERVICE_OWNER_REQUIRED");
            // The supervisor environment is built and validated before NativeCycleLock.execute is
            // called, so a bad config fails first.
            Map<String, String> supervisorEnvironment =
                supervisorEnvironment(CloudReleasePoller.config(config), trustKey);
            // The whole cycle runs inside NativeCycleLock.execute for root, and each phase run
            // asks for goes through inProcessRun with the environment built above.
            String result = NativeCycleLock.execute(root, () -> run(
                root,
                config,
                trustKey,
                serviceClasses,
                user,
                arguments -> inProcessRun(serviceClasses,
                    supervisorEnvironment, arguments)
            ));
            System.out.println("PMI_NATIVE_SERVICE_CYCLE=" + result);
        } catch (Exception exception) {
            System.err.println("PMI_NATIVE_SERVICE_CYCLE=FAILED:" +
                exception.getMessage());
            System.exit(22);
        }
    }
}
