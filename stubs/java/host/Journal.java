// Host: the journal of every visible effect, one line each, prefixed with the page's form id.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Journal {

    private static final List<String> LINES = new ArrayList<>();
    private static String context = "host";
    private static boolean echo;

    private Journal() {
    }

    public static void reset(boolean print) {
        LINES.clear();
        context = "host";
        echo = print;
    }

    /** Sets the form id that prefixes the next lines; returns the one it replaces. */
    public static String enter(String formId) {
        String old = context;
        context = formId;
        return old;
    }

    public static void add(String line) {
        String entry = "[" + context + "] " + line;
        LINES.add(entry);
        if (echo) {
            System.out.println(entry);
        }
    }

    public static List<String> lines() {
        return LINES;
    }
}
