/*
 * Walks the main menu of a program started once for the whole class. Every test first calls home()
 * to get back to the top item, then presses keys and waits for screen numbers. All tests share
 * that one running program, so each must leave a screen home() can back out of. The exit test ends
 * the program and is named to sort last. The presses show the item order: Tips second, then screen
 * 10's pages, Options (screen 1), Help (screen 7) and Exit (screen 2).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// the full game's menus; names sort so that the exit test, which ends the game, runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    /**
     * Runs once, as a first start with choice 0, shared by every test below.
     */
    @BeforeClass
    public static void boot() throws Exception {
        firstStart(0);
    }

    // back to the main menu with its first item selected
    private static void home() throws Exception {
        // At most five backs. Each waits until the move between screens has fully finished, so the
        // next press lands on a settled screen.
        for (int i = 0; i < 5 && ScreenManager.currentScreen != 0; ++i) {
            press(RIGHT_SOFT);
            waitFor("a screen", () -> Display.state == 3 && ScreenManager.currentScreen == ScreenManager.targetScreen
                    && ScreenManager.transitionStep == 256);
        }
        waitForScreen(0);
        // Exit sits five items down, so five UPs bring the highlight back to the first item.
        press(UP, UP, UP, UP, UP);
    }

    @Test
    public void menuKeysMoveOpenGoBackAndTurnPages() throws Exception {
        home();
        assertSame(ResourceTables.mainMenuWithoutLinks, ResourceTables.commandTable[0]);
        // Down, down, up leaves the highlight on item 1 (Tips).
        press(DOWN, DOWN, UP, FIRE);
        waitForScreen(20);
        press(FIRE);
        waitForScreen(21);
        press(RIGHT_SOFT);
        waitForScreen(20);
        press(RIGHT_SOFT);
        waitForScreen(0);
        // back on Tips: three down is Help
        press(DOWN, DOWN, DOWN, FIRE);
        waitForScreen(7);
        // RIGHT and LEFT turn Help's pages: 7, then 6, then 3, and back to 6.
        press(RIGHT);
        waitForScreen(6);
        press(RIGHT);
        waitForScreen(3);
        press(LEFT);
        waitForScreen(6);
        press(RIGHT_SOFT);
        waitForScreen(0);
        press(UP, UP, FIRE);
        waitForScreen(10);
        // Each RIGHT turns one page, from 10 through 18.
        for (int page = 11; page <= 18; ++page) {
            press(RIGHT);
            waitForScreen(page);
        }
    }

    @Test
    public void musicToggleStopsAndStartsTheMenuTune() throws Exception {
        home();
        // music was chosen at the first start: the menu tune plays, into ALSA's null device
        waitFor("the menu tune", MidiPlayer::isPlaying);
        press(DOWN, DOWN, DOWN, FIRE);
        waitForScreen(1);
        // FIRE on Options' first row switches music off and stops the tune at once. A second FIRE
        // turns it back on, and the tune restarts.
        press(FIRE);
        assertFalse(HighScores.options[0]);
        assertFalse(MidiPlayer.isPlaying());
        press(FIRE);
        assertTrue(HighScores.options[0]);
        waitFor("the menu tune again", MidiPlayer::isPlaying);
        press(RIGHT_SOFT);
        waitForScreen(0);
    }

    @Test
    public void optionsToggleAndResetClearsRecords() throws Exception {
        home();
        press(DOWN, DOWN, DOWN, FIRE);
        waitForScreen(1);
        boolean music = HighScores.options[0];
        boolean second = HighScores.options[1];
        press(FIRE);
        assertEquals(!music, HighScores.options[0]);
        press(DOWN, FIRE);
        assertEquals(!second, HighScores.options[1]);
        HighScores.records[2] = 500;
        HighScores.records[4] = 3;
        // Third row: reset first asks for confirmation on screen 25. FIRE confirms and returns to
        // Options with every record at 0 and the options unchanged.
        press(DOWN, FIRE);
        waitForScreen(25);
        press(FIRE);
        waitForScreen(1);
        assertArrayEquals(new int[6], HighScores.records);
        assertEquals(!music, HighScores.options[0]);
        // saved: loading brings the cleared values back
        HighScores.records[2] = 500;
        assertTrue(SaveData.load(ResourceTables.recordSize, 4));
        assertArrayEquals(new int[6], HighScores.records);
        assertEquals(!music, HighScores.options[0]);
    }

    @Test
    public void yesOnExitEndsTheProgram() throws Exception {
        home();
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForScreen(2);
        // the program may end before the key is released, so no press()
        canvas().keyPressed(FIRE);
        // The frame count staying the same over 200 ms shows the loop has stopped, with
        // Display.state left at 6.
        waitFor("the MIDlet destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Sushi));
        assertEquals(6, Display.state);
        int frames = Display.getFrameCount();
        Thread.sleep(200);
        assertEquals(frames, Display.getFrameCount());
    }
}
