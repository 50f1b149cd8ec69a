/*
 * Decides from an inventory snapshot and a paired value whether a fresh install may proceed,
 * returning only BLOCK or INSTALL with a reason code. UPGRADE, REPAIR and NO_ACTION are declared
 * but choose never returns them, and no result authorizes mutation.
 */
package com.renronor.installer.v7r3;

public final class InstallerDecision {
    public enum Mode { INSTALL, UPGRADE, REPAIR, NO_ACTION, BLOCK }

    /**
     * Boolean fields let null mean not observed. choose reads only the presence flags,
     * inventoryComplete, inventoryHasWarnings, interruptedTransaction and installedRelease.
     */
    public static final class Snapshot {
        public Boolean inventoryComplete;
        public Boolean libraryPresent;
        public Boolean profilesPresent;
        public Boolean ifsPresent;
        public Boolean startupDefinitionsPresent;
        public Boolean identityPresent;
        public Boolean schemaKnown;
        public Boolean schemaCompatible;
        public Boolean interruptedTransaction;
        public Boolean programIntegrity;
        public Boolean runtimeIntegrity;
        public Boolean workerHealth;
        public Boolean upgradePathApproved;
        public String installedRelease;
        public String upgradeSource;
        public String upgradeTarget;
        public boolean inventoryHasWarnings;
    }

    public static final class Result {
        public final Mode mode;
        public final String reason;
        public final boolean mutationAuthorized = false;
        Result(Mode mode, String reason) { this.mode = mode; this.reason = reason; }
    }

    private static Result result(Mode mode, String reason) { return new Result(mode, reason); }
    private static boolean isTrue(Boolean value) { return Boolean.TRUE.equals(value); }
    private static boolean isFalse(Boolean value) { return Boolean.FALSE.equals(value); }

    public static Result choose(Snapshot snapshot, String paired) {
        if (snapshot == null) return result(Mode.BLOCK, "INCOMPLETE_INVENTORY");
        // Presence is checked before completeness. A single TRUE flag or any installed release
        // therefore reports ALREADY_INSTALLED even when other fields are still null.
        if (isTrue(snapshot.libraryPresent) || isTrue(snapshot.profilesPresent)
                || isTrue(snapshot.ifsPresent) || isTrue(snapshot.startupDefinitionsPresent)
                || isTrue(snapshot.identityPresent) || snapshot.installedRelease != null)
            return result(Mode.BLOCK, "ALREADY_INSTALLED");
        // Every field listed here must be non-null. For example, identityPresent left null gives
        // INCOMPLETE_INVENTORY, while FALSE passes.
        if (snapshot.inventoryComplete == null || snapshot.libraryPresent == null
                || snapshot.profilesPresent == null || snapshot.ifsPresent == null
                || snapshot.startupDefinitionsPresent == null || snapshot.identityPresent == null
                || snapshot.interruptedTransaction == null)
            return result(Mode.BLOCK, "INCOMPLETE_INVENTORY");
        if (!isTrue(snapshot.inventoryComplete) || snapshot.inventoryHasWarnings)
            return result(Mode.BLOCK, "UNCERTAIN_INVENTORY");
        if (isTrue(snapshot.interruptedTransaction)) return result(Mode.BLOCK, "ALREADY_INSTALLED");
        // A null, empty or whitespace-only paired value blocks, and any other text is accepted
        // without further checks here.
        if (paired == null || paired.trim().isEmpty())
            return result(Mode.BLOCK, "SIGNED_BASELINE_NOT_VERIFIED");
        return result(Mode.INSTALL, "CLEAN_TARGET");
    }

    private InstallerDecision() {}
}
