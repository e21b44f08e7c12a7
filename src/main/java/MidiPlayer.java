import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private static Player player;

    private MidiPlayer() {
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    // plays /<track>.mid while music is on; a tune already playing is kept unless interrupt
    public static void schedulePlay(int track, boolean loop, boolean interrupt) {
        if (!HighScores.options[0] || (!interrupt && isPlaying())) {
            return;
        }
        releasePlayer();
        try {
            player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // no sound device: the game goes on silent
            releasePlayer();
        }
        Display.lastTick = System.currentTimeMillis();
    }

    public static void releasePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
