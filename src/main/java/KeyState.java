/*
 * Tracks keypad input once per frame: key events set flags in pressed by matching slots of
 * keyCodes, and update, called each frame, turns them into the bitmasks held and justPressed that
 * isHeld and isJustPressed test. While entryActive, update also gathers digit keys into digits,
 * dropping them after a long pause. OK and BACK soft commands feed the same path, and
 * setEnabled(false) clears all state and ignores input.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class KeyState extends ResourceTables implements CommandListener {
    public static int justPressed;
    public static int held;
    public static boolean decayEnabled = true;
    public static boolean softKeysSwapped;
    /**
     * Whether holding each slot repeats its press; update reads it for every slot of pressed, so
     * it needs an entry per key code.
     */
    private static final boolean[] decayable = {true, true, true, true, false, false, false, false, false, true, false, true, false, true, false, true, false, false, false, false};
    public static boolean[] pressed = new boolean[keyCodes.length];
    private static boolean[] current = new boolean[keyCodes.length];
    private static boolean[] previous = new boolean[keyCodes.length];
    private static int[] keyTimers = new int[keyCodes.length];
    public static int lastKey;
    public static boolean entryActive;
    /**
     * Up to eight entered digits; further digits are dropped while digitCount is full.
     */
    public static int[] digits = new int[8];
    public static int digitCount;
    public static long lastKeyTime;
    private static boolean enabled = true;

    private KeyState() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            reset();
        }
    }

    public static void update() {
        if (!enabled) {
            return;
        }
        if (entryActive) {
            if (lastKey != 0) {
                lastKeyTime = Display.now;
                // key codes 0x30..0x3F carry a digit in the low nibble
                if ((lastKey & 0xF0) == 48 && digitCount < digits.length) {
                    digits[digitCount++] = lastKey & 0xF;
                }
                lastKey = 0;
            } else if (Display.now - lastKeyTime > 4000L) {
                digitCount = 0;
            }
        }
        justPressed = 0;
        held = 0;
        for (int i = 0; i < pressed.length; i++) {
            previous[i] = current[i];
            current[i] = pressed[i];
            // held repeatable keys report a fresh press each time their timer runs out
            if (current[i] && decayable[i] && decayEnabled) {
                keyTimers[i] -= Display.frameDelta;
                // Example: a press sets the timer to 240; with frameDelta 40 it reaches -40 on the
                // seventh update, so clearing previous makes justPressed fire again, then every
                // 120 after that.
                if (keyTimers[i] < 0) {
                    previous[i] = false;
                    keyTimers[i] = 120;
                }
            }
            if (current[i]) {
                held |= 1 << i;
            }
            if (current[i] && !previous[i]) {
                justPressed |= 1 << i;
            }
        }
        // commandAction presses slots 5 and 6 with no release, so they are cleared here to last
        // one update, and clearing previous lets the next command register at once.
        pressed[5] = false;
        pressed[6] = false;
        previous[5] = false;
        previous[6] = false;
    }

    public static void reset() {
        for (int i = 0; i < pressed.length; i++) {
            previous[i] = false;
            current[i] = false;
            pressed[i] = false;
        }
        for (int i = 0; i < digits.length; i++) {
            digits[i] = 0;
        }
        digitCount = 0;
        lastKey = 0;
        justPressed = 0;
        held = 0;
    }

    public static boolean isHeld(int mask) {
        return enabled && (held & mask) != 0;
    }

    public static boolean isJustPressed(int mask) {
        return enabled && (justPressed & mask) != 0;
    }

    /**
     * lastKey keeps any code, even one not in keyCodes, for digit entry; the 240 timer is the
     * delay before the first repeat.
     */
    public static void onKeyPressed(int keyCode) {
        if (enabled) {
            lastKey = keyCode;
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCode == keyCodes[i]) {
                    pressed[i] = true;
                    keyTimers[i] = 240;
                }
            }
        }
    }

    /**
     * Only pressed is cleared; held and justPressed change on the next update.
     */
    public static void onKeyReleased(int keyCode) {
        if (enabled) {
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCode == keyCodes[i]) {
                    pressed[i] = false;
                }
            }
        }
    }

    // OK and BACK soft commands act as the keys in slots 5 and 6
    public final void commandAction(Command command, Displayable screen) {
        if (command.getCommandType() == Command.OK) {
            onKeyPressed(keyCodes[5]);
        } else if (command.getCommandType() == Command.BACK) {
            onKeyPressed(keyCodes[6]);
        }
    }
}
