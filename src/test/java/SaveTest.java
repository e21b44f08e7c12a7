/*
 * Checks what HighScores and SaveData keep across a restart. restart() resets the fields a fresh
 * JVM would start with and reruns the start's loading, so only the store can bring values back.
 * Two tests save by playing through the running game, and one writes and reads the store directly.
 * That last test restores what it changed for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// What is saved, and what comes back after a restart.
public class SaveTest extends GameHarness {

    // from the main menu: memory as a fresh JVM has it, then the start's loading (a first run's initialize)
    static void restart() throws Exception {
        // The loop is put to rest first so that no frame runs while the fields are being reset.
        waitForScreen(0);
        Display.rest();
        Thread.sleep(200);
        Arrays.fill(HighScores.records, 0);
        Arrays.fill(HighScores.options, false);
        HighScores.slotData = new int[2][3];
        LanguageManager.setLanguage("en");
        LanguageManager.clear();
        GameScreen.level = 0;
        GameScreen.score = 0;
        Display.gameInProgress = false;
        // With firstRun set, ScreenManager.initialize() loads just as it does on a first run.
        Display.firstRun = true;
        ScreenManager.initialize();
        press(FIRE); // wakes the loop
        waitForScreen(0);
    }

    // ends the level being played: the results
    static void finishLevel() throws Exception {
        GameScreen.movesMade = GameScreen.movesPerLevel;
        // Waiting for nextState as well means the change to the results has finished.
        waitFor("the results", () -> GameScreen.currentState == 8 && GameScreen.nextState == 8);
        assertEquals(1, GameScreen.menuChoice);
    }

    @Test
    public void aSavedGameContinuesAfterARestart() throws Exception {
        startGame(0);
        scoreOnce();
        // The slot saves the next level, as aLevelDoneIsSavedAndTheNextOneDropsIn shows.
        int level = GameScreen.level + 1;
        int score = GameScreen.score;
        finishLevel();
        mainMenu();
        restart();
        // After the restart, FIRE leads to screen 8 and then to screen 4. Screen 19 is opened and
        // left, and then UP, FIRE resumes the saved game at its saved level and score.
        press(FIRE);
        waitForScreen(8);
        press(FIRE);
        waitForScreen(4);
        press(DOWN, FIRE);
        waitForScreen(19);
        press(RIGHT_SOFT);
        waitForScreen(4);
        press(UP, FIRE);
        waitFor("the saved game", () -> Display.state == 4 && GameScreen.currentState == 0);
        assertEquals(level, GameScreen.level);
        assertEquals(score, GameScreen.score);
    }

    @Test
    public void recordsAndTrophiesAreKeptAfterARestart() throws Exception {
        startGame(1);
        // Set just before the level ends, so that level 3 is the level finished.
        GameScreen.level = 3; // the level 3 trophy in Rush
        finishLevel();
        press(FIRE);
        waitFor("the drop", () -> GameScreen.currentState == 12);
        Thread.sleep(200);
        // a line of 4s served as the board lands, then tiles 5-7 that no rotation lines up, nor the new ones (0-4)
        int[][] b = new int[6][6];
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // Row 0 starts 4 4 4, and every other cell is 5 + (r + c) % 3, so neighbours
                // always differ; row 1, for example, reads 6 7 5 6 7 5.
                b[r][c] = c < 3 && r == 0 ? 4 : 5 + (r + c) % 3;
            }
        }
        setBoard(b);
        waitFor("the trophy", () -> GameScreen.currentState == 10);
        // Gives the trophy screen time to settle before FIRE leaves it.
        Thread.sleep(600);
        press(FIRE);
        waitFor("the end of the game", () -> GameScreen.currentState == 8 && GameScreen.nextState == 8);
        assertEquals(3, GameScreen.menuChoice);
        // records[3] holds Rush's best total, which here equals this game's score.
        int best = HighScores.records[3];
        assertTrue(best >= 200);
        assertEquals(GameScreen.score, best);
        mainMenu();
        restart();
        // Bit 0 of records[4] and the -1 in records[5] both come back from the store.
        assertEquals(1, HighScores.records[4] & 1);
        assertEquals(-1, HighScores.records[5]);
        assertEquals("best total in Rush", best, HighScores.records[3]);
    }

    @Test
    public void recordsAreReadBackAsWritten() throws Exception {
        mainMenu();
        Display.rest();
        Thread.sleep(200);
        int[] keptRecords = HighScores.records;
        boolean[] keptOptions = HighScores.options;
        int[][] keptSlots = HighScores.slotData;
        RecordStore.deleteRecordStore(HighScores.STORE);
        // An empty store makes load() return false.
        assertFalse(SaveData.load(ResourceTables.recordSize, 4));

        int[] records = {1, 0, 650, 12345, 0x81, -1};
        boolean[] options = {false, true};
        int[][] slots = {{1, 7, 4321}, {1, 3, 999}};
        LanguageManager.setLanguage("de");
        HighScores.records = records.clone();
        HighScores.options = options.clone();
        HighScores.slotData = new int[][] {slots[0].clone(), slots[1].clone()};
        HighScores.save();

        HighScores.records = new int[6];
        HighScores.options = new boolean[2];
        HighScores.slotData = new int[2][3];
        LanguageManager.setLanguage("en");
        LanguageManager.clear();
        assertTrue(SaveData.load(ResourceTables.recordSize, 4));
        assertEquals("de", LanguageManager.language);
        assertEquals("Spielen", Localizer.text(3));
        assertArrayEquals(records, HighScores.records);
        assertArrayEquals(options, HighScores.options);
        assertArrayEquals(slots, HighScores.slotData);
        // Right after loading, nothing is waiting to be saved.
        assertFalse(HighScores.isDirty());

        // as it was, for the other tests
        LanguageManager.setLanguage("en");
        Localizer.load();
        HighScores.records = keptRecords;
        HighScores.options = keptOptions;
        HighScores.slotData = keptSlots;
        // Saving the kept values again makes the store match memory for the following tests.
        HighScores.save();
        // Wakes the resting loop.
        press(FIRE);
        waitForScreen(0);
    }
}
