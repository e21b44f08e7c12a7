/*
 * Draws animation frames cut from images kept in sixteen static banks. load appends each image to
 * a bank, so an image's index depends on load order, and unload drops the whole bank. A Sprite
 * holds a bank number and a frame table. An index passed to draw goes through the sequence if set,
 * or else through the mapping or a plain modulo of the frame count. All sprites on a bank share
 * its images, and drawing skips frames whose bank or image is absent.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // images by bank; a bank holds every image loaded into it, in order
    private static final Image[][] banks = new Image[16][];
    /**
     * The bank that load with -1 appends to.
     */
    private static int lastBank;

    public short[] mapping;
    public short[] sequence;
    public int frameCount;
    private final int bank;
    private final short[] frames;
    private final int boxWidth;
    private final int boxHeight;

    private Sprite(short[] map, int bank, short[] frames, int w, int h) {
        this.mapping = map;
        this.bank = bank;
        this.frames = frames;
        this.boxWidth = w;
        this.boxHeight = h;
        // handFrames, 25 shorts, gives 5 frames.
        this.frameCount = frames.length / 5;
    }

    public Sprite(Sprite other) {
        this(other.mapping, other.bank, other.frames, other.boxWidth, other.boxHeight);
        // The new sprite shares the other's arrays, so changing their elements affects both;
        // reassigning a field does not.
        this.sequence = other.sequence;
    }

    // frames are image, x, y, width, height; a box size of -1 takes each frame's own
    public static Sprite create(short[] map, int bank, short[] frames, int w, int h) {
        return new Sprite(map, bank, frames, w, h);
    }

    // loads /name.png into a bank; bank -1 adds it to the bank loaded last
    public static void load(int bank, String name) {
        if (bank < 0) {
            bank = lastBank;
        }
        // Updated even if the image then fails to load.
        lastBank = bank;
        try {
            Image image = Image.createImage("/" + name + ".png");
            // A missing image adds nothing, so the images loaded after it take lower indexes.
            Image[] old = banks[bank] == null ? new Image[0] : banks[bank];
            Image[] images = new Image[old.length + 1];
            System.arraycopy(old, 0, images, 0, old.length);
            images[old.length] = image;
            banks[bank] = images;
        } catch (java.io.IOException e) {
            System.out.println("missing image " + name);
        }
    }

    public static void unload(int bank) {
        if (bank >= 0) {
            // Sprites on this bank draw nothing until it is loaded again.
            banks[bank] = null;
        }
    }

    private int frame(int index) {
        if (mapping != null) {
            // Index 7 with a mapping of length 6 reads mapping[1].
            return mapping[index % mapping.length];
        }
        return index % frameCount;
    }

    public int getFrameWidth(int index) {
        // A box size of 0 or more overrides every frame's own size.
        return boxWidth >= 0 ? boxWidth : frames[frame(index) * 5 + 3];
    }

    public int getFrameHeight(int index) {
        return boxHeight >= 0 ? boxHeight : frames[frame(index) * 5 + 4];
    }

    public int getLength() {
        // Needs sequence to be set.
        return sequence.length;
    }

    // draws by index: through the sequence when set, else through the mapping
    public void draw(Graphics g, int index, int x, int y) {
        if (sequence != null) {
            // Sequence entries are frame numbers and bypass the mapping.
            paintFrame(g, sequence[index % sequence.length], x, y);
        } else {
            paintFrame(g, frame(index), x, y);
        }
    }

    public void paintFrame(Graphics g, int frame, int x, int y) {
        Image[] images = banks[bank];
        int f = frame * 5;
        // Frames on an empty bank or beyond its images are skipped.
        if (images != null && frames[f] < images.length) {
            g.drawRegion(images[frames[f]], frames[f + 1], frames[f + 2], frames[f + 3], frames[f + 4], 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
