/*
 * Connects to an IBM i host over SSH with a password, pins the host key on first use through a
 * HostTrustStore, and pipes one fixed shell script into the remote PASE shell. The script prints
 * tagged marker lines, which parse turns into a Result that is either ASSESSED_READ_ONLY or
 * BLOCKED with a reason code. assess builds a default store and delegates to assessWithStore. That
 * method validates the inputs, runs the session, caps the output and passes it to complete, which
 * screens the exit status before calling parse. Pins is the JSch host-key callback; it records the
 * observed fingerprint, the trust verdict and any refusal, and assessWithStore reads these after
 * connecting. Result.json serializes the evidence together with the JSON returned by three planner
 * classes.
 */
package com.renronor.installer.desktop;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Read-only native discovery over SSH.
 * It fails closed: transport/schema errors produce BLOCKED, never a guessed state.
 */
public final class NativeDiscovery {
    /**
     * Public identifier string for this discovery protocol; nothing in this class reads it.
     */
    public static final String VERSION = "pmi-discovery-v11-network-identity-7r3-fallback";

    /**
     * The -s flag makes the remote shell read its script from standard input, so the script text
     * travels over the channel's stdin and not as a command-line argument; assessWithStore
     * supplies SCRIPT through setInputStream.
     */
    static final String EXEC_COMMAND = "/QOpenSys/usr/bin/sh -s";

