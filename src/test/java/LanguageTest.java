/*
 * Starts for the first time with language choice 3. Each main-menu text from index 7 on, looked up
 * through Localizer, must equal the entry under that number in the German resource file.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.Test;

public class LanguageTest extends GameHarness {
    @Test
    public void firstStartInGermanShowsGermanMenu() throws Exception {
        firstStart(3);
        assertEquals("de", LanguageManager.language);
        Properties german = new Properties();
        german.load(new InputStreamReader(getClass().getResourceAsStream("/lang/de.txt"), "UTF-8"));
        int[] menu = ResourceTables.commandTable[0];
        for (int i = 7; i < menu.length; ++i) {
            assertEquals(german.getProperty("" + menu[i]), Localizer.text(menu[i]));
        }
    }
}
