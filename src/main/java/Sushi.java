/*
 * The MIDlet that starts the game. The first startApp reads the name, version, demo and link
 * properties, puts a new Display on screen and starts its loop on a new thread; later calls do
 * nothing because display is already set. pauseApp parks the game, and destroyApp asks for state 6
 * so the loop ends and calls notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;

public final class Sushi extends MIDlet {
    // the game's name and version
    public static String infoText;
    private static Sushi instance;
    private Display display;

    protected void startApp() {
        if (display == null) {
            instance = this;
            infoText = getAppProperty("MIDlet-Name") + " " + getAppProperty("MIDlet-Version");
            // a demo or a build with links, from the application's properties (see README)
            GameScreen.playMode = (byte) property("Sushi-Demo");
            GameScreen.linkMode = (byte) property("Sushi-Links");
            GameScreen.shareUrl = getAppProperty("Sushi-Share-URL");
            GameScreen.linkUrl = getAppProperty("Sushi-Link-URL");
            display = new Display(this);
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
            new Thread(display).start();
        }
    }

    private int property(String name) {
        String value = getAppProperty(name);
        // Text that is not a number throws NumberFormatException out of startApp.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    protected void pauseApp() {
        Display.rest();
    }

    protected void destroyApp(boolean unconditional) {
        Display.setState(6);
    }

    public static void openUrl(String url) throws Exception {
        // Needs startApp to have run. A failure reaches Display.tick through enter and is printed
        // there.
        instance.platformRequest(url);
    }
}
