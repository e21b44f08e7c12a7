/*
 * Loads numbered strings for LanguageManager.language from a resource file and hands them out by
 * id. text falls back to MISSING when nothing is loaded, the id is out of range or that slot was
 * never filled. load builds a whole new array before publishing it, so isLoaded turns true only
 * after a complete read, and clear makes it false again.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Localizer {
    // one object for every string that is not loaded
    private static final String MISSING = "";
    static String[] strings;

    private Localizer() {
    }

    public static String text(int id) {
        if (strings == null || id < 0 || id >= strings.length || strings[id] == null) {
            return MISSING;
        }
        return strings[id];
    }

    public static boolean isLoaded() {
        return strings != null;
    }

    // reads /lang/<language>.txt: a line "id=text" a string, "\n" a line break in the text
    public static void load() throws java.io.IOException {
        InputStream in = Localizer.class.getResourceAsStream("/lang/" + LanguageManager.language + ".txt");
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        String[] loaded = new String[256];
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            // Treating -1 like a line end also keeps a last line that has no newline.
            if (c == '\n' || c == -1) {
                String s = line.toString();
                int eq = s.indexOf('=');
                // A line without '=', or starting with '=', is skipped.
                if (eq > 0) {
                    StringBuffer value = new StringBuffer();
                    for (int i = eq + 1; i < s.length(); ++i) {
                        // "7=Game\nOver" stores "Game", a line break and "Over" at id 7.
                        if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                            value.append('\n');
                            ++i;
                        } else if (s.charAt(i) != '\r') {
                            value.append(s.charAt(i));
                        }
                    }
                    loaded[Integer.parseInt(s.substring(0, eq).trim())] = value.toString();
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
        // Published only after the whole file parsed.
        strings = loaded;
    }
}
