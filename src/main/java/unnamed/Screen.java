/*
 * Lays out text from a byte buffer one line at a time and draws it in the native fonts. nextLine
 * fills line and linePos and advances offset; drawLine then paints that line, justified or
 * hyphenated. When the page is turned, text is painted upright into an offscreen image, tinted
 * into a transparent image of the current colour and drawn with a rotating drawRegion. The statics
 * map page coordinates onto the screen and are shared by all instances. attach and updateMetrics
 * must run before anything is mapped, and setText before nextLine.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Lays out and draws text with the native fonts; its statics map the page onto the
 * screen, which is turned right (orientation 1) or left (2) when the page is turned.
 */
final class Screen {

    /** The canvas. */
    static int screenWidth;
    static int screenHeight;

    /** The page: the canvas with width and height swapped when turned. */
    static int width;
    static int height;

    /** 0 - upright, 1 - turned right, 2 - turned left. */
    static int orientation;

    static int originX;
    static int originY;
    static int offsetX;
    static int offsetY;
    static int insetRight;
    static int clipWidth;
    static int clipHeight;

    /** Page coordinates of the last mapped pointer event. */
    static final int[] pointer = new int[2];

    /** Images turn with the page. */
    static final boolean imagesRotated = true;

    /** Characters of the bytes 0..255 of the text's 8-bit encoding, or null. */
    static char[] encodingTable;

    /** ISO-8859-1. */
    static final char[] defaultCharset = new char[256];

    /**
     * Indexed by fontIndex, which setFont keeps in 0..2.
     */
    private static final int[] FACES = {Font.FACE_SYSTEM, Font.FACE_PROPORTIONAL, Font.FACE_MONOSPACE};

    /**
     * Indexed by orientation: turned right draws with a 90° rotation, turned left with 270°.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270};

    /**
     * Output of map, overwritten on every call, so callers read it before mapping again.
     */
    private static final int[] rect = new int[4];

    private static Canvas canvas;

    /** The canvas's layout, whose colours the page takes. */
    private static Screen instance;

    static {
        for (int i = 0; i < 256; i++) {
            defaultCharset[i] = (char) i;
        }
    }

    /** 1 (native font), size, face. */
    final int[] fontParams = {1, Font.SIZE_MEDIUM, Font.FACE_SYSTEM};

    Font font;
    int fontHeight;
    int lineHeight;
    int fontIndex;
    int textColor;
    int backgroundColor;
    final char[] charBuffer = new char[256];

    /** Byte offset of the next line in the text. */
    int offset;

    /** 0 - cut, 1 - wrap anywhere, 2 - wrap at spaces, 3 - join lines, 4 - join unindented lines. */
    int wrapMode = 2;

    /** Line breaks in a row that end a paragraph in wrap mode 3. */
    int paragraphBreaks = 2;

    boolean justify;
    boolean hyphenate;

    private byte[] text;
    private int end;
    private boolean useEncoding;
    private boolean wide;
    /**
     * The character that ends a line; ignored skips 0 and whichever of 10 and 13 this is not.
     */
    private int lineBreak;

    /** The line laid out last, with the text offset of each character. */
    private final char[] line = new char[512];
    /**
     * linePos[i] is the byte offset of line[i]; when a line wraps, linePos[lineLength] also holds
     * the offset of the character that did not fit.
     */
    private final int[] linePos = new int[512];
    private int lineLength;
    private boolean lineHyphen;

    private String imageName;
    private Image image;

    Screen() {
        instance = this;
        setFont(0);
    }

