/*
 * Reads the registered row CFG_ID=1 of PMIAGENT.PMICFG through com.renronor.collector.Main.local
 * and turns it into the agent identity and two cloud endpoints. loadLocal validates the row and
 * derives the base URL, and the private constructor only appends the route names, so loadLocal is
 * the only way to build an instance.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The agent's local registered configuration: the identity and the cloud base URL of the
 * PMIAGENT.PMICFG row CFG_ID=1, read over the local database.
 */
public final class PMIUPDAgentConfig {
    final String releaseEndpoint, integrityEndpoint, lparId, machineSecret;

    private PMIUPDAgentConfig(String base, String lparId, String machineSecret) {
        this.releaseEndpoint = base + "release";
        this.integrityEndpoint = base + "integrity";
        this.lparId = lparId;
        this.machineSecret = machineSecret;
    }

    /** The base URL is the registered HEARTBEAT_URL less its last segment. */
    static PMIUPDAgentConfig loadLocal() throws Exception {
        try (Connection c = com.renronor.collector.Main.local();
             PreparedStatement p = c.prepareStatement(
                 "SELECT LPAR_ID, MACHINE_SECRET, HEARTBEAT_URL FROM PMIAGENT.PMICFG WHERE CFG_ID=1");
             ResultSet r = p.executeQuery()) {
            if (!r.next()) throw new IllegalStateException("REGISTERED_CONFIG_MISSING");
            // Null columns become empty strings. A missing identity then fails with
            // REGISTERED_IDENTITY_EMPTY, and a missing URL fails the endpoint check below.
            String lpar = r.getString(1) == null ? "" : r.getString(1).trim();
            String secret = r.getString(2) == null ? "" : r.getString(2).trim();
            String heartbeat = r.getString(3) == null ? "" : r.getString(3).trim();
            if (lpar.isEmpty() || secret.isEmpty()) throw new IllegalStateException("REGISTERED_IDENTITY_EMPTY");
            // The URL needs a host and a last segment after it, as in https://host/heartbeat.
            int slash = heartbeat.lastIndexOf('/');
            if (!heartbeat.startsWith("https://") || slash < "https://".length() || slash == heartbeat.length() - 1)
                throw new IllegalStateException("REGISTERED_ENDPOINT_INVALID");
            return new PMIUPDAgentConfig(heartbeat.substring(0, slash + 1), lpar, secret);
        }
    }
}
