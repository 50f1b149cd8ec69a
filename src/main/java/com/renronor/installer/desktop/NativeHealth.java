/*
 * Counts how far observed code objects and active jobs match a fixed 61-object baseline and a list
 * of seven worker job names, and turns those counts into a recommendation. evaluate tallies the
 * objects as matched, missing, wrong-owner or additional, and tallies worker job instances and
 * their bad statuses. It then picks the first outcome that applies in a fixed precedence. Summary
 * carries the counts and renders JSON, with the verification and mutation flags fixed at false.
 */
package com.renronor.installer.desktop;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Derives the health view from the baseline compiled into this class. */
public final class NativeHealth {
    private NativeHealth() {
    }

    /**
     * Each row is name|object type|owner. LegacyUpgradePlanner reuses these rows as its candidate
     * manifest.
     */
    public static final String[] BASELINE = new String[] {
        "PMIC6635C|*MODULE|PMIQRY",
        "PMIG88392|*MODULE|PMIQRY",
        "PMIP9D4B1|*MODULE|PMIQRY",
        "PMIQ88392|*MODULE|PMIQRY",
        "PMIR1A87C|*MODULE|PMIQRY",
        "PMISDA806|*MODULE|PMIQRY",
        "PMIS1A87C|*MODULE|PMIQRY",
        "PMIACT|*PGM|PMIQRY",
        "PMIAGENT|*PGM|PMIQRY",
        "PMIBOOT|*PGM|PMIQRY",
        "PMICAPS|*PGM|PMIQRY",
        "PMICLAIM|*PGM|PMIQRY",
        "PMICOLL|*PGM|PMIQRY",
        "PMIDBFDB2|*PGM|PMIQRY",
        "PMIDGRUN|*PGM|PMIQRY",
        "PMID1B129|*PGM|PMIQRY",
        "PMID7C6EC|*PGM|PMIQRY",
        "PMIFQD2|*PGM|PMIAGENT",
        "PMIF7883A|*PGM|PMIQRY",
        "PMIHINT|*PGM|PMIAGENT",
        "PMIHLTH|*PGM|PMIQRY",
        "PMIIDENT|*PGM|PMIQRY",
        "PMIIDSET|*PGM|PMIQRY",
        "PMIPARSE|*PGM|PMIQRY",
        "PMIQREQ|*PGM|PMIQRY",
        "PMIQRY|*PGM|PMIQRY",
        "PMIQRYRUN|*PGM|PMIQRY",
        "PMIQWORK|*PGM|PMIQRY",
        "PMIRCRUN|*PGM|PMIQRY",
        "PMIRCVT1|*PGM|PMIAGENT",
        "PMIRFMT|*PGM|PMIQRY",
        "PMIRPLY|*PGM|PMIQRY",
        "PMIRSEND|*PGM|PMIQRY",
        "PMIRSP|*PGM|PMIQRY",
        "PMIRSUP|*PGM|PMIAGENT",
        "PMIRUN|*PGM|PMIQRY",
        "PMIRUNV|*PGM|PMIQRY",
        "PMISREAD|*PGM|PMIQRY",
        "PMISTART|*PGM|PMIQRY",
        "PMISTOP|*PGM|PMIQRY",
        "PMIS0E8A7|*PGM|PMIQRY",
        "PMITRANS|*PGM|PMIQRY",
        "PMIUBT01|*PGM|PMIAGENT",
        "PMIUBT02|*PGM|PMIAGENT",
        "PMIUCBK|*PGM|PMIAGENT",
        "PMIUCTST|*PGM|PMIAGENT",
        "PMIUCYC|*PGM|PMIAGENT",
        "PMIUENV|*PGM|PMIAGENT",
        "PMIUPRT|*PGM|PMIAGENT",
        "PMIUTBK2|*PGM|PMIQRY",
        "PMIUTBK3|*PGM|PMIQRY",
        "PMIUTICK|*PGM|PMIQRY",
        "PMIUTK2|*PGM|PMIQRY",
        "PMIUTK3|*PGM|PMIQRY",
        "PMIVERFY|*PGM|PMIQRY",
        "PMIXFMW|*PGM|PMIQRY",
        "PMIXQ|*PGM|PMIQRY",
        "PMIXQRUN|*PGM|PMIQRY",
        "PMIXREAD|*PGM|PMIQRY",
        "PMIXS|*PGM|PMIQRY",
        "PMIXSRUN|*PGM|PMIQRY"
    };

