/*
 * Compares a table in two libraries by building an order-independent SHA-256 digest of all rows on
 * each side and reporting whether row counts and digests agree. Each row is hashed from
 * type-tagged, normalized column values. Row digests are sorted in memory-bounded chunks, written
 * to temporary files, then merged so the final digest depends only on the multiset of rows. main
 * checks its arguments, sends all output to a report file, opens one read-only local connection
 * and collects both sides. A self-test mode exercises sorting and row hashing on synthetic rows.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public final class NativeTableVerifier {
    /**
     * CHUNK is how many row digests are held in memory before a sorted run is written to disk;
     * MAX_COLUMNS caps both the mapping and the result set width.
     */
    private static final int CHUNK = 20000, MAX_COLUMNS = 256;
    /**
     * Used with String.matches, so the whole string must fit: NAME allows 1 to 10 uppercase
     * letters or digits starting with a letter, COLUMN 1 to 128 characters that also allow
     * underscore.
     */
    private static final String NAME = "[A-Z][A-Z0-9]{0,9}", COLUMN = "[A-Z_][A-Z0-9_]{0,127}";
    private NativeTableVerifier() {}
    /**
     * main prints only the exception's simple class name, so the reason text never reaches the
     * report.
     */
    private static void require(boolean ok, String reason) { if (!ok) throw new IllegalArgumentException(reason); }
    private static MessageDigest hash() throws Exception { return MessageDigest.getInstance("SHA-256"); }
    /**
     * Emits two lowercase digits per byte; masking with 15 drops sign extension, so byte 0xA5
     * gives (item >> 4) & 15 = 10 and item & 15 = 5, i.e. "a5".
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte item : value) {
            out.append(Character.forDigit((item >> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        }
        return out.toString();
    }
    /**
     * Adds no length or terminator, so callers add separators wherever two texts follow each
     * other.
     */
    private static void text(MessageDigest digest, String value) { digest.update(value.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Writes a fixed 8 bytes, most significant first: 3 becomes seven zero bytes then 0x03, so
     * lengths and indexes never run into the next field.
     */
    private static void number(MessageDigest digest, long value) {
        for (int index = 7; index >= 0; index--) digest.update((byte) (value >> (index * 8)));
    }
    /**
     * Columns whose JDBC types share a family hash alike, so an INTEGER column matches a DECIMAL
     * one with equal values; any other type throws and ends the whole run.
     */
    private static String family(int code) {
        switch (code) {
            case Types.TINYINT: case Types.BIGINT: case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.SMALLINT: return "DECIMAL";
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE: return "FLOAT";
            case Types.BIT: case Types.BOOLEAN: return "BOOLEAN";
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.CHAR: case Types.VARCHAR: case Types.CLOB: case Types.NCLOB: return "TEXT";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "BINARY";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.TIMESTAMP: return "TIMESTAMP";
            default: throw new IllegalArgumentException("UNSUPPORTED_JDBC_TYPE_" + code);
        }
    }
    /**
     * Layout per value: family tag, 0 byte, then 0 for SQL NULL or 1 for present; present values
     * end with a 0 byte and their 8-byte encoded length.
     */
    private static void addValue(MessageDigest digest, ResultSet row, int index, int code) throws Exception {
        String tag = family(code); text(digest, tag); digest.update((byte) 0);
        if (tag.equals("TEXT")) {
            Reader reader = row.getCharacterStream(index);
            if (reader == null) { digest.update((byte) 0); return; }
            digest.update((byte) 1);
            char[] buffer = new char[8192];
            long bytes = 0; char pendingHigh = 0; boolean pending = false;
            try (Reader input = reader) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // A zero-length read carries nothing and would otherwise release a held
                    // surrogate early.
                    if (count == 0) continue;
                    // A high surrogate held back by the previous read is put in front of this
                    // read's characters.
                    String piece = (pending ? String.valueOf(pendingHigh) : "") + new String(buffer, 0, count);
                    pending = false;
                    // Hold back a trailing high surrogate so a pair split across reads encodes as one code point.
                    if (piece.length() > 0 && Character.isHighSurrogate(piece.charAt(piece.length() - 1))) {
                        pendingHigh = piece.charAt(piece.length() - 1); pending = true;
                        piece = piece.substring(0, piece.length() - 1);
                    }
                    byte[] encoded = piece.getBytes(StandardCharsets.UTF_8);
                    digest.update(encoded); bytes += encoded.length;
                }
                // A high surrogate that ended the stream without a partner is still hashed and
                // counted.
                if (pending) {
                    byte[] encoded = String.valueOf(pendingHigh).getBytes(StandardCharsets.UTF_8);
                    digest.update(encoded); bytes += encoded.length;
                }
            }
            // The length counts UTF-8 bytes, not characters.
            digest.update((byte) 0); number(digest, bytes); return;
        }
        if (tag.equals("BINARY")) {
            InputStream stream = row.getBinaryStream(index);
            if (stream == null) { digest.update((byte) 0); return; }
            digest.update((byte) 1); long bytes = 0; byte[] buffer = new byte[8192];
            try (InputStream input = stream) {
                int count; while ((count = input.read(buffer)) != -1) if (count > 0) { digest.update(buffer, 0, count); bytes += count; }
            }
            digest.update((byte) 0); number(digest, bytes); return;
        }
        // All other families are hashed from their string form.
        String value = row.getString(index);
        if (value == null) { digest.update((byte) 0); return; }
        digest.update((byte) 1);
        // Scale is removed so equal numbers match: "1.00" and "1.0" both become "1", and " 120 "
        // is trimmed, stripped to 1.2E+2 and printed plain as "120".
        if (tag.equals("DECIMAL")) value = new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
        // The double's bit pattern is hashed, so "1.5" and "1.50" match; 1.0 gives
        // "3ff0000000000000".
        if (tag.equals("FLOAT")) value = Long.toHexString(Double.doubleToLongBits(Double.parseDouble(value)));
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        digest.update(encoded); digest.update((byte) 0); number(digest, encoded.length);
    }
    /**
     * Starts with a domain tag and the column count, then puts each 1-based column index before
     * its value; returns 64 hex characters.
     */
    private static String digestRow(ResultSet row, int columns) throws Exception {
        MessageDigest digest = hash(); text(digest, "PMI-ROW-V1"); number(digest, columns);
        ResultSetMetaData metadata = row.getMetaData();
        for (int index = 1; index <= columns; index++) {
            number(digest, index); addValue(digest, row, index, metadata.getColumnType(index));
        }
        return hex(digest.digest());
    }
    /**
     * One side's row count and multiset digest.
     */
    private static final class StatementResult {
        long count; String digest;
        StatementResult(long count, String digest) { this.count = count; this.digest = digest; }
    }
    /**
     * An open sorted run file and its current line, which is null once the file is exhausted; the
     * constructor reads the first line.
     */
    private static final class Cursor implements AutoCloseable {
        final BufferedReader in; final Path path; String current;
        Cursor(Path path) throws Exception {
            this.path = path; in = Files.newBufferedReader(path, StandardCharsets.US_ASCII);
            current = in.readLine();
        }
        void advance() throws Exception { current = in.readLine(); }
        public void close() throws IOException { in.close(); }
    }
    /**
     * Sorts the list in place, writes one digest per line, then clears the list so the caller can
     * refill it for the next chunk; hex digests are pure ASCII.
     */
    private static Path run(Path directory, List<String> values) throws Exception {
        Collections.sort(values); Path path = Files.createTempFile(directory, "rows-", ".txt");
        try (BufferedWriter out = Files.newBufferedWriter(path, StandardCharsets.US_ASCII)) {
            for (String value : values) { out.write(value); out.newLine(); }
        }
        values.clear(); return path;
    }
    private static StatementResult summarize(ResultSet rows, Path directory) throws Exception {
        List<Path> runs = new ArrayList<>(); ArrayList<String> pending = new ArrayList<>(CHUNK); long count = 0;
        int columns = rows.getMetaData().getColumnCount(); require(columns > 0 && columns <= MAX_COLUMNS, "BAD_COLUMN_COUNT");
        while (rows.next()) {
            pending.add(digestRow(rows, columns));
            count++;
            // With 45000 rows, runs of 20000 and 20000 are written here and the last 5000 after
            // the loop.
            if (pending.size() == CHUNK) runs.add(run(directory, pending));
        }
        if (!pending.isEmpty()) runs.add(run(directory, pending));
        // The row count is hashed first, so an empty result with no runs still yields a defined
        // digest.
        MessageDigest digest = hash(); text(digest, "PMI-MULTISET-V1"); number(digest, count);
        List<Cursor> cursors = new ArrayList<>();
        // Merge the sorted runs so row digests are hashed in a fixed order regardless of fetch order.
        PriorityQueue<Cursor> heap = new PriorityQueue<>((a, b) -> a.current.compareTo(b.current));
        try {
            // Each cursor goes into cursors as soon as it opens, so the finally block closes it
            // even if a later open fails.
            for (Path path : runs) { Cursor cursor = new Cursor(path); cursors.add(cursor); if (cursor.current != null) heap.add(cursor); }
            while (!heap.isEmpty()) {
                // Duplicate rows are hashed once each, so repeated rows change the digest; the
                // newline byte separates entries.
                Cursor cursor = heap.poll(); digest.update(cursor.current.getBytes(StandardCharsets.US_ASCII)); digest.update((byte) 10);
                // Re-inserting after advancing keeps the heap ordered by each cursor's next line.
                cursor.advance(); if (cursor.current != null) heap.add(cursor);
            }
        } finally {
            // Files are closed before deletion.
            for (Cursor cursor : cursors) cursor.close();
            for (Path path : runs) Files.deleteIfExists(path);
        }
        return new StatementResult(count, hex(digest.digest()));
    }
    /**
     * Builds SELECT "X","Y" FROM PMIAGENT.T for columns X and Y; column order follows db2Columns,
     * which both sides must list in matching order for rows to compare.
     */
    private static StatementResult collect(Connection connection, String library, String table, String[] db2Columns, Path directory) throws Exception {
        require(library.matches("PMIAGENT|PMIS[A-F0-9]{6}|PMIO[A-F0-9]{6}"), "OUT_OF_SCOPE_LIBRARY");
        require(table.matches(NAME), "OUT_OF_SCOPE_TABLE"); require(db2Columns.length > 0 && db2Columns.length <= MAX_COLUMNS, "INVALID_COLUMN_MAPPING");
        StringBuilder sql = new StringBuilder("SELECT "); Set<String> unique = new HashSet<>();
        // "SELECT " is 7 characters, so a longer buffer means a column is already there and a
        // comma is needed; duplicate names fail through unique.add.
        for (String column : db2Columns) { require(column.matches(COLUMN) && unique.add(column), "INVALID_COLUMN_NAME"); if (sql.length() > 7) sql.append(','); sql.append('"').append(column).append('"'); }
        sql.append(" FROM ").append(library).append('.').append(table);
        try (Statement statement = connection.createStatement()) {
            // The timeout is in seconds.
            statement.setFetchSize(64); statement.setQueryTimeout(900);
            try (ResultSet rows = statement.executeQuery(sql.toString())) { return summarize(rows, directory); }
        }
    }
    /**
     * Proxies answer for a three-column row of CLOB, BLOB and DECIMAL; a null argument makes that
     * column read as SQL NULL, and any other method call throws.
     */
    private static ResultSet fakeRow(String longText, byte[] longBlob, String decimal) throws Exception {
        ResultSetMetaData metadata = (ResultSetMetaData) Proxy.newProxyInstance(NativeTableVerifier.class.getClassLoader(), new Class<?>[]{ResultSetMetaData.class}, (p, m, a) -> {
            if (m.getName().equals("getColumnCount")) return 3; if (m.getName().equals("getColumnType")) { int index = (Integer) a[0]; return index == 1 ? Types.CLOB : index == 2 ? Types.BLOB : Types.DECIMAL; }
            throw new UnsupportedOperationException("unexpected_metadata_method");
        });
        return (ResultSet) Proxy.newProxyInstance(NativeTableVerifier.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (p, m, a) -> {
            if (m.getName().equals("getMetaData")) return metadata;
            // Takes the column index from an Integer first argument, otherwise 0.
            int index = a != null && a.length > 0 && a[0] instanceof Integer ? (Integer) a[0] : 0;
            if (m.getName().equals("getCharacterStream")) return index == 1 && longText != null ? new StringReader(longText) : null;
            if (m.getName().equals("getBinaryStream")) return index == 2 && longBlob != null ? new ByteArrayInputStream(longBlob) : null;
            if (m.getName().equals("getString")) return index == 3 ? decimal : null;
            throw new UnsupportedOperationException("unexpected_result_method");
        });
    }
    /**
     * Checks that runs of equal multisets hold the same lines, that direct hashing depends on
     * order, that DECIMAL scale is ignored, and that a changed blob byte, an appended character or
     * a NULL text changes the row digest.
     */
    static boolean selfTest() throws Exception {
        Path dir = Files.createTempDirectory("pmi-self-");
        try {
            List<String> left = new ArrayList<>(Arrays.asList("c", "a", "a", "b")), right = new ArrayList<>(Arrays.asList("a", "b", "c", "a")), different = new ArrayList<>(Arrays.asList("a", "b", "c", "c"));
            MessageDigest a = hash(), b = hash();
            // These hash "caab" and "abca" in sequence, which must differ, showing the merge step
            // is what removes order.
            for (String item : left) text(a, item); for (String item : right) text(b, item);
            Path p1 = run(dir, left), p2 = run(dir, right), p3 = run(dir, different);
            boolean multisetOrder = Files.readAllLines(p1).equals(Files.readAllLines(p2)) && !Files.readAllLines(p1).equals(Files.readAllLines(p3));
            for (Path path : new Path[]{p1, p2, p3}) Files.deleteIfExists(path);
            // With 8191 'x' characters first, the emoji's high surrogate is the last character of
            // the first 8192-character read, exercising the hold-back path.
            String longText = String.join("", Collections.nCopies(8191, "x")) + "\uD83D\uDE00" + String.join("", Collections.nCopies(25000, "λ"));
            // Index 24517 falls in the third 8192-byte read, so a change late in the stream must
            // still be detected.
            byte[] longBlob = new byte[25000]; Arrays.fill(longBlob, (byte) 0xA5); byte[] changedBlob = longBlob.clone(); changedBlob[24517] = 4;
            String r1 = digestRow(fakeRow(longText, longBlob, "1.00"), 3), r2 = digestRow(fakeRow(longText, longBlob, "1.0"), 3), r3 = digestRow(fakeRow(longText, changedBlob, "1.00"), 3), r4 = digestRow(fakeRow(longText + "!", longBlob, "1.00"), 3), r5 = digestRow(fakeRow(null, longBlob, "1.00"), 3);
            return multisetOrder && !hex(a.digest()).equals(hex(b.digest())) && r1.equals(r2) && !r1.equals(r3) && !r1.equals(r4) && !r1.equals(r5) && "\uD83D\uDE00".getBytes(StandardCharsets.UTF_8).length == 4;
        } finally { Files.deleteIfExists(dir); }
    }

    /**
     * Arguments: production library, copy library, table, mapping of copyColumn=productionColumn
     * pairs separated by commas, and the report path.
     */
    public static void main(String[] args) {
        try {
            if (args.length == 1 && args[0].equals("--self-test")) { require(selfTest(), "SELF_TEST_FAILED"); System.out.println("PMI_VERIFIER_SELF_TEST|PASS"); return; }
            require(args.length == 5, "ARGUMENT_COUNT");
            require(args[4].matches("/tmp/pmi-verify\\.[a-f0-9]{16}/NativeTableVerifier.report"), "OUTPUT_SCOPE_INVALID");
            PrintStream display = new PrintStream(new FileOutputStream(args[4]), true, "UTF-8");
            // From here on, normal and error output both go to the report file.
            System.setOut(display); System.setErr(display);
            String production = args[0], copy = args[1], table = args[2], mapping = args[3];
            require(production.matches("PMIAGENT|PMIS[A-F0-9]{6}|PMIO[A-F0-9]{6}") && copy.matches("PMIAGENT|PMIS[A-F0-9]{6}|PMIO[A-F0-9]{6}") && !production.equals(copy), "UNAPPROVED_LIBRARIES");
            require(table.matches(NAME), "TABLE_INVALID");
            // The -1 limit keeps empty entries, so "A=B," yields an empty pair that fails
            // MAPPING_INVALID.
            String[] pairs = mapping.split(",", -1); require(pairs.length > 0 && pairs.length <= MAX_COLUMNS, "MAPPING_COUNT");
            String[] copyColumns = new String[pairs.length], productionColumns = new String[pairs.length];
            // Empty column names pass here and are rejected later by COLUMN in collect.
            for (int index = 0; index < pairs.length; index++) { String[] pair = pairs[index].split("=", -1); require(pair.length == 2, "MAPPING_INVALID"); copyColumns[index] = pair[0]; productionColumns[index] = pair[1]; }
            Path directory = Files.createTempDirectory("pmi-compare-");
            try {
                // Where POSIX permissions are unsupported, the directory keeps its default
                // permissions.
                try { Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------")); } catch (UnsupportedOperationException ignored) {}
                Class.forName("com.ibm.db2.jdbc.app.DB2Driver");
                try (Connection connection = DriverManager.getConnection("jdbc:db2:*local")) {
                    connection.setReadOnly(true);
                    StatementResult left = collect(connection, production, table, productionColumns, directory);
                    StatementResult right = collect(connection, copy, table, copyColumns, directory);
                    // MATCH needs both equal counts and equal digests, printed as
                    // PMI_VERIFY|MATCH|left|right.
                    System.out.println("PMI_VERIFY|" + (left.count == right.count && left.digest.equals(right.digest) ? "MATCH" : "DIFFERENT") + "|" + left.count + "|" + right.count);
                }
            } finally { try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) { for (Path child : children) Files.deleteIfExists(child); } Files.deleteIfExists(directory); }
        } catch (Throwable failure) { System.err.println("PMI_VERIFY|ERROR|" + failure.getClass().getSimpleName()); System.exit(3); }
    }
}
