/*
 * Drives KeyState and Motion by hand. frame() advances Display.now and frameDelta by 50 ms and
 * runs KeyState.update(), so each call is exactly one frame and timings can be counted. Key
 * repeat, digit entry, and Motion's curve and even-step paths are each checked against known
 * numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// KeyState and Motion on their own, frame by frame, with no emulator and no loop.
public class KeysTest extends GameHarness {
    static final int RIGHT_MASK = 8194, FIRE_MASK = 4144;

    /**
     * KeyState reads time from both Display.now and frameDelta, so the two are moved together.
     */
    static void frame() {
        Display.now += 50;
        Display.frameDelta = 50;
        KeyState.update();
    }

    @Test
    public void aHeldArrowRepeatsAfterItsTimerAndFireDoesNot() {
        KeyState.reset();
        KeyState.onKeyPressed(RIGHT);
        KeyState.onKeyPressed(FIRE);
        String right = "", fire = "";
        // Eleven frames of 50 ms each. 240 ms is first reached on the fifth frame and every 120 ms
        // takes three more, so RIGHT shows on frames 1, 5, 8 and 11, while FIRE shows only on
        // frame 1.
        for (int i = 0; i < 11; i++) {
            frame();
            right += KeyState.isJustPressed(RIGHT_MASK) ? "x" : ".";
            fire += KeyState.isJustPressed(FIRE_MASK) ? "x" : ".";
            assertTrue(KeyState.isHeld(RIGHT_MASK) && KeyState.isHeld(FIRE_MASK));
        }
        // 240 ms to the first repeat, then one each 120 ms
        assertEquals("x...x..x..x", right);
        assertEquals("x..........", fire);
        KeyState.onKeyReleased(RIGHT);
        frame();
        assertFalse(KeyState.isHeld(RIGHT_MASK) || KeyState.isJustPressed(RIGHT_MASK));
    }

    @Test
    public void digitKeysAreCollectedWhileEntryIsOn() {
        KeyState.reset();
        KeyState.entryActive = true;
        try {
            KeyState.onKeyPressed('4');
            frame();
            // FIRE while entry is on adds no digit, so the count stays at 2.
            KeyState.onKeyPressed(FIRE);
            frame();
            KeyState.onKeyPressed('9');
            frame();
            assertEquals(2, KeyState.digitCount);
            assertArrayEquals(new int[] {4, 9}, java.util.Arrays.copyOf(KeyState.digits, 2));
            Display.now += 4000;
            frame(); // more than 4 s since the last key
            assertEquals(0, KeyState.digitCount);
        } finally {
            KeyState.entryActive = false;
        }
    }

    @Test
    public void aMotionFollowsItsCurveToTheEnd() {
        // Curve values are 256ths of the way. The first update at 64 gives 10 + 100 * 64 / 256 =
        // 35 and 20 - 100 * 64 / 256 = -5. update() returns true from the step that reaches 256
        // onward, and later updates stay at the end.
        Motion m = new Motion(null, 10, 20, 110, -80, new short[] {0, 64, 128, 256}, 0);
        int[][] at = {{35, -5}, {60, -30}, {110, -80}, {110, -80}};
        assertEquals(10, m.x);
        assertEquals(20, m.y);
        for (int i = 0; i < at.length; i++) {
            assertEquals(i >= 2, m.update());
            assertArrayEquals("update " + (i + 1), at[i], new int[] {m.x, m.y});
        }
        // start() after stop() puts the motion back at its start point, unfinished.
        m.stop();
        m.start();
        assertFalse(m.finished);
        assertArrayEquals(new int[] {10, 20}, new int[] {m.x, m.y});
        m.stop();
        assertTrue(m.finished);

        // a count of even steps instead of a curve
        Motion even = new Motion(null, 0, 0, 70, 0, 7, 0);
        for (int i = 1; i <= 7; i++) {
            assertEquals(i == 7, even.update());
        }
        assertEquals(70, even.x);
    }
}
