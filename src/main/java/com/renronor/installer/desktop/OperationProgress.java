/*
 * Tracks one installer operation at a time and renders its state as JSON for polling. begin opens
 * an operation and resets its counters. phase, namedStep, diagnostic and remoteBegin act only
 * while busy, and together with remoteEnd and the transfer calls they update the stage, milestone,
 * remote-action and byte counters. finish closes the operation and fixes the result and the
 * failure point. An audit log is opened only for the signed-baseline verification label; it then
 * gets records for phases, checkpoints, remote actions, diagnostics and the session end. Every
 * public method synchronizes on the instance, so worker updates and poller reads see consistent
 * state.
 */
package com.renronor.installer.desktop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class OperationProgress {
  /**
   * State shared by all methods. stage is the live label, and lastStage and lastNamedStep feed
   * failedAt when finish reports a failure. started and activity are wall-clock millis behind the
   * elapsed and idle seconds. operations counts accepted phase labels, including those that come
   * through namedStep.
   */
  private boolean busy; private boolean cancel; private boolean report; private String stage="Local helper ready"; private String result="NOT_STARTED"; private String lastStage="NOT_STARTED", lastNamedStep="", failedAt=""; private long started; private long activity; private int operations;
  // Named checkpoints counted as milestones of a fresh install plan, in both spaced and underscored forms.
  private static final String[] FRESH_MILESTONES={"FRESH PREFLIGHT PASSED","FRESH LIBRARY AND PROFILES CREATED","FRESH CODE VERIFIED","FRESH GOLD RUNTIME VERIFIED","FRESH UPDATER CLASSES VERIFIED NOT ACTIVATED","SEVEN AJE DEFINITIONS INSTALLED","FRESH V7 PLAN AND UNREGISTERED CONFIG VERIFIED","FRESH FOUNDATION CREATED NOT REGISTERED","FRESH CLOUD IDENTITY VERIFIED AGENT STILL STOPPED","SIGNED RELEASE VERIFIED","FRESH NATIVE PROPERTIES VERIFIED","PUBLISHER TRUST STAGED","SEVEN WORKER HEALTH VERIFIED","SIGNED BASELINE INSTALLED AND VERIFIED"};
  /**
   * Index-aligned with FRESH_MILESTONES: namedStep treats position i of either array as the same
   * milestone, so both arrays must keep the same length and order.
   */
  private static final String[] GOLD_MILESTONES={"FRESH_ONLY_PREFLIGHT_PASSED","FRESH_SERVICE_PROFILES_CREATED","GOLD_LIBRARY_IFS_TRANSFER_VERIFIED","GOLD_LIBRARY_IFS_RESTORED","GOLD_RESTORED_STATIC_OBJECTS_VERIFIED","FRESH_26_EMPTY_TABLES_VERIFIED","GOLD_FRESH_INSTALL_MARKERS_VERIFIED","GOLD_FRESH_FOUNDATION_CREATED_NOT_REGISTERED","FRESH_CLOUD_IDENTITY_VERIFIED_AGENT_STILL_STOPPED","SIGNED_RELEASE_VERIFIED","FRESH_NATIVE_PROPERTIES_VERIFIED","PUBLISHER_TRUST_STAGED","SEVEN_WORKER_HEALTH_VERIFIED","SIGNED_BASELINE_INSTALLED_AND_VERIFIED"};
  /**
   * milestonesSeen holds matched indices so a repeated checkpoint counts once; milestonesTotal
   * stays 0 unless plan selected FRESH.
   */
  private int milestonesCompleted, milestonesTotal; private final Set<Integer> milestonesSeen=new HashSet<>();
  /**
   * The two counters cover RPCs in the current operation. A non-empty remoteAction marks one as in
   * flight, and remoteCommand is the form passed to the audit log.
   */
  private int remoteStarted, remoteCompleted; private String remoteAction="", remoteCommand="";
  // Byte counts for transfer heartbeats; reset at each remote action boundary.
  private long bytesTransferred, bytesExpected;
  // Uppercase orchestration tokens only, capped in count and length.
  private final List<String> diagnostics=new ArrayList<>();
  /**
   * Sets the expected size and zeros progress, clamping a negative size to 0. It works whether or
   * not an operation is active.
   */
  public synchronized void transferStart(long bytes){bytesTransferred=0;bytesExpected=Math.max(0,bytes);}
  /**
   * Takes the running total, not an increment, so each heartbeat overwrites the count; it also
   * refreshes activity so a long transfer does not look idle.
   */
  public synchronized void transferBytes(long bytes){bytesTransferred=Math.max(0,bytes);activity=System.currentTimeMillis();}
  /**
   * Throws rather than drops input when called outside an operation, after 128 tokens, or for
   * anything not 4–200 chars of A-Z, 0-9, '_' and '|'. The audit copy swaps '|' for '_' and keeps
   * the first 110 chars, so a 150-char token is logged cut to 110.
   */
  public synchronized void diagnostic(String token){if(!busy||diagnostics.size()>=128||token==null||token.length()>200||!token.matches("[A-Z0-9_|]{4,200}"))throw new IllegalArgumentException("UNSAFE_DIAGNOSTIC_EVENT");diagnostics.add(token);if(audit!=null){String safe=token.replace('|','_');if(safe.length()>110)safe=safe.substring(0,110);audit.record("DIAGNOSTIC",safe,"OBSERVED",0);}}
  /**
   * Tokens are quoted without escaping; the pattern enforced in diagnostic admits no quote or
   * backslash.
   */
  public synchronized String diagnosticsJson(){StringBuilder b=new StringBuilder("[");for(String x:diagnostics){if(b.length()>1)b.append(',');b.append('"').append(x).append('"');}return b.append(']').toString();}
  /**
   * action normalizes labels for audit keys: it uppercases, turns each run of non-alphanumerics
   * into one '_', cuts to 100 chars, then trims edge underscores. For example, "Copy files/v2 "
   * becomes COPY_FILES_V2_ after substitution and COPY_FILES_V2 after trimming.
   */
  private long remoteStart; private InstallAuditLog audit; private static String action(String raw){String s=raw.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+","_"); if(s.length()>100)s=s.substring(0,100); return s.replaceAll("^_+|_+$","");}
  /**
   * With no audit log, the file name is empty and both histories are empty JSON arrays.
   */
  public synchronized String auditFileName(){return audit==null?"":audit.filename();} public synchronized String auditJson(){return audit==null?"[]":audit.json();} public synchronized String recentHistoryJson(){return audit==null?"[]":audit.recentJson();}
  /**
   * Ignored outside an operation. The summarized name becomes the stage label with underscores
   * shown as spaces, and the byte counters restart so any transfer is tied to this action.
   */
  public synchronized void remoteBegin(String raw) { if(!busy)return;
    // Only one remote action may be active; fail closed rather than overwrite it.
    if(!remoteAction.isEmpty()) throw new IllegalStateException("AUDIT_RPC_OVERLAP"); String semantic=InstallAuditLog.summarize(raw); remoteCommand=InstallAuditLog.safeCommand(raw); if(audit!=null)audit.record("RPC_BEGIN",semantic,"RUNNING",0,remoteCommand); remoteAction=semantic; remoteStart=System.nanoTime(); remoteStarted++; bytesTransferred=0; bytesExpected=0; stage="Native "+semantic.replace('_',' '); activity=System.currentTimeMillis(); }
  /**
   * Does nothing if no action is open. A failure code is kept only if it is 2–90 chars of A-Z, 0-9
   * and '_'; otherwise it becomes REMOTE_FAILED. Duration uses nanoTime, so clock changes do not
   * skew it, and is clamped at 0. Only successes raise remoteCompleted, and clearing remoteAction
   * lets the next remoteBegin proceed.
   */
  public synchronized void remoteEnd(boolean success,String code){ if(remoteAction.isEmpty())return; String outcome=success?"OK":(code!=null&&code.matches("[A-Z0-9_]{2,90}")?code:"REMOTE_FAILED"); long millis=Math.max(0,TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-remoteStart)); if(audit!=null)audit.record("RPC_END",remoteAction,outcome,millis,remoteCommand); if(success)remoteCompleted++; remoteAction=""; remoteCommand=""; remoteStart=0; bytesTransferred=0; bytesExpected=0; }
  /**
   * Throws if an operation is active. The audit log is created only when the label is exactly the
   * signed-baseline verification text; any other label sets audit to null, so that run is
   * unaudited. If creating the log fails, nothing is reset and busy stays false.
   */
  public synchronized void begin(String value){if(busy)throw new IllegalStateException("INSTALLER_OPERATION_ALREADY_ACTIVE");InstallAuditLog opened=null;if("Verifying signed baseline and remote target".equals(value)){try{opened=InstallAuditLog.create();}catch(IOException ex){throw new IllegalStateException("INSTALL_AUDIT_START_FAILED",ex);}opened.record("SESSION","NATIVE_INSTALL","START",0);}audit=opened;busy=true;cancel=false;report=false;stage=value;result="RUNNING";started=activity=System.currentTimeMillis();operations=0;remoteStarted=0;remoteCompleted=0;remoteAction="";remoteCommand="";remoteStart=0;lastStage=value;lastNamedStep="";failedAt="";milestonesCompleted=0;milestonesTotal=0;milestonesSeen.clear();diagnostics.clear();}

  /**
   * Must follow begin. Only FRESH sets a total (14, the FRESH_MILESTONES length); any other plan
   * leaves it 0, so namedStep skips milestone counting. Progress restarts from zero on each call.
   */
  public synchronized void plan(String requested){if(!busy)throw new IllegalStateException("INSTALL_PLAN_NOT_ACTIVE");milestonesCompleted=0;milestonesSeen.clear();milestonesTotal="FRESH".equals(requested)?FRESH_MILESTONES.length:0;}
  /**
   * An inactive call returns before validation. An active one throws on a label that is not 1–100
   * chars of letters, digits, spaces and . _ / -, and each accepted label raises operations.
   */
  public synchronized void phase(String value){if(!busy)return;if(value==null||!value.matches("[A-Za-z0-9 ._/-]{1,100}"))throw new IllegalArgumentException("UNSAFE_PROGRESS_LABEL");stage=value;lastStage=value;activity=System.currentTimeMillis();operations++;if(audit!=null)audit.record("PHASE",action(value),"OBSERVED",0);}
  /**
   * Matches the spaced label against FRESH_MILESTONES and its underscored form against
   * GOLD_MILESTONES. For example, "SIGNED RELEASE VERIFIED" matches index 9 in either form. Like
   * phase, it is ignored when no operation is active.
   */
  public synchronized void namedStep(String value){if(!busy)return;phase(value);lastNamedStep=value;if(milestonesTotal>0){String goldValue=value.replace(' ','_');for(int i=0;i<FRESH_MILESTONES.length;i++){if(FRESH_MILESTONES[i].equals(value)||GOLD_MILESTONES[i].equals(goldValue)){if(milestonesSeen.add(i))milestonesCompleted++;break;}}}if(audit!=null)audit.record("CHECKPOINT",action(value),"REACHED",0);}
  /**
   * Refreshes only the idle timer, for long steps that have no new label.
   */
  public synchronized void pulse(){if(busy)activity=System.currentTimeMillis();}
  /**
   * Runs whether or not busy. A failure code must be 1–90 chars of A-Z, 0-9 and '_', else FAILED,
   * and failedAt prefers the last named step over the last phase. The audit gets an ERROR record
   * on failure, then a SESSION record with total millis. The log stays attached, so json still
   * reports its file and history afterwards.
   */
  public synchronized void finish(boolean ok,String code){busy=false;report=true;activity=System.currentTimeMillis();result=ok?"COMPLETED":(code.matches("[A-Z0-9_]{1,90}")?code:"FAILED");failedAt=ok?"":(lastNamedStep.isEmpty()?lastStage:lastNamedStep);stage=ok?"Operation completed. Review the verified result":"Operation ended. Review the result";if(!ok&&audit!=null)audit.record("ERROR",result,"FAILED",0);if(audit!=null)audit.record("SESSION","NATIVE_INSTALL",ok?"COMPLETED":"FAILED",Math.max(0,System.currentTimeMillis()-started));}
  /**
   * Cancellation is cooperative: this sets a flag and stage text only while busy, and the running
   * work must poll cancelled(). The flag is cleared by the next begin, not by finish.
   */
  public synchronized void requestCancel(){if(busy){cancel=true;stage="Cancellation requested. Waiting for a safe boundary";}} public synchronized boolean cancelled(){return cancel;} public synchronized boolean busy(){return busy;}

  /**
   * Built by string concatenation. Times are truncated to whole seconds, so a start 10.9 s ago
   * gives elapsedSeconds 10. errorCode is filled only once finish has run with a result other than
   * COMPLETED.
   */
  public synchronized String json(){long now=System.currentTimeMillis();long elapsed=started==0?0:Math.max(0,(now-started)/1000),idle=activity==0?0:Math.max(0,(now-activity)/1000);return "{\"stage\":\""+stage+"\",\"busy\":"+busy+",\"elapsedSeconds\":"+elapsed+",\"lastActivitySeconds\":"+idle+",\"operationCount\":"+operations+",\"milestonesCompleted\":"+milestonesCompleted+",\"milestonesTotal\":"+milestonesTotal+",\"remoteActionsStarted\":"+remoteStarted+",\"remoteActionsCompleted\":"+remoteCompleted+",\"bytesTransferred\":"+bytesTransferred+",\"bytesExpected\":"+bytesExpected+",\"diagnostics\":"+diagnosticsJson()+",\"auditFileName\":\""+auditFileName()+"\",\"lastStage\":\""+lastStage+"\",\"lastNamedStep\":\""+lastNamedStep+"\",\"failedAt\":\""+failedAt+"\",\"cancelRequested\":"+cancel+",\"reportAvailable\":"+report+",\"errorCode\":\""+(report&&!"COMPLETED".equals(result)?result:"")+"\",\"recentHistory\":"+recentHistoryJson()+",\"result\":\""+result+"\"}";}
}
