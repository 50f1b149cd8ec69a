/*
 * Gates coordinator startup for the approved channel root. Once the root matches,
 * PMIUPDRecoveryGate runs a preflight on the root and its "-Recovery" sibling. A present
 * activation journal then exits with status 21; otherwise the coordinator's main is invoked
 * reflectively unless verify-only is set.
 */
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

public final class PMIUPDStartupGuard {
    private static final String ROOT = "/QIBM/UserData/RenroNor/PMIUPD/CloudChannel";

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) throw new IllegalArgumentException("ROOT_REQUIRED");
        String root = arguments[0];
        if (!root.equals(System.getProperty("pmi.test.liveRoot", ROOT))) {
            throw new SecurityException("ROOT_NOT_APPROVED");
        }
        PMIUPDRecoveryGate.main(new String[] { "preflight", root, root + "-Recovery" });
        if (Files.exists(Paths.get(root, "activation-journal"), LinkOption.NOFOLLOW_LINKS)) {
            System.err.println("PMIUPD_STARTUP=BLOCKED_PENDING_RECOVERY");
            // Status 21 separates a pending recovery from other failures, which surface as
            // exceptions.
            System.exit(21);
        }
        if (Boolean.getBoolean("pmi.test.verifyOnly")) {
            System.out.println("PMIUPD_STARTUP=VALIDATION_PASS_NO_COORDINATOR_STARTED");
            return;
        }
        // The coordinator is loaded reflectively; its own exceptions are rethrown unwrapped.
        try {
            Class.forName("PMIUPDCoordinator").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] { root });
        } catch (InvocationTargetException error) {
            // A cause that is neither an Exception nor an Error, including null, leads to the
            // wrapper itself being rethrown.
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw error;
        }
    }
}
