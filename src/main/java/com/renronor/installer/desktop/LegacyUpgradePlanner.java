/*
 * Builds a read-only upgrade plan for a server where the product library is already installed.
 * plan sorts the observed code objects against a candidate manifest taken from
 * NativeHealth.BASELINE: objects to replace, objects to add, unknown extras to protect, and owner
 * differences. It also lists database files to preserve and collects blockers from the discovery
 * query statuses. Plan.json renders the result with hand-built JSON helpers, and mutation is
 * always reported as not authorized.
 */
package com.renronor.installer.desktop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class LegacyUpgradePlanner {
    private LegacyUpgradePlanner() {}

    /**
     * The map is keyed "name|type" to the expected owner and is built once, when this class
     * initializes.
     */
    static final Map<String, String> CANDIDATE = candidate();

    static Map<String, String> candidate() {
        Map<String, String> candidate = new LinkedHashMap<>();
        for (String row : NativeHealth.BASELINE) {
            String[] parts = row.split("\\|", -1);
            candidate.put(parts[0] + "|" + parts[1], parts[2]);
        }
        // Duplicate name|type rows would collapse into one key and drop the size below 61. This
        // check fails class initialization instead of letting a plan use a short manifest.
        if (candidate.size() != 61) {
            throw new IllegalStateException("CANDIDATE_MANIFEST_COUNT_INVALID");
        }
        return Collections.unmodifiableMap(candidate);
    }

    public static final class Plan {
        public final String classification;
        public final String nextStep;
        public final List<String> candidateReplace;
        public final List<String> candidateAdd;
        public final List<String> protectedExtra;
        public final List<String> protectedFiles;
        public final List<String> blockers;
        public final Map<String, String> differingOwners;

        Plan(String classification, String nextStep, List<String> replace, List<String> add,
             List<String> extra, List<String> files, Map<String, String> differingOwners,
             List<String> blockers) {
            this.classification = classification;
            this.nextStep = nextStep;
            this.candidateReplace = replace;
            this.candidateAdd = add;
            this.protectedExtra = extra;
            this.protectedFiles = files;
            this.differingOwners = differingOwners;
            this.blockers = blockers;
        }

        /** Constant native-mutation boundary for the readiness planner. */
        public boolean mutationAuthorized() {
            return false;
        }

        /**
         * readOnly, mutationAuthorized and candidateReleaseSigned are fixed literals.
         * protectedExtra and protectedFiles are written under the keys protectedUnknownCode and
         * preserveDatabaseFiles.
         */
        public String json() {
            return "{\"classification\":" + q(classification)
                + ",\"nextStep\":" + q(nextStep)
                + ",\"readOnly\":true,\"mutationAuthorized\":false"
                + ",\"candidateReleaseSigned\":false"
                + ",\"candidateReplace\":" + list(candidateReplace)
                + ",\"candidateAdd\":" + list(candidateAdd)
                + ",\"protectedUnknownCode\":" + list(protectedExtra)
                + ",\"preserveDatabaseFiles\":" + list(protectedFiles)
                + ",\"candidateOwnerDifferences\":" + map(differingOwners)
                + ",\"blockers\":" + list(blockers) + "}";
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
     * again.
     */
    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String list(Collection<String> values) {
        StringBuilder b = new StringBuilder("[");
        for (String value : values) {
            // A length above one means an element already follows the opening bracket, so a comma
            // goes first. Two values give ["A","B"], and an empty collection gives [].
            if (b.length() > 1) {
                b.append(',');
            }
            b.append(q(value));
        }
        return b.append(']').toString();
    }

    static String map(Map<String, String> values) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (b.length() > 1) {
                b.append(',');
            }
            b.append(q(value.getKey())).append(':').append(q(value.getValue()));
        }
        return b.append('}').toString();
    }

    /**
     * discovery must be non-null, because its fields are read without checks.
     */
    public static Plan plan(NativeDiscovery.Result discovery) {
        List<String> replace = new ArrayList<>();
        List<String> add = new ArrayList<>();
        List<String> extra = new ArrayList<>();
        List<String> files = new ArrayList<>();
        List<String> blockers = new ArrayList<>();
        // A TreeMap keeps the owner differences ordered by key, which gives a stable order in the
        // JSON output.
        Map<String, String> owners = new TreeMap<>();
        boolean exists = Boolean.TRUE.equals(discovery.paths.get("/QSYS.LIB/PMIAGENT.LIB"));
        // Without a confirmed existing library there is nothing to upgrade. The plan returns early
        // with empty lists and this single blocker.
        if (!"ASSESSED_READ_ONLY".equals(discovery.status) || !exists) {
            blockers.add("INSTALLED_LIBRARY_NOT_VERIFIED");
            return new Plan("NOT_ASSESSED", "ASSESS_READ_ONLY", replace, add, extra, files,
                owners, blockers);
        }
        if (discovery.health == null || !discovery.health.objectQueryOk) {
            blockers.add("CODE_CENSUS_UNAVAILABLE");
        } else {
            // Each manifest entry lands in exactly one list: add if it was not observed, replace
            // if it was. A replaced object whose observed owner differs from the manifest owner is
            // also recorded under that observed owner.
            for (Map.Entry<String, String> candidateObject : CANDIDATE.entrySet()) {
                String owner = discovery.codeObjects.get(candidateObject.getKey());
                if (owner == null) {
                    add.add(candidateObject.getKey());
                } else {
                    replace.add(candidateObject.getKey());
                    if (!owner.equals(candidateObject.getValue())) {
                        owners.put(candidateObject.getKey(), owner);
                    }
                }
            }
            // Objects outside the candidate manifest are reported as protected unknown code.
            for (String object : discovery.codeObjects.keySet()) {
                if (!CANDIDATE.containsKey(object)) {
                    extra.add(object);
                }
            }
        }
        if (!"OK".equals(discovery.fileQueryStatus)) {
            blockers.add("DATABASE_FILE_CENSUS_UNAVAILABLE");
        } else {
            // Database files are listed for preservation whenever the query succeeded. If the
            // census was truncated, they are still listed and a blocker records the truncation.
            files.addAll(discovery.databaseFiles.keySet());
            if (discovery.fileCensusTruncated) {
                blockers.add("DATABASE_FILE_CENSUS_TRUNCATED");
            }
        }
        if (!"OK".equals(discovery.profileQueryStatus)) {
            blockers.add("SERVICE_PROFILE_VISIBILITY_INCOMPLETE");
        } else if (!discovery.serviceProfiles.contains("PMIAGENT")
                || !discovery.serviceProfiles.contains("PMIQRY")) {
            blockers.add("SERVICE_PROFILES_NOT_BOTH_OBSERVED");
        }
        if (!"OK".equals(discovery.jobQueryStatus)) {
            blockers.add("WORKER_SUBSYSTEM_CENSUS_UNAVAILABLE");
        }
        if (discovery.version == null) {
            blockers.add("INSTALLED_VERSION_NOT_VERIFIED");
        }
        if ("COMMITTED".equals(discovery.versionStatus) && discovery.manifestSha256 != null) {
            blockers.add("SIGNED_RELEASE_NOT_INDEPENDENTLY_VERIFIED");
        }
        // These three blockers are added unconditionally, so every assessed plan has at least
        // three blockers.
        blockers.add("LEGACY_PREDECESSOR_NOT_PUBLISHER_APPROVED");
        blockers.add("DURABLE_IDENTITY_AND_KEYS_NOT_INVENTORIED");
        blockers.add("SIGNED_MIGRATION_AND_ROLLBACK_NOT_QUALIFIED");
        // The classification depends only on whether an installed version was read. The next step
        // is the same for both classifications.
        return new Plan(discovery.version == null ? "LEGACY_UNVERSIONED" : "VERSIONED_EXISTING",
            "COLLECT_PRESERVATION_EVIDENCE_ONLY", replace, add, extra, files, owners, blockers);
    }
}
