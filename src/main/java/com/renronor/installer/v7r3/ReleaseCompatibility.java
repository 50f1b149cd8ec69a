/*
 * Decides whether a candidate release may be installed, upgraded, repaired or left alone. It works
 * from the installed state, the candidate's approval and media checks, and the running installer
 * protocol. assess applies guards in a fixed order and returns the first block reason hit, so
 * reordering checks changes the reason callers see. The candidate's version, identifiers and
 * schema range are validated before the installed state is examined, so even a clean install needs
 * a well-formed candidate.
 */
package com.renronor.installer.v7r3;

import java.util.Collections;
import java.util.Set;

/** Conservative pure installer policy. */
public final class ReleaseCompatibility {
    private ReleaseCompatibility() {}

    public enum Action { INSTALL, UPGRADE, REPAIR, NO_ACTION, BLOCK }

    public static final class Installed {
        public boolean inventoryReliable;
        public String status;
        public String version;
        public String releaseId;
        public String manifestSha256;
        public Integer schemaRevision;
        public boolean present;
        public boolean remnantsWhenAbsent;
        public boolean interruptedTransaction;
        public boolean failedReleaseLocked;
        public boolean committedManifestVerified;
        public boolean healthVerified;
        public boolean managedNameCollision;
        public boolean additionalUnknownObjects;
    }

    public static final class Candidate {
        public boolean trustedPublisherSignatureVerified;
        public boolean publisherApproved;
        public boolean exactDistributionMediaVerified;
        public String version;
        public String releaseId;
        public String manifestSha256;
        public int minimumInstallerProtocol;
        public int minimumSchemaRevision;
        public int maximumSchemaRevision;
        public boolean schemaMigrationApproved;
        public Set<String> approvedPredecessors = Collections.emptySet();
    }

    /**
     * The private constructor means results come only from result and block. The two flags are
     * constants, not outcomes.
     */
    public static final class Result {
        public final Action action;
        public final String reason;
        public final boolean preserveUnrecognizedObjects = true;
        public final boolean mutationAuthorized = false;
        private Result(Action action, String reason) {
            this.action = action; this.reason = reason;
        }
    }

