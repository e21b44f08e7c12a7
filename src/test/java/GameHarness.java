import java.io.File;
import java.io.FileWriter;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator with no window, once a JVM, and plays it through its keys.
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    // extra JAD lines such as "Sushi-Demo: 1"; records live in memory for the JVM
    static void start(String... attributes) throws Exception {
        File jad = File.createTempFile("sushi", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Sushi\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Sushi\nMIDlet-1: Sushi, , Sushi\n");
        for (String line : attributes) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Sushi"});
        waitFor("the menus", () -> Display.state == 3 && ScreenManager.currentScreen == ScreenManager.targetScreen
                && ScreenManager.transitionStep == 256);
    }

    static Display canvas() {
        return (Display) javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas().keyPressed(key);
            Thread.sleep(150);
            canvas().keyReleased(key);
            Thread.sleep(150);
        }
    }

    static void waitFor(String what, Condition condition) throws Exception {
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
}
