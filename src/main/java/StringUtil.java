import java.util.Vector;

public class StringUtil {
    public static String format(String text, String[] args) {
        for(int i = 0; i < args.length; ++i) {
            text = replaceAll(text, "%" + i + "s", args[i]);
        }

        return replaceAll(text, "%s", "s");
    }

    public static String replaceAll(String text, String target, String replacement) {
        if (replacement == null) {
            replacement = "";
        }

        int indexOf = 0;
        do {
            if ((indexOf = text.indexOf(target, indexOf)) == -1) {
                return text;
            }

            text = text.substring(0, indexOf) + replacement + text.substring(indexOf + target.length());
            indexOf += replacement.length();
        } while(true);
    }

    public static String[] toArray(Vector vector) {
        String[] strings = new String[vector.size()];
        vector.copyInto(strings);
        return strings;
    }

    public static boolean parseBoolean(String value) {
        return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
    }

    public static String[] split(String s, int separator) {
        Vector vector = new Vector();

        int start;
        int indexOf;
        for(start = 0; (indexOf = s.indexOf(separator, start)) != -1; start = indexOf + 1) {
            vector.addElement(s.substring(start, indexOf));
        }

        vector.addElement(s.substring(start));
        return toArray(vector);
    }
}
