package com.renronor.installer.desktop;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Narrow SSH/SFTP RPC host serving requests from the installer's Python child process. */
public final class NativeInstallPipe {
    private NativeInstallPipe() {}



    /** Starts only the approved bundled module; Windows must be the exact verified installed runtime. */
    static List<String> pythonModuleCommand(Path baseDir, String module) {
        if (!"upgrade_engine.desktop_install".equals(module) && !"upgrade_engine.installer_process".equals(module)) {
            throw new IllegalArgumentException("UNAPPROVED_NATIVE_MODULE");
        }
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return Arrays.asList("python3", "-B", "-m", module);
        }
        Path base = baseDir.toAbsolutePath().normalize();
        Path runtime = base.resolve("runtime/windows-x64/python.exe").normalize();
        Path isolation = base.resolve("runtime/windows-x64/python314._pth").normalize();
        if (!runtime.startsWith(base) || !Files.isRegularFile(runtime, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(isolation, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("BUNDLED_WINDOWS_PYTHON_NOT_VERIFIED");
        }
        // Refuse PATH/env startup redirection; ._pth supplies the verified stdlib/site-packages scope.
        return Arrays.asList(runtime.toString(), "-I", "-B", "-m", module);
    }

    private static final int MAX_LINE = 120_000, CHUNK = 49_152, MAX_STDOUT = 64 * 1024;
    private static final Base64.Decoder DEC = Base64.getDecoder();
    private static final Base64.Encoder ENC = Base64.getEncoder();
    private static final Pattern IBM_MESSAGE = Pattern.compile("\\b(?:CPF|CPD|MCH|SQL|CPI|CPE)[0-9]{4}\\b");

    static String safeRemoteFailure(int code, byte[] stdout, byte[] stderr) {
        int bounded = code < 0 || code > 255 ? -1 : code;
        String out = new String(stdout == null ? new byte[0] : stdout, StandardCharsets.UTF_8);
        String err = new String(stderr == null ? new byte[0] : stderr, StandardCharsets.UTF_8);
        Matcher match = IBM_MESSAGE.matcher(err + "\n" + out);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        while (match.find() && ids.size() < 5) ids.add(match.group());
        String suffix = ids.isEmpty() ? "NO_MESSAGE_ID" : String.join("_", ids);
        return "RPC_REMOTE_RC_" + (bounded < 0 ? "UNKNOWN" : bounded) + "_" + suffix;
    }

    static String safeTransportFailure(Exception exception) {
        if (exception instanceof IOException) {
            String message = exception.getMessage();
            if (message != null && message.matches("RPC_[A-Z0-9_]{4,89}")) return message;
        }
        if (exception instanceof SftpException) {
            int id = ((SftpException)exception).id;
            if (id == ChannelSftp.SSH_FX_NO_SUCH_FILE) return "SFTP_REMOTE_FILE_MISSING";
            if (id == ChannelSftp.SSH_FX_PERMISSION_DENIED) return "SFTP_REMOTE_PERMISSION_DENIED";
            return "SFTP_TRANSFER_FAILED";
        }
        if (exception instanceof JSchException) return "SSH_TRANSPORT_FAILED";
        return "SSH_OR_NATIVE_EXECUTION_FAILED";
    }
    private static boolean canRetryDownload(Exception exception) {
        String failure = safeTransportFailure(exception);
        return "RPC_SFTP_READ_FAILURE".equals(failure) || "SFTP_TRANSFER_FAILED".equals(failure);
    }
    private static final Pattern REMOTE = Pattern.compile(
        "/(?:QSYS[.]LIB/QGPL[.]LIB/PMI[A-Z0-9]{4,7}[.]FILE|QIBM/UserData/ProtectMyi(?:/[A-Za-z0-9_$./-]+)?|tmp/pmi-[A-Za-z0-9._/-]+)");

    private static byte[] decode(String value, int max) throws IOException {
        if (value.length() > max * 2 + 64) throw new IOException("RPC_MESSAGE_TOO_LARGE");
        try {
            byte[] out = DEC.decode(value);
            if (out.length > max) throw new IOException("RPC_MESSAGE_TOO_LARGE");
            return out;
        } catch (IllegalArgumentException exception) { throw new IOException("RPC_INVALID_BASE64"); }
    }

    private static String safeTransferAction(String path, boolean upload) {
        if (path.endsWith("/NativePropertyProbe.jar")) return "PROPERTY_PROBE_UPLOAD";
        if (path.endsWith("/claim-token")) return "PRIVATE_CLAIM_UPLOAD";
        if (path.contains("/PMIUPD/") && path.endsWith(".class")) return "UPDATER_CLASS_UPLOAD";
        if (path.contains("/PMIAGENT/") && (path.endsWith(".jar") || path.endsWith(".sh")))
            return "RUNTIME_ASSET_UPLOAD";
        return upload ? "APPROVED_MEDIA_UPLOAD" : "SCOPED_BACKUP_DOWNLOAD";
    }
    private static String safePath(String encoded) throws IOException {
        String path = new String(decode(encoded, 2048), StandardCharsets.UTF_8);
        if (!REMOTE.matcher(path).matches() || path.contains("..") || path.contains("//"))
            throw new IOException("RPC_REMOTE_FILE_NOT_IN_PRODUCT_SCOPE");
        return path;
    }

    private static void line(BufferedWriter writer, String value) throws IOException {
        writer.write(value); writer.newLine(); writer.flush();
    }
    private static String readLine(BufferedReader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        for (int ch; (ch = reader.read()) != -1; ) {
            if (ch == '\n') return out.toString();
            if (out.length() >= MAX_LINE) throw new IOException("RPC_INPUT_TOO_LARGE");
            out.append((char)ch);
        }
        throw new EOFException("RPC_CHILD_EXITED");
    }

    private static String exec(Session session, String command, OperationProgress progress) throws Exception {
        if (command.length() > 32_768 || command.indexOf('\u0000') >= 0) throw new IOException("RPC_COMMAND_INVALID");
        ChannelExec channel = (ChannelExec)session.openChannel("exec");
        // The script is fed on stdin; set -e stops it at the first failing command.
        channel.setCommand("/QOpenSys/usr/bin/sh -s");
        byte[] script = ("set -e\n" + command + "\n").getBytes(StandardCharsets.UTF_8);
        channel.setInputStream(new ByteArrayInputStream(script));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        channel.setErrStream(new OutputStream() { // drains stderr, keeping at most 8 KiB of it
            public void write(int value) { if (err.size() < 8_192) err.write(value); }
        }, true);
        try (InputStream input = channel.getInputStream()) {
            channel.connect(15_000);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(240);
            byte[] buffer = new byte[8_192];
            while (!channel.isClosed() || input.available() > 0) {
                if (System.nanoTime() > deadline) throw new IOException("RPC_REMOTE_COMMAND_TIMEOUT");
                while (input.available() > 0) {
                    int count = input.read(buffer, 0, Math.min(buffer.length, input.available()));
                    if (count < 0) break;
                    if (out.size() + count > MAX_STDOUT) throw new IOException("RPC_REMOTE_OUTPUT_TOO_LARGE");
                    out.write(buffer, 0, count);
                    if (progress != null) progress.pulse();
                }
                Thread.sleep(20);
            }
            int code = channel.getExitStatus();
            if (code != 0) {
                throw new IOException(safeRemoteFailure(code, out.toByteArray(), err.toByteArray()));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally { channel.disconnect(); }
    }

    private static void upload(Session session, BufferedReader requests, BufferedWriter responses,
            String remote, long expectedBytes, OperationProgress progress) throws Exception {
        if (expectedBytes < 0 || expectedBytes > 134_217_728L) throw new IOException("RPC_UPLOAD_SIZE_INVALID");
        ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
        long received = 0;
        if (progress != null) progress.transferStart(expectedBytes);
        try {
            channel.connect(15_000);
            try (OutputStream out = channel.put(remote)) {
                line(responses, "R|READY");
                for (;;) {
                    String request = readLine(requests);
                    if ("D|END".equals(request)) break;
                    if (!request.startsWith("D|")) throw new IOException("RPC_UPLOAD_CHUNK_INVALID");
                    byte[] data = decode(request.substring(2), CHUNK);
                    received += data.length;
                    if (received > expectedBytes) throw new IOException("RPC_UPLOAD_TOO_LARGE");
                    out.write(data);
                    if (progress != null) progress.transferBytes(received);
                }
            }
            if (received != expectedBytes) throw new IOException("RPC_UPLOAD_SHORT");
            line(responses, "R|OK|");
        } finally { channel.disconnect(); }
    }

    private static void download(Session session, BufferedWriter responses, String remote,
            OperationProgress progress) throws Exception {
        ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
        long sent = 0;
        if (progress != null) progress.transferStart(0);
        try {
            channel.connect(15_000);
            try (InputStream in = channel.get(remote)) {
                line(responses, "R|READY");
                byte[] data = new byte[CHUNK]; int count;
                for (;;) {
                    try { count = in.read(data); } catch (IOException ex) { throw new IOException("RPC_SFTP_READ_FAILURE", ex); }
                    if (count == -1) break;
                    if (count <= 0) continue;
                    line(responses, "D|" + ENC.encodeToString(Arrays.copyOf(data, count)));
                    sent += count;
                    if (progress != null) progress.transferBytes(sent);
                }
            }
            line(responses, "D|END");
            line(responses, "R|OK|");
        } finally { channel.disconnect(); }
    }

    public static final class Result {
        public final boolean successful; public final String reason;
        Result(boolean successful, String reason) { this.successful = successful; this.reason = reason; }
        public String json() {
            return "{\"successful\":" + successful + ",\"reason\":\"" + reason + "\"}";
        }
    }

    public static Result run(Path bundle, String host, int port, String user, String password,
            String region, String token, String mode) throws Exception {
        return run(bundle, host, port, user, password, region, token, mode, null);
    }

    public static Result run(Path bundle, String host, int port, String user, String password,
            String region, String token, String mode, OperationProgress progress) throws Exception {
        if (host == null || !host.matches("[A-Za-z0-9._:-]{1,253}") || port <= 0 || port > 65535
                || user == null || !user.matches("[A-Za-z0-9_$#@.\\-]{1,128}") || password == null
                || password.isEmpty() || !("CA".equals(region) || "US".equals(region))
                || !"FRESH".equals(mode)
                || "FRESH".equals(mode) && (token == null || !token.matches("[A-Za-z0-9_-]{1,128}")))
            return new Result(false, "INVALID_INSTALL_CONNECTION");
        Session session = null; Process python = null;
        try {
            NativeDiscovery.Pins pins = new NativeDiscovery.Pins(host, port, new HostTrustStore());
            JSch ssh = new JSch();
            ssh.setHostKeyRepository(pins);
            session = ssh.getSession(user, host, port);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            session.setPassword(password);
            session.connect(15_000);

            ProcessBuilder builder = new ProcessBuilder(pythonModuleCommand(bundle, "upgrade_engine.installer_process"));
            builder.directory(bundle.toFile()); builder.redirectError(new File(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "NUL" : "/dev/null"));
            python = builder.start();
            BufferedReader requests = new BufferedReader(new InputStreamReader(python.getInputStream(), StandardCharsets.UTF_8));
            BufferedWriter responses = new BufferedWriter(new OutputStreamWriter(python.getOutputStream(), StandardCharsets.UTF_8));
            line(responses, "INIT|" + ENC.encodeToString((mode + "|" + region + "|" +
                ("FRESH".equals(mode) ? token : "")).getBytes(StandardCharsets.UTF_8)));

            for (int requestCount = 0; requestCount++ < 10_000; ) {
                String request = readLine(requests);
                if (request.startsWith("E|PHASE|")) {
                    String code = request.substring(8);
                    if (!code.matches("[A-Z_]{4,50}")) throw new IOException("RPC_EVENT_INVALID");
                    if (progress != null) progress.phase(code.replace('_', ' '));
                    continue;
                }
                if (request.startsWith("E|STEP|")) {
                    String code = request.substring(7);
                    if (!code.matches("[A-Z][A-Z0-9_]{3,69}")) throw new IOException("RPC_STEP_EVENT_INVALID");
                    if (progress != null) {
                        if ("FRESH_PARTIAL_STATE_PRESERVED_FOR_RECOVERY".equals(code)
                                || "FRESH_CLAIM_INCOMPLETE_NO_AUTOMATIC_RETRY_OR_RECLAIM".equals(code))
                            progress.phase("Partial native state retained for review");
                        else progress.namedStep(code.replace('_', ' '));
                    }
                    continue;
                }
                if (request.startsWith("E|DIAG|")) {
                    String code = request.substring(7);
                    if (progress != null) progress.diagnostic(code);
                    continue;
                }
                if (request.startsWith("RESULT|")) {
                    String reason = request.substring(7);
                    if (!reason.matches("[A-Z0-9_]{4,90}")) throw new IOException("RPC_RESULT_INVALID");
                    if (!python.waitFor(30, TimeUnit.SECONDS)) throw new IOException("RPC_CHILD_EXIT_TIMEOUT");
                    return new Result(python.exitValue() == 0 && ("INSTALL_COMPLETE".equals(reason)
                            || "INSTALL_COMPLETE_AJE_MANUAL".equals(reason)
                            || "NO_ACTION_CURRENT".equals(reason) || "NO_ACTION_NEWER".equals(reason)),
                        reason);
                }

                String[] parts = request.split("\\|", 4);
                if (parts.length < 3 || !"Q".equals(parts[0])) throw new IOException("RPC_REQUEST_INVALID");
                try {
                    switch (parts[1]) {
                        case "REMOTE":
                            if (parts.length != 3) throw new IOException("RPC_REQUEST_INVALID");
                            String command = new String(decode(parts[2], 32_768), StandardCharsets.UTF_8);
                            if (progress != null) progress.remoteBegin(command);
                            try {
                                String output = exec(session, command, progress);
                                if (progress != null) progress.remoteEnd(true, "OK");
                                line(responses, "R|OK|" + ENC.encodeToString(output.getBytes(StandardCharsets.UTF_8)));
                            } catch (Exception exception) {
                                if (progress != null) progress.remoteEnd(false, safeTransportFailure(exception));
                                throw exception;
                            }
                            break;
                        case "UPLOAD":
                            if (parts.length != 4) throw new IOException("RPC_REQUEST_INVALID");
                            String remoteUpload = safePath(parts[2]);
                            if (progress != null) progress.remoteBegin(safeTransferAction(remoteUpload, true));
                            try {
                                upload(session, requests, responses, remoteUpload, Long.parseLong(parts[3]), progress);
                                if (progress != null) progress.remoteEnd(true, "OK");
                            } catch (Exception exception) {
                                if (progress != null) progress.remoteEnd(false, safeTransportFailure(exception));
                                throw exception;
                            }
                            break;
                        case "DOWNLOAD":
                            if (parts.length != 3) throw new IOException("RPC_REQUEST_INVALID");
                            String remoteDownload = safePath(parts[2]);
                            if (progress != null) progress.remoteBegin(safeTransferAction(remoteDownload, false));
                            try {
                                download(session, responses, remoteDownload, progress);
                                if (progress != null) progress.remoteEnd(true, "OK");
                            } catch (Exception exception) {
                                String failure = safeTransportFailure(exception);
                                if (progress != null) progress.remoteEnd(false, failure);
                                if (canRetryDownload(exception) && session.isConnected()) {
                                    line(responses, "R|ERROR|" + (failure.startsWith("RPC_") ? failure.substring(4) : failure));
                                } else {
                                    throw exception;
                                }
                            }
                            break;
                        default: throw new IOException("RPC_OPERATION_REFUSED");
                    }
                } catch (Exception ex) {
                    line(responses, "R|ERROR|REMOTE_OPERATION_FAILED"); throw ex;
                }
            }
            return new Result(false, "RPC_REQUEST_LIMIT_EXCEEDED");
        } catch (Exception exception) {
            return new Result(false, safeTransportFailure(exception));
        } finally {
            if (python != null && python.isAlive()) python.destroyForcibly();
            if (session != null) session.disconnect();
        }
    }
}