    /**
     * Worker coverage is complete only when each of these seven short job names appears in at
     * least one active job.
     */
    public static final String[] WORKERS = new String[] {
        "PMIAGENT", "PMIQRY", "PMIXQ", "PMIXS", "PMIRC", "PMIRCS", "PMIDGS"
    };

    private static final Map<String, String> expected = buildExpected();

    private static Map<String, String> buildExpected() {
        Map<String, String> out = new LinkedHashMap<>();
        for (String row : BASELINE) {
            String[] p = row.split("\\|", -1);
            // put returns the previous owner when a name|type key repeats, so a duplicate row
            // fails class initialization.
            if (out.put(p[0] + "|" + p[1], p[2]) != null) {
                throw new IllegalStateException("DUPLICATE_BASELINE");
            }
        }
        if (out.size() != 61) {
            throw new IllegalStateException("INVALID_BASELINE_SIZE");
        }
        return Collections.unmodifiableMap(out);
    }

    public static final class Summary {
        public final String recommendation;
        public final String reason;
        public final boolean objectQueryOk;
        public final boolean jobQueryOk;
        public final int expectedCount;
        public final int matchedCode;
        public final int missingCode;
        public final int ownerMismatches;
        public final int additionalCode;
        public final int workersObserved;
        public final int unhealthyWorkers;
        public final int workerJobInstances;
        public final int workerNamesWithMultipleInstances;

        Summary(String recommendation, String reason, boolean objectQueryOk,
                boolean jobQueryOk, int matchedCode, int missingCode,
                int ownerMismatches, int additionalCode, int workersObserved,
                int unhealthyWorkers, int workerJobInstances,
                int workerNamesWithMultipleInstances) {
            this.recommendation = recommendation;
            this.reason = reason;
            this.objectQueryOk = objectQueryOk;
            this.jobQueryOk = jobQueryOk;
            // The count is fixed at 61 rather than taken from the map. It matches the size that
            // buildExpected enforces.
            this.expectedCount = 61;
            this.matchedCode = matchedCode;
            this.missingCode = missingCode;
            this.ownerMismatches = ownerMismatches;
            this.additionalCode = additionalCode;
            this.workersObserved = workersObserved;
            this.unhealthyWorkers = unhealthyWorkers;
            this.workerJobInstances = workerJobInstances;
            this.workerNamesWithMultipleInstances = workerNamesWithMultipleInstances;
        }

        /**
         * The field names differ from the JSON keys. For example, matchedCode becomes
         * matchedBaselineObjects, ownerMismatches becomes wrongOwnerObjects, and workersObserved
         * becomes recognizedWorkers.
         */
        public String json() {
            return "{\"recommendation\":" + q(recommendation)
                + ",\"reason\":" + q(reason)
                + ",\"readOnly\":true,\"healthVerified\":false,"
                + "\"signedReleaseVerified\":false,"
                + "\"mutationAuthorized\":false,"
                + "\"objectQueryOk\":" + objectQueryOk
                + ",\"jobQueryOk\":" + jobQueryOk
                + ",\"baselineReferenceCount\":" + expectedCount
                + ",\"matchedBaselineObjects\":" + matchedCode
                + ",\"missingBaselineObjects\":" + missingCode
                + ",\"wrongOwnerObjects\":" + ownerMismatches
                + ",\"additionalManagedLibraryObjects\":" + additionalCode
                + ",\"recognizedWorkers\":" + workersObserved
                + ",\"workerStatusExceptions\":" + unhealthyWorkers
                + ",\"workerJobInstances\":" + workerJobInstances
                + ",\"workerNamesWithMultipleInstances\":"
                + workerNamesWithMultipleInstances + "}";
        }
    }

