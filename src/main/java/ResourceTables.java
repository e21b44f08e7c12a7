/*
 * Static data for the game: key codes for each KeyState slot, menu screen definitions, frame
 * tables read by Sprite, index maps for animation, customer frame sequences, and x,y offset paths
 * for board movement. Each frame table is a run of five shorts: the image's index in its bank, x,
 * y, width and height inside that image. A table's length divided by five is the frame count
 * Sprite uses. Most arrays are final references; commandTable is not.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Holds only static members.
 */
public abstract class ResourceTables {

    // key code of each KeyState slot: LEFT, RIGHT, UP, DOWN, FIRE, left soft, right soft, '0'..'9', '*', '#', clear
    public static final int[] keyCodes = {-3, -4, -1, -2, -5, -6, -7,
        Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
        Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -8};

    // record buffer size of SaveData
    public static final int recordSize = 64;

    // menu screens: text width, visible height, x, y (1/256 of the screen), flags, title id, hint id, then the items
    public static final int[] mainMenuWithoutLinks = {236, 200, 4, 58, 0x54, -1, -1, 3, 4, 5, 6, 7, 8};
    /**
     * Laid out like commandTable row 9, with item 145 in place of item 6.
     */
    public static final int[] demoPauseMenu = {236, 200, 4, 8, 0x60, 51, -1, 55, 49153, 145, 7, 56};
    /**
     * Matches commandTable row 1 without its last item, 105.
     */
    public static final int[] demoOptionsMenu = {236, 200, 4, 8, 0x52, 6, -1, 49153, 49154};

    /**
     * One row per menu screen number, with items from index 7 onward. Row 0, the main menu, holds
     * items 135 and 138, which mainMenuWithoutLinks leaves out. Rows are changed at run time:
     * DemoTest expects [0][7] to read 140 in a demo, where this table holds 3.
     */
    public static int[][] commandTable = {
        {236, 200, 4, 58, 0x54, -1, -1, 3, 135, 4, 5, 6, 7, 138, 8},
        {236, 200, 4, 8, 0x52, 6, -1, 49153, 49154, 105},
        {236, 200, 4, 8, 0x50, 1, -1, 11, 12},
        {236, 200, 4, 8, 0x201, 23, -1, 32771, 32772, 31},
        {236, 200, 4, 8, 0x50, 10, -1, 9, 20},
        {236, 200, 4, 8, 0x50, 16, -1, 11, 12},
        {236, 200, 4, 8, 0x201, 22, -1, 25},
        {236, 200, 4, 8, 0x201, 21, -1, 24},
        {236, 200, 4, 8, 0x50, 52, -1, 53, 54},
        {236, 200, 4, 8, 0x60, 51, -1, 55, 49153, 6, 7, 56},
        {236, 200, 4, 8, 0x201, 106, -1, 32775, 32772, 32776},
        {236, 200, 4, 8, 0x201, 107, -1, 32777, 32772, 32778},
        {236, 200, 4, 8, 0x201, 108, -1, 32780, 32772, 32781},
        {236, 200, 4, 8, 0x201, 108, -1, 32782},
        {236, 200, 4, 8, 0x201, 108, -1, 32783},
        {236, 200, 4, 8, 0x201, 108, -1, 32784},
        {236, 200, 4, 8, 0x201, 108, -1, 32785},
        {236, 200, 4, 8, 0x201, 108, -1, 32786},
        {236, 200, 4, 8, 0x201, 108, -1, 32787},
        {236, 200, 4, 8, 0x50, 19, -1, 11, 12},
        {236, 200, 4, 8, 0x50, 4, -1, 90, 91, 92, 93},
        {236, 200, 4, 8, 0x1, 90, -1, 57, 32772, 58, 32772, 60, 32772, 61},
        {236, 200, 4, 8, 0x1, 91, -1, 66, 32772, 67, 32772, 68, 32772, 69},
        {236, 200, 4, 8, 0x1, 92, -1, 63, 32772, 71},
        {236, 200, 4, 8, 0x1, 93, -1, 64, 32772, 65, 32772, 59},
        {236, 200, 4, 8, 0x50, 109, -1, 11, 12},
        {236, 200, 4, 8, 0x42, 6, -1, 49154, 105},
        {236, 200, 4, 8, 0x40, 110, -1, 11, 12},
        {236, 200, 4, 8, 0x40, 1, -1, 11, 12},
        {236, 200, 4, 20, 0x50, -1, -1, 11, 12, 13, 14, 15}
    };

