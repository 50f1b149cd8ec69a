/*
 * Parses one JSON object by moving one cursor through object(), string() and number(), keeps keys
 * in insertion order, and writes flat objects back through write() and quote(). text() and
 * integer() then read typed fields, and a missing or mistyped field is refused with its name.
 */
package stubs.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud service's JSON handling: reads the request bodies the agent posts (one
 * object of strings, integers and nested objects) and writes the flat answers it reads back.
 */
final class Json {
    private final String text;
    private int at;

    private Json(String text) { this.text = text; }

    /** Parses one object; duplicate keys, trailing text, arrays and fractions are refused. */
    static Map<String, Object> parse(String text) {
        Json json = new Json(text);
        Map<String, Object> value = json.object();
        json.space();
        if (json.at != text.length()) throw new IllegalArgumentException("TRAILING_JSON");
        return value;
    }

    private void space() { while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) at++; }

    private char next() {
        space();
        if (at >= text.length()) throw new IllegalArgumentException("TRUNCATED_JSON");
        return text.charAt(at);
    }

    private void expect(char c) { if (next() != c) throw new IllegalArgumentException("EXPECTED_" + c); at++; }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<>();
        expect('{');
        if (next() == '}') { at++; return map; }
        while (true) {
            String key = string();
            expect(':');
            char c = next();
            // Any value that is not a string or an object goes to number(). So true, false, null,
            // exponents and numbers of more than 18 digits all fail as BAD_NUMBER, though standard
            // JSON accepts them.
            Object value = c == '"' ? string() : c == '{' ? object() : number();
            if (map.put(key, value) != null) throw new IllegalArgumentException("DUPLICATE_KEY");
            if (next() == '}') { at++; return map; }
            expect(',');
        }
    }

    private Long number() {
        int start = at;
        if (at < text.length() && text.charAt(at) == '-') at++;
        while (at < text.length() && Character.isDigit(text.charAt(at))) at++;
        String digits = text.substring(start, at);
        if (!digits.matches("-?(0|[1-9][0-9]{0,17})")) throw new IllegalArgumentException("BAD_NUMBER");
        return Long.valueOf(digits);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            if (at >= text.length()) throw new IllegalArgumentException("UNTERMINATED_STRING");
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c < ' ') throw new IllegalArgumentException("CONTROL_IN_STRING");
            if (c != '\\') { out.append(c); continue; }
            if (at >= text.length()) throw new IllegalArgumentException("UNTERMINATED_STRING");
            char e = text.charAt(at++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    if (at + 4 > text.length()) throw new IllegalArgumentException("BAD_ESCAPE");
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                }
                default -> throw new IllegalArgumentException("BAD_ESCAPE");
            }
        }
    }

    /** Writes a flat object; Long and Integer values stay numbers, the rest become strings. */
    static String write(Object... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) out.append(',');
            out.append(quote((String) keysAndValues[i])).append(':');
            Object value = keysAndValues[i + 1];
            out.append(value instanceof Long || value instanceof Integer ? value.toString() : quote(value.toString()));
        }
        return out.append('}').toString();
    }

    static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /** The string at key, or a refusal naming the field. */
    static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("MISSING_" + key);
        return (String) value;
    }

    static long integer(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (!(value instanceof Long)) throw new IllegalArgumentException("MISSING_" + key);
        return (Long) value;
    }
}
