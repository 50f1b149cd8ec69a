/*
 * Runs a main class in a child JVM built from this JVM's java.home and classpath, as a user would
 * launch it, and returns its exit code and both output streams as a Run. Each call makes and
 * deletes its own temporary output files, so calls share no state.
 */
package support;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Shared test helpers: a program run in its own JVM, as a user would start it. */
public final class TestSupport {
    private TestSupport() {}

    public static final class Run {
        public final int exit; public final String out, err;
        Run(int exit, String out, String err) { this.exit = exit; this.out = out; this.err = err; }
        @Override public String toString() { return "exit=" + exit + "\nout=" + out + "\nerr=" + err; }
    }

    /** Runs mainClass with this test run's classpath; jvm holds options such as -Dname=value. */
    public static Run java(Map<String, String> env, List<String> jvm, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        // JVM options are placed before the main class so the child takes them as its own options,
        // not as program arguments.
        command.addAll(jvm);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so a child that writes a lot cannot stall on a
        // full pipe while this thread waits.
        File out = File.createTempFile("run-", ".out"), err = File.createTempFile("run-", ".err");
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
            // Entries are added over the inherited environment, replacing same-named variables; an
            // empty map leaves it as it is.
            builder.environment().putAll(env);
            Process process = builder.start();
            // After 120 seconds the child is killed and TIMEOUT is thrown; the finally block still
            // deletes both temporary files.
            if (!process.waitFor(120, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IllegalStateException("TIMEOUT " + mainClass); }
            return new Run(process.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
                    Files.readString(err.toPath(), StandardCharsets.UTF_8));
        } finally { out.delete(); err.delete(); }
    }
}
