/*
 * Runs the game on its own thread: run loads fonts, sprites and the board, then ticks about every
 * 50 ms until state becomes 6, and finally stops the music and ends the MIDlet. state is the state
 * asked for and activeState the one whose resources are loaded; tick calls enter whenever the two
 * differ, before keys and updates are handled. States 8, 10 and 12 do their work in enter and then
 * ask for 3 or 4, so the change takes one more tick. rest parks the game in 7 until a key brings
 * back the saved state. paint draws the loading bar, the game or the menus.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game canvas and its main loop.
public final class Display extends Canvas implements Runnable {
    // ms at the current frame, at the last frame, and between the two
    public static long now;
    /**
     * frameDelta is now minus lastTick. Long blocking work such as loading resets lastTick, so the
     * next frameDelta leaves that time out.
     */
    public static long lastTick;
    public static int frameDelta;
    public static int screenWidth;
    public static int screenHeight;
    // 3 menus, 4 the game, 6 leave, 7 rest after being hidden, 8, 10 and 12 pass on at once
    public static int state;
    public static boolean firstRun = true;
    public static boolean gameInProgress;
    public static Image logoImage;

    /**
     * Set by the constructor; refresh needs a Display to have been built first.
     */
    private static Display canvas;
    private static final Random random = new Random();
    private static int frameCount;
    /**
     * Starts at 0, so the first tick after run sets state to 3 calls enter for the menus.
     */
    private static int activeState;
    /**
     * The state that the next key brings back after rest.
     */
    private static int restState;
    /**
     * Starts false, so the first entry to the menus swaps the game sprites for the menu ones.
     */
    private static boolean menuSprites;
    private final Sushi midlet;

    public Display(Sushi midlet) {
        this.midlet = midlet;
        canvas = this;
        setFullScreenMode(true);
    }

    public static int random() {
        return random.nextInt();
    }

    public static int getFrameCount() {
        return frameCount;
    }

    public static void setState(int s) {
        state = s;
    }

    /**
     * serviceRepaints blocks until paint has run, so a call draws the frame at once, even from
     * inside a long load.
     */
    static void refresh() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // hidden or paused: rest until a key
    static void rest() {
        // Only the menus and the game are parked. activeState becomes 7 as well, so tick calls no
        // enter and updates nothing until a key.
        if (state == 3 || state == 4) {
            restState = state;
            state = 7;
            activeState = 7;
        }
        // The music stops in every state.
        MidiPlayer.releasePlayer();
    }

    protected void hideNotify() {
        rest();
    }

    public void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            GameScreen.loadFonts();
            GameScreen.loadSprites();
            GameScreen.createImages();
            Unit.loadSprites();
            ScreenManager.initSprites();
            GameScreen.loadSpriteSet();
            GameScreen.initGame(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without this the first frameDelta would count the whole load.
        lastTick = System.currentTimeMillis();
        state = 3;
        while (state != 6) {
            long start = System.currentTimeMillis();
            tick();
            // Each frame has 50 ms. A 30 ms tick sleeps 20 ms. A 48 ms tick gives 2, which is
            // raised to 5, so the thread always sleeps a little.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        MidiPlayer.releasePlayer();
        midlet.notifyDestroyed();
    }

    private static void tick() {
        now = System.currentTimeMillis();
        frameDelta = (int) (now - lastTick);
        lastTick = now;
        try {
            // Resources are switched before KeyState.update and the update of the new state.
            if (state != activeState) {
                enter();
            }
            KeyState.update();
            if (activeState == 3) {
                ScreenManager.update();
            } else if (activeState == 4) {
                GameScreen.updateGame();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ++frameCount;
        refresh();
    }

    /**
     * The finally block sets activeState to the state being entered even if enter throws, so a
     * failing entry is not retried each tick. For 10: startRound runs, state becomes 4 and
     * activeState 10, and the next tick enters 4 with from 10.
     */
    private static void enter() throws Exception {
        int from = activeState;
        int entering = state;
        try {
            switch (entering) {
            case 3:
                // a game left for the menus keeps its records
                if (from == 4 && HighScores.isDirty()) {
                    HighScores.save();
                }
                if (!menuSprites) {
                    GameScreen.releaseGameSprites();
                    GameScreen.loadMenuSprites();
                    menuSprites = true;
                }
                // Coming back from rest keeps the menu where it was instead of starting it again.
                if (from != 7) {
                    ScreenManager.initialize();
                }
                break;
            case 4:
                MidiPlayer.releasePlayer();
                if (menuSprites) {
                    GameScreen.releaseMenuSprites();
                    GameScreen.loadGameSprites();
                    menuSprites = false;
                }
                break;
            case 8:
                // main-menu item 135, more games: opens the link, back at the same item
                state = 3;
                // With no link URL, this only returns to the menus.
                if (GameScreen.linkUrl != null) {
                    Sushi.openUrl(GameScreen.linkUrl);
                }
                break;
            case 10:
                // Play in a demo, and the demo's pause item 145: a new round
                state = 4;
                GameScreen.startRound(GameScreen.defaultStep, 0);
                break;
            case 12:
                // the first run's language and music are chosen: saved, so the next start skips them
                state = 3;
                HighScores.save();
                break;
            }
        } finally {
            activeState = entering;
        }
    }

    protected void keyPressed(int keyCode) {
        // While resting, a key only wakes the game and does not reach KeyState.
        if (state == 7) {
            state = restState;
        } else {
            KeyState.onKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        KeyState.onKeyReleased(keyCode);
    }

    protected void paint(Graphics g) {
        // While resting, the screen that was parked is still drawn.
        int shown = activeState == 7 ? restState : activeState;
        // The loading bar covers everything else while it is visible.
        if (HighScores.progressVisible) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawRect(10, screenHeight / 2 - 4, screenWidth - 21, 8);
            // The outline is screenWidth-20 pixels wide. On a 176-pixel screen at progress 128,
            // the fill is 156*128>>8 = 78 pixels, half the bar.
            g.fillRect(10, screenHeight / 2 - 4, (screenWidth - 20) * HighScores.progress >> 8, 8);
        } else if (shown == 4) {
            GameScreen.paintGame(g);
        } else if (shown == 3) {
            ScreenManager.paint(g);
        }
    }
}