    /**
     * Every line this script prints is a tag that parse recognizes. START and END frame the
     * output, PMI_PATH reports 1 or 0 for each of eight fixed paths, and each query section prints
     * its rows followed by one status line. Each db2 result is piped through awk, which keeps only
     * rows beginning with the expected tag, so db2 headers and messages are dropped before parse
     * sees them. The worker-job section tries up to four queries in turn and stops at the first
     * that succeeds; pmi_job_err reduces a failure to an SQL or CPF message ID, or to RC_ plus the
     * exit code.
     */
    private static final String SCRIPT = "LC_ALL=C; export LC_ALL;\n"
        + "printf 'PMI_DISCOVERY_START=1\\n';\n"
        + "for p in /QSYS.LIB/PMIAGENT.LIB /QIBM/UserData/RenroNor/PMIAGENT /QIBM/UserData/RenroNor/PMIUPD /QSYS.LIB/PMIAGENT.LIB/PMIVERSION.FILE /QSYS.LIB/PMIAGENT.LIB/PMIUPDHIST.FILE /QSYS.LIB/PMIAGENT.LIB/PMIADMRC.FILE /QSYS.LIB/PMIAGENT.LIB/PMIADMPL.FILE /QSYS.LIB/PMIAGENT.LIB/PMIADMSV.FILE; do\n"
        + "  if test -e \"$p\"; then printf 'PMI_PATH=1:%s\\n' \"$p\";\n"
        + "  else printf 'PMI_PATH=0:%s\\n' \"$p\"; fi;\n"
        + "done;\n"
        + "# QShell db2 is an ILE utility, not a PASE executable. Go through qsh_out.\n"
        + "# Remote shell receives no user-controlled text and all statements are SELECTs.\n"
        + "if test -x /QOpenSys/usr/bin/qsh_out; then\n"
        + "  printf 'PMI_DB2=1\\n';\n"
        + "  if pmi_v=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_VERSION|'\"'\"' CONCAT TRIM(VERSION) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(RELEASE_ID) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(MANIFEST_SHA256) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(STATUS) FROM PMIAGENT.PMIVERSION WHERE ID=1\"' 2>/dev/null); then\n"
        + "    pmi_clean=$(printf '%s\\n' \"$pmi_v\" | /QOpenSys/usr/bin/awk '/^ *PMI_VERSION[|]/ {print}');\n"
        + "    if test -n \"$pmi_clean\"; then printf '%s\\n' \"$pmi_clean\"; printf 'PMI_VERSION_SQL=ROW\\n';\n"
        + "    else printf 'PMI_VERSION_SQL=EMPTY\\n'; fi;\n"
        + "  else printf 'PMI_VERSION_SQL=UNAVAILABLE\\n'; fi;\n"
        + "else printf 'PMI_DB2=0\\nPMI_VERSION_SQL=UNAVAILABLE\\n'; fi;\n"
        + "# Extract *only* SQL/CPF diagnostic IDs from failing worker queries.\n"
        + "pmi_job_err() { pmi_code=$(printf '%s\\n' \"$1\" | /QOpenSys/usr/bin/awk 'match($0,/SQL[0-9][0-9][0-9][0-9]/){print substr($0,RSTART,RLENGTH);exit} match($0,/CPF[0-9][0-9][0-9][0-9]/){print substr($0,RSTART,RLENGTH);exit}'); if test -n \"$pmi_code\"; then printf '%s\\n' \"$pmi_code\"; else case \"$2\" in *[!0-9]*|'') printf 'RC_UNKNOWN\\n' ;; *) printf 'RC_%s\\n' \"$2\" ;; esac; fi; }\n"
        + "if test -x /QOpenSys/usr/bin/qsh_out && test -d /QSYS.LIB/PMIAGENT.LIB; then\n"
        + "  if pmi_o=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_OBJECT|'\"'\"' CONCAT TRIM(OBJNAME) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(OBJTYPE) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(COALESCE(OBJOWNER,'\"'\"'UNKNOWN'\"'\"')) FROM TABLE(QSYS2.OBJECT_STATISTICS('\"'\"'PMIAGENT'\"'\"','\"'\"'*PGM *MODULE'\"'\"')) X\"' 2>/dev/null); then\n"
        + "    printf '%s\\n' \"$pmi_o\" | /QOpenSys/usr/bin/awk '/^ *PMI_OBJECT[|]/ {print}';\n"
        + "    printf 'PMI_OBJECT_SQL=OK\\n';\n"
        + "  else printf 'PMI_OBJECT_SQL=UNAVAILABLE\\n'; fi;\n"
        + "  if pmi_j=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_JOB|'\"'\"' CONCAT TRIM(JOB_NAME) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(COALESCE(JOB_STATUS,'\"'\"'UNKNOWN'\"'\"')) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(SUBSYSTEM_LIST_FILTER => '\"'\"'PMIAGENT'\"'\"')) X WHERE SUBSYSTEM='\"'\"'PMIAGENT'\"'\"'\"' 2>&1); then\n"
        + "    printf '%s\\n' \"$pmi_j\" | /QOpenSys/usr/bin/awk '/^ *PMI_JOB[|]/ {print}';\n"
        + "    printf 'PMI_JOB_SQL=OK\\n';\n"
        + "  else\n"
        + "    pmi_rc=$?; pmi_err=$(pmi_job_err \"$pmi_j\" \"$pmi_rc\"); printf 'PMI_JOB_DIAG_PRIMARY=%s\\n' \"${pmi_err:-NO_MESSAGE_CODE}\";\n"
        + "    # Older agents can run jobs outside PMIAGENT SBS or have no active SBS.\n"
        + "    # Fall back to the known PMI job-name prefix; this is not a health pass.\n"
        + "    if pmi_j=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_JOB|'\"'\"' CONCAT TRIM(JOB_NAME) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(COALESCE(JOB_STATUS,'\"'\"'UNKNOWN'\"'\"')) FROM TABLE(QSYS2.ACTIVE_JOB_INFO(JOB_NAME_FILTER => '\"'\"'PMI*'\"'\"', DETAILED_INFO => '\"'\"'NONE'\"'\"')) X\"' 2>&1); then\n"
        + "      printf '%s\\n' \"$pmi_j\" | /QOpenSys/usr/bin/awk '/^ *PMI_JOB[|]/ {print}';\n"
        + "      printf 'PMI_JOB_SQL=FALLBACK\\n';\n"
        + "    else\n"
        + "      pmi_rc=$?; pmi_err=$(pmi_job_err \"$pmi_j\" \"$pmi_rc\"); printf 'PMI_JOB_DIAG_FALLBACK=%s\\n' \"${pmi_err:-NO_MESSAGE_CODE}\";\n"
        + "      # JOB_INFO predates many ACTIVE_JOB_INFO enhancements; do not treat basic ACTIVE status as detailed health.\n"
        + "    if pmi_legacy=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_JOB|'\"'\"' CONCAT TRIM(JOB_NAME) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(COALESCE(JOB_STATUS,'\"'\"'UNKNOWN'\"'\"')) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '\"'\"'*ACTIVE'\"'\"', JOB_USER_FILTER => '\"'\"'*ALL'\"'\"')) X WHERE (X.JOB_NAME LIKE '\"'\"'%/PMIAGENT'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIQRY'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIXQ'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIXS'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIRC'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIRCS'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIDGS'\"'\"')\"' 2>&1); then\n"
        + "        printf '%s\\n' \"$pmi_legacy\" | /QOpenSys/usr/bin/awk '/^ *PMI_JOB[|]/ {print}';\n"
        + "        printf 'PMI_JOB_SQL=LEGACY_JOB_INFO\\n';\n"
        + "      else\n"
        + "        # A COUNT result is evidence that the query ran even if no worker rows were returned.\n"
        + "    if pmi_count=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_JOB_COUNT|'\"'\"' CONCAT TRIM(CHAR(COUNT(*))) FROM TABLE(QSYS2.JOB_INFO(JOB_STATUS_FILTER => '\"'\"'*ACTIVE'\"'\"', JOB_USER_FILTER => '\"'\"'*ALL'\"'\"')) X WHERE (X.JOB_NAME LIKE '\"'\"'%/PMIAGENT'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIQRY'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIXQ'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIXS'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIRC'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIRCS'\"'\"' OR X.JOB_NAME LIKE '\"'\"'%/PMIDGS'\"'\"')\"' 2>&1); then\n"
        + "          printf '%s\\n' \"$pmi_count\" | /QOpenSys/usr/bin/awk '/^ *PMI_JOB_COUNT[|]/ {print}';\n"
        + "          printf 'PMI_JOB_SQL=COUNT_ONLY\\n';\n"
        + "        else pmi_rc=$?; pmi_err=$(pmi_job_err \"$pmi_count\" \"$pmi_rc\"); printf 'PMI_JOB_DIAG_LEGACY=%s\\n' \"${pmi_err:-NO_MESSAGE_CODE}\"; printf 'PMI_JOB_SQL=UNAVAILABLE\\n'; fi;\n"
        + "      fi;\n"
        + "    fi;\n"
        + "  fi;\n"
        + "else printf 'PMI_OBJECT_SQL=UNAVAILABLE\\nPMI_JOB_SQL=UNAVAILABLE\\n'; fi;\n"
        + "# Bound file inventory to 129 rows; 129 signals incomplete coverage, never a safe migration.\n"
        + "if test -x /QOpenSys/usr/bin/qsh_out && test -d /QSYS.LIB/PMIAGENT.LIB; then\n"
        + "  if pmi_f=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_FILE|'\"'\"' CONCAT TRIM(OBJNAME) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(COALESCE(OBJOWNER,'\"'\"'UNKNOWN'\"'\"')) FROM TABLE(QSYS2.OBJECT_STATISTICS('\"'\"'PMIAGENT'\"'\"','\"'\"'*FILE'\"'\"')) X FETCH FIRST 129 ROWS ONLY\"' 2>/dev/null); then\n"
        + "    printf '%s\\n' \"$pmi_f\" | /QOpenSys/usr/bin/awk '/^ *PMI_FILE[|]/ {print}';\n"
        + "    printf 'PMI_FILE_SQL=OK\\n';\n"
        + "  else printf 'PMI_FILE_SQL=UNAVAILABLE\\n'; fi;\n"
        + "else printf 'PMI_FILE_SQL=UNAVAILABLE\\n'; fi;\n"
        + "# A failed or access-filtered USER_INFO lookup is not proof the profile is missing.\n"
        + "if test -x /QOpenSys/usr/bin/qsh_out; then\n"
        + "  if pmi_p=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_PROFILE_CENSUS|'\"'\"' CONCAT TRIM(CHAR((SELECT COUNT(*) FROM QSYS2.USER_INFO WHERE AUTHORIZATION_NAME='\"'\"'PMIAGENT'\"'\"'))) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(CHAR((SELECT COUNT(*) FROM QSYS2.USER_INFO WHERE AUTHORIZATION_NAME='\"'\"'PMIQRY'\"'\"'))) FROM SYSIBM.SYSDUMMY1\"' 2>/dev/null); then\n"
        + "    printf '%s\\n' \"$pmi_p\" | /QOpenSys/usr/bin/awk '/^ *PMI_PROFILE_CENSUS[|]/ {print}';\n"
        + "    printf 'PMI_PROFILE_SQL=OK\\n';\n"
        + "  else printf 'PMI_PROFILE_SQL=UNAVAILABLE\\n'; fi;\n"
        + "else printf 'PMI_PROFILE_SQL=UNAVAILABLE\\n'; fi;\n"
        + "# IBM i SYSNAME is a network attribute (QSYSNAME is not a SYSVAL).\n"
        + "# Primary: NETWORK_ATTRIBUTE_INFO (7.4+); fallback: ENV_SYS_INFO (7.3+).\n"
        + "# Never infer identity from SSH addresses or customer input.\n"
        + "if test -x /QOpenSys/usr/bin/qsh_out; then\n"
        + "  pmi_identity_found=0\n"
        + "  if test \"$pmi_identity_found\" = 0; then\n"
        + "    if pmi_identity=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_IDENTITY|'\"'\"' CONCAT TRIM(CAST((SELECT CURRENT_CHARACTER_VALUE FROM QSYS2.SYSTEM_VALUE_INFO WHERE SYSTEM_VALUE_NAME='\"'\"'QSRLNBR'\"'\"') AS VARCHAR(32))) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(CAST(SYSTEM_NAME AS VARCHAR(32))) FROM QSYS2.NETWORK_ATTRIBUTE_INFO\"' 2>/dev/null); then\n"
        + "      pmi_clean=$(printf '%s\\n' \"$pmi_identity\" | /QOpenSys/usr/bin/awk '/^ *PMI_IDENTITY[|]/ {print}')\n"
        + "      if test -n \"$pmi_clean\"; then printf '%s\\n' \"$pmi_clean\"; pmi_identity_found=1; fi\n"
        + "    fi\n"
        + "  fi\n"
        + "  if test \"$pmi_identity_found\" = 0; then\n"
        + "    if pmi_identity=$(/QOpenSys/usr/bin/qsh_out -c 'db2 -S \"SELECT '\"'\"'PMI_IDENTITY|'\"'\"' CONCAT TRIM(CAST((SELECT CURRENT_CHARACTER_VALUE FROM QSYS2.SYSTEM_VALUE_INFO WHERE SYSTEM_VALUE_NAME='\"'\"'QSRLNBR'\"'\"') AS VARCHAR(32))) CONCAT '\"'\"'|'\"'\"' CONCAT TRIM(CAST(HOST_NAME AS VARCHAR(32))) FROM SYSIBMADM.ENV_SYS_INFO\"' 2>/dev/null); then\n"
        + "      pmi_clean=$(printf '%s\\n' \"$pmi_identity\" | /QOpenSys/usr/bin/awk '/^ *PMI_IDENTITY[|]/ {print}')\n"
        + "      if test -n \"$pmi_clean\"; then printf '%s\\n' \"$pmi_clean\"; pmi_identity_found=1; fi\n"
        + "    fi\n"
        + "  fi\n"
        + "fi\n"
        + "printf 'PMI_DISCOVERY_END=1\\n';\n";
    /**
     * Byte cap on collected stdout while reading, and character cap on the string accepted by
     * parse; 24576 is 24 KiB.
     */
    private static final int MAX_OUTPUT = 24576;
    /**
     * Must hold the same eight paths as the for loop in SCRIPT. parse rejects any PMI_PATH outside
     * this set and requires exactly one line per member, so a path added in only one of the two
     * places blocks every assessment.
     */
    static final Set<String> ALLOWED_PATHS;
    static {
        Set<String> p = new LinkedHashSet<>();
        p.add("/QSYS.LIB/PMIAGENT.LIB");
        p.add("/QIBM/UserData/RenroNor/PMIAGENT");
        p.add("/QIBM/UserData/RenroNor/PMIUPD");
        p.add("/QSYS.LIB/PMIAGENT.LIB/PMIVERSION.FILE");
        p.add("/QSYS.LIB/PMIAGENT.LIB/PMIUPDHIST.FILE");
        p.add("/QSYS.LIB/PMIAGENT.LIB/PMIADMRC.FILE");
        p.add("/QSYS.LIB/PMIAGENT.LIB/PMIADMPL.FILE");
        p.add("/QSYS.LIB/PMIAGENT.LIB/PMIADMSV.FILE");
        // LinkedHashSet keeps script order for iteration, and the unmodifiable view stops callers
        // from widening what parse accepts.
        ALLOWED_PATHS = Collections.unmodifiableSet(p);
    }

