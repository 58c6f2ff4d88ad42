/*
 * Checks how the reader paints text: fonts and colour, wrap modes, the status bar and info line,
 * turned pages, the touch menu and picture lines. Most tests compare the screen text recorded by
 * the Phone base, while others count dark pixels in parts of a 176×220 picture of the canvas. The
 * helpers count lines and ink, read the last menu icon and judge whether the text runs sideways.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Fonts, wrapping, status bar, turned page, touch menu, pictures.
 */
public class DisplayTest extends Phone {

    static int lines() {
        // split drops trailing empty strings, so the final line break adds no line.
        return screen().split("\n").length;
    }

    /** Dark pixels of a part of what the canvas paints. */
    static int ink(Image image, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        int dark = 0;
        for (int pixel : pixels) {
            // A pixel counts as dark when its blue channel is below 128.
            dark += (pixel & 0xff) < 128 ? 1 : 0;
        }
        return dark;
    }

    /** The state icon of the last item with one in the menu shown. */
    static String lastIcon() {
        java.util.List<String> regions = look().regions;
        // Region strings start with the icon's source offset, so the first four characters, such
        // as 0,12, identify the state icon.
        return regions.get(regions.size() - 1).substring(0, 4);
    }

    @Test
    public void fontsChangeAndSwitchBackTheMenuHasItsOwnAndEachTextKeepsItsFont() {
        open(1);
        int lines = lines();
        // Item 55 sets the proportional face and 54 the system face, while 56 cycles the size from
        // medium through large and small back to medium.
        item(55);
        assertEquals(Font.FACE_PROPORTIONAL, look().textFont.getFace());
        item(54);
        assertEquals(Font.FACE_SYSTEM, look().textFont.getFace());
        item(56);
        assertEquals(Font.SIZE_LARGE, look().textFont.getSize());
        item(56);
        assertEquals(Font.SIZE_SMALL, look().textFont.getSize());
        item(56);
        assertEquals(Font.SIZE_MEDIUM, look().textFont.getSize());
        // Item 57 leaves one line fewer on the page, and 58 restores the count.
        item(57);
        assertEquals(lines - 1, lines());
        item(58);
        assertEquals(lines, lines());
        item(61);
        item(62);
        assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, look().textFont.getStyle());
        key(FIRE, Canvas.KEY_NUM4, DOWN, FIRE);
        // While bold and italic are on, the menu's last item shows the icon at 0,12; after both
        // are turned off it shows 0,24.
        assertEquals("0,12", lastIcon());
        key(SOFT2);
        item(61);
        item(62);
        assertEquals(Font.STYLE_PLAIN, look().textFont.getStyle());
        key(FIRE, Canvas.KEY_NUM4, DOWN, FIRE);
        assertEquals("0,24", lastIcon());
        key(SOFT2);
        item(59);
        assertEquals(0xffffff, look().textColor);
        item(59);
        assertEquals(0, look().textColor);
        // Moving through the font menu previews the proportional face, and SOFT2 cancels the
        // change, putting the system face back.
        key(FIRE, Canvas.KEY_NUM4, DOWN, FIRE, FIRE, DOWN, RIGHT);
        assertEquals(Font.FACE_PROPORTIONAL, look().textFont.getFace());
        key(SOFT2);
        assertEquals(Font.FACE_SYSTEM, look().textFont.getFace());
        item(63);
        key(FIRE);
        assertEquals(Font.FACE_SYSTEM, look().textFont.getFace());
        key(SOFT2);
        item(55);
        // Item 55 changed only the book's face: the key guide keeps the system face, and the book
        // returns to proportional.
        item(15);
        choose(0);
        assertEquals(Font.FACE_SYSTEM, look().textFont.getFace());
        item(15);
        choose(1);
        assertEquals(Font.FACE_PROPORTIONAL, look().textFont.getFace());
    }

    @Test
    public void wrapModesJustifyHyphenatePartialLastLineAndKeepALine() throws Exception {
        file("c/w.txt", ("One two three four five six seven eight nine ten\nAbcdefghijklmnopqrstuvwxyzabcdefghijklmnop end\n"
            + "joined\nhere\n  indented\nnot\n\nlast\n").getBytes("ISO-8859-1"));
        open(1);
        item(109);
        choose("c/");
        choose("w.txt");
        // In cut mode each line keeps its first 30 characters, as in One two three four five six
        // se, and the empty line is not shown.
        String cut = "One two three four five six se\nAbcdefghijklmnopqrstuvwxyza\njoined\nhere\n  indented\nnot\nlast\n";
        item(119);
        assertEquals(cut, screen());
        item(121);
        // Item 121 carries the rest of a long line onto the next row, even in the middle of a
        // word.
        assertTrue(screen().startsWith("One two three four five six se\nven eight nine ten\nAbcdefghijklmnopqrstuvwxyza\n"
            + "bcdefghijklmnop end\njoined\n"));
        item(122);
        assertTrue(screen().startsWith("One two three four five six\nseven eight nine ten\n"));
        item(123);
        // Item 123 joins lines with a space, so the two-space indent gives here, then three
        // spaces, then indented; the empty line still breaks.
        assertTrue(screen().endsWith("\nbcdefghijklmnop end joined\nhere   indented not\nlast\n"));
        item(124);
        // Item 124 also joins, but a line that starts with spaces begins a new row.
        assertTrue(screen().endsWith("\nbcdefghijklmnop end joined\nhere\n  indented not\nlast\n"));
        item(52);
        assertEquals(cut, screen());
        item(123);
        item(51);
        enter("3");
        // After item 51 is set to 3, the empty line is joined as well, leaving two spaces between
        // not and last.
        assertTrue(screen().endsWith("\nhere   indented not  last\n"));
        item(122);
        item(45);
        // With item 45, the words of the first line are recorded on separate rows, while the
        // paragraph's last line stays whole.
        assertTrue(screen().startsWith("One\ntwo\nthree\nfour\nfive\nsix\nseven eight nine ten\n"));
        item(45);
        item(46);
        // Item 46 splits the long word and records a hyphen as a row of its own.
        assertTrue(screen().contains("\nAbcdefghijklmnopqrstuvwxyza\n-\nbcdefghijklmnop end\n"));
        item(46);
        item(15);
        choose(1);
        String[] page = screen().split("\n");
        item(47);
        String[] partial = screen().split("\n");
        // Item 47 shows a partly visible last line, one row more than the full page.
        assertEquals(page.length + 1, partial.length);
        key(DOWN);
        String next = screen();
        item(47);
        item(9);
        item(48);
        key(DOWN);
        // With item 48, DOWN starts the next page with the last row of the one before.
        assertTrue(screen().startsWith(page[page.length - 1] + "\n"));
        item(48);
        item(9);
        key(DOWN);
        assertFalse(next.equals(screen()));
    }

    @Test
    public void statusBarPositionsHidingAndInfoLine() throws Exception {
        open(1);
        key(DOWN);
        Image image = picture();
        // Column 174 and row 218 are the right edge and bottom edge of the 176×220 picture, so ink
        // shows where the status marks are drawn.
        assertTrue(ink(image, 174, 0, 1, 220) > 5 && ink(image, 0, 218, 176, 1) == 0);
        item(115);
        image = picture();
        assertTrue(ink(image, 174, 0, 1, 220) == 0 && ink(image, 0, 218, 176, 1) > 5);
        item(117);
        image = picture();
        assertTrue(ink(image, 174, 0, 1, 220) == 0 && ink(image, 0, 218, 176, 1) == 0);
        item(75);
        assertTrue(ink(picture(), 174, 0, 1, 220) > 5);
        item(116);
        // Item 116 adds an info line with the time and 7%, and item 118 hides it again.
        assertTrue(screen().matches("(?s).*\n\\d\\d:\\d\\d\n7%\n"));
        item(118);
        assertFalse(screen().endsWith("%\n"));
        // Binds raw code -98 to item 76 on the event thread, so the info line shows only while
        // that key is held down.
        onEventThread(() -> BookReaderMidlet.setString("codeverb.-98", "item.76"));
        host().keyPressed(-98);
        assertTrue(screen().endsWith("\n7%\n"));
        host().keyReleased(-98);
        assertFalse(screen().endsWith("%\n"));
        item(118);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        item(65);
        item(66);
        // The offset is in milliseconds and always lies between 0 and 23 whole hours.
        enter(Integer.toString((37 - hour) % 24 * 3600000));
        assertTrue(screen().contains("\n01:"));
        item(77);
        enter("%-tA");
        item(84);
        // With the format %-tA from item 77, the last status line is expected to read 01:mm
        // followed by A.
        assertTrue(screen().matches("(?s).*\n7%\n01:\\d\\dA\n"));
        item(84);
        item(69);
        key(FIRE, Canvas.KEY_NUM6, FIRE);
        // While this screen shows, the canvas is shorter than 220, and after FIRE it has the full
        // height again.
        assertTrue(canvas.getHeight() < 220 && screen().startsWith("Book Reader 1.0\n"));
        key(FIRE);
        assertEquals(220, canvas.getHeight());
    }

    /** Whether the text runs across the screen's height: more blank columns than blank rows. */
    static boolean turned() {
        Image image = picture();
        int rows = 0;
        int columns = 0;
        // Scans only the top-left 172×216 area, leaving out the right and bottom edges where the
        // status marks are drawn.
        for (int y = 0; y < 216; y++) {
            rows += ink(image, 0, y, 172, 1) == 0 ? 1 : 0;
        }
        for (int x = 0; x < 172; x++) {
            columns += ink(image, x, 0, 1, 216) == 0 ? 1 : 0;
        }
        return columns > rows;
    }

    @Test
    public void turnedPagesDrawKeysAndTapsTurnWithThem() {
        open(1);
        String first = screen();
        assertFalse(turned());
        item(102);
        // After item 102 the text runs sideways and a mark shows in the top-right 16×16 corner;
        // item 103 puts the mark in the bottom-left corner.
        assertTrue(turned() && ink(picture(), 160, 0, 16, 16) > 0);
        key(LEFT);
        item(101);
        assertFalse(first.equals(screen()));
        item(9);
        item(103);
        assertTrue(turned() && ink(picture(), 0, 204, 16, 16) > 0);
        tap(170, 110);
        item(101);
        assertFalse(first.equals(screen()));
        item(9);
        item(102);
        key(FIRE);
        Image image = picture();
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 110, 1, 1);
        // The menu drawn over a turned page paints light grey (0xc0c0c0) at 5,110.
        assertEquals(0xc0c0c0, pixel[0] & 0xffffff);
        key(SOFT2);
        item(99);
        tap(30, 110);
        key(Canvas.KEY_STAR);
        // The unlock drag runs down column 45, across the turned screen, and touch zones then list
        // Line down as well.
        host().pointerPressed(45, 30);
        host().pointerDragged(45, 171);
        host().pointerReleased(45, 171);
        item(101);
        item(108);
        assertTrue(screen().startsWith("Page up\nLine up\nPage down\nPage up\nOpen menu\nLine down\n"));
    }

    @Test
    public void touchMenuRowsIconsBarButtonsAndBarHeight() {
        open(1);
        String text = screen();
        key(FIRE);
        // Menu rows are tapped at y 73 and 94, and the bottom bar at y 200 has buttons near x 14,
        // 40, 72, 100, 130 and 160.
        tap(100, 73);
        assertTrue(screen().startsWith("Text label...\n"));
        tap(14, 200);
        tap(72, 200);
        tap(72, 200);
        tap(100, 200);
        assertTrue(screen().startsWith("Backlight\n"));
        tap(130, 200);
        assertTrue(screen().startsWith("0 Back to text\n"));
        tap(40, 200);
        tap(40, 200);
        tap(100, 200);
        assertTrue(screen().startsWith("About text\n"));
        tap(14, 200);
        tap(100, 94);
        assertTrue(screen().startsWith("Find...\n"));
        tap(10, 120);
        assertEquals("0,12", lastIcon());
        tap(160, 200);
        assertEquals(text, screen());
        item(100);
        enter("100");
        key(FIRE);
        tap(100, 130);
        assertEquals(text, screen());
    }

    @Test
    public void aPictureLineShowsItsImageAndTakesItsHeight() {
        open(1);
        item(12);
        enter("700");
        int lines = lines();
        item(12);
        enter("1000");
        Recorder page = look();
        // At position 1000 the picture line draws a 96×48 image at 40,70 and takes its height, so
        // the page shows over two fewer text lines.
        assertTrue(page.regions.contains("0,0 96x48 at 40,70"));
        assertTrue(page.text.toString().split("\n").length < lines - 2);
    }
}
