/** Fail-closed live action gate for recovery, adoption and result-ack authority. */
public final class LiveRecoveryAuthorization {
    private LiveRecoveryAuthorization() {}

    public static void check(String action, String currentState,
            boolean dangerousOperatorApproved, boolean pmiagentOwnsUpdate,
            boolean liveRootConfirmed) {
        // Live root confirmation is checked before anything else, so even the read-only actions
        // fail without it.
        if (!liveRootConfirmed) throw new SecurityException("LIVE_ROOT_REJECTED");
        if ("status".equals(action) || "preflight".equals(action)
                || "verify-live".equals(action)) return;
        // arm and apply-failing-candidate need only operator approval, with no ownership or state
        // requirement.
        if ("arm".equals(action) || "apply-failing-candidate".equals(action)) {
            if (!dangerousOperatorApproved) throw new SecurityException("LIVE_ACTIVATION_APPROVAL_REQUIRED");
            return;
        }
        // Every remaining action, known or not, needs ownership first, so an unknown action
        // without ownership fails with PMIAGENT_OWNER_REQUIRED rather than UNKNOWN_LIVE_ACTION.
        if (!pmiagentOwnsUpdate) throw new SecurityException("PMIAGENT_OWNER_REQUIRED");
        if ("adopt-release".equals(action)) {
            if (!"ABSENT".equals(currentState)) throw new SecurityException("PENDING_RECOVERY_BLOCKS_ADOPTION");
        } else if ("recover".equals(action)) {
            // Recovery is allowed from any state except ABSENT or RESTORED_HEALTHY, while
            // deliver-result below accepts only RESTORED_HEALTHY.
            if ("ABSENT".equals(currentState) || "RESTORED_HEALTHY".equals(currentState))
                throw new SecurityException("NO_PENDING_RECOVERY");
        } else if ("deliver-result".equals(action)) {
            if (!"RESTORED_HEALTHY".equals(currentState)) throw new SecurityException("UNHEALTHY_RECOVERY_CANNOT_ACK");
        } else {
            throw new SecurityException("UNKNOWN_LIVE_ACTION");
        }
    }
}