    // frames: image in the bank, x, y, width, height
    public static final short[] softKeyFrames = {0, 0, 0, 16, 12, 0, 16, 0, 16, 12, 0, 32, 0, 7, 5, 0, 39, 0, 7, 5,
        0, 46, 0, 5, 7, 0, 51, 0, 5, 7};
    /**
     * A single 176x40 frame at the origin of the bank's first image.
     */
    public static final short[] menuHeaderFrames = {0, 0, 0, 176, 40};
    /**
     * Two 16x16 tiles side by side at y 40.
     */
    public static final short[] menuTileFrames = {0, 0, 40, 16, 16, 0, 16, 40, 16, 16};
    public static final short[] itemBackgroundFrames = {0, 0, 0, 24, 24};
    /**
     * Four 24x24 frames in the same row as itemBackgroundFrames, at x 24, 48, 72 and 96.
     */
    public static final short[] itemBorderFrames = {0, 24, 0, 24, 24, 0, 48, 0, 24, 24, 0, 72, 0, 24, 24, 0, 96, 0, 24, 24};
    /**
     * Together with the next two tables, a grid of 60x110 frames: four at y 0, four at y 110 and
     * one at y 220.
     */
    public static final short[] tallFramesRow0 = {0, 0, 0, 60, 110, 0, 60, 0, 60, 110, 0, 120, 0, 60, 110, 0, 180, 0, 60, 110};
    public static final short[] tallFramesRow1 = {0, 0, 110, 60, 110, 0, 60, 110, 60, 110, 0, 120, 110, 60, 110, 0, 180, 110, 60, 110};
    public static final short[] tallFrameRow2 = {0, 0, 220, 60, 110};
    /**
     * Both frames come from the bank's second image, index 1.
     */
    public static final short[] backgroundFrames = {1, 0, 0, 16, 40, 1, 16, 0, 16, 16};
    /**
     * Four 40x24 frames side by side.
     */
    public static final short[] plateFrames = {0, 0, 0, 40, 24, 0, 40, 0, 40, 24, 0, 80, 0, 40, 24, 0, 120, 0, 40, 24};
    /**
     * Two 12x8 frames at y 24.
     */
    public static final short[] columnArrowFrames = {0, 0, 24, 12, 8, 0, 12, 24, 12, 8};
    public static final short[] rowArrowFrames = {0, 36, 20, 12, 12};
    /**
     * Five frames of different sizes, so a Sprite with a box size of -1 reports each frame's own
     * size.
     */
    public static final short[] handFrames = {0, 0, 32, 10, 20, 0, 10, 32, 10, 20, 0, 20, 32, 10, 10, 0, 30, 32, 10, 10,
        0, 40, 32, 14, 12};
    /**
     * Three 20x20 frames at y 52.
     */
    public static final short[] deadFrames = {0, 0, 52, 20, 20, 0, 20, 52, 20, 20, 0, 40, 52, 20, 20};
    public static final short[] boardFrames = {0, 0, 0, 140, 110};
    /**
     * Three 35x40 frames side by side.
     */
    public static final short[] effectFrames = {0, 0, 0, 35, 40, 0, 35, 0, 35, 40, 0, 70, 0, 35, 40};
    /**
     * Three sets of eight 35x40 frames. In the third set, frames 1 to 3 are the origins of bank
     * images 1, 2 and 3 instead of strips of image 0.
     */
    public static final short[][] bodyFrames = {
        {0, 0, 0, 35, 40, 0, 35, 0, 35, 40, 0, 70, 0, 35, 40, 0, 105, 0, 35, 40, 0, 140, 0, 35, 40, 0, 175, 0, 35, 40,
            0, 210, 0, 35, 40, 0, 245, 0, 35, 40},
        {0, 0, 0, 35, 40, 0, 35, 0, 35, 40, 0, 70, 0, 35, 40, 0, 105, 0, 35, 40, 0, 140, 0, 35, 40, 0, 175, 0, 35, 40,
            0, 210, 0, 35, 40, 0, 245, 0, 35, 40},
        {0, 0, 0, 35, 40, 1, 0, 0, 35, 40, 2, 0, 0, 35, 40, 3, 0, 0, 35, 40, 0, 140, 0, 35, 40, 0, 175, 0, 35, 40,
            0, 210, 0, 35, 40, 0, 245, 0, 35, 40}
    };
    /**
     * Thirteen rows, filled by the static block below.
     */
    public static final short[][] tileFrames = new short[13][];

