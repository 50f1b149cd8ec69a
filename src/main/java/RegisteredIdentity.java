/*
 * Builds the full identity for a poll or result call by combining a small stored public config
 * with runtime values from the local agent config. merge checks that the stored keys form exactly
 * the expected set and agree with the runtime LPAR and endpoint. It then returns a new Properties
 * with the runtime secret added, leaving the stored object unchanged.
 */
import java.util.Properties;

public final class RegisteredIdentity {
    private RegisteredIdentity() {}
    static void need(boolean condition, String code) {
        if (!condition) throw new SecurityException(code);
    }
    static Properties merge(Properties stored, String operation, String runtimeLpar,
                            String runtimeSecret, String runtimeEndpoint) {
        need("poll".equals(operation) || "result".equals(operation),
            "UNSUPPORTED_OPERATION");
        String endpointKey = "poll".equals(operation) ? "poll_url" : "result_url";
        // Together with the required-key checks, this count means a result config holds exactly
        // result_url and lpar_id, and a poll config exactly poll_url, lpar_id and trust_key.
        int expected = "poll".equals(operation) ? 3 : 2;
        need(stored.size() == expected, "PUBLIC_CONFIG_SCHEMA");
        need(stored.getProperty(endpointKey) != null
                && stored.getProperty("lpar_id") != null,
            "MISSING_PUBLIC_CONFIG");
        need(runtimeLpar != null && runtimeLpar.matches("[A-Za-z0-9_-]{1,128}")
                && runtimeLpar.equals(stored.getProperty("lpar_id")),
            "REGISTERED_LPAR_MISMATCH");
        // The secret comes only from the runtime config; the size check leaves no room for a
        // stored machine_secret.
        need(runtimeSecret != null && runtimeSecret.matches("[-_A-Za-z0-9]{20,256}"),
            "INVALID_REGISTERED_CREDENTIAL");
        need(runtimeEndpoint != null && runtimeEndpoint.equals(stored.getProperty(endpointKey)),
            "REGISTERED_ENDPOINT_MISMATCH");
        if ("poll".equals(operation)) {
            need(stored.getProperty("trust_key") != null
                    && stored.getProperty("trust_key").startsWith(
                        "/QIBM/UserData/RenroNor/PMIUPD/CloudChannel-Recovery/"),
                "TRUST_PATH_MISMATCH");
        }
        Properties completed = new Properties();
        completed.putAll(stored);
        completed.setProperty("machine_secret", runtimeSecret);
        return completed;
    }
    /**
     * The endpoint compared depends on the operation: the release endpoint for poll and the
     * integrity endpoint for result.
     */
    public static Properties load(Properties stored, String operation) throws Exception {
        PMIUPDAgentConfig runtime = PMIUPDAgentConfig.loadLocal();
        return merge(stored, operation, runtime.lparId, runtime.machineSecret,
            "poll".equals(operation) ? runtime.releaseEndpoint
                                     : runtime.integrityEndpoint);
    }
}
