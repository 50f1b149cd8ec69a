/*
 * Turns one read-only discovery result into a declarative upgrade strategy and its JSON form.
 * create asks LegacyUpgradePlanner for the candidate replace, add and preserve lists. It then
 * derives three evidence-completeness flags, a fixed eight-phase list and a blocker list, and
 * picks a recommendation, next action and reason. Strategy stores these next to the planner lists,
 * and json() writes backups, restore, rollback and mutation as constant false, so the output never
 * authorizes a change.
 */
package com.renronor.installer.desktop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Declarative execution plan; it authorizes no mutation. */
public final class UpgradeExecutionPlan {
    private UpgradeExecutionPlan() {}

    /**
     * Holds one strategy in final fields. The four code and file lists are taken from the
     * planner's Plan as given, while phases and blockers are exposed through unmodifiable views.
     */
    public static final class Strategy {
        public final String recommendation;
        public final String nextAction;
        public final String reason;
        public final List<String> replace;
        public final List<String> add;
        public final List<String> preserveCode;
        public final List<String> preserveFiles;
        public final List<String> phases;
        public final List<String> blockers;
        public final boolean codeInventoryComplete;
        public final boolean databaseInventoryComplete;
        public final boolean profilesObserved;

        /**
         * Package-private, so code outside this package gets strategies through create. The three
         * completeness flags are recomputed here with the same expressions create uses, so the
         * stored flags agree with the recommendation only while both copies stay identical.
         */
        Strategy(String recommendation, String nextAction, String reason,
                LegacyUpgradePlanner.Plan plan, NativeDiscovery.Result result,
                List<String> phases, List<String> blockers) {
            this.recommendation = recommendation;
            this.nextAction = nextAction;
            this.reason = reason;
            this.replace = plan.candidateReplace;
            this.add = plan.candidateAdd;
            this.preserveCode = plan.protectedExtra;
            this.preserveFiles = plan.protectedFiles;
            this.phases = Collections.unmodifiableList(phases);
            this.blockers = Collections.unmodifiableList(blockers);
            // A missing health record yields false here rather than an exception.
            this.codeInventoryComplete = result.health != null && result.health.objectQueryOk;
            // A truncated file census makes the database inventory incomplete even when the query
            // itself reported OK.
            this.databaseInventoryComplete = "OK".equals(result.fileQueryStatus)
                    && !result.fileCensusTruncated;
            this.profilesObserved = "OK".equals(result.profileQueryStatus)
                    && result.serviceProfiles.contains("PMIAGENT")
                    && result.serviceProfiles.contains("PMIQRY");
        }

        /**
         * Concatenates the JSON in a fixed key order. Text and list values pass through
         * LegacyUpgradePlanner.q and list, while booleans are written directly. workerCensus,
         * preserveDurableState and the backup, restore, rollback and mutation flags are constants
         * that do not depend on the discovery result.
         */
        public String json() {
            return "{\"strategyVersion\":\"pmi-legacy-code-replacement-v1\",\"recommendation\":"
                    + LegacyUpgradePlanner.q(recommendation) + ",\"nextAction\":"
                    + LegacyUpgradePlanner.q(nextAction) + ",\"reason\":"
                    + LegacyUpgradePlanner.q(reason) + ","
                    + "\"classificationDoesNotDependOnWorkerCensus\":true,"
                    + "\"workerCensus\":" + LegacyUpgradePlanner.q("NOT_VERIFIED") + ","
                    + "\"codeInventoryComplete\":" + codeInventoryComplete + ","
                    + "\"databaseInventoryComplete\":" + databaseInventoryComplete + ","
                    + "\"serviceProfilesObserved\":" + profilesObserved + ","
                    + "\"replaceCode\":" + LegacyUpgradePlanner.list(replace) + ","
                    + "\"addCode\":" + LegacyUpgradePlanner.list(add) + ","
                    + "\"preserveUnknownCode\":" + LegacyUpgradePlanner.list(preserveCode) + ","
                    + "\"preserveDatabaseFiles\":" + LegacyUpgradePlanner.list(preserveFiles) + ","
                    + "\"preserveDurableState\":true,"
                    + "\"backupsPerformed\":false,\"restoreVerified\":false,"
                    + "\"rollbackQualified\":false,\"mutationAuthorized\":false,"
                    + "\"phases\":" + LegacyUpgradePlanner.list(phases) + ","
                    + "\"executionBlockers\":" + LegacyUpgradePlanner.list(blockers) + "}";
        }
    }