    static {
        // one row of four frames a tile type in the sushi bank
        for (int i = 0; i < tileFrames.length; ++i) {
            // Each frame's image index stays 0 from the array's default.
            tileFrames[i] = new short[20];
            for (int f = 0; f < 4; ++f) {
                // Tile 2's frame 3 is at x 66, y 52, and is 22 by 26.
                tileFrames[i][f * 5 + 1] = (short) (f * 22);
                tileFrames[i][f * 5 + 2] = (short) (i * 26);
                tileFrames[i][f * 5 + 3] = 22;
                tileFrames[i][f * 5 + 4] = 26;
            }
        }
    }

    // index maps from a drawn index to a frame
    public static final short[] loopOfFour = {0, 1, 2, 3};
    /**
     * A six-step cycle that stays on frame 0.
     */
    public static final short[] stillFrame = {0, 0, 0, 0, 0, 0};
    /**
     * Through Sprite's modulo, index 7 reads entry 1. The cycle goes 0, 1, 2, 3, 2, 1 and then
     * back to 0.
     */
    public static final short[] pingPongOfFour = {0, 1, 2, 3, 2, 1};
    /**
     * The same back-and-forth over three frames, four steps long.
     */
    public static final short[] pingPongOfThree = {0, 1, 2, 1};

    // a customer's frame sequence for each state: idle, alert, alert, eating, served, leaving, jumping
    public static final short[][][] stateTable = {
        {{0, 1}, {2, 0, 2}, {3, 0, 3}, {4, 5}, {4, 2, 4}, {3, 3, 0}, {2, 4, 2}},
        {{0, 1}, {2, 0, 2}, {3, 0, 3}, {4, 5}, {4, 2, 4}, {3, 3, 0}, {2, 4, 2}},
        {{0, 1, 2, 3}, {2, 0, 2}, {3, 0, 3}, {4, 5}, {4, 2, 4}, {3, 3, 0}, {2, 4, 2}}
    };

    // board layout
    public static final short[] columnYOffsets = {0, 0, 0, 0, 0, 0};
    /**
     * All zero, like columnYOffsets, so no column is moved.
     */
    public static final short[] columnArrowXOffsets = {0, 0, 0, 0, 0, 0};

    // where matched pieces sit on the plate, x,y pairs
    public static final short[] plateSlots = {4, 4, 14, 4, 24, 4, 9, 0, 19, 0, 4, 8, 14, 8, 24, 8, 9, 12, 19, 12, 14, 0};

    // x,y offsets a frame: gaps closing towards the centre, from the left half and from the right half
    public static final short[] leftHalfShift = {0, 0, 4, 0, 9, 0, 14, 0, 19, 0, 0, 0, -1, 0, 0, 0};
    /**
     * leftHalfShift with every x negated: frame 4 is -19 here and +19 there.
     */
    public static final short[] rightHalfShift = {0, 0, -4, 0, -9, 0, -14, 0, -19, 0, 0, 0, 1, 0, 0, 0};

    // a slide back: column up, column down, row right, row left
    public static final short[] slideBackUp = {0, 0, 0, -4, 0, -8, 0, -12, 0, 0, 0, 0};
    /**
     * Six frames: y goes 0, 4, 8, 12 and then back to 0.
     */
    public static final short[] slideBackDown = {0, 0, 0, 4, 0, 8, 0, 12, 0, 0, 0, 0};
    /**
     * Rows step 6 pixels a frame, columns 4.
     */
    public static final short[] slideBackRight = {0, 0, 6, 0, 12, 0, 18, 0, 0, 0, 0, 0};
    public static final short[] slideBackLeft = {0, 0, -6, 0, -12, 0, -18, 0, 0, 0, 0, 0};

    // a player's rotation, shifted at frame 3: column up, column down, row right, row left
    public static final short[] rotateUpPath = {0, 0, 0, -5, 0, -10, 0, 3, 0, 1, 0, 0, 0, 0, 0, 0};
    /**
     * Eight frames: y goes 0, -5, -10, then 3, 1 and 0 from frame 5 on.
     */
    public static final short[] rotateDownPath = {0, 0, 0, 5, 0, 10, 0, -3, 0, -1, 0, 0, 0, 0, 0, 0};
    /**
     * Rows move 7 pixels a step, columns 5.
     */
    public static final short[] rotateRightPath = {0, 0, 7, 0, 14, 0, -4, 0, -1, 0, 0, 0, 0, 0, 0, 0};
    public static final short[] rotateLeftPath = {0, 0, -7, 0, -14, 0, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0};
}