    /**
     * Not instantiable; all entry points are static.
     */
    private NativeDiscovery() {}

    /**
     * Outcome of one assessment. The final fields are set by the two private constructors. The
     * non-final evidence fields start at defaults that mean "not reported", and only parse fills
     * them, so BLOCKED results built by result() keep those defaults.
     */
    public static final class Result {
        public final String status;
        public final String fingerprint;
        public final String reason;
        /**
         * AUTO_PINNED, PIN_MATCH or null; the first constructor leaves it null and only
         * withHostTrust sets it.
         */
        public final String hostTrust;
        /**
         * Empty for BLOCKED results; for an assessed result it maps each allowed path to whether
         * the remote test -e found it, in script order.
         */
        public final Map<String, Boolean> paths;
        /** Non-null only when a VERSION record was read; not authority. */
        public final String version;
        public final String releaseId;
        public final String manifestSha256;
        public final String versionStatus;
        /**
         * Null for every BLOCKED result; set only by parse through NativeHealth.evaluate.
         */
        public final NativeHealth.Summary health;
        /** Parsed read-only inventory evidence. */
        public Map<String, String> codeObjects = Collections.emptyMap();
        /**
         * Keyed by file name with the owner as value; empty unless parse accepted file rows.
         */
        public Map<String, String> databaseFiles = Collections.emptyMap();
        public Set<String> serviceProfiles = Collections.emptySet();
        /**
         * Each of the three query statuses holds the value from its status line verbatim once
         * parsed, and keeps the UNAVAILABLE default on BLOCKED results.
         */
        public String fileQueryStatus = "UNAVAILABLE";
        public String profileQueryStatus = "UNAVAILABLE";
        public String jobQueryStatus = "UNAVAILABLE";
        /**
         * Serial number and system name come from a single PMI_IDENTITY row; both stay null when
         * neither identity query produced a row, and parse does not require that row.
         */
        public String serialNumber = null;
        public String systemName = null;
        /** True only when the bounded database-file inventory read found more than 128 rows. */
        public boolean fileCensusTruncated = false;
        /**
         * NOT_REPORTED means the script printed no diagnostic for that stage, either because an
         * earlier query succeeded or because the stage was never reached.
         */
        public String workerPrimaryDiagnostic = "NOT_REPORTED";
        public String workerFallbackDiagnostic = "NOT_REPORTED";
        public String workerLegacyDiagnostic = "NOT_REPORTED";
        /**
         * -1 means no PMI_JOB_COUNT row was seen; otherwise it holds the number returned by the
         * count-only query.
         */
        public int legacyWorkerCount = -1;

        /** Evidence status, never an authorized action. Unknown fails closed. */
        public String profileEvidence(String name) {
            // Only the two service profiles covered by the census are accepted; json calls this
            // with exactly those two names, so it does not throw there.
            if (!"PMIAGENT".equals(name) && !"PMIQRY".equals(name)) {
                throw new IllegalArgumentException("UNEXPECTED_PROFILE");
            }
            // Absence from the set proves nothing unless the census query ran. With
            // profileQueryStatus UNAVAILABLE and an empty set, the answer is UNKNOWN, not
            // NOT_VISIBLE.
            if (!"OK".equals(profileQueryStatus)) return "UNKNOWN";
            return serviceProfiles.contains(name) ? "PRESENT" : "NOT_VISIBLE";
        }

        /**
         * Each of these three methods passes the whole Result to another class and returns its
         * JSON. json embeds all three, so they see this Result as it stands at serialization time,
         * including the hostTrust set by withHostTrust.
         */
        public String legacyUpgradePlan() {
            return LegacyUpgradePlanner.plan(this).json();
        }

        public String upgradeEvidenceContract() {
            return UpgradeEvidenceContract.create(this).json();
        }

