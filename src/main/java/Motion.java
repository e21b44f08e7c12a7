/*
 * Moves a point from (x0,y0) toward (x1,y1) using a fraction t in 1/256 units. The fraction either
 * comes from the curve table, one entry per step, or grows evenly over the given count of steps.
 * start (also run by setPath) sets the point at firstStep, and each update advances one step until
 * the last one. setTarget can shift the end mid-flight, and paint draws the sprite at the current
 * point until stop is called.
 */
import javax.microedition.lcdui.Graphics;

public final class Motion {
    public int x;
    public int y;
    public boolean finished;
    public int flags;
    private final Sprite sprite;
    private int x0, y0, x1, y1;
    // steps in 1/256 of the path, or a count of even steps
    private final short[] curve;
    private final int steps;
    private final int firstStep;
    private int step;
    private boolean stopped;

    public Motion(Sprite sprite, int x0, int y0, int x1, int y1, short[] curve, int firstStep) {
        this(sprite, x0, y0, x1, y1, curve, 0, firstStep, 0);
    }

    public Motion(Sprite sprite, int x0, int y0, int x1, int y1, short[] curve, int firstStep, int flags) {
        this(sprite, x0, y0, x1, y1, curve, 0, firstStep, flags);
    }

    public Motion(Sprite sprite, int x0, int y0, int x1, int y1, int steps, int firstStep) {
        this(sprite, x0, y0, x1, y1, null, steps, firstStep, 0);
    }

    private Motion(Sprite sprite, int x0, int y0, int x1, int y1, short[] curve, int steps, int firstStep, int flags) {
        this.sprite = sprite;
        this.curve = curve;
        this.steps = steps;
        this.firstStep = firstStep;
        this.flags = flags;
        setPath(x0, y0, x1, y1);
    }

    private int lastStep() {
        // With a curve the last index ends the motion; otherwise step reaches steps, where t is
        // 256.
        return curve != null ? curve.length - 1 : steps;
    }

    private void place() {
        // Linear case, steps=4, step=1: t = 256/4 = 64, so the point sits a quarter of the way.
        int t = curve != null ? curve[step] : (step << 8) / steps;
        // The shift floors, so a negative span rounds toward x0 minus one rather than toward zero.
        x = x0 + ((x1 - x0) * t >> 8);
        y = y0 + ((y1 - y0) * t >> 8);
    }

    // one step; true once finished
    public boolean update() {
        if (!finished) {
            // Incrementing before place means start shows firstStep and the first update shows
            // firstStep+1.
            ++step;
            place();
            finished = step >= lastStep();
        }
        return finished;
    }

    public void start() {
        step = firstStep;
        finished = false;
        stopped = false;
        place();
    }

    // finished and not drawn
    public void stop() {
        finished = true;
        stopped = true;
    }

    public void setPath(int x0, int y0, int x1, int y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        start();
    }

    public void setTarget(int x, int y) {
        x1 = x;
        y1 = y;
        // A finished motion no longer updates, so the point snaps to the new target here.
        if (finished) {
            this.x = x;
            this.y = y;
        }
    }

    public void paint(Graphics g, int frame) {
        // A motion that is only finished keeps being drawn at its end point.
        if (sprite != null && !stopped) {
            sprite.draw(g, frame, x, y);
        }
    }
}
