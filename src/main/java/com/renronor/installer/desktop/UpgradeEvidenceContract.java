/*
 * Turns a read-only discovery result into a legacy-upgrade evidence contract that never authorizes
 * writes. create sorts the observed code objects and database files and adds fixed lists of state
 * to preserve and evidence required before any write. It derives blockers from the discovery query
 * statuses and fingerprints the inventory as the SHA-256 of a canonical text snapshot. The
 * Contract holds these in unmodifiable lists and renders JSON with fixed status fields, so
 * authorization, backup and rollback always read false. Two blockers are always added, so the
 * blocker list is never empty.
 */
package com.renronor.installer.desktop;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** Non-authorizing evidence/rollback contract for legacy upgrades. */
public final class UpgradeEvidenceContract {
  /**
   * Written into each contract's JSON as contractVersion.
   */
  public static final String VERSION="pmi-legacy-evidence-contract-v1";
  private UpgradeEvidenceContract(){}
  /**
   * Fields are set once and the lists are wrapped read-only. Constructor order is inventory hash,
   * code, files, preservation roots, required evidence and blockers, then the profile, code and
   * database census flags. json fixes status to REQUIRES_NATIVE_QUALIFICATION and hardcodes
   * readOnly true and the mutation, backup, rollback and content-hash flags false, whatever the
   * fields hold.
   */
  public static final class Contract{public final String observedInventorySha256;public final List<String> backupCode,backupDbFiles,preservationRoots,requiredNativeEvidence,blockers;public final boolean profilesBothObserved,codeCensusComplete,databaseCensusComplete;Contract(String h,List<String> c,List<String> d,List<String> p,List<String> r,List<String> b,boolean pr,boolean cc,boolean dc){observedInventorySha256=h;backupCode=Collections.unmodifiableList(c);backupDbFiles=Collections.unmodifiableList(d);preservationRoots=Collections.unmodifiableList(p);requiredNativeEvidence=Collections.unmodifiableList(r);blockers=Collections.unmodifiableList(b);profilesBothObserved=pr;codeCensusComplete=cc;databaseCensusComplete=dc;}public boolean mutationAuthorized(){return false;}public String json(){return "{\"contractVersion\":"+LegacyUpgradePlanner.q(VERSION)+",\"status\":\"REQUIRES_NATIVE_QUALIFICATION\",\"readOnly\":true,\"mutationAuthorized\":false,\"backupPerformed\":false,\"rollbackTested\":false,\"contentHashesVerified\":false,\"observedInventorySha256\":"+LegacyUpgradePlanner.q(observedInventorySha256)+",\"profilesBothObserved\":"+profilesBothObserved+",\"codeCensusComplete\":"+codeCensusComplete+",\"databaseCensusComplete\":"+databaseCensusComplete+",\"backupAllObservedCode\":"+LegacyUpgradePlanner.list(backupCode)+",\"backupAllObservedDatabaseFiles\":"+LegacyUpgradePlanner.list(backupDbFiles)+",\"preserveIFSAndExternalState\":"+LegacyUpgradePlanner.list(preservationRoots)+",\"mandatoryEvidenceBeforeWrite\":"+LegacyUpgradePlanner.list(requiredNativeEvidence)+",\"blockers\":"+LegacyUpgradePlanner.list(blockers)+"}";}}
  /**
   * Builds a canonical text inventory: one line each for library path, version, release, manifest
   * and query statuses, then CODE, FILE and PROFILE lines in sorted order. The same inventory thus
   * always yields the same text and hash whatever the map iteration order. Missing version,
   * release or manifest print UNKNOWN, OBJECT_QUERY is false when health is null, and a missing
   * library path appends the text null.
   */
  static String snapshot(NativeDiscovery.Result r){StringBuilder b=new StringBuilder();b.append("LIBRARY=").append(r.paths.get("/QSYS.LIB/PMIAGENT.LIB")).append('\n');b.append("VERSION=").append(r.version==null?"UNKNOWN":r.version).append('\n');b.append("RELEASE=").append(r.releaseId==null?"UNKNOWN":r.releaseId).append('\n');b.append("MANIFEST=").append(r.manifestSha256==null?"UNKNOWN":r.manifestSha256).append('\n');b.append("OBJECT_QUERY=").append(r.health!=null&&r.health.objectQueryOk).append('\n');b.append("FILE_QUERY=").append(r.fileQueryStatus).append('\n');b.append("JOB_QUERY=").append(r.jobQueryStatus).append('\n');b.append("PROFILE_QUERY=").append(r.profileQueryStatus).append('\n');for(String k:new TreeSet<>(r.codeObjects.keySet()))b.append("CODE|").append(k).append('|').append(r.codeObjects.get(k)).append('\n');for(String k:new TreeSet<>(r.databaseFiles.keySet()))b.append("FILE|").append(k).append('|').append(r.databaseFiles.get(k)).append('\n');for(String p:new TreeSet<>(r.serviceProfiles))b.append("PROFILE|").append(p).append('\n');return b.toString();}
  /**
   * Returns 64 lowercase hex chars. Masking with 0xff turns each byte into 0–255 so it prints as
   * exactly two digits, so byte -1 gives ff. Any digest failure becomes SHA256_NOT_AVAILABLE.
   */
  private static String hash(String s){try{byte[] x=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));StringBuilder b=new StringBuilder();for(byte v:x)b.append(String.format(Locale.ROOT,"%02x",(v&0xff)));return b.toString();}catch(Exception e){throw new IllegalStateException("SHA256_NOT_AVAILABLE",e);}}
  /**
   * The code census needs a successful object query, and the database census needs file query OK
   * with no truncation. The profile check needs query OK with both PMIAGENT and PMIQRY present.
   * For example, status ASSESSED_READ_ONLY, every query OK, nothing truncated, both profiles and a
   * version present gives only the two fixed blockers. A null version adds
   * UNVERSIONED_LEGACY_MIGRATION_UNQUALIFIED, and a failed job query adds
   * WORKER_CENSUS_NOT_VERIFIED though no flag records it.
   */
  public static Contract create(NativeDiscovery.Result r){List<String>code=new ArrayList<>(r.codeObjects.keySet());Collections.sort(code);List<String>files=new ArrayList<>(r.databaseFiles.keySet());Collections.sort(files);List<String>preserve=Arrays.asList("/QIBM/UserData/RenroNor (ALL EXISTING CONTENT; recursive inventory still required)","PMIAGENT service jobs/subsystem/AJEs, routing and job descriptions","Registration/LPAR identity, keys, credentials and trust anchors","Outboxes, checkpoints, ACKs, admission and recovery ledgers");List<String>required=Arrays.asList("Independently signed publisher-approved upgrade manifest and exact legacy predecessor mapping","Current native OS/PTF and database schema/version compatibility evidence","Fresh authoritative inventories + content-level hashes of managed code and IFS runtime","Verified backup SAVF of ALL observed pre-upgrade code with exact owner/authority properties","Verified independent backup of ALL existing *FILE objects, members, journals and authorities","Pinned hashed backup of entire scoped IFS tree, preserving keys and durable state","Existing registration, identity, keys, telemetry outbox/checkpoint and replay ledger inspection","Worker/subsystem and existing 7-AJE configuration, actual health observations","Restorable protected backup media and independent restore rehearsal","Explicit reversible/irreversible migration plan and version-commit boundaries","Rollback preserving durable state with independent post-rollback job/cloud health and ACK","Qualified installer-admin authority and final PMIQRY/PMIAGENT ownership checks","Pre-write re-inventory must match this preflight digest or fail closed");List<String>blockers=new ArrayList<>();boolean code_ok=r.health!=null&&r.health.objectQueryOk,db_ok="OK".equals(r.fileQueryStatus)&&!r.fileCensusTruncated,svc_ok="OK".equals(r.profileQueryStatus)&&r.serviceProfiles.contains("PMIAGENT")&&r.serviceProfiles.contains("PMIQRY");if(!"ASSESSED_READ_ONLY".equals(r.status))blockers.add("READ_ONLY_ASSESSMENT_UNVERIFIED");if(!code_ok)blockers.add("CODE_CENSUS_INCOMPLETE");if(!db_ok)blockers.add("DATABASE_CENSUS_INCOMPLETE");if(!svc_ok)blockers.add("SERVICE_PROFILES_NOT_BOTH_VERIFIED_VISIBLE");if(!"OK".equals(r.jobQueryStatus))blockers.add("WORKER_CENSUS_NOT_VERIFIED");if(r.version==null)blockers.add("UNVERSIONED_LEGACY_MIGRATION_UNQUALIFIED");blockers.add("IFS_AND_DURABLE_IDENTITY_NOT_YET_INVENTORIED");blockers.add("SIGNED_MIGRATION_BACKUP_RESTORE_AND_ROLLBACK_NOT_VERIFIED");return new Contract(hash(snapshot(r)),code,files,preserve,required,blockers,svc_ok,code_ok,db_ok);}
}
