/*
 * Plays whole rounds through key presses and polling. Each test starts a game in mode 0 or 1 and
 * drives the running loop either with presses or by writing GameScreen's fields directly. It then
 * waits on GameScreen.currentState and nextState to reach the phase it checks. board() snapshots
 * the grid so that a later board can be compared with an earlier one, and assertFull() checks that
 * no cell is a gap. On the results state 8, menuChoice tells the cases apart: 1 for a finished
 * level, 2 for an emptied Rush and 3 for a board with no rotation left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The jobs of a round, played through the keys.
public class GameTest extends GameHarness {

    /**
     * Each of the six rows is cloned, so the snapshot stays as it was while the loop keeps
     * changing GameScreen.board.
     */
    static int[][] board() {
        int[][] b = new int[6][];
        for (int r = 0; r < 6; r++) {
            b[r] = GameScreen.board[r].clone();
        }
        return b;
    }

    /**
     * Fails on the first negative cell. Gaps left by cleared lines are -1 (see RulesTest), so only
     * a fully refilled board passes.
     */
    static void assertFull() {
        int[][] b = board();
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                assertTrue("tile at " + r + "," + c, b[r][c] >= 0);
            }
        }
    }

    @Test
    public void eachModeStartsOnAFullBoardWithoutLines() throws Exception {
        // Units at the start of each mode: 6 in mode 0 and 3 in mode 1.
        int[] customers = {6, 3};
        for (int mode = 0; mode < 2; mode++) {
            startGame(mode);
            assertEquals(mode, GameScreen.slot);
            assertEquals(1, GameScreen.level);
            assertEquals(0, GameScreen.score);
            assertEquals(customers[mode], Unit.unitsLeft);
            assertFull();
            int[][] b = board();
            for (int i = 0; i < 6; i++) {
                // j stops at 3 so that j + 2 stays inside the six cells. i is a row in the first
                // check and a column in the second.
                for (int j = 0; j + 2 < 6; j++) {
                    assertFalse("row " + i, b[i][j] == b[i][j + 1] && b[i][j] == b[i][j + 2]);
                    assertFalse("column " + i, b[j][i] == b[j + 1][i] && b[j][i] == b[j + 2][i]);
                }
            }
        }
    }

    @Test
    public void aRotationMakingALineScoresAndRefills() throws Exception {
        startGame(0);
        scoreOnce();
        assertTrue(GameScreen.score >= 200);
        assertTrue(GameScreen.movesMade >= 1);
        assertFull();
    }

    @Test
    public void aRotationMakingNoLineSlidesBack() throws Exception {
        startGame(0);
        toColumn0();
        int[][] before = latin();
        setBoard(before);
        press(UP);
        // State 6 is the slide back. Partway through it the corner tile has already moved, which
        // the next line checks.
        waitFor("the slide back", () -> GameScreen.currentState == 6);
        assertNotEquals(before[0][0], GameScreen.board[0][0]);
        waitFor("the next move", () -> GameScreen.currentState == 0 && GameScreen.nextState == 0);
        // Once both states are 0 again, the board matches the old one tile for tile, and neither
        // score nor movesMade has grown.
        assertArrayEquals(before, board());
        assertEquals(0, GameScreen.score);
        assertEquals(0, GameScreen.movesMade);
    }

    @Test
    public void aLevelDoneIsSavedAndTheNextOneDropsIn() throws Exception {
        startGame(0);
        int level = GameScreen.level;
        // Reaching movesPerLevel ends the level, and 4200 makes the saved score easy to recognise.
        GameScreen.score = 4200;
        GameScreen.movesMade = GameScreen.movesPerLevel;
        waitFor("the board away", () -> GameScreen.currentState == 11);
        waitFor("the results", () -> GameScreen.currentState == 8);
        assertEquals(1, GameScreen.menuChoice);
        // the saved slot, read back from the store
        HighScores.slotData[0] = new int[3];
        assertTrue(SaveData.load(ResourceTables.recordSize, 4));
        assertArrayEquals(new int[] {1, level + 1, 4200}, HighScores.slotData[0]);
        press(FIRE);
        waitFor("the drop", () -> GameScreen.currentState == 12);
        waitFor("the next move", () -> GameScreen.currentState == 0 && GameScreen.nextState == 0);
        assertEquals(level + 1, GameScreen.level);
        assertEquals(0, GameScreen.movesMade);
        // Finishing level 1 gives level 2 with 21 + 1 = 22 moves.
        assertEquals(21 + level, GameScreen.movesPerLevel);
        assertEquals(4200, GameScreen.score);
        assertFull();
    }

    @Test
    public void noRotationLeftEndsTheGame() throws Exception {
        play(0);
        waitFor("the drop", () -> GameScreen.currentState == 12);
        // Lets the drop get going before its board is replaced by one on which no rotation lines
        // anything up.
        Thread.sleep(200);
        setBoard(latin());
        waitFor("the results", () -> GameScreen.currentState == 8);
        assertEquals(3, GameScreen.menuChoice);
        // Once the game is over, the saved slot's first value is 0.
        assertEquals(0, HighScores.slotData[0][0]);
        press(FIRE);
        waitForScreen(0);
        assertFalse(Display.gameInProgress);
    }

    @Test
    public void rushEndsWhenEveryCustomerHasLeft() throws Exception {
        startGame(1);
        // Units leave over time, and this first wait sees the count fall before the results
        // arrive.
        waitFor("customers leaving", () -> Unit.unitsLeft < 3);
        waitFor("the results", () -> GameScreen.currentState == 8);
        assertEquals(2, GameScreen.menuChoice);
        assertEquals(0, Unit.unitsLeft);
        press(FIRE);
        waitForScreen(0);
        assertFalse(Display.gameInProgress);
    }

    @Test
    public void pauseAndResumeKeepTheBoard() throws Exception {
        startGame(0);
        int[][] before = board();
        press(RIGHT_SOFT);
        waitForScreen(9);
        // While paused, the game still counts as in progress.
        assertTrue(Display.gameInProgress);
        press(FIRE);
        waitFor("the game", () -> Display.state == 4 && GameScreen.currentState == 0);
        assertArrayEquals(before, board());
        assertEquals(1, GameScreen.level);
    }
}
