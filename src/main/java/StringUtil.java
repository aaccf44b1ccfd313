/*
 * Small static text helpers: numbered placeholder substitution built on a left-to-right
 * replaceAll, splitting on a single character, a lenient boolean parse and copying a Vector into
 * an array.
 */
import java.util.Vector;

public class StringUtil {
    public static String format(String text, String[] args) {
        for(int i = 0; i < args.length; ++i) {
            // Placeholders are %0s, %1s and so on, matched by args index. A null argument removes
            // its placeholder, because replaceAll treats null as empty.
            text = replaceAll(text, "%" + i + "s", args[i]);
        }

        return replaceAll(text, "%s", "s");
    }

    public static String replaceAll(String text, String target, String replacement) {
        if (replacement == null) {
            replacement = "";
        }

        int index = 0;
        do {
            if ((index = text.indexOf(target, index)) == -1) {
                return text;
            }

            text = text.substring(0, index) + replacement + text.substring(index + target.length());
            // Scanning resumes after the inserted text, so a replacement containing the target is
            // not rescanned: replacing a with aa in aa yields aaaa.
            index += replacement.length();
        } while(true);
    }

    public static String[] toArray(Vector vector) {
        String[] strings = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }

    public static boolean parseBoolean(String value) {
        // Accepts true in any letter case, or exactly 1; null and anything else give false.
        return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
    }

    public static String[] split(String s, int separator) {
        Vector parts = new Vector();

        int start;
        int end;
        // Each separator closes one part, so a,,b yields a, an empty string and b, and a trailing
        // separator adds an empty last part.
        for(start = 0; (end = s.indexOf(separator, start)) != -1; start = end + 1) {
            parts.addElement(s.substring(start, end));
        }

        parts.addElement(s.substring(start));
        return toArray(parts);
    }
}
