/*
 * On a first start the language list comes first. DOWN picks French, FIRE on the music question
 * turns music on, and the main menu then shows French text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void firstStartAsksLanguageThenMusicThenShowsMainMenu() throws Exception {
        start();
        waitForScreen(29);
        press(DOWN, FIRE);
        waitForScreen(5);
        assertEquals("fr", LanguageManager.language);
        press(FIRE);
        waitForScreen(0);
        assertTrue(HighScores.options[0]);
        assertEquals("Jouer", Localizer.text(3));
    }
}