    public static Strategy create(NativeDiscovery.Result result) {
        LegacyUpgradePlanner.Plan plan = LegacyUpgradePlanner.plan(result);
        // An installation counts as existing only when discovery ended in read-only assessment and
        // the PMIAGENT library path maps to TRUE. An absent key or a FALSE value both leave it
        // unconfirmed.
        boolean existing = "ASSESSED_READ_ONLY".equals(result.status)
                && Boolean.TRUE.equals(result.paths.get("/QSYS.LIB/PMIAGENT.LIB"));
        boolean codeComplete = result.health != null && result.health.objectQueryOk;
        boolean dbComplete = "OK".equals(result.fileQueryStatus)
                && !result.fileCensusTruncated;
        boolean profilesObserved = "OK".equals(result.profileQueryStatus)
                && result.serviceProfiles.contains("PMIAGENT")
                && result.serviceProfiles.contains("PMIQRY");
        // Legacy requires that the version file was explicitly observed as missing: the map must
        // hold FALSE, so an absent entry does not qualify.
        boolean legacy = existing && result.version == null
                && Boolean.FALSE.equals(result.paths.get("/QSYS.LIB/PMIAGENT.LIB/PMIVERSION.FILE"));
        List<String> phases = Arrays.asList(
                "1. Qualify signed V7R3 release, media, OS/PTF and predecessor compatibility",
                "2. Capture and verify full native library, database, IFS and service configuration backups",
                "3. Confirm identity, keys, registration, pending messages, checkpoints and journaling are recoverable",
                "4. Establish safely quiesced worker state without changing existing startup AJEs",
                "5. Replace verified managed *PGM and *MODULE code and add missing release code; retain extra historical programs",
                "6. Apply only separately qualified non-destructive database/schema changes; preserve existing *FILE contents",
                "7. Restore required ownership/authority and verify hashes, workers, registration and cloud delivery",
                "8. Commit version only after independent health verification; rollback code on failure without rolling back durable state");
        // Evidence-gap blockers come first, in the order checked, followed by four that are always
        // appended, so the list never has fewer than four entries.
        ArrayList<String> blockers = new ArrayList<>();
        if (!existing) {
            blockers.add("EXISTING_INSTALLATION_NOT_CONFIRMED");
        }
        if (!codeComplete) {
            blockers.add("CODE_INVENTORY_UNAVAILABLE");
        }
        if (!dbComplete) {
            blockers.add("DATABASE_INVENTORY_UNAVAILABLE");
        }
        if (!profilesObserved) {
            blockers.add("SERVICE_PROFILE_VISIBILITY_INCOMPLETE");
        }
        blockers.add("SIGNED_RELEASE_AND_PREDECESSOR_MAPPING_UNQUALIFIED");
        blockers.add("BACKUP_RESTORE_AND_ROLLBACK_NOT_VERIFIED");
        blockers.add("DURABLE_IDENTITY_IFS_AND_DATABASE_NOT_FULLY_INVENTORIED");
        blockers.add("NATIVE_WRITE_ENGINE_NOT_IMPLEMENTED");
        // Example: status ASSESSED_READ_ONLY, library TRUE, version null, version file FALSE and
        // all three inventories complete gives LEGACY_CODE_UPGRADE_CANDIDATE. The same data with a
        // failed object query gives EXISTING_INSTALLATION_REVIEW. A library mapped to null gives
        // NO_CONFIRMED_EXISTING_INSTALLATION.
        String recommendation = legacy && codeComplete && dbComplete && profilesObserved
                ? "LEGACY_CODE_UPGRADE_CANDIDATE"
                : existing ? "EXISTING_INSTALLATION_REVIEW" : "NO_CONFIRMED_EXISTING_INSTALLATION";
        // Next action and reason depend on the recommendation alone, so both non-candidate
        // outcomes share one pair.
        String next = "LEGACY_CODE_UPGRADE_CANDIDATE".equals(recommendation)
                ? "QUALIFY_PRESERVATION_AND_REPLACEMENT" : "COMPLETE_SAFE_CLASSIFICATION";
        String reason = "LEGACY_CODE_UPGRADE_CANDIDATE".equals(recommendation)
                ? "OLDER_UNVERSIONED_CODE_WITH_COMPLETE_NAME_OWNER_CENSUS"
                : "EVIDENCE_INCOMPLETE_OR_NOT_LEGACY";
        return new Strategy(recommendation, next, reason, plan, result, phases, blockers);
    }
}