        public String upgradeExecutionPlan() {
            return UpgradeExecutionPlan.create(this).json();
        }
        /**
         * Used by result() for BLOCKED outcomes and by parse for ASSESSED_READ_ONLY; the evidence
         * fields are filled in afterwards.
         */
        private Result(String s,String f,String r,Map<String,Boolean> p,String v,String id,String sha,String st,NativeHealth.Summary h){
            status=s;fingerprint=f;reason=r;hostTrust=null;paths=p;version=v;releaseId=id;
            manifestSha256=sha;versionStatus=st;health=h;
        }
        /**
         * Copies every field, final and non-final, and replaces only hostTrust. A field added to
         * Result must also be copied here, or withHostTrust silently resets it to its default.
         */
        private Result(Result source, String trust){
            status=source.status;fingerprint=source.fingerprint;reason=source.reason;hostTrust=trust;
            paths=source.paths;version=source.version;releaseId=source.releaseId;
            manifestSha256=source.manifestSha256;versionStatus=source.versionStatus;health=source.health;
            serialNumber=source.serialNumber;systemName=source.systemName;
            codeObjects=source.codeObjects;databaseFiles=source.databaseFiles;serviceProfiles=source.serviceProfiles;fileQueryStatus=source.fileQueryStatus;profileQueryStatus=source.profileQueryStatus;jobQueryStatus=source.jobQueryStatus;fileCensusTruncated=source.fileCensusTruncated;
            workerPrimaryDiagnostic=source.workerPrimaryDiagnostic;workerFallbackDiagnostic=source.workerFallbackDiagnostic;workerLegacyDiagnostic=source.workerLegacyDiagnostic;legacyWorkerCount=source.legacyWorkerCount;
        }
        /**
         * Returns a new Result and leaves this one unchanged; the maps and set are shared by
         * reference, not copied.
         */
        public Result withHostTrust(String t){return new Result(this,t);}
        /** Always false: the bounded probe never proves a complete inventory. */
        public boolean inventoryComplete(){ return false; }
        /**
         * Builds the JSON by hand, in a fixed key order. authenticated and readOnlyProbeComplete
         * both come from status being ASSESSED_READ_ONLY, so a BLOCKED result emits false for
         * both; mutationAuthorized is a literal false.
         */
        public String json() {
            StringBuilder b = new StringBuilder("{");
            b.append("\"status\":").append(quote(status)).append(",\"hostKeyFingerprint\":")
                .append(quote(fingerprint)).append(",\"reason\":").append(quote(reason))
                .append(",\"hostTrust\":").append(quote(hostTrust));
            b.append(",\"authenticated\":").append("ASSESSED_READ_ONLY".equals(status));
            b.append(",\"mutationAuthorized\":false,\"inventoryComplete\":").append(inventoryComplete());
            b.append(",\"readOnlyProbeComplete\":").append("ASSESSED_READ_ONLY".equals(status));
            b.append(",\"version\":").append(quote(version));
            b.append(",\"releaseId\":").append(quote(releaseId));
            b.append(",\"manifestSha256\":").append(quote(manifestSha256));
            b.append(",\"versionStatus\":").append(quote(versionStatus));
            b.append(",\"serialNumber\":").append(quote(serialNumber));
            b.append(",\"systemName\":").append(quote(systemName));
            b.append(",\"paths\":{");
            boolean first = true;
            // Path keys are quoted and values are bare JSON booleans; an empty map for BLOCKED
            // results yields "paths":{}.
            for (Map.Entry<String,Boolean> e : paths.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(quote(e.getKey())).append(':').append(e.getValue());
            }
            b.append("},\"assessment\":")
                .append(health == null ? "null" : health.json());
            b.append(",\"codeObjects\":").append(mapJson(codeObjects));
            b.append(",\"databaseFiles\":").append(mapJson(databaseFiles));
            b.append(",\"serviceProfiles\":").append(setJson(serviceProfiles));
            // profileEvidence is computed at serialization time, so it reflects the current
            // serviceProfiles and profileQueryStatus.
            b.append(",\"profileEvidence\":{\"PMIAGENT\":")
                .append(quote(profileEvidence("PMIAGENT"))).append(",\"PMIQRY\":")
                .append(quote(profileEvidence("PMIQRY"))).append('}');
            b.append(",\"fileQueryStatus\":").append(quote(fileQueryStatus));
            b.append(",\"profileQueryStatus\":").append(quote(profileQueryStatus));
            b.append(",\"jobQueryStatus\":").append(quote(jobQueryStatus));
            b.append(",\"fileCensusTruncated\":").append(fileCensusTruncated);
            b.append(",\"workerQueryDiagnostics\":{\"primary\":").append(quote(workerPrimaryDiagnostic))
                .append(",\"fallback\":").append(quote(workerFallbackDiagnostic)).append(",\"legacy\":")
                .append(quote(workerLegacyDiagnostic)).append('}');
            // Emitted as a bare number, so -1 appears in the JSON when no count row was seen.
            b.append(",\"legacyWorkerCount\":").append(legacyWorkerCount);
            b.append(",\"legacyUpgradePlan\":").append(legacyUpgradePlan());
            b.append(",\"upgradeEvidenceContract\":").append(upgradeEvidenceContract());
            b.append(",\"upgradeExecutionPlan\":").append(upgradeExecutionPlan());
            b.append('}');
            return b.toString();
        }
    }

