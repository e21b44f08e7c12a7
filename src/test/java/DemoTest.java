import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest extends GameHarness {
    @Test
    public void demoMenuPlayStartsARoundAtOnce() throws Exception {
        firstStart(0, "Sushi-Demo: 1");
        assertEquals(1, GameScreen.playMode);
        assertEquals(140, ResourceTables.commandTable[0][7]);
        assertEquals("Play demo", Localizer.text(140));
        press(FIRE);
        waitFor("the round", () -> Display.state == 4);
        assertTrue(Display.gameInProgress);
    }
}
