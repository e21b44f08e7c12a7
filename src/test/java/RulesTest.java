/*
 * Checks line finding, gap closing, scoring and timed tiles by stepping GameScreen.updateGame() by
 * hand after the running loop is put to rest. Display.now is set for each frame. set() installs a
 * board and a state, runTo() steps until a state is reached, and assertBoard() compares rows.
 * State 2 looks for lines and moves on to 3 when it finds some, to 0 when a move is possible, and
 * to 8 when none is. State 4 follows once gaps have closed. A -1 cell is a gap. The last test
 * checks Font's wrapping and uses no board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The board's rules, run frame by frame through GameScreen.updateGame while the loop rests.
public class RulesTest extends GameHarness {
    /**
     * The low bits hold the tile, 9, and the upper bits, 7 here, are a count that runs down, as
     * the timed-tile test shows.
     */
    static final int T = 9 | 7 << 16; // a timed tile
    static long clock;

    @BeforeClass
    public static void rest() throws Exception {
        startGame(0);
        // Stops the loop so that only step() moves the game, and the sleep lets any frame already
        // running finish.
        Display.rest();
        Thread.sleep(200);
    }

    // one frame, 60 ms after the last
    static void step() {
        // Taking the larger of the last clock and the wall clock keeps time rising by at least 60
        // ms every frame.
        clock = Math.max(clock, System.currentTimeMillis()) + 60;
        Display.now = clock;
        GameScreen.updateGame();
    }

    static void runTo(int state) {
        // Gives up after 200 frames, so a state that is never reached fails the assertion instead
        // of looping forever.
        for (int i = 0; i < 200 && GameScreen.currentState != state; i++) {
            step();
        }
        assertEquals(state, GameScreen.currentState);
    }

    // level 1 with no chain of lines going on, then the board and state given
    static void set(int state, int[][] rows) {
        GameScreen.level = 1;
        GameScreen.colorCount = 4;
        GameScreen.movesMade = 0;
        GameScreen.messages.removeAllElements();
        // One frame on a line-free board in state 2 settles anything an earlier test left behind
        // before the real board goes in. Both states are set so that no change is pending.
        setBoard(latin());
        GameScreen.currentState = GameScreen.nextState = 2;
        step();
        setBoard(rows);
        GameScreen.currentState = GameScreen.nextState = state;
    }

    static void assertBoard(int[][] want) {
        for (int r = 0; r < 6; r++) {
            assertArrayEquals("row " + r, want[r], GameScreen.board[r]);
        }
    }

    @Test
    public void specialsJoinRunsAndGapsBreakThem() {
        set(2, new int[][] {
            {0, 0, 8, 1, 2, 3},
            {4, 5, 6, 7, 4, 5},
            {2, 2, -1, 2, 2, 6},
            {5, 4, 7, 6, 5, 10},
            {7, 6, 5, 4, 7, 6},
            {2, 4, 11, 1, 1, 0}});
        // Row 0: 8 joins 0 0. Column 5: 10 joins 6 and 6. Row 5: 11 joins 1 1. The 2 2 gap 2 2 in
        // row 2 stays, broken by the gap, making three groups in all.
        step();
        assertEquals(3, GameScreen.nextState);
        assertEquals(3, GameScreen.matchGroups);
        assertBoard(new int[][] {
            {-1, -1, -1, 1, 2, 3},
            {4, 5, 6, 7, 4, 5},
            {2, 2, -1, 2, 2, -1},
            {5, 4, 7, 6, 5, -1},
            {7, 6, 5, 4, 7, -1},
            {2, 4, -1, -1, -1, 0}}); // 4 11 is too short: the joker starts 11 1 1
    }

    @Test
    public void specialsAloneInAColumnAreNoLine() {
        int[][] b = latin();
        for (int r = 0; r < 6; r++) {
            // A column of six 8s is specials with no ordinary tile among them, so there is no line
            // and play goes on in state 0 with the board unchanged.
            b[r][0] = 8;
        }
        set(2, b);
        step();
        assertEquals(0, GameScreen.nextState);
        assertBoard(b);
    }

    @Test
    public void theRoundEndsOnlyWhenNoRotationMakesALine() {
        set(2, latin());
        step();
        // With no rotation able to make a line, the round ends: state 8, choice 3, board
        // untouched.
        assertEquals(8, GameScreen.nextState);
        assertEquals(3, GameScreen.menuChoice);
        assertBoard(latin());

        int[][] one = latin();
        one[2][0] = 1; // row 0 turned left lines up 1 1 1 in column 0
        set(2, one);
        step();
        assertEquals(0, GameScreen.nextState);
        assertBoard(one);
    }

    @Test
    public void gapsCloseTowardsTheCentreAndWhatSlidesInCanMakeALine() {
        set(2, new int[][] {
            {1, 2, 4, 5, 1, 2},
            {2, 1, 5, 4, 2, 1},
            {6, 3, 3, 3, 6, 6},
            {4, 5, 1, 2, 4, 5},
            {5, 4, 2, 1, 5, 4},
            {1, 2, 4, 5, 1, 2}});
        // 3 3 3 in row 2 is cleared. The 6 at column 0 slides right to column 2, and the 6 6 at
        // columns 4 and 5 slide left to 3 and 4, with new 0s filling the outer cells. Row 1 keeps
        // its tiles, so gaps close along the row. The 6 6 6 that slid together is a second line,
        // counted in maxCascade.
        GameScreen.colorCount = 1; // every new tile is 0
        GameScreen.maxCascade = 0;
        runTo(4);
        assertArrayEquals(new int[] {0, 0, 6, 6, 6, 0}, GameScreen.board[2]);
        assertArrayEquals(new int[] {2, 1, 5, 4, 2, 1}, GameScreen.board[1]);
        runTo(3);
        assertArrayEquals(new int[] {0, 0, -1, -1, -1, 0}, GameScreen.board[2]);
        assertEquals(1, GameScreen.maxCascade);
    }

    @Test
    public void aLineScoresFiftyAndFiftyAPieceDoubledByATimedTile() {
        set(2, new int[][] {
            {1, 2, 4, 5, 1, 2},
            {2, 3, 3, 3, 3, 1},
            {4, 5, 1, 2, 4, 5},
            {5, 4, 2, 1, 5, 4},
            {1, 2, 4, 5, 1, 2},
            {2, 1, 5, 4, 2, 1}});
        int before = GameScreen.score;
        runTo(4);
        // Four 3s score 50 + 4 * 50 = 250.
        assertEquals(250, GameScreen.roundScore);
        assertEquals(before + 250, GameScreen.score);

        set(2, new int[][] {
            {1, 2, 4, 5, 1, 2},
            {2, 1, 5, 4, 2, 1},
            {4, 5, 1, 2, 4, 5},
            {5, 4, 2, 1, 5, 4},
            {0, 3, 2, T, 2, 3},
            {2, 1, 5, 4, 2, 1}});
        before = GameScreen.score;
        runTo(4);
        // 2 T 2 in row 4 scores 50 + 3 * 50 = 200, doubled by the timed tile to 400.
        assertEquals(400, GameScreen.roundScore);
        assertEquals(before + 400, GameScreen.score);
    }

    @Test
    public void aTimedTileCountsDownWhileThePlayerMovesThenCracks() {
        int[][] b = latin();
        b[1][1] = 9 | 3 << 16;
        set(8, b);
        // Two frames on the results leave the count at 3. After that, each frame in state 0 takes
        // one off, and at 1 the next frame turns the tile into 11, which then stays.
        step();
        step();
        assertEquals(9 | 3 << 16, GameScreen.board[1][1]); // not on the results
        GameScreen.currentState = GameScreen.nextState = 0;
        step();
        assertEquals(9 | 2 << 16, GameScreen.board[1][1]);
        step();
        assertEquals(9 | 1 << 16, GameScreen.board[1][1]);
        step();
        assertEquals(11, GameScreen.board[1][1]);
        step();
        assertEquals(11, GameScreen.board[1][1]);
    }

    @Test
    public void textWrapsAtSpacesAndNewlines() {
        Font.setFont(129);
        String s = "aaa bbb ccc";
        int w = Font.stringWidth("aaa bbb");
        // wrapText returns a start, end and width for each line. At width w, "aaa bbb" (0 to 7)
        // fits and "ccc" runs from 8 to 11, with the space between them dropped. A newline ends a
        // line without being kept, so in the second case the next line starts at 3.
        assertArrayEquals(new int[] {0, 7, w, 8, 11, Font.stringWidth("ccc")}, Font.wrapText(s, w));
        assertArrayEquals(new int[] {0, 2, Font.stringWidth("ab"), 3, 8, Font.stringWidth("cd ef")},
                Font.wrapText("ab\ncd ef", 1000));
        // a word wider than the width stays whole
        assertArrayEquals(new int[] {0, 8, Font.stringWidth("abcdefgh")}, Font.wrapText("abcdefgh", 1));
    }
}