    /**
     * Keys and values both go through quote, so a null value becomes a bare null; an empty map
     * yields {}.
     */
    private static String mapJson(Map<String,String> m){StringBuilder b=new StringBuilder("{");boolean f=true;for(Map.Entry<String,String>e:m.entrySet()){if(!f)b.append(',');f=false;b.append(quote(e.getKey())).append(':').append(quote(e.getValue()));}return b.append('}').toString();}
    /**
     * Serializes the set as a JSON array in iteration order; an empty set yields [].
     */
    private static String setJson(Set<String>s){StringBuilder b=new StringBuilder("[");boolean f=true;for(String e:s){if(!f)b.append(',');f=false;b.append(quote(e));}return b.append(']').toString();}
    /**
     * Escapes backslash, double quote, LF and CR. Any other control character below 0x20 is
     * replaced by a space instead of being escaped, so a tab becomes ' '. Null becomes the bare
     * literal null, not a quoted string.
     */
    private static String quote(String v) {
        if (v == null) return "null";
        StringBuilder o = new StringBuilder("\"");
        for (char c : v.toCharArray()) switch (c) {
            case '\\': o.append("\\\\"); break;
            case '"': o.append("\\\""); break;
            case '\n': o.append("\\n"); break;
            case '\r': o.append("\\r"); break;
            default: o.append(c < 0x20 ? ' ' : c);
        }
        return o.append('"').toString();
    }
    /**
     * Builds a result with empty paths, no release fields and null health; callers add trust
     * separately through withHostTrust.
     */
    private static Result result(String s,String f,String r){return new Result(s,f,r,Collections.emptyMap(),null,null,null,null,null);}
    /**
     * SHA-256 of the raw host key bytes, Base64-encoded without padding and prefixed with
     * "SHA256:". A 32-byte digest encodes to 43 characters.
     */
    public static String fingerprint(byte[] key) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(key);
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) { throw new IllegalStateException("HOST_FINGERPRINT_UNAVAILABLE", e); }
    }

    /**
     * JSch calls check during key exchange. With StrictHostKeyChecking set to yes, any return
     * other than OK aborts the connection. The three references are written here and read by
     * assessWithStore after connect, whether it succeeded or threw.
     */
    static final class Pins implements HostKeyRepository {
        final HostTrustStore store;
        final String expectedHost; final int port;
        final AtomicReference<String> observed = new AtomicReference<>();
        final AtomicReference<String> trust = new AtomicReference<>();
        final AtomicReference<String> refusal = new AtomicReference<>();
        Pins(String host,int port,HostTrustStore store){
            this.expectedHost=host;this.port=port;this.store=store;
        }
        public int check(String host, byte[] key) {
            try {
                // JSch reports a non-default port in bracketed form, so host "h1" on port 2222 is
                // expected as "[h1]:2222", and on port 22 simply as "h1"; the comparison ignores
                // case.
                String expectedForSsh = port == 22 ? expectedHost : "[" + expectedHost + "]:" + port;
                // The check returns before fingerprinting, so on a mismatch observed stays null
                // and no pin is consulted.
                if (!host.equalsIgnoreCase(expectedForSsh)) { refusal.set("HOST_IDENTITY_MISMATCH"); return NOT_INCLUDED; }
                String fp = fingerprint(key); observed.set(fp);
                // The store is keyed by the bare host and the numeric port, not by the bracketed
                // SSH form.
                HostTrustStore.Verdict v = store.verifyOrPin(expectedHost, port, fp);
                if (v == HostTrustStore.Verdict.KEY_CHANGED) { refusal.set("SSH_HOST_KEY_CHANGED"); return CHANGED; }
                // Only the first successful verdict is recorded, so if a later check in the same
                // session returns a match, AUTO_PINNED is not overwritten by PIN_MATCH.
                if (trust.get() == null) {
                    trust.set(v == HostTrustStore.Verdict.NEW_PIN_SAVED ? "AUTO_PINNED" : "PIN_MATCH");
                }
                return OK;
            } catch (Exception e) {
                // Any failure in fingerprinting or the store refuses the key, so connect fails and
                // the refusal reason is reported.
                refusal.set("HOST_TRUST_STORE_UNAVAILABLE"); return NOT_INCLUDED;
            }
        }
        /**
         * Keys cannot be added through the repository interface; verifyOrPin in check is the only
         * route by which a key becomes trusted.
         */
        public void add(HostKey host, UserInfo ui) {
            throw new UnsupportedOperationException("NO_EXTERNAL_TRUST_OVERRIDE");
        }
        /**
         * Removal calls have no effect, and both getHostKey variants return empty arrays, so the
         * repository exposes no stored keys to JSch.
         */
        public void remove(String host, String type) { }
        public void remove(String host, String type, byte[] key) { }
        public String getKnownHostsRepositoryID() { return "RenroNor private persisted TOFU"; }
        public HostKey[] getHostKey() { return new HostKey[0]; }
        public HostKey[] getHostKey(String host, String type) { return new HostKey[0]; }
    }

    /** Opens one SSH session and one fixed read-only command. All raw output is consumed locally. */
    public static Result assess(String host, int port, String user, String password) {
        // Each call builds a new default HostTrustStore.
        return assessWithStore(host, port, user, password, new HostTrustStore());
    }

    static Result assessWithStore(String host, int port, String user, String password, HostTrustStore store) {
        // The host pattern allows colons, so IPv6 literals pass. The user pattern allows the IBM i
        // special characters $, # and @. The password may be empty but not longer than 256
        // characters. Any failure blocks before any network activity, with no fingerprint.
        if (host == null || !host.matches("[a-zA-Z0-9._:-]{1,253}") || port < 1 || port > 65535
                || user == null || !user.matches("[A-Za-z0-9_$#@.\\-]{1,128}")
                || password == null || password.length() > 256) {
            return result("BLOCKED", null, "INVALID_CONNECTION_DETAILS");
        }
        // A new Pins per call keeps the observed key, trust and refusal of one attempt from
        // reaching another.
        Pins pins = new Pins(host, port, store); Session session = null; ChannelExec exec = null;
        try {
            JSch ssh = new JSch(); ssh.setHostKeyRepository(pins);
            session = ssh.getSession(user, host, port);
            // Makes JSch reject the key unless Pins.check returns OK. CHANGED or NOT_INCLUDED then
            // surfaces as a JSchException, handled below.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            // The 7-second value bounds the TCP connect. setTimeout sets a 10-second socket read
            // timeout for the session.
            session.setConfig("ConnectTimeout", "7000");
            session.setTimeout(10000);
            session.setPassword(password);
            session.connect(7000);
            exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand(EXEC_COMMAND);
            // The script is sent as UTF-8 bytes on the channel's stdin and read by sh -s.
            exec.setInputStream(new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8)));
            BoundedSink err = new BoundedSink();
            // Stderr goes to a sink that only counts bytes, so remote error text never reaches the
            // output or the result. The second argument tells JSch not to close the sink.
            exec.setErrStream(err, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exec.getInputStream()) {
                exec.connect(5000);
                byte[] buf = new byte[2048];
                // Overall 25-second budget for collecting output. It is checked once per polling
                // round, so the real elapsed time can exceed it by one 25 ms sleep plus a drain
                // pass.
                long deadline = System.nanoTime() + 25_000_000_000L;
                while (true) {
                    if (System.nanoTime() > deadline) return result("BLOCKED", pins.observed.get(), "REMOTE_QUERY_TIMEOUT").withHostTrust(pins.trust.get());
                    // Reading only what available() reports keeps read from blocking, so the
                    // deadline and size checks run between chunks.
                    while (in.available() > 0) {
                        int n = in.read(buf, 0, Math.min(buf.length, in.available()));
                        if (n < 0) break;
                        // The cap is checked before writing, so out never holds more than
                        // MAX_OUTPUT bytes. For example, 24000 bytes held plus a 2048-byte chunk
                        // gives 26048, which exceeds 24576 and blocks.
                        if (out.size() + n > MAX_OUTPUT) return result("BLOCKED", pins.observed.get(), "REMOTE_OUTPUT_TOO_LARGE").withHostTrust(pins.trust.get());
                        out.write(buf, 0, n);
                    }
                    // Data can arrive between the last drain and the close, so the stream is
                    // drained once more, under the same cap, before the loop exits.
                    if (exec.isClosed()) {
                        while (in.available() > 0) {
                            int n = in.read(buf);
                            if (n < 0) break;
                            if (out.size() + n > MAX_OUTPUT) return result("BLOCKED", pins.observed.get(), "REMOTE_OUTPUT_TOO_LARGE").withHostTrust(pins.trust.get());
                            out.write(buf, 0, n);
                        }
                        break;
                    }
                    // A short sleep between polls. An interrupt restores the thread's flag and
                    // blocks with INTERRUPTED.
                    try { Thread.sleep(25); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); return result("BLOCKED", pins.observed.get(), "INTERRUPTED").withHostTrust(pins.trust.get()); }
                }
            }
            // JSch reports -1 when no exit status has arrived; complete decides whether such
            // output is still acceptable.
            return complete(exec.getExitStatus(), new String(out.toByteArray(), StandardCharsets.UTF_8), pins.observed.get(), pins.trust.get());
        } catch (JSchException e) {
            // A refusal recorded by Pins takes precedence and carries no hostTrust. Otherwise the
            // generic failure keeps any trust already set: a pinned key with a wrong password
            // yields AUTO_PINNED or PIN_MATCH with SSH_AUTH_OR_CONNECTION_FAILED.
            String r = pins.refusal.get();
            return r != null ? result("BLOCKED", pins.observed.get(), r)
                : result("BLOCKED", pins.observed.get(), "SSH_AUTH_OR_CONNECTION_FAILED").withHostTrust(pins.trust.get());
        } catch (Exception e) {
            // Any other failure, including a class cast or an I/O error, blocks with whatever
            // fingerprint and trust were recorded.
            return result("BLOCKED", pins.observed.get(), "DISCOVERY_UNAVAILABLE").withHostTrust(pins.trust.get());
        } finally {
            // Runs on every path, including the early returns inside the read loop, so the channel
            // and session are always disconnected.
            if (exec != null) exec.disconnect();
            if (session != null) session.disconnect();
        }
    }
    static Result complete(int exitStatus, String output, String observed, String trust) {
        // An exit status of -1 means the channel status is unavailable. It is accepted only when the
        // complete script envelope was received; otherwise the result remains fail-closed.
        if (exitStatus != 0 && exitStatus != -1) {
            // 127 is the usual shell exit code for "command not found" and gets its own reason;
            // any other non-zero, non-negative-one status yields REMOTE_SCRIPT_EXIT_n, for example
            // REMOTE_SCRIPT_EXIT_1.
            return result("BLOCKED", observed, exitStatus == 127 ? "REMOTE_SHELL_NOT_FOUND_EXIT_127" : "REMOTE_SCRIPT_EXIT_" + exitStatus).withHostTrust(trust);
        }
        // This repeats parse's envelope test so that a missing exit status gets its own reason
        // code, distinct from INCOMPLETE_REMOTE_EVIDENCE.
        if (exitStatus == -1 && (output == null || !output.endsWith("PMI_DISCOVERY_END=1\n"))) {
            return result("BLOCKED", observed, "REMOTE_EXIT_UNAVAILABLE_INCOMPLETE_EVIDENCE").withHostTrust(trust);
        }
        return parse(output, observed).withHostTrust(trust);
    }

    /** Discards stderr, counting at most 4096 bytes; it never reaches the result. */
    static final class BoundedSink extends OutputStream {
        /**
         * seen saturates at 4096; no bytes are stored.
         */
        int seen;
        @Override public synchronized void write(int b){ if(seen<4096) seen++; }
        /**
         * Adds only up to the limit. With seen at 4000 and len 200, it adds 96 and seen becomes
         * 4096.
         */
        @Override public synchronized void write(byte[] b,int off,int len){ if(seen<4096) seen += Math.min(len,4096-seen); }
    }

    /** Parses the discovery output; any malformed, duplicate or unexpected evidence blocks. */
    public static Result parse(String output, String observed) {
        // The output must begin and end with the exact markers, each including its LF. Output with
        // a trailing CRLF or a trailing blank line fails here before any line is examined.
        if (output == null || output.length() > MAX_OUTPUT || !output.startsWith("PMI_DISCOVERY_START=1\n") || !output.endsWith("PMI_DISCOVERY_END=1\n")) {
            return result("BLOCKED", observed, "INCOMPLETE_REMOTE_EVIDENCE");
        }
        Map<String,Boolean> evidence = new LinkedHashMap<>();
        Map<String,String> code = new LinkedHashMap<>();
        Map<String,String> files = new LinkedHashMap<>();
        Map<String,String> jobs = new LinkedHashMap<>();
        Set<String> profiles = new LinkedHashSet<>();
        String fileStatus = null, profileStatus = null, serial = null, system = null;
        boolean profileCensus = false;
        String primaryDiagnostic = null, fallbackDiagnostic = null, legacyDiagnostic = null; int legacyWorkerCount=-1;
        String version = null, releaseId = null, manifestSha = null, versionStatus = null;
        String objectStatus = null, jobStatus = null, db2 = null, versionSql = null;
        int startMarkers = 0, endMarkers = 0;
        // Splitting on LF or CRLF and trimming removes the leading spaces that db2 output may
        // carry, which the awk filters allow. Lines not starting with PMI_ are skipped silently;
        // only unknown PMI_ tags block.
        for (String raw : output.split("\\r?\\n")) {
            String line = raw.trim();
            // The markers are counted, not just skipped, so a second START or END inside the body
            // fails the exactly-once check after the loop.
            if (line.equals("PMI_DISCOVERY_START=1")) { startMarkers++; continue; }
            if (line.equals("PMI_DISCOVERY_END=1")) { endMarkers++; continue; }
            if (line.startsWith("PMI_PATH=")) {
                // Strips the 9-character "PMI_PATH=" prefix. "PMI_PATH=1:/QSYS.LIB/PMIAGENT.LIB"
                // gives value "1:/QSYS.LIB/PMIAGENT.LIB", which maps that path to true.
                String value = line.substring(9);
                if (value.length() < 3 || (value.charAt(0) != '1' && value.charAt(0) != '0') || value.charAt(1) != ':') return result("BLOCKED", observed, "INVALID_PATH_EVIDENCE");
                String path = value.substring(2);
                // Rejects both unknown paths and a second report for the same path, so each
                // allowed path appears exactly once.
                if (!ALLOWED_PATHS.contains(path) || evidence.containsKey(path)) return result("BLOCKED", observed, "UNEXPECTED_PATH_EVIDENCE");
                evidence.put(path, value.charAt(0) == '1');
            } else if (line.startsWith("PMI_IDENTITY|")) {
                // At most one identity row is accepted. Each field must be 1 to 8 uppercase name
                // characters, and a row with any other field count is rejected.
                if (serial != null || system != null) return result("BLOCKED", observed, "DUPLICATE_SYSTEM_IDENTITY");
                String[] parts = line.split("\\|", -1);
                if (parts.length != 3 || !parts[1].matches("[A-Z0-9_$#@.-]{1,8}") || !parts[2].matches("[A-Z0-9_$#@.-]{1,8}")) return result("BLOCKED", observed, "INVALID_SYSTEM_IDENTITY");
                serial = parts[1]; system = parts[2];
            } else if (line.startsWith("PMI_VERSION|")) {
                if (version != null) return result("BLOCKED", observed, "DUPLICATE_RELEASE_EVIDENCE");
                String[] parts = line.split("\\|", -1);
                // Any duplicate or malformed release row blocks.
                if (parts.length != 5) return result("BLOCKED", observed, "INVALID_RELEASE_EVIDENCE");
                version = parts[1]; releaseId = parts[2]; manifestSha = parts[3]; versionStatus = parts[4];
                // Any release row that does not match the expected format blocks the whole
                // assessment rather than being ignored. The version must be three dot-separated
                // numbers such as 1.4.2, the digest must be 64 lowercase hex characters, and the
                // status must be COMMITTED.
                if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !releaseId.matches("[A-Za-z0-9._:-]{1,128}")
                    || !manifestSha.matches("[a-f0-9]{64}") || !"COMMITTED".equals(versionStatus)) {
                    return result("BLOCKED", observed, "UNTRUSTED_OR_UNCOMMITTED_RELEASE");
                }
            } else if (line.startsWith("PMI_OBJECT|")) {
                String[] parts = line.split("\\|", -1);
                // The key combines name and type, so a *PGM and a *MODULE with the same name are
                // both kept. put returns the previous owner, so any repeated name and type pair
                // blocks.
                if (parts.length != 4 || !parts[1].matches("[A-Z0-9_$#@]{1,10}") || (!"*PGM".equals(parts[2]) && !"*MODULE".equals(parts[2])) || !parts[3].matches("[A-Z0-9_$#@]{1,10}") || code.put(parts[1]+"|"+parts[2],parts[3]) != null) return result("BLOCKED", observed, "INVALID_OR_DUPLICATE_CODE_EVIDENCE");
            } else if (line.startsWith("PMI_FILE|")) {
                String[] parts = line.split("\\|", -1);
                // Files are keyed by name alone, and a repeated name blocks.
                if (parts.length != 3 || !parts[1].matches("[A-Z0-9_$#@]{1,10}") || !parts[2].matches("[A-Z0-9_$#@]{1,10}") || files.put(parts[1],parts[2]) != null) return result("BLOCKED", observed, "INVALID_OR_DUPLICATE_FILE_EVIDENCE");
            } else if (line.startsWith("PMI_PROFILE_CENSUS|")) {
                // The census row carries a 0 or 1 count per profile, in the order PMIAGENT then
                // PMIQRY. A second census row, or a census after profiles were already added,
                // blocks.
                if (profileCensus || !profiles.isEmpty()) return result("BLOCKED", observed, "DUPLICATE_OR_CONFLICTING_PROFILE_CENSUS"); String[] parts=line.split("\\|",-1); if(parts.length!=3||(!"0".equals(parts[1])&&!"1".equals(parts[1]))||(!"0".equals(parts[2])&&!"1".equals(parts[2]))) return result("BLOCKED",observed,"INVALID_PROFILE_CENSUS"); profileCensus=true; if("1".equals(parts[1]))profiles.add("PMIAGENT"); if("1".equals(parts[2]))profiles.add("PMIQRY");
            } else if (line.startsWith("PMI_PROFILE|")) {
                // Per-profile rows are not part of this protocol; the census row is the only
                // accepted profile evidence.
                return result("BLOCKED", observed, "UNSUPPORTED_PROFILE_ROW_PROTOCOL");
            } else if (line.startsWith("PMI_JOB|")) {
                String[] parts = line.split("\\|", -1);
                // JOB_NAME is a fully qualified number/user/job tuple.
                if (parts.length != 3 || !parts[1].matches("[0-9]{6}/[A-Z0-9_$#@]{1,10}/[A-Z0-9_$#@]{1,10}") || !parts[2].matches("[A-Z0-9]{1,10}")) return result("BLOCKED", observed, "INVALID_JOB_EVIDENCE");
                // Takes the last segment of the qualified name: "123456/QUSER/PMIQRY" gives
                // "PMIQRY".
                String name=parts[1].substring(parts[1].lastIndexOf('/')+1);
                // Rows whose job name is not in NativeHealth.WORKERS are validated and then
                // dropped. A repeated qualified job with the same status is accepted; a different
                // status blocks.
                if (Arrays.asList(NativeHealth.WORKERS).contains(name)) { String old=jobs.put(parts[1],parts[2]); if(old!=null&&!old.equals(parts[2])) return result("BLOCKED",observed,"CONFLICTING_QUALIFIED_JOB_EVIDENCE"); }
            } else if (line.startsWith("PMI_OBJECT_SQL=")) {
                // Strips the 15-character "PMI_OBJECT_SQL=" prefix. The remaining value is checked
                // against the allowed list after the loop.
                if (objectStatus != null) return result("BLOCKED", observed, "DUPLICATE_QUERY_STATUS"); objectStatus = line.substring(15);
            } else if (line.startsWith("PMI_JOB_SQL=")) {
                if (jobStatus != null) return result("BLOCKED", observed, "DUPLICATE_QUERY_STATUS"); jobStatus = line.substring(12);
            } else if (line.startsWith("PMI_JOB_DIAG_PRIMARY=")) {
                if (primaryDiagnostic != null) return result("BLOCKED", observed, "DUPLICATE_WORKER_DIAGNOSTIC");
                primaryDiagnostic = line.substring("PMI_JOB_DIAG_PRIMARY=".length());
                // The allowed forms are exactly those pmi_job_err and the NO_MESSAGE_CODE default
                // can print. RC_ takes at most three digits because shell exit codes are 0 to 255.
                if (!primaryDiagnostic.matches("(?:SQL[0-9]{4}|CPF[0-9]{4}|RC_[0-9]{1,3}|RC_UNKNOWN|NO_MESSAGE_CODE)")) return result("BLOCKED", observed, "INVALID_WORKER_DIAGNOSTIC");
            } else if (line.startsWith("PMI_JOB_COUNT|")) {
                String countText = line.substring("PMI_JOB_COUNT|".length());
                // A limit of at most seven digits keeps parseInt within int range; a second count
                // row blocks.
                if (legacyWorkerCount != -1 || !countText.matches("[0-9]{1,7}")) return result("BLOCKED", observed, "INVALID_OR_DUPLICATE_WORKER_COUNT");
                try { legacyWorkerCount = Integer.parseInt(countText); }
                catch (NumberFormatException e) { return result("BLOCKED", observed, "INVALID_WORKER_COUNT"); }
            } else if (line.startsWith("PMI_JOB_DIAG_LEGACY=")) {
                if (legacyDiagnostic != null) return result("BLOCKED", observed, "DUPLICATE_WORKER_DIAGNOSTIC");
                legacyDiagnostic = line.substring("PMI_JOB_DIAG_LEGACY=".length());
                if (!legacyDiagnostic.matches("(?:SQL[0-9]{4}|CPF[0-9]{4}|RC_[0-9]{1,3}|RC_UNKNOWN|NO_MESSAGE_CODE)")) return result("BLOCKED", observed, "INVALID_WORKER_DIAGNOSTIC");
            } else if (line.startsWith("PMI_JOB_DIAG_FALLBACK=")) {
                if (fallbackDiagnostic != null) return result("BLOCKED", observed, "DUPLICATE_WORKER_DIAGNOSTIC");
                fallbackDiagnostic = line.substring("PMI_JOB_DIAG_FALLBACK=".length());
                if (!fallbackDiagnostic.matches("(?:SQL[0-9]{4}|CPF[0-9]{4}|RC_[0-9]{1,3}|RC_UNKNOWN|NO_MESSAGE_CODE)")) return result("BLOCKED", observed, "INVALID_WORKER_DIAGNOSTIC");
            } else if (line.startsWith("PMI_FILE_SQL=")) {
                if (fileStatus != null) return result("BLOCKED", observed, "DUPLICATE_QUERY_STATUS"); fileStatus = line.substring(13);
            } else if (line.startsWith("PMI_PROFILE_SQL=")) {
                if (profileStatus != null) return result("BLOCKED", observed, "DUPLICATE_QUERY_STATUS"); profileStatus = line.substring(16);
            } else if (line.startsWith("PMI_DB2=")) {
                if (db2 != null) return result("BLOCKED", observed, "DUPLICATE_QUERY_STATUS"); db2 = line.substring(8);
            } else if (line.startsWith("PMI_VERSION_SQL=")) {
                if (versionSql != null) return result("BLOCKED", observed, "DUPLICATE_QUERY_STATUS"); versionSql = line.substring(16);
            } else if (line.startsWith("PMI_")) {
                return result("BLOCKED", observed, "UNEXPECTED_REMOTE_EVIDENCE");
            }
        }
        // Every status line and every allowed path must be present. The identity row and the
        // diagnostic lines are optional.
        if (startMarkers != 1 || endMarkers != 1 || evidence.size() != ALLOWED_PATHS.size() || db2 == null || objectStatus == null || jobStatus == null || versionSql == null || fileStatus==null || profileStatus==null) return result("BLOCKED", observed, "INCOMPLETE_REMOTE_EVIDENCE");
        // Each status must be one of the values the script can print for that section.
        if (!Arrays.asList("OK", "UNAVAILABLE").contains(objectStatus) || !Arrays.asList("OK", "FALLBACK", "LEGACY_JOB_INFO", "COUNT_ONLY", "UNAVAILABLE").contains(jobStatus) || !Arrays.asList("OK", "UNAVAILABLE").contains(fileStatus) || !Arrays.asList("OK", "UNAVAILABLE").contains(profileStatus) || !Arrays.asList("0", "1").contains(db2) || !Arrays.asList("ROW", "EMPTY", "UNAVAILABLE").contains(versionSql)) return result("BLOCKED", observed, "INVALID_QUERY_STATUS");
        // Rows from a source that is not marked complete block the result.
        if (!"OK".equals(objectStatus) && !code.isEmpty() || !("OK".equals(jobStatus) || "FALLBACK".equals(jobStatus) || "LEGACY_JOB_INFO".equals(jobStatus)) && !jobs.isEmpty() || !"OK".equals(fileStatus) && !files.isEmpty() || !"OK".equals(profileStatus) && !profiles.isEmpty()) return result("BLOCKED", observed, "UNVERIFIED_QUERY_ROWS");
        // A census row must appear if and only if the profile status is OK.
        if ("OK".equals(profileStatus)!=profileCensus) return result("BLOCKED",observed,"PROFILE_CENSUS_STATUS_MISMATCH");
        // A count row must appear if and only if the job status is COUNT_ONLY, and count rows and
        // job rows never coexist in an accepted result.
        if (("COUNT_ONLY".equals(jobStatus))!=(legacyWorkerCount>=0)) return result("BLOCKED",observed,"WORKER_COUNT_STATUS_MISMATCH");
        if(legacyWorkerCount>=0&&!jobs.isEmpty())return result("BLOCKED",observed,"CONFLICTING_WORKER_COUNT_EVIDENCE");
        // The library path is the anchor: everything else is judged relative to whether it exists.
        boolean present = Boolean.TRUE.equals(evidence.get("/QSYS.LIB/PMIAGENT.LIB"));
        // With no library, any other path reported present, or any code, job, file or release row,
        // blocks as orphaned. Profile census rows are not part of this check.
        if (!present) {
            for (Boolean p : evidence.values()) {
                if (p) return result("BLOCKED", observed, "ORPHANED_INSTALLATION_COMPONENTS");
            }
            if(!code.isEmpty()||!jobs.isEmpty()||!files.isEmpty()||version!=null) return result("BLOCKED",observed,"ORPHANED_REMOTE_EVIDENCE");
        }
        // db2=0 means qsh_out was not executable. The script then prints only UNAVAILABLE
        // statuses, so any other status, or a release row, is inconsistent.
        if ("0".equals(db2) && (!"UNAVAILABLE".equals(versionSql) || version != null || "OK".equals(objectStatus) || "OK".equals(jobStatus) || "FALLBACK".equals(jobStatus) || "LEGACY_JOB_INFO".equals(jobStatus) || "COUNT_ONLY".equals(jobStatus) || "OK".equals(fileStatus) || "OK".equals(profileStatus))) return result("BLOCKED", observed, "EVIDENCE_WITHOUT_DB2");
        // ROW must match a parsed release row, in both directions.
        if ("ROW".equals(versionSql) != (version != null)) return result("BLOCKED", observed, "RELEASE_ROW_STATUS_MISMATCH");
        // The job flag is true only for OK, so rows from FALLBACK or LEGACY_JOB_INFO reach
        // evaluate with that flag false.
        NativeHealth.Summary health = NativeHealth.evaluate(present, "OK".equals(objectStatus), "OK".equals(jobStatus), code, jobs);
        // No reason here claims a verified release; a read version record is reported as read but
        // not verified.
        String reason = !present ? "NO_KNOWN_INSTALLATION_PATHS" : (version != null ? "VERSION_RECORD_READ_NOT_RELEASE_VERIFIED" : "VERSION_NOT_VERIFIED");
        Result parsed = new Result("ASSESSED_READ_ONLY", observed, reason, evidence, version, releaseId, manifestSha, versionStatus, health);
        // The script fetches at most 129 file rows, so reaching 129 means more may exist. 128 rows
        // leave the flag false; 129 set it.
        parsed.serialNumber=serial; parsed.systemName=system; parsed.codeObjects=Collections.unmodifiableMap(code); parsed.databaseFiles=Collections.unmodifiableMap(files); parsed.serviceProfiles=Collections.unmodifiableSet(profiles); parsed.fileQueryStatus=fileStatus; parsed.profileQueryStatus=profileStatus; parsed.jobQueryStatus=jobStatus; parsed.fileCensusTruncated=files.size()>=129;
        // Diagnostics the script did not print are stored as NOT_REPORTED, matching the Result
        // defaults.
        parsed.legacyWorkerCount=legacyWorkerCount; parsed.workerLegacyDiagnostic=legacyDiagnostic==null?"NOT_REPORTED":legacyDiagnostic;
        parsed.workerPrimaryDiagnostic=primaryDiagnostic==null?"NOT_REPORTED":primaryDiagnostic; parsed.workerFallbackDiagnostic=fallbackDiagnostic==null?"NOT_REPORTED":fallbackDiagnostic;
        return parsed;
    }
}
