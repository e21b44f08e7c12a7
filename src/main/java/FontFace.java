// A face of Font. Its bitmap font (the name given) is missing art, so the phone's own font draws it.
public final class FontFace {
    public final javax.microedition.lcdui.Font font;

    public FontFace(String name, int index) {
        // Index 0 is bold medium and any other index is plain small. The name is not used.
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                index == 0 ? javax.microedition.lcdui.Font.STYLE_BOLD : javax.microedition.lcdui.Font.STYLE_PLAIN,
                index == 0 ? javax.microedition.lcdui.Font.SIZE_MEDIUM : javax.microedition.lcdui.Font.SIZE_SMALL);
    }
}
