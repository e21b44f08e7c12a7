/*
 * Draws text in one phone font at a time, chosen by setFont, always as a shadow one pixel down and
 * right with the main colour on top. wrapText splits a string into lines stored as start, end and
 * width triples; getTextHeight, getTextWidth and drawText read those triples. setFont must be
 * called before any of these. The same face should be used for wrapping and drawing, because the
 * widths are measured when wrapping.
 */
import javax.microedition.lcdui.Graphics;

public final class Font {
    public static FontFace[] faces;
    /**
     * Shared by every drawing call; null until setFont runs.
     */
    private static javax.microedition.lcdui.Font face;
    private static int color = 0xFFFFFF;
    private static int shadow;

    private Font() {
    }

    // 128 the large face, 129 the small one
    public static void setFont(int id) {
        // Only the low seven bits pick the face: 129 & 0x7F is 1, and plain 0 or 1 work too.
        face = faces[id & 0x7F].font;
    }

    public static void setColors(int fg, int shadowColor) {
        color = fg;
        shadow = shadowColor;
    }

    public static int height() {
        return face.getHeight();
    }

    public static int stringWidth(String s) {
        return face.stringWidth(s);
    }

    public static void drawString(Graphics g, int x, int y, String s, int anchor) {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    public static void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        g.setFont(face);
        g.setColor(shadow);
        g.drawSubstring(s, offset, length, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawSubstring(s, offset, length, x, y, anchor);
    }

    // shows one more character each tick, placed as the whole string
    public static void drawAnimatedString(Graphics g, int x, int y, String s, int tick, int anchor) {
        // With HCENTER, a 60-pixel string at x 88 starts at 58 whatever the tick. Tick 0 draws
        // nothing, and a tick past the length draws the whole string.
        int w = face.stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        drawSubstring(g, s, 0, tick < s.length() ? tick : s.length(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // breaks text at newlines and at spaces to fit width: start, end and width of each line
    public static int[] wrapText(String s, int width) {
        // Grows by three entries for each line, copied each time.
        int[] lines = new int[0];
        int start = 0;
        int len = s.length();
        while (true) {
            int end = start;
            int space = -1;
            while (end < len && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                // A break happens only at a space after the line start, so a single word wider
                // than width stays on its own line. The space itself is left out, and start = end
                // + 1 skips it.
                if (space > start && face.substringWidth(s, start, end + 1 - start) > width) {
                    end = space;
                    break;
                }
                ++end;
            }
            int[] more = new int[lines.length + 3];
            System.arraycopy(lines, 0, more, 0, lines.length);
            more[lines.length] = start;
            more[lines.length + 1] = end;
            more[lines.length + 2] = face.substringWidth(s, start, end - start);
            lines = more;
            if (end >= len) {
                return lines;
            }
            start = end + 1;
        }
    }

    public static int getTextHeight(int[] lines, int spacing) {
        // Lines times face height plus spacing: 3 lines of a 14-pixel face with spacing 2 give 48.
        return lines.length / 3 * (face.getHeight() + spacing);
    }

    public static int getTextWidth(int[] lines) {
        int w = 0;
        for (int i = 2; i < lines.length; i += 3) {
            if (lines[i] > w) {
                w = lines[i];
            }
        }
        return w;
    }

    public static void drawText(Graphics g, String text, int[] lines, int x, int y, int w, int h, int offsetY,
            int spacing, boolean centred, int maxLines) {
        int lineHeight = face.getHeight() + spacing;
        for (int i = 0; i * 3 < lines.length && i < maxLines; ++i) {
            int ly = y + offsetY + i * lineHeight;
            // Only lines that overlap the box from y to y+h are drawn; offsetY moves all lines up
            // or down.
            if (ly + lineHeight > y && ly < y + h) {
                // Centring uses each line's stored width.
                int lx = centred ? x + (w - lines[i * 3 + 2]) / 2 : x;
                drawSubstring(g, text, lines[i * 3], lines[i * 3 + 1] - lines[i * 3], lx, ly, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int edgeColour, int fillColour) {
        g.setColor(fillColour);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(edgeColour);
        // The outline is one pixel smaller because drawRoundRect covers w+1 by h+1 pixels.
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }
}
