package stubs.ibmi;

import com.ibm.db2.jdbc.app.DB2Driver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for an IBM i SSH target: the OpenSSH server of an IBM i partition, its PASE shell,
 * QShell's db2 utility and the integrated file system, as the installer's discovery and install
 * steps reach them. It listens on 127.0.0.1 only.
 *
 * <pre>
 * java -cp 'target/classes:target/lib/*' stubs.ibmi.SshTarget --port 2222 --dir ibmi-target \
 *      --user QSECOFR:secret1 [--user NAME:PASSWORD ...]
 * </pre>
 * The port is 22 unless --port is given; --port 0 picks a free one. When it listens it prints one
 * line, IBMI_SSH_TARGET=127.0.0.1:PORT, and runs until it is stopped. User names match in any
 * case, as IBM i profile names do; passwords match exactly. Only password login is offered. The
 * banner is SSH-2.0-IBMi_target_stand_in. Schemas and tables whose names are not IBM i system
 * names (1 to 10 characters), and H2's PUBLIC schema, are not mirrored.
 *
 * <p>The database is the database stand-in (stubs.db2), found as its driver finds it: the system
 * property pmi.db2.path, else the environment variable PMI_DB2_PATH, else ibmi-db in the working
 * directory. That location, made absolute, is handed to every db2 command the shell runs.
 *
 * <p>The folder DIR stands for the target's IFS root; SFTP sees it as "/".
 * <pre>
 * DIR/ssh_host_key               host key, made on the first start and kept; delete it for a new one
 * DIR/QOpenSys/usr/bin/sh        link to /bin/sh
 * DIR/QOpenSys/usr/bin/awk       link to the system awk
 * DIR/QOpenSys/usr/bin/qsh_out   QShell: qsh_out -c 'db2 [-S] "SQL"' runs stubs.db2.Db2Command
 * DIR/QSYS.LIB/QGPL.LIB/         always there (save files may be put into it)
 * DIR/QSYS.LIB/SCHEMA.LIB/TABLE.FILE/
 *                                mirrored from the database before and after each exec: one
 *                                library per schema, one directory per table; a library whose
 *                                schema is gone is removed, regular files put by SFTP are kept
 * DIR/QIBM/UserData/             product data folders (created by the installer)
 * DIR/tmp/                       /tmp
 * </pre>
 * Exec runs the command with /bin/sh -c in DIR. The IBM i absolute paths /QOpenSys, /QSYS.LIB,
 * /QIBM and /tmp in the command text and in its standard input are moved under DIR, and DIR is
 * taken out again from standard output and error, so the client sees IBM i paths only. The exit
 * status is the shell's.
 */
public final class SshTarget {
    private SshTarget() {}

    public static void main(String[] args) throws Exception {
        int port = 22;
        String dir = null;
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if ("--port".equals(args[i]) && value != null) { port = Integer.parseInt(value); i++; }
            else if ("--dir".equals(args[i]) && value != null) { dir = value; i++; }
            else if ("--user".equals(args[i]) && value != null && value.indexOf(':') > 0) {
                users.put(value.substring(0, value.indexOf(':')).toUpperCase(Locale.ROOT), value.substring(value.indexOf(':') + 1));
                i++;
            } else { dir = null; break; }
        }
        if (dir == null || users.isEmpty() || port < 0 || port > 65535) {
            System.err.println("Usage: stubs.ibmi.SshTarget --dir DIR --user NAME:PASSWORD [--user ...] [--port N]");
            System.exit(2);
        }
        SshServer server = start(Paths.get(dir), port, users);
        System.out.println("IBMI_SSH_TARGET=127.0.0.1:" + server.getPort());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { server.stop(true); } catch (IOException ignored) { }
        }));
        Thread.currentThread().join();
    }

    /** Lays out the folder, makes or loads the host key and starts listening. */
    static SshServer start(Path folder, int port, Map<String, String> users) throws Exception {
        Files.createDirectories(folder);
        Path root = folder.toRealPath();
        // The folder is spliced into shell text unquoted, so it must need no quoting.
        if (!root.toString().matches("[A-Za-z0-9._/+-]+")) throw new IllegalArgumentException("DIR path must be plain: " + root);
        String db = DB2Driver.location().toString();
        System.setProperty("pmi.db2.path", db);
        layOut(root);
        TargetShell.Host host = new TargetShell.Host(root, db);
        host.mirror();

        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(root.resolve("ssh_host_key"));
        keys.loadKeys(null);
        SshServer server = SshServer.setUpDefaultServer();
        CoreModuleProperties.SERVER_IDENTIFICATION.set(server, "IBMi_target_stand_in");
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(keys);
        server.setUserAuthFactories(Collections.singletonList(UserAuthPasswordFactory.INSTANCE));
        server.setPasswordAuthenticator((user, password, session) ->
            password != null && password.equals(users.get(user.toUpperCase(Locale.ROOT))));
        server.setCommandFactory((channel, command) -> new TargetShell(host, command));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        return server;
    }

    private static void layOut(Path root) throws IOException {
        Path bin = root.resolve("QOpenSys/usr/bin");
        Files.createDirectories(bin);
        Files.createDirectories(root.resolve("QSYS.LIB/QGPL.LIB"));
        Files.createDirectories(root.resolve("QIBM/UserData"));
        Files.createDirectories(root.resolve("tmp"));
        link(bin.resolve("sh"), Paths.get("/bin/sh"));
        link(bin.resolve("awk"), Files.exists(Paths.get("/usr/bin/awk")) ? Paths.get("/usr/bin/awk") : Paths.get("/bin/awk"));
        // The db2 command runs in a JVM of its own, with this JVM's classpath made absolute.
        List<String> classpath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) classpath.add(Paths.get(entry).toAbsolutePath().toString());
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        String qsh = "#!/bin/sh\n"
            + "# Stand-in for IBM i QShell (qsh_out): runs the -c command text; db2 [-S] \"SQL\" goes to the\n"
            + "# database stand-in at $PMI_DB2_PATH. Written by stubs.ibmi.SshTarget on each start.\n"
            + "db2() { " + shellQuote(java) + " -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -Xshare:auto -cp "
            + shellQuote(String.join(File.pathSeparator, classpath)) + " stubs.db2.Db2Command \"$@\"; }\n"
            + "if test \"$1\" != -c || test $# -ne 2; then echo 'qsh_out: usage: qsh_out -c command' >&2; exit 2; fi\n"
            + "eval \"$2\"\n";
        Path wrapper = bin.resolve("qsh_out");
        Files.write(wrapper, qsh.getBytes(StandardCharsets.UTF_8));
        Files.setPosixFilePermissions(wrapper, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    private static void link(Path link, Path target) throws IOException {
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, target);
    }

    private static String shellQuote(String text) {
        return "'" + text.replace("'", "'\"'\"'") + "'";
    }
}
