/*
 * Starts the game for the first time as a demo and plays one round. Setting movesMade forces the
 * round's results, and the test checks that the full game is offered and that FIRE returns to the
 * main menu with no game in progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest extends GameHarness {
    @Test
    public void demoPlaysOneRoundThenOffersTheFullGame() throws Exception {
        firstStart(0, "Sushi-Demo: 1");
        assertEquals(1, GameScreen.playMode);
        assertEquals(140, ResourceTables.commandTable[0][7]);
        assertEquals("Play demo", Localizer.text(140));
        // All tip bits set, so no tip stops the round.
        HighScores.records[5] = -1;
        press(FIRE);
        waitFor("the round", () -> Display.state == 4 && GameScreen.currentState == 0);
        assertTrue(Display.gameInProgress);
        // Uses up the round's moves at once.
        GameScreen.movesMade = GameScreen.movesPerLevel;
        // the results of a demo are the offer of the full game
        waitFor("the offer", () -> GameScreen.currentState == 8 && GameScreen.menuChoice == 2);
        press(FIRE);
        waitForScreen(0);
        assertFalse(Display.gameInProgress);
    }
}
