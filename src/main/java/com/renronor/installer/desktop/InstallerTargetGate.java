/*
 * Decides whether a read-only discovery result describes an empty target that may move on to a
 * fresh install, and checks release version strings. decide runs a fixed order of checks over
 * NativeDiscovery.Result and returns at the first one that fails, with a reason code naming that
 * check. Only a target with no trace of an install, consistent censuses and one canonical signed
 * version reaches installAllowed true.
 */
package com.renronor.installer.desktop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Exact-target fresh-install admission for the native installer. */
public final class InstallerTargetGate {
    private InstallerTargetGate() {}

    public static final class Decision {
        public final boolean installAllowed;
        public final String reason;

        Decision(boolean allowed, String reason) {
            this.installAllowed = allowed;
            this.reason = reason;
        }

        /**
         * nativeMutationAuthorized is a constant false, so even an allowed decision does not grant
         * native changes. The reason is placed between quotes as given.
         */
        public String json() {
            return "{\"installAllowed\":" + installAllowed
                + ",\"nativeMutationAuthorized\":false,\"reason\":\""
                + reason + "\"}";
        }
    }

    /**
     * A version has three dot-separated parts, each 0 or up to nine digits with no leading zero,
     * so every part fits in an int. For example, "1.10.0" matches, while "01.2.3" and "1.2" do
     * not.
     */
    private static final Pattern VERSION = Pattern.compile(
        "(?:0|[1-9][0-9]{0,8})\\.(?:0|[1-9][0-9]{0,8})\\.(?:0|[1-9][0-9]{0,8})");
    private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._:-]{1,128}");
    /**
     * Captures a "version":"x.y.z" value but accepts leading zeros and long parts, so the capture
     * is checked again against VERSION.
     */
    private static final Pattern SIGNED_VERSION = Pattern.compile(
        "\\\"version\\\":\\\"([0-9]+\\.[0-9]+\\.[0-9]+)\\\"");

    private static Decision no(String reason) {
        return new Decision(false, reason);
    }

    private static Decision candidate(String reason) {
        return new Decision(true, reason);
    }

    /**
     * Compares the parts as numbers from left to right. For "1.10.0" against "1.9.3", the first
     * parts tie at 1, then 10 beats 9, so the result is positive. Null or malformed input throws
     * instead.
     */
    public static int compareVersions(String a, String b) {
        if (a == null || b == null
                || !VERSION.matcher(a).matches()
                || !VERSION.matcher(b).matches()) {
            throw new IllegalArgumentException("VERSION_EVIDENCE_INVALID");
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Returns the version of an install-available bundle only when it is
     * well-formed and appears exactly once; otherwise null.
     */
    static String signedVersion(String bundle) {
        if (bundle == null || !bundle.startsWith("{\"installAvailable\":true,")) {
            return null;
        }
        Matcher match = SIGNED_VERSION.matcher(bundle);
        if (!match.find() || !VERSION.matcher(match.group(1)).matches()) {
            return null;
        }
        String version = match.group(1);
        // A second match means the bundle has more than one version field, and an ambiguous bundle
        // yields null.
        return match.find() ? null : version;
    }

    static Decision decide(NativeDiscovery.Result result, String signedBundle) {
        if (result == null || !"ASSESSED_READ_ONLY".equals(result.status)) {
            return no("NEW_SERVER_ASSESSMENT_REQUIRED");
        }
        // An absent key and an unknown null entry both end up here, so the library's absence must
        // be observed as false.
        Boolean library = result.paths.get("/QSYS.LIB/PMIAGENT.LIB");
        if (library == null) {
            return no("EXISTING_LIBRARY_STATE_NOT_VERIFIED");
        }
        if (Boolean.TRUE.equals(library)) {
            return no("ALREADY_INSTALLED");
        }
        if (result.version != null || !result.serviceProfiles.isEmpty()) {
            return no("ALREADY_INSTALLED");
        }
        for (Boolean state : result.paths.values()) {
            if (state == null) {
                return no("FRESH_TARGET_CENSUS_INCONCLUSIVE");
            }
            if (Boolean.TRUE.equals(state)) {
                return no("ALREADY_INSTALLED");
            }
        }
        if (!"OK".equals(result.profileQueryStatus)) {
            return no("FRESH_PROFILE_INVENTORY_UNVERIFIED");
        }
        // A fresh target must report its file query as UNAVAILABLE, with no files and no
        // truncation. Any other combination counts as inconsistent.
        if (!"UNAVAILABLE".equals(result.fileQueryStatus)
                || !result.databaseFiles.isEmpty() || result.fileCensusTruncated) {
            return no("FRESH_FILE_CENSUS_INCONSISTENT");
        }
        if (signedVersion(signedBundle) == null) {
            return no("SIGNED_BASELINE_NOT_VERIFIED");
        }
        return candidate("FRESH_TARGET_NATIVE_GATE_REQUIRED");
    }
}