    /**
     * Wraps the value in double quotes with no escaping. The codes that evaluate supplies contain
     * no quotes or backslashes.
     */
    private static String q(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Returns the third segment of a three-part name, so "123456/USER/PMIQRY" gives PMIQRY. Any
     * other shape, such as "USER/PMIQRY", is returned whole.
     */
    private static String shortJobName(String qualifiedJobName) {
        String[] parts = qualifiedJobName.split("/", -1);
        return parts.length == 3 ? parts[2] : qualifiedJobName;
    }

    /**
     * observedObjects is keyed name|type to owner, like the baseline, and observedActiveJobs maps
     * qualified job names to status codes. Both maps must be non-null.
     */
    public static Summary evaluate(boolean productLibraryObserved,
            boolean objectQueryOk, boolean jobQueryOk,
            Map<String, String> observedObjects,
            Map<String, String> observedActiveJobs) {
        int matched = 0;
        int mismatched = 0;
        int additional = 0;
        int missing = 0;
        int unhealthy = 0;
        // Each expected object is counted exactly once as missing, matched or mismatched, so the
        // three counts always add up to 61.
        for (Map.Entry<String, String> e : expected.entrySet()) {
            String observed = observedObjects.get(e.getKey());
            if (observed == null) {
                missing++;
            } else if (e.getValue().equals(observed)) {
                matched++;
            } else {
                mismatched++;
            }
        }
        // Observed keys that are not in the baseline are counted as additional.
        for (String key : observedObjects.keySet()) {
            if (!expected.containsKey(key)) {
                additional++;
            }
        }
        Map<String, Integer> workerInstances = new LinkedHashMap<>();
        int workerJobInstances = 0;
        int namesWithMultipleInstances = 0;
        Set<String> workerNames = new HashSet<>(Arrays.asList(WORKERS));
        for (Map.Entry<String, String> e : observedActiveJobs.entrySet()) {
            String qualifiedJobName = e.getKey();
            // Takes the text after the last slash, or the whole key when it has no slash. For
            // example, "123456/USER/PMIXQ" becomes PMIXQ.
            String name = qualifiedJobName.substring(
                qualifiedJobName.lastIndexOf('/') + 1);
            if (!workerNames.contains(name)) {
                continue;
            }
            // Job keys are distinct, so several instances of one worker name come from different
            // qualified names. Each instance is counted on its own.
            workerJobInstances++;
            Integer count = workerInstances.get(name);
            workerInstances.put(name, count == null ? 1 : count.intValue() + 1);
            String status = e.getValue();
            // Status is checked for each instance. Two PMIQRY jobs, one of them in MSGW, give
            // workerJobInstances 2, one name with multiple instances, and unhealthy 1.
            if ("MSGW".equals(status) || "LCKW".equals(status)
                    || "HLD".equals(status) || "ERROR".equals(status)) {
                unhealthy++;
            }
        }
        // The number of distinct worker names seen, not the number of jobs.
        int observed = workerInstances.size();
        for (int count : workerInstances.values()) {
            if (count > 1) {
                namesWithMultipleInstances++;
            }
        }
        // The outcomes are tested in order: no library, then partial queries, then owner or job
        // exceptions, then worker coverage. The missing and additional counts are reported in
        // every summary but decide none of these outcomes.
        if (!productLibraryObserved) {
            return new Summary("ASSESSMENT_INCOMPLETE",
                "NO_PRODUCT_LIBRARY_OBSERVED",
                objectQueryOk, jobQueryOk,
                matched, missing, mismatched, additional, observed,
                unhealthy, workerJobInstances, namesWithMultipleInstances);
        }
        if (!objectQueryOk || !jobQueryOk) {
            return new Summary("ASSESSMENT_INCOMPLETE",
                "READ_ONLY_EVIDENCE_PARTIAL", objectQueryOk, jobQueryOk,
                matched, missing, mismatched, additional, observed,
                unhealthy, workerJobInstances, namesWithMultipleInstances);
        }
        if (unhealthy > 0 || mismatched > 0) {
            return new Summary("REVIEW_REQUIRED",
                "OBSERVED_OWNER_OR_JOB_EXCEPTION",
                objectQueryOk, jobQueryOk,
                matched, missing, mismatched, additional, observed,
                unhealthy, workerJobInstances, namesWithMultipleInstances);
        }
        // This point is reached only with no bad statuses and no owner mismatches. All seven names
        // must then appear, each one or more times.
        if (observed != WORKERS.length) {
            return new Summary("ASSESSMENT_INCOMPLETE",
                "WORKER_COVERAGE_INCOMPLETE",
                objectQueryOk, jobQueryOk,
                matched, missing, mismatched, additional, observed,
                unhealthy, workerJobInstances, namesWithMultipleInstances);
        }
        // Even the best outcome states in its reason that observing the workers does not prove
        // they work.
        return new Summary("NO_CHANGE_RECOMMENDED",
            "WORKERS_OBSERVED_NOT_FUNCTIONAL_HEALTH_PROOF",
            objectQueryOk, jobQueryOk,
            matched, missing, mismatched, additional, observed,
            unhealthy, workerJobInstances, namesWithMultipleInstances);
    }
}