    void setFont(int index) {
        // Wraps any index into 0..2: -1 gives (-1 % 3 + 3) % 3 = 2, and 3 gives 0.
        fontIndex = (index % FACES.length + FACES.length) % FACES.length;
        fontParams[1] = BookReaderMidlet.getInt("f_size." + fontIndex, Font.SIZE_MEDIUM);
        fontParams[2] = FACES[fontIndex];
        // Bold and italic are on when their key exists with any value, even "".
        int style = (BookReaderMidlet.getString("f_bold." + fontIndex) != null ? Font.STYLE_BOLD : 0)
            | (BookReaderMidlet.getString("f_ital." + fontIndex) != null ? Font.STYLE_ITALIC : 0);
        font = Font.getFont(fontParams[2], style, fontParams[1]);
        fontHeight = font.getHeight();
        // f_intlin adds spacing between lines and may be negative, but a line is always at least 1
        // pixel high.
        lineHeight = Math.max(1, fontHeight + BookReaderMidlet.getInt("f_intlin." + fontIndex, 0));
        textColor = 0;
        backgroundColor = 0xffffff;
        if (BookReaderMidlet.getString("f_uicol." + fontIndex) != null) {
            textColor = BookReaderMidlet.display.getColor(javax.microedition.lcdui.Display.COLOR_FOREGROUND);
            backgroundColor = BookReaderMidlet.display.getColor(javax.microedition.lcdui.Display.COLOR_BACKGROUND);
        }
        // Swaps whichever colours were chosen, black on white or the display's.
        if (BookReaderMidlet.getString("f_invcol." + fontIndex) != null) {
            int c = textColor;
            textColor = backgroundColor;
            backgroundColor = c;
        }
    }

    /**
     * Moves to the next font; all native fonts show 16-bit text.
     */
    void changeFont(int delta, boolean wideText) {
        setFont(fontIndex + delta);
    }

    /**
     * @param end end of the text; the array's length where it passes it
     */
    void setText(byte[] bytes, int offset, int end, boolean useEncoding, boolean wide, int lineBreak) {
        text = bytes;
        this.offset = offset;
        this.end = Math.min(end, bytes.length);
        this.useEncoding = useEncoding;
        this.wide = wide;
        this.lineBreak = lineBreak;
    }

    /**
     * Sets the text's charset and rebuilds the lower case table that search uses.
     */
    void updateEncoding(boolean useEncoding, boolean wide) {
        this.useEncoding = useEncoding;
        this.wide = wide;
        char[] table = charset();
        String chars = new String(table);
        byte[] lower = new byte[256];
        for (int i = 0; i < 256; i++) {
            // Each byte maps to the byte of the lower case of its character in the same table, the
            // first one found; when that character is not in the charset, the byte maps to itself.
            // In Latin-1, 'A' at 0x41 maps to 0x61.
            int index = chars.indexOf(Character.toLowerCase(table[i]));
            lower[i] = (byte) (index < 0 ? i : index);
        }
        BookReaderMidlet.lowerCaseTable = lower;
    }

    private char[] charset() {
        return useEncoding && encodingTable != null ? encodingTable : defaultCharset;
    }

    private int step() {
        return wide ? 2 : 1;
    }

    private int charAt(int pos) {
        if (wide) {
            // Wide text is UTF-16 little-endian: the bytes 0x41, 0x04 give 0x0441.
            return (text[pos] & 0xff) | (text[pos + 1] & 0xff) << 8;
        }
        return charset()[text[pos] & 0xff];
    }

    /** The other half of a CR LF pair, or a hidden byte order mark. */
    private boolean ignored(int c) {
        return c == 0 || c != lineBreak && (c == 10 || c == 13);
    }

