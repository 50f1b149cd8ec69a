package stubs.ibmi;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for one exec request on an IBM i SSH target: the command runs in a real /bin/sh over
 * the target folder, with IBM i paths moved into the folder on the way in and back on the way out.
 */
final class TargetShell implements Command {
    /** The target folder and its database, shared by every exec. */
    static final class Host {
        /** An IBM i absolute path root, not part of a longer word or path nor after ${X} or $(...). */
        private static final Pattern IBM_I_PATH =
            Pattern.compile("(?<![A-Za-z0-9_.~/$})-])/(?=(?:QOpenSys|QSYS\\.LIB|QIBM|tmp)(?![A-Za-z0-9_.$-]))");
        private static final Pattern NAME = Pattern.compile("[A-Z$#@][A-Z0-9_$#@]{0,9}");
        final Path root;
        final String database;
        private final Pattern folder;

        Host(Path root, String database) {
            this.root = root; this.database = database;
            folder = Pattern.compile(Pattern.quote(root.toString()) + "(?:/|(?![A-Za-z0-9_.$-]))");
        }

        String in(String text) { return IBM_I_PATH.matcher(text).replaceAll(Matcher.quoteReplacement(root + "/")); }

        String out(String text) { return folder.matcher(text).replaceAll("/"); }

        /**
         * Makes /QSYS.LIB follow the database: one library per schema, one file per table. A
         * library whose schema is gone goes with all it held, as DROP SCHEMA deletes a library;
         * in a library that stays, only table directories whose table is gone are removed.
         */
        synchronized void mirror() throws Exception {
            Map<String, Set<String>> libraries = new TreeMap<>();
            try (Connection c = DriverManager.getConnection("jdbc:db2:*local"); Statement s = c.createStatement()) {
                try (ResultSet r = s.executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA")) {
                    while (r.next()) if (system(r.getString(1))) libraries.put(r.getString(1), new TreeSet<>());
                }
                try (ResultSet r = s.executeQuery("SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES")) {
                    while (r.next()) if (libraries.containsKey(r.getString(1)) && system(r.getString(2))) libraries.get(r.getString(1)).add(r.getString(2));
                }
            }
            libraries.putIfAbsent("QGPL", new TreeSet<>());
            Path qsys = root.resolve("QSYS.LIB");
            for (Path library : list(qsys)) {
                String name = library.getFileName().toString();
                if (!name.endsWith(".LIB") || !Files.isDirectory(library, LinkOption.NOFOLLOW_LINKS)) continue;
                Set<String> tables = libraries.get(name.substring(0, name.length() - 4));
                if (tables == null) { delete(library); continue; }
                for (Path file : list(library)) {
                    String f = file.getFileName().toString();
                    if (f.endsWith(".FILE") && Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS) && !tables.contains(f.substring(0, f.length() - 5))) delete(file);
                }
            }
            for (Map.Entry<String, Set<String>> library : libraries.entrySet()) {
                Path lib = Files.createDirectories(qsys.resolve(library.getKey() + ".LIB"));
                for (String table : library.getValue()) {
                    Path file = lib.resolve(table + ".FILE");
                    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(file);
                }
            }
        }

        /** H2's own schemas and names longer than an IBM i system name are left out. */
        private static boolean system(String name) {
            return name != null && NAME.matcher(name).matches() && !"PUBLIC".equals(name);
        }

        private static List<Path> list(Path dir) throws IOException {
            try (Stream<Path> s = Files.list(dir)) { return new ArrayList<>(s.toList()); }
        }

        private static void delete(Path path) throws IOException {
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
                @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
            });
        }
    }

    private final Host host;
    private final String command;
    private InputStream in;
    private OutputStream out, err;
    private ExitCallback exit;
    private volatile Process process;

    TargetShell(Host host, String command) { this.host = host; this.command = command; }

    @Override public void setInputStream(InputStream in) { this.in = in; }
    @Override public void setOutputStream(OutputStream out) { this.out = out; }
    @Override public void setErrorStream(OutputStream err) { this.err = err; }
    @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }

    @Override public void start(ChannelSession channel, Environment env) {
        String user = channel.getSession().getUsername();
        Thread worker = new Thread(() -> exit.onExit(run(user)), "ibmi-exec");
        worker.setDaemon(true);
        worker.start();
    }

    private int run(String user) {
        try {
            host.mirror();
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", host.in(command)).directory(host.root.toFile());
            Map<String, String> env = builder.environment();
            env.clear();
            env.put("PATH", host.root + "/QOpenSys/usr/bin:/usr/bin:/bin");
            // HOME is the target folder itself, so the client sees it as "/", while an IBM i user
            // profile's home directory is by default /home/ followed by the profile name.
            env.put("HOME", host.root.toString());
            env.put("LOGNAME", user.toUpperCase(java.util.Locale.ROOT));
            env.put("PMI_DB2_PATH", host.database);
            process = builder.start();
            Thread input = pump(in, process.getOutputStream(), host::in, true);
            Thread output = pump(process.getInputStream(), out, host::out, false);
            Thread error = pump(process.getErrorStream(), err, host::out, false);
            int status = process.waitFor();
            output.join(); error.join();
            input.interrupt();
            host.mirror();
            return status;
        } catch (Exception e) {
            try {
                err.write(("ibmi stand-in: " + e + "\n").getBytes(StandardCharsets.UTF_8));
                err.flush();
            } catch (IOException ignored) { }
            return 255;
        }
    }

    /** Copies line by line through map; ISO-8859-1 keeps every byte as it was. */
    private static Thread pump(InputStream from, OutputStream to, UnaryOperator<String> map, boolean closeTo) {
        Thread t = new Thread(() -> {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = from.read(buffer)) != -1; ) {
                    for (int i = 0; i < n; i++) {
                        line.write(buffer[i]);
                        if (buffer[i] == '\n' || line.size() >= 65536) { write(to, map, line); }
                    }
                    to.flush();
                }
                write(to, map, line);
                to.flush();
            } catch (IOException ignored) {
                // The client went away or the process ended; nothing more to copy.
            } finally {
                if (closeTo) { try { to.close(); } catch (IOException ignored) { } }
            }
        }, "ibmi-pump");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void write(OutputStream to, UnaryOperator<String> map, ByteArrayOutputStream line) throws IOException {
        if (line.size() == 0) return;
        to.write(map.apply(line.toString(StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        line.reset();
    }

    @Override public void destroy(ChannelSession channel) {
        Process p = process;
        if (p != null && p.isAlive()) p.destroyForcibly();
    }
}
