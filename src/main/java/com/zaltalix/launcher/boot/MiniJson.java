/*
 * A small JSON reader for code that must run on Java 8 without libraries. parse turns text into
 * plain Java values: objects become LinkedHashMaps in their written order, arrays Lists, whole
 * numbers Longs, other numbers Doubles, and strings, booleans and null themselves. Malformed text,
 * trailing text included, is an IllegalArgumentException. obj, str and num read typed values out
 * of a parsed object and throw the same exception when a value is missing or of another type.
 */
package com.zaltalix.launcher.boot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Recursive-descent JSON parser into Map, List, String, Long, Double, Boolean and null. */
public final class MiniJson {

    /**
     * text is the whole input and pos is the index of the next unread character. Every reader
     * method advances pos, and error quotes it.
     */
    private final String text;
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    /**
     * Each call builds a new parser, so calls share no state. Space is skipped on both sides of
     * the value, so " [1] " parses.
     */
    public static Object parse(String text) {
        MiniJson p = new MiniJson(text);
        p.skipSpace();
        Object value = p.value();
        p.skipSpace();
        // Without this check "1 2" would return 1. Here pos stops at index 2 and the call fails.
        if (p.pos != text.length()) throw p.error("unexpected text after the value");
        return value;
    }

    /**
     * Only instanceof Map is checked, so the cast holds for maps built by parse, whose keys are
     * always Strings. what names the value in the message.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object value, String what) {
        if (!(value instanceof Map)) throw new IllegalArgumentException(what + " is not an object");
        return (Map<String, Object>) value;
    }

    public static String str(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException(key + " is not a string");
        return (String) value;
    }

    /**
     * Only a Long passes, so 5 is accepted but 5.0 or 5e0, which parse as Double, are refused. A
     * missing key gives null and the same exception.
     */
    public static long num(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof Long)) throw new IllegalArgumentException(key + " is not a whole number");
        return (Long) value;
    }

    /**
     * Dispatches on the first character without consuming it, and each branch consumes its own
     * token. A leading '+' or '.' falls to the default error.
     */
    private Object value() {
        if (pos >= text.length()) throw error("unexpected end");
        char c = text.charAt(pos);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            // literal checks the whole word, so "tru" or "nul" fails there.
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("unexpected '" + c + "'");
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Steps past the '{' that value saw.
        pos++;
        skipSpace();
        if (take('}')) return map;
        while (true) {
            skipSpace();
            if (pos >= text.length() || text.charAt(pos) != '"') throw error("expected a name");
            String key = string();
            skipSpace();
            expect(':');
            skipSpace();
            // A repeated name overwrites the earlier value but keeps the first one's place in the
            // LinkedHashMap order.
            map.put(key, value());
            skipSpace();
            if (take('}')) return map;
            // After a ',' the loop requires a name, so {"a":1,} fails with "expected a name".
            expect(',');
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<Object>();
        pos++;
        skipSpace();
        // After a ',' value() runs again, so [1,] fails on the unexpected ']'.
        if (take(']')) return list;
        while (true) {
            skipSpace();
            list.add(value());
            skipSpace();
            if (take(']')) return list;
            expect(',');
        }
    }

    private String string() {
        pos++;   // the opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            if (pos >= text.length()) throw error("unterminated string");
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            // Raw characters below 0x20, such as a literal newline, must be written as escapes.
            if (c < 0x20) throw error("control character in a string");
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) throw error("unterminated string");
            char e = text.charAt(pos++);
            switch (e) {
                case '"': out.append('"'); break;
                case '\\': out.append('\\'); break;
                case '/': out.append('/'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) throw error("short \\u escape");
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(pos++), 16);
                        if (digit < 0) throw error("bad \\u escape");
                        code = code * 16 + digit;
                    }
                    out.append((char) code);
                    break;
                default:
                    throw error("bad escape \\" + e);
            }
        }
    }

    private Object number() {
        int start = pos;
        take('-');
        // A lone "0" is taken, so in "012" the number ends after the 0 and the caller fails on the
        // remaining "12".
        if (take('0')) {
            // A leading zero stands alone.
        } else if (!digits()) {
            throw error("bad number");
        }
        boolean whole = true;
        if (take('.')) {
            whole = false;
            // A fraction needs digits, so "1." fails, and an exponent needs them too, so "1e"
            // fails.
            if (!digits()) throw error("bad number");
        }
        if (take('e') || take('E')) {
            whole = false;
            if (!take('+')) take('-');
            if (!digits()) throw error("bad number");
        }
        // n is the exact text read. For example, "-12" stays whole and gives Long -12, while "1e2"
        // gives Double 100.0.
        String n = text.substring(start, pos);
        try {
            return whole ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        } catch (NumberFormatException tooLarge) {
            throw error("number out of range: " + n);
        }
    }

    /** Skips one or more digits; false when there was none. */
    private boolean digits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') pos++;
        return pos > start;
    }

    private Object literal(String word, Object value) {
        // startsWith looks only at the word, so in "nullx" the x is left for the caller, which
        // then fails.
        if (!text.startsWith(word, pos)) throw error("unexpected text");
        pos += word.length();
        return value;
    }

    private boolean take(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw error("expected '" + c + "'");
    }

    private void skipSpace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only space, tab, newline and carriage return count as whitespace.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private IllegalArgumentException error(String what) {
        // pos is where reading stopped, so "[1,]" reports "unexpected ']' at 3".
        return new IllegalArgumentException("JSON " + what + " at " + pos);
    }
}
