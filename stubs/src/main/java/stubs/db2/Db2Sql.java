package stubs.db2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the SQL dialect of DB2 for IBM i: rewrites the project's SQL, as written, into what
 * H2 (MODE=DB2) runs. Only text outside string literals, quoted names and comments is rewritten:
 * the infix CONCAT operator, labeled durations ({@code 3 MINUTES}), {@code TABLE(QSYS2.FN(...))}
 * with named arguments ({@code NAME => value}), and CHAR(number) as a cast to text.
 */
public final class Db2Sql {
    private Db2Sql() {}

    private static final Set<String> DURATIONS = Set.of("YEAR", "YEARS", "MONTH", "MONTHS", "DAY", "DAYS",
            "HOUR", "HOURS", "MINUTE", "MINUTES", "SECOND", "SECONDS");
    /** Words after which CHAR( is the function; after any other word (a column name, AS) it is the type. */
    private static final Set<String> BEFORE_FUNCTION = Set.of("SELECT", "CONCAT", "WHERE", "AND", "OR", "NOT",
            "WHEN", "THEN", "ELSE", "ON", "BY", "DISTINCT", "VALUES", "SET", "IN", "HAVING", "RETURN");

    /** Splits SQL into tokens: literals, quoted names, words, numbers, blanks/comments and symbols. */
    static List<String> tokens(String sql) {
        List<String> out = new ArrayList<>();
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                // A doubled quote inside stays part of the token.
                while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c))) j += sql.charAt(j) == c ? 2 : 1;
                j = Math.min(j + 1, n);
            } else if (c == '-' && j < n && sql.charAt(j) == '-') {
                while (j < n && sql.charAt(j) != '\n') j++;
            } else if (c == '/' && j < n && sql.charAt(j) == '*') {
                int end = sql.indexOf("*/", j + 1);
                j = end < 0 ? n : end + 2;
            } else if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(sql.charAt(j))) j++;
            } else if (Character.isLetter(c) || c == '_' || c == '#' || c == '$' || c == '@') {
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_#$@".indexOf(sql.charAt(j)) >= 0)) j++;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(sql.charAt(j)) || sql.charAt(j) == '.')) j++;
            } else if (j < n && Set.of("=>", "||", "<=", ">=", "<>", "!=").contains(sql.substring(i, j + 1))) {
                j++;
            }
            out.add(sql.substring(i, j));
            i = j;
        }
        return out;
    }

    static boolean blank(String token) {
        return Character.isWhitespace(token.charAt(0)) || token.startsWith("--") || token.startsWith("/*");
    }

    private static boolean word(String token) {
        char c = token.charAt(0);
        return Character.isLetter(c) || c == '_' || c == '#' || c == '$' || c == '@';
    }

    private static String upper(String token) { return token.toUpperCase(Locale.ROOT); }

    /** Index of the next significant token at or after i, or the list size. */
    private static int next(List<String> t, int i, int end) {
        while (i < end && blank(t.get(i))) i++;
        return i;
    }

    /** Index of the parenthesis closing the one at open. */
    private static int close(List<String> t, int open, int end) throws SQLException {
        int depth = 0;
        for (int i = open; i < end; i++) {
            if (t.get(i).equals("(")) depth++;
            else if (t.get(i).equals(")") && --depth == 0) return i;
        }
        throw new SQLException("SQL0010 Unbalanced parentheses.", "42601");
    }

    /** The DB2 statement rewritten for H2. */
    public static String translate(String sql) throws SQLException {
        List<String> t = tokens(sql);
        return rewrite(t, 0, t.size());
    }

    /** The statements of a script, split at semicolons outside literals and comments. */
    public static List<String> split(String script) {
        List<String> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean content = false;
        for (String token : tokens(script)) {
            if (token.equals(";")) {
                if (content) out.add(current.toString().trim());
                current.setLength(0); content = false;
            } else {
                current.append(token); content |= !blank(token);
            }
        }
        if (content) out.add(current.toString().trim());
        return out;
    }

    private static String rewrite(List<String> t, int from, int to) throws SQLException {
        StringBuilder out = new StringBuilder();
        String previous = "";
        for (int i = from; i < to; i++) {
            String token = t.get(i), word = upper(token);
            int after = next(t, i + 1, to);
            String following = after < to ? upper(t.get(after)) : "";
            if (blank(token)) { out.append(token); continue; }
            if (word.equals("CONCAT") && !following.equals("(")) {
                out.append("||");
            } else if ((Character.isDigit(token.charAt(0)) || token.equals("?")) && DURATIONS.contains(following)) {
                // A labeled duration becomes a multiple of a one-unit interval.
                String unit = following.endsWith("S") ? following.substring(0, following.length() - 1) : following;
                out.append("CAST(").append(token).append(" AS INTEGER) * INTERVAL '1' ").append(unit);
                i = after;
            } else if (word.equals("TABLE") && following.equals("(")) {
                i = tableFunction(t, after, to, out);
            } else if (word.equals("CHAR") && following.equals("(") && arguments(t, after, to).size() == 1
                    && !(word(previous) && !BEFORE_FUNCTION.contains(upper(previous)))) {
                int end = close(t, after, to);
                // The cast gives VARCHAR text with no blank padding, while DB2's CHAR of an
                // integer gives a fixed-length string padded on the right with blanks.
                out.append("CAST(").append(rewrite(t, after + 1, end)).append(" AS VARCHAR(254))");
                i = end;
            } else {
                out.append(token);
            }
            previous = t.get(i);
        }
        return out.toString();
    }

    /**
     * TABLE(LIB.FN(args)) becomes LIB.FN(args) with the arguments in declared order; a missing
     * argument is NULL, the function's default. Returns the index of the closing parenthesis.
     */
    private static int tableFunction(List<String> t, int open, int to, StringBuilder out) throws SQLException {
        int outer = close(t, open, to);
        StringBuilder name = new StringBuilder();
        int i = next(t, open + 1, outer);
        while (i < outer && !t.get(i).equals("(")) { if (!blank(t.get(i))) name.append(upper(t.get(i))); i++; }
        if (i == outer) { out.append("TABLE").append(rewrite(t, open, outer + 1)); return outer; }
        List<String> declared = Catalog.PARAMETERS.get(name.toString());
        if (declared == null) throw new SQLException("SQL0204 " + name + " in *LIBL type *N not found.", "42704");
        String[] values = new String[declared.size()];
        int position = 0;
        for (int[] argument : arguments(t, i, outer)) {
            int first = next(t, argument[0], argument[1]), arrow = next(t, first + 1, argument[1]);
            int slot = position++, from = argument[0];
            if (arrow < argument[1] && t.get(arrow).equals("=>")) {
                slot = declared.indexOf(upper(t.get(first)));
                from = arrow + 1;
                if (slot < 0) throw new SQLException("SQL0170 Parameter " + t.get(first) + " not valid for " + name + ".", "42605");
            }
            if (slot >= values.length || values[slot] != null)
                throw new SQLException("SQL0170 Number of arguments for " + name + " not valid.", "42605");
            values[slot] = rewrite(t, from, argument[1]).trim();
        }
        out.append(name).append('(');
        for (int k = 0; k < values.length; k++) out.append(k > 0 ? ", " : "").append(values[k] == null ? "NULL" : values[k]);
        out.append(')');
        return outer;
    }

    /** The [start, end) token ranges of the comma-separated arguments in the parentheses at open. */
    private static List<int[]> arguments(List<String> t, int open, int to) throws SQLException {
        int end = close(t, open, to), start = open + 1;
        List<int[]> out = new ArrayList<>();
        if (next(t, start, end) == end) return out;
        for (int k = start; k <= end; k++) {
            if (k == end || t.get(k).equals(",")) { out.add(new int[]{start, k}); start = k + 1; }
            else if (t.get(k).equals("(")) k = close(t, k, end);
        }
        return out;
    }
}
