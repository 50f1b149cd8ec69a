package stubs.db2;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the QShell db2 utility over the stand-in database (location from pmi.db2.path or
 * PMI_DB2_PATH): {@code Db2Command [-S] "SQL" [VALUE ...]} or {@code Db2Command [-S] -f FILE}
 * (statements separated by ';'). Values after one statement are bound to its parameter markers in
 * order. -S, system naming, is accepted; the project's SQL qualifies with '.'. A SELECT
 * prints a header, a dashes line, one line per row (columns two spaces apart, NULL as '-') and
 * "  N RECORD(S) SELECTED."; other statements, CALL too, print a success line. An SQL error prints an error
 * block with its SQLSTATE and message, stops, and exits 1; bad arguments exit 2.
 */
public final class Db2Command {
    private Db2Command() {}

    public static void main(String[] args) {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        System.exit(run(args, out));
    }

    /** Runs the command line and returns its exit status. */
    public static int run(String[] args, PrintStream out) {
        List<String> statements = new ArrayList<>(), values = new ArrayList<>();
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-S")) continue;
                if (args[i].equals("-f") && i + 1 < args.length) statements.addAll(Db2Sql.split(Files.readString(Path.of(args[++i]), StandardCharsets.UTF_8)));
                else if (args[i].startsWith("-")) throw new IllegalArgumentException("unknown option " + args[i]);
                else if (statements.isEmpty()) statements.addAll(Db2Sql.split(args[i]));
                else values.add(args[i]);
            }
            if (statements.isEmpty()) throw new IllegalArgumentException("no SQL statement");
            if (!values.isEmpty() && statements.size() != 1) throw new IllegalArgumentException("values need exactly one statement");
        } catch (Exception e) {
            out.println("db2: " + e.getMessage());
            out.println("usage: db2 [-S] \"SQL statement\" [VALUE ...] | db2 [-S] -f FILE");
            return 2;
        }
        try (Connection c = DriverManager.getConnection("jdbc:db2:*local")) {
            for (String sql : statements) {
                try (PreparedStatement s = c.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) s.setString(i + 1, values.get(i));
                    // H2 answers a CALL with the NULL its function returned; db2 reports the call done.
                    if (s.execute() && !sql.toUpperCase(Locale.ROOT).startsWith("CALL")) print(s.getResultSet(), out);
                    else out.println("DB20000I  THE SQL COMMAND COMPLETED SUCCESSFULLY.");
                }
            }
            return 0;
        } catch (SQLException e) {
            String message = String.valueOf(e.getMessage());
            int cut = message.indexOf("; SQL statement:");
            out.println(" **** CLI ERROR *****");
            out.println("         SQLSTATE: " + e.getSQLState());
            out.println("NATIVE ERROR CODE: " + e.getErrorCode());
            out.println((cut < 0 ? message : message.substring(0, cut)).trim());
            return 1;
        }
    }

    private static void print(ResultSet r, PrintStream out) throws SQLException {
        ResultSetMetaData meta = r.getMetaData();
        int columns = meta.getColumnCount();
        List<String[]> rows = new ArrayList<>();
        int[] width = new int[columns];
        String[] header = new String[columns];
        for (int i = 0; i < columns; i++) { header[i] = meta.getColumnLabel(i + 1); width[i] = header[i].length(); }
        while (r.next()) {
            String[] row = new String[columns];
            for (int i = 0; i < columns; i++) {
                row[i] = r.getString(i + 1) == null ? "-" : r.getString(i + 1);
                width[i] = Math.max(width[i], row[i].length());
            }
            rows.add(row);
        }
        out.println(line(header, width));
        String[] dashes = new String[columns];
        for (int i = 0; i < columns; i++) dashes[i] = "-".repeat(width[i]);
        out.println(line(dashes, width));
        for (String[] row : rows) out.println(line(row, width));
        out.println("  " + rows.size() + " RECORD(S) SELECTED.");
    }

    private static String line(String[] values, int[] width) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) b.append("  ");
            b.append(values[i]).append(" ".repeat(width[i] - values[i].length()));
        }
        return b.toString().stripTrailing();
    }
}
