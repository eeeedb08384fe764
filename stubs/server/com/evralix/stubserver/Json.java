// Part of the stand-in for the app's backend servers (see StubServer): a tiny JSON reader and writer on plain
// JDK types (Map, List, String, Long, Double, Boolean, null), since org.json on the test classpath only works
// inside Robolectric's sandbox.
package com.evralix.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int p;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        return new Json(text).value();
    }

    private char next() {
        while (Character.isWhitespace(s.charAt(p))) p++;
        return s.charAt(p);
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p++;
            while (next() != '}') {
                String k = (String) value();
                next();
                // Whatever character stands here is skipped without a check, so a missing colon
                // goes unreported, where standard JSON parsers reject it.
                p++; // ':'
                m.put(k, value());
                if (next() == ',') p++;
            }
            p++;
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p++;
            while (next() != ']') {
                l.add(value());
                if (next() == ',') p++;
            }
            p++;
            return l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (p++; s.charAt(p) != '"'; p++) {
                char ch = s.charAt(p);
                if (ch == '\\') {
                    // Only n, t and u escapes are translated, and any other escaped character
                    // stands for itself. So \r, \b and \f become the letters r, b and f rather
                    // than the control characters JSON means by them.
                    ch = s.charAt(++p);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(p + 1, p + 5), 16);
                        p += 4;
                    } else if (ch == 'n') ch = '\n';
                    else if (ch == 't') ch = '\t';
                }
                b.append(ch);
            }
            p++;
            return b.toString();
        }
        int start = p;
        while (p < s.length() && ",}] \n\r\t".indexOf(s.charAt(p)) < 0) p++;
        String w = s.substring(start, p);
        if (w.equals("null")) return null;
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(e.getKey(), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List<?>) v) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(o, b);
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