    /**
     * Lays out the line that starts at offset and moves offset past it.
     * @return -1 at the end, 0 an empty line, 1 a line that ends a paragraph, 2 a wrapped line
     */
    int nextLine(int width) {
        int step = step();
        int pos = offset;
        if (pos + step > end) {
            return -1;
        }
        lineLength = 0;
        lineHyphen = false;
        int lineWidth = 0;
        int lastSpace = -1;
        int type = 1;
        while (pos + step <= end) {
            int at = pos;
            int c = charAt(pos);
            pos += step;
            // Skipped characters still advance pos but take no room on the line.
            if (ignored(c)) {
                continue;
            }
            if (c == lineBreak) {
                // A break ends the line when nothing is on it, when lines are not joined (modes 0
                // to 2), or when paragraphEnds says so; otherwise it joins the next line as a
                // space.
                if (lineLength == 0 || wrapMode < 3 || paragraphEnds(pos)) {
                    type = lineLength == 0 ? 0 : 1;
                    break;
                }
                c = ' ';
            } else if (c == '\t') {
                c = ' ';
            }
            int w = font.charWidth((char) c);
            // A line always takes one character however small the width; a full 512-character
            // buffer wraps too.
            if (lineWidth + w > width && lineLength > 0 || lineLength == line.length) {
                type = 2;
                // The offset of the character that did not fit, where the next line resumes when
                // hyphenate cuts nothing.
                linePos[lineLength] = at;
                if (wrapMode == 0) {
                    // the rest of the line is not shown
                    for (pos = at; pos + step <= end && charAt(pos) != lineBreak; pos += step) {
                    }
                    pos = Math.min(pos + step, end);
                    type = 1;
                } else if (c == ' ') {
                    // the space that does not fit ends the line
                } else if (hyphenate && (lineHyphen = hyphenate(lastSpace, width))) {
                    // Resumes at the first character cut off.
                    pos = linePos[lineLength];
                } else if (wrapMode >= 2 && lastSpace >= 0) {
                    // Resumes after the last space and drops the space and what followed. Example:
                    // width 30 at 10 pixels a character, "ab cd": "ab " fills 30, 'c' does not
                    // fit, the line is "ab" and the next starts at 'c'.
                    pos = linePos[lastSpace] + step;
                    lineLength = lastSpace;
                } else {
                    // Mode 1, or a word longer than the line, breaks at the character that did not
                    // fit.
                    pos = at;
                }
                break;
            }
            if (c == ' ') {
                lastSpace = lineLength;
            }
            linePos[lineLength] = at;
            line[lineLength++] = (char) c;
            lineWidth += w;
        }
        offset = pos;
        // A line with nothing on it reports 0, even at a paragraph end.
        return lineLength == 0 && type == 1 ? 0 : type;
    }

    /**
     * Cuts the last word of the line where it fits with a hyphen, leaving two characters at least.
     */
    private boolean hyphenate(int lastSpace, int width) {
        int length = lineLength;
        // Keeps at least lastSpace + 3 characters, two of the last word; with lastSpace 3 the line
        // cannot shrink below 6.
        while (length > lastSpace + 3 && charsWidth(line, 0, length) + font.charWidth('-') > width) {
            length--;
        }
        if (length < lastSpace + 3 || charsWidth(line, 0, length) + font.charWidth('-') > width) {
            return false;
        }
        lineLength = length;
        return true;
    }

    /**
     * In the joining wrap modes: whether the line break before pos ends a paragraph.
     */
    private boolean paragraphEnds(int pos) {
        int step = step();
        if (wrapMode == 3) {
            int breaks = 1;
            // Counts the break just read as 1, plus the breaks that follow, passing over skipped
            // characters. With paragraphBreaks 2, "a\n\nb" ends a paragraph and "a\nb" joins. The
            // extra breaks stay in the text, so the next nextLine gives an empty line.
            for (; pos + step <= end && breaks < paragraphBreaks; pos += step) {
                int c = charAt(pos);
                if (c == lineBreak) {
                    breaks++;
                } else if (!ignored(c)) {
                    break;
                }
            }
            return breaks >= paragraphBreaks;
        }
        // Mode 4: a paragraph ends when the next line starts with a space, tab or break, or when
        // the text ends, so unindented lines join.
        while (pos + step <= end && ignored(charAt(pos))) {
            pos += step;
        }
        int c;
        return pos + step > end || (c = charAt(pos)) == ' ' || c == '\t' || c == lineBreak;
    }

