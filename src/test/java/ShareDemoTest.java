import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShareDemoTest extends GameHarness {
    @Test
    public void shareDemoMenuStartsWithShare() throws Exception {
        firstStart(0, "Sushi-Demo: 2", "Sushi-Share-URL: http://example.com/sushi");
        assertEquals("http://example.com/sushi", GameScreen.shareUrl);
        assertEquals(146, ResourceTables.commandTable[0][7]);
        assertEquals(140, ResourceTables.commandTable[0][8]);
    }
}