    public static Result assess(Installed installed, Candidate candidate, int installerProtocol) {
        if (installed == null || candidate == null || installerProtocol <= 0)
            return block("MISSING_EVIDENCE");
        if (!installed.inventoryReliable) return block("INVENTORY_UNCERTAIN");
        if (installed.interruptedTransaction) return block("RECOVERY_REQUIRED");
        if (installed.failedReleaseLocked) return block("PUBLISHER_RETRY_AUTHORIZATION_REQUIRED");
        if (installed.managedNameCollision) return block("UNRECOGNIZED_MANAGED_COLLISION");
        if (!candidate.trustedPublisherSignatureVerified || !candidate.publisherApproved
                || !candidate.exactDistributionMediaVerified)
            return block("APPROVED_SIGNED_MEDIA_REQUIRED");

        int[] current = parseVersion(candidate.version);
        if (current == null || !validId(candidate.releaseId) || !validSha(candidate.manifestSha256))
            return block("INVALID_TARGET_RELEASE");
        // The candidate's minimum protocol must be positive and no higher than the running one.
        // For example, minimum 3 against protocol 2 gives NEW_INSTALLER_REQUIRED.
        if (candidate.minimumInstallerProtocol > installerProtocol
                || candidate.minimumInstallerProtocol <= 0)
            return block("NEW_INSTALLER_REQUIRED");
        if (candidate.minimumSchemaRevision < 0
                || candidate.maximumSchemaRevision < candidate.minimumSchemaRevision)
            return block("INVALID_SCHEMA_POLICY");

        // With no installation present, any leftover version, identifier, manifest, schema
        // revision or reported remnant counts as orphaned state rather than a clean target.
        if (!installed.present) {
            if (installed.remnantsWhenAbsent || installed.version != null
                    || installed.releaseId != null || installed.manifestSha256 != null
                    || installed.schemaRevision != null)
                return block("ORPHANED_INSTALLATION_STATE");
            return result(Action.INSTALL, "CLEAN_TARGET");
        }
        if (!"COMMITTED".equals(installed.status) || !installed.committedManifestVerified)
            return block("UNKNOWN_INSTALLED_RELEASE");
        int[] previous = parseVersion(installed.version);
        if (previous == null || !validId(installed.releaseId) || !validSha(installed.manifestSha256))
            return block("INVALID_INSTALLED_RELEASE");
        if (installed.schemaRevision == null || installed.schemaRevision < 0)
            return block("UNKNOWN_INSTALLED_SCHEMA");

        int comparison = compare(previous, current);
        if (comparison > 0) return block("NEWER_INSTALLED_RELEASE");
        // The schema range check runs before the same-version branch, so an identical release also
        // blocks when its recorded schema lies outside the candidate's range.
        if (installed.schemaRevision > candidate.maximumSchemaRevision)
            return block("NEWER_INSTALLED_SCHEMA");
        if (installed.schemaRevision < candidate.minimumSchemaRevision)
            return block("UNSUPPORTED_INSTALLED_SCHEMA");

        // Equal versions must also match release id and manifest hash. Health alone then selects
        // NO_ACTION or REPAIR.
        if (comparison == 0) {
            if (!candidate.releaseId.equals(installed.releaseId)
                    || !candidate.manifestSha256.equals(installed.manifestSha256))
                return block("SAME_VERSION_DIFFERENT_RELEASE");
            return installed.healthVerified ? result(Action.NO_ACTION, "CURRENT_HEALTHY")
                    : result(Action.REPAIR, "CURRENT_REPAIR_CANDIDATE");
        }
        // Only a newer candidate reaches this point. Its predecessor must match an exact
        // fingerprint such as "1.2.0|rel-7|" plus the hash, and schemaMigrationApproved is
        // required for every upgrade, even one keeping the schema revision.
        String fingerprint = fingerprint(installed.version, installed.releaseId,
                installed.manifestSha256);
        if (candidate.approvedPredecessors == null
                || !candidate.approvedPredecessors.contains(fingerprint))
            return block("UNAPPROVED_PREDECESSOR");
        if (!candidate.schemaMigrationApproved) return block("SCHEMA_MIGRATION_NOT_APPROVED");
        return result(Action.UPGRADE, "APPROVED_PREDECESSOR");
    }

    public static String fingerprint(String version, String releaseId, String manifestSha256) {
        return version + '|' + releaseId + '|' + manifestSha256;
    }

    /**
     * Identifiers allow 1 to 128 letters, digits, dots, underscores, colons or hyphens. Hashes
     * must be exactly 64 lowercase hex digits, so uppercase is rejected. Neither pattern admits
     * '|', which keeps validated fingerprint parts unambiguous.
     */
    private static boolean validId(String value) { return value != null && value.matches("[A-Za-z0-9._:-]{1,128}"); }
    private static boolean validSha(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    private static int[] parseVersion(String value) {
        // Each component is 0 or at most nine digits with no leading zero, so the largest value,
        // 999999999, fits an int. "01.2.3" and "1.2" return null.
        if (value == null || !value.matches("(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})"))
            return null;
        String[] parts = value.split("\\.");
        try {
            return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]) };
        } catch (NumberFormatException ignored) { return null; }
    }
    /**
     * Compares major, then minor, then patch numerically. For example, 1.2.10 against 1.10.0
     * differs at minor, and since 2 < 10 it returns -1.
     */
    private static int compare(int[] previous, int[] current) {
        for (int index = 0; index < 3; index++)
            if (previous[index] != current[index]) return previous[index] < current[index] ? -1 : 1;
        return 0;
    }
    private static Result result(Action action, String reason) { return new Result(action, reason); }
    private static Result block(String reason) { return result(Action.BLOCK, reason); }
}
