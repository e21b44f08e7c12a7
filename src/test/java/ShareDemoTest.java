/*
 * Starts with a demo attribute and a share URL, and checks the main-menu entries at index 7 and 8.
 * It then presses FIRE on the first item and watches System.out, where the headless host prints
 * each platform request, for that URL. The finally block puts System.out back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ShareDemoTest extends GameHarness {
    @Test
    public void shareItemRequestsTheShareLink() throws Exception {
        firstStart(0, "Sushi-Demo: 2", "Sushi-Share-URL: http://localhost/sushi");
        assertEquals(146, ResourceTables.commandTable[0][7]);
        assertEquals(140, ResourceTables.commandTable[0][8]);
        // the headless host prints each platformRequest
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            press(FIRE);
            waitFor("the request", () -> out.toString().contains("http://localhost/sushi"));
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("handle the following URL"));
    }
}
