import java.io.File;
import java.io.FileWriter;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator with no window, once a JVM, and plays it through its keys.
public abstract class GameHarness {
    /**
     * These match the first game and soft key codes in ResourceTables.keyCodes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    // extra JAD lines such as "Sushi-Demo: 1"; records live in memory for the JVM
    static void start(String... attributes) throws Exception {
        File jad = File.createTempFile("sushi", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // These are the attributes MicroEmulator needs to find the MIDlet class Sushi.
        out.write("MIDlet-Name: Sushi\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Sushi\nMIDlet-1: Sushi, , Sushi\n");
        for (String line : attributes) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Sushi"});
        // Screens are ready when no transition is running, that is at transitionStep 256.
        waitFor("the menus", () -> Display.state == 3 && ScreenManager.currentScreen == ScreenManager.targetScreen
                && ScreenManager.transitionStep == 256);
    }

    static Display canvas() {
        return (Display) javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas().keyPressed(key);
            // 150 ms spans about three 50 ms frames, so a tick sees the key down before it is
            // released.
            Thread.sleep(150);
            canvas().keyReleased(key);
            Thread.sleep(150);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Ten seconds for any condition.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // a menu screen shown and ready for keys
    static void waitForScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> Display.state == 3 && ScreenManager.currentScreen == screen
                && ScreenManager.transitionStep == 256);
    }

    // a first start: picks the language'th item on the language screen, then says Yes to music
    static void firstStart(int language, String... attributes) throws Exception {
        start(attributes);
        waitForScreen(29);
        for (int i = 0; i < language; ++i) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(5);
        press(FIRE);
        waitForScreen(0);
    }

    // the main menu: boots the game once a JVM (English, no music), else leaves the game or screen shown
    static void mainMenu() throws Exception {
        // State 0 means the game has not yet started in this JVM.
        if (Display.state == 0) {
            start();
            waitForScreen(29);
            press(FIRE);
            waitForScreen(5);
            // DOWN then FIRE answers No to music.
            press(DOWN, FIRE);
        }
        // At most ten steps back towards the main menu.
        for (int i = 0; i < 10; i++) {
            waitFor("a still screen", () -> Display.state != 3
                    || ScreenManager.currentScreen == ScreenManager.targetScreen && ScreenManager.transitionStep == 256);
            int screen = Display.state == 3 ? ScreenManager.currentScreen : -1;
            if (screen == 0) {
                return;
            } else if (screen == 9) {
                press(DOWN, DOWN, DOWN, DOWN, FIRE); // Quit game
            } else if (screen == 27 || screen == -1 && GameScreen.currentState == 8 && GameScreen.menuChoice > 1) {
                press(FIRE);
            } else {
                press(RIGHT_SOFT);
            }
        }
        waitForScreen(0);
    }

    // from the main menu into a new round of mode 0 (Relaxed) or 1 (Rush), tips off
    static void play(int mode) throws Exception {
        mainMenu();
        // Tips off, so no tip screen stops the round.
        HighScores.records[5] = -1;
        press(FIRE);
        waitForScreen(8);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the round", () -> Display.state == 4
                || ScreenManager.currentScreen == 4 && ScreenManager.transitionStep == 256);
        // A saved game brings up screen 4 instead of the round.
        if (Display.state == 3) {
            press(DOWN, FIRE); // New game, Yes
            waitForScreen(19);
            press(FIRE);
        }
        waitFor("the round", () -> Display.state == 4);
    }

    // play(mode) until the board waits for the first move
    static void startGame(int mode) throws Exception {
        play(mode);
        waitFor("the first move", () -> Display.state == 4 && GameScreen.currentState == 0 && GameScreen.nextState == 0);
    }

    // a 6x6 latin square: no rotation can make a line on it
    static int[][] latin() {
        int[][] b = new int[6][6];
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                // For example, row 1 reads 1 2 3 4 5 0, so no value repeats in a row or column.
                b[r][c] = (r + c) % 6;
            }
        }
        return b;
    }

    static void setBoard(int[][] b) {
        for (int r = 0; r < 6; r++) {
            System.arraycopy(b[r], 0, GameScreen.board[r], 0, 6);
        }
    }

    // the cursor on column 0, rotating columns
    static void toColumn0() throws Exception {
        if (GameScreen.activeAxis == 0) {
            press(FIRE);
        }
        for (int i = 0; i < 6 && GameScreen.cursorCol != 0; i++) {
            press(GameScreen.cursorCol < 3 ? LEFT : RIGHT);
        }
    }

    // column 0 up makes row 0 read 1 1 1; column 4 down would make one more line, in row 3
    static void scoreOnce() throws Exception {
        toColumn0();
        int[][] b = latin();
        b[0][2] = 1;
        b[3][5] = 0;
        setBoard(b);
        // Held before the move so the wait can compare against it.
        int before = GameScreen.score;
        press(UP);
        waitFor("a line served", () -> GameScreen.score > before);
        waitFor("the next move", () -> GameScreen.currentState == 0 && GameScreen.nextState == 0);
    }
}