    /**
     * Draws the line laid out last.
     * @param pos top of the line: y upright, x of its shown part when turned
     * @param height how much of the line is shown
     */
    void drawLine(Graphics g, int type, int pos, int width, int height) {
        if (orientation == 0) {
            paintLine(g, type, 0, pos, width);
            return;
        }
        // A turned line is painted upright into an image as wide as the page and then rotated onto
        // the screen.
        Image img = Image.createImage(Screen.width, fontHeight);
        paintLine(img.getGraphics(), type, 0, 0, width);
        g.setClip(pos, 0, height, screenHeight);
        // With orientation 1, map puts the image at screen x pos + height - fontHeight, and with 2
        // at x pos; the clip keeps height columns from pos.
        place(g, tinted(img, g.getColor()), 0, 0, Screen.width, fontHeight, 0,
            orientation == 1 ? screenWidth - pos - height : pos);
    }

    private void paintLine(Graphics g, int type, int x, int y, int width) {
        g.setFont(font);
        int length = lineLength;
        // Trailing spaces are neither drawn nor stretched.
        while (length > 0 && line[length - 1] == ' ') {
            length--;
        }
        int spaces = 0;
        int extra = 0;
        // Only wrapped lines without a hyphen are justified, so paragraph ends keep normal
        // spacing.
        if (justify && type == 2 && !lineHyphen) {
            for (int i = 0; i < length; i++) {
                if (line[i] == ' ') {
                    spaces++;
                }
            }
            extra = width - charsWidth(line, 0, length);
        }
        int from = 0;
        for (int i = 0; i <= length; i++) {
            if (i == length || spaces > 0 && line[i] == ' ') {
                g.drawChars(line, from, i - from, x, y, Graphics.TOP | Graphics.LEFT);
                x += charsWidth(line, from, i - from);
                if (i < length) {
                    // a space, widened to fill the line
                    int add = extra / spaces;
                    extra -= add;
                    spaces--;
                    x += font.charWidth(' ') + add;
                    from = i + 1;
                }
            }
        }
        if (lineHyphen) {
            g.drawChar('-', x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The picture that the line laid out last, {@code [[name]]}, names: the jar image
     * /textId + name.
     */
    Image lineImage(String textId) {
        // A picture line needs at least five characters: "[[", one character of the name and "]]".
        if (lineLength < 5 || line[0] != '[' || line[1] != '[' || line[lineLength - 1] != ']'
                || line[lineLength - 2] != ']') {
            return null;
        }
        // Example: textId "b" and the line "[[1.png]]" give "/b1.png".
        String name = "/" + textId + new String(line, 2, lineLength - 4);
        // The last name and image are kept, so a line drawn again is not loaded again; a failed
        // load is kept as null too.
        if (!name.equals(imageName)) {
            imageName = name;
            image = BookReaderMidlet.loadImage(name);
        }
        return image;
    }

    int charsWidth(char[] chars, int off, int len) {
        return font.charsWidth(chars, off, len);
    }

    /**
     * Draws characters at page coordinates, in the current colour.
     */
    void drawChars(Graphics g, char[] chars, int off, int len, int x, int y) {
        if (orientation == 0) {
            g.setFont(font);
            g.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int w = charsWidth(chars, off, len);
        // createImage rejects a zero width, so empty text draws nothing.
        if (w > 0) {
            Image img = Image.createImage(w, fontHeight);
            Graphics ig = img.getGraphics();
            ig.setFont(font);
            ig.drawChars(chars, off, len, 0, 0, Graphics.TOP | Graphics.LEFT);
            place(g, tinted(img, g.getColor()), 0, 0, w, fontHeight, x, y);
        }
    }

    /**
     * A framed box filled with the background, with the text centred.
     */
    void drawBox(Graphics g, char[] chars, int off, int len, int x, int y, int w, int h, int style) {
        // Leaves the colour set to textColor.
        g.setColor(backgroundColor);
        fillArea(g, x, y, w, h, 1);
        g.setColor(textColor);
        fillArea(g, x, y, w, h, 2);
        if (len > 0) {
            drawChars(g, chars, off, len, x + (w - charsWidth(chars, off, len)) / 2, y + (h - fontHeight) / 2);
        }
    }

    /**
     * Black text on white as an image of the colour, transparent where white.
     */
    private static Image tinted(Image img, int color) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is 255 minus the pixel's blue, so black text becomes opaque and the white of a
            // new mutable image becomes transparent; every pixel gets the colour.
            rgb[i] = (255 - (rgb[i] & 0xff)) << 24 | color & 0xffffff;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    static void attach(Canvas c) {
        // Must come before updateMetrics, which measures this canvas.
        canvas = c;
    }

    /**
     * Measures the screen when it is new, resized or the setting orient changed.
     */
    static void updateMetrics() {
        int turn = BookReaderMidlet.getInt("orient", 0);
        // screenWidth 0 means the screen was never measured.
        if (screenWidth == 0 || canvas.getWidth() != screenWidth || canvas.getHeight() != screenHeight
                || turn != orientation) {
            orientation = turn;
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            width = turn == 0 ? screenWidth : screenHeight;
            height = turn == 0 ? screenHeight : screenWidth;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
        }
    }

    /**
     * Page coordinates of a screen point into pointer; every caller passes false.
     */
    static void mapPointer(int x, int y, boolean unused) {
        // The inverse of map: with orientation 1 and screenWidth 240, a tap at screen (239, 10) is
        // page (10, 0).
        pointer[0] = orientation == 0 ? x : orientation == 1 ? y : screenHeight - 1 - y;
        pointer[1] = orientation == 0 ? y : orientation == 1 ? screenWidth - 1 - x : x;
    }

    /**
     * The screen rectangle of a page rectangle, into rect.
     */
    private static int[] map(int x, int y, int w, int h) {
        // Example, orientation 1 on a 240 by 320 canvas: the page rect (0, 0, 100, 20) becomes the
        // screen rect (220, 0, 20, 100), so the top of the page is the screen's right edge.
        rect[0] = orientation == 0 ? x : orientation == 1 ? screenWidth - y - h : y;
        rect[1] = orientation == 0 ? y : orientation == 1 ? x : screenHeight - x - w;
        rect[2] = orientation == 0 ? w : h;
        rect[3] = orientation == 0 ? h : w;
        return rect;
    }

    private static void place(Graphics g, Image img, int x, int y, int w, int h, int pageX, int pageY) {
        map(pageX, pageY, w, h);
        // drawRegion turns the source region, so its width and height swap as they do in rect.
        g.drawRegion(img, x, y, w, h, TRANSFORMS[orientation], rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * @param mode 1 - fill, 2 - frame, 4 - rounded fill, 8 - a line of width or height 1
     */
    static void fillArea(Graphics g, int x, int y, int w, int h, int mode) {
        map(x, y, w, h);
        if (mode == 1) {
            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        } else if (mode == 2) {
            // drawRect covers one pixel more than its size, hence the -1, which keeps the frame
            // inside w by h.
            g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
        } else if (mode == 4) {
            g.fillRoundRect(rect[0], rect[1], rect[2], rect[3], 6, 6);
        } else if (mode == 8) {
            // Mode 8 runs from the first to the last pixel of a rect 1 pixel wide or high; other
            // modes draw nothing.
            g.drawLine(rect[0], rect[1], rect[0] + rect[2] - 1, rect[1] + rect[3] - 1);
        }
    }

    /**
     * Draws icon index of a strip of square icons stacked vertically.
     */
    static void drawIcon(Graphics g, Image strip, int index, int x, int y) {
        int size = strip.getWidth();
        // The strip's width is the icon size, so icon index starts at y = index * size.
        place(g, strip, 0, index * size, size, size, x, y);
    }

    static void drawImage(Graphics g, Image image, int x, int y) {
        place(g, image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    static void drawProgress(Graphics g, int x, int y, int w, int h, int value, int max) {
        fillArea(g, x, y, w, h, 2);
        if (max > 0) {
            // The product is taken as a long so that large values cannot overflow; w 102, value 50
            // and max 200 fill 25 pixels. With max 0 only the frame is drawn.
            fillArea(g, x + 1, y + 1, (int) ((long) (w - 2) * value / max), h - 2, 1);
        }
    }

    /**
     * Whole-screen clip, text colour.
     */
    static void restoreColor(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Uses the colour of the last Screen built, so a Screen must exist first.
        g.setColor(instance.textColor);
    }
}
