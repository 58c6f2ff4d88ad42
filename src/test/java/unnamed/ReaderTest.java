/*
 * End-to-end tests of the reader through Phone: the first start shows the list of built-in texts,
 * and paging covers the whole stored text and back. They also cover menu navigation by arrows,
 * digits and soft keys, and restoring the reading place after Exit. builtInText gives the
 * reference text to compare pages with, and bar measures the position bar in painted pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Start, reading the built-in texts, the menu keys, exit and start again.
 */
public class ReaderTest extends Phone {

    /** Built-in text 1 as the jar holds it, in parts. */
    static String builtInText() throws Exception {
        StringBuilder text = new StringBuilder();
        InputStream part;
        // Reads resources /1.0, /1.1 and so on until one is missing. Each part gets a single read
        // of up to 8192 bytes, and Math.max turns a read of -1 on an empty part into nothing
        // appended.
        for (int i = 0; (part = ReaderTest.class.getResourceAsStream("/1." + i)) != null; i++) {
            byte[] bytes = new byte[8192];
            // ISO-8859-1 maps each byte to one character, so the text matches byte for byte what
            // the jar holds.
            text.append(new String(bytes, 0, Math.max(0, part.read(bytes)), "ISO-8859-1"));
        }
        return text.toString();
    }

    /** Length of the position bar at the right edge. */
    static int bar() {
        Image image = picture();
        int[] column = new int[image.getHeight()];
        // Samples the single pixel column two pixels in from the right edge, top to bottom.
        image.getRGB(column, 0, 1, image.getWidth() - 2, 0, 1, column.length);
        int dark = 0;
        for (int pixel : column) {
            // Counts a pixel as dark when its lowest byte, the blue channel, is below 128; the
            // count is the bar's length in pixels.
            dark += (pixel & 0xff) < 128 ? 1 : 0;
        }
        return dark;
    }

    @Test
    public void firstStartListsTheBuiltInTextsAndOpensOneAtItsBeginning() {
        start();
        assertArrayEquals(new String[] {"Key guide", "The keeper of the north light"}, items());
        choose(1);
        assertTrue(current() instanceof Canvas);
        assertTrue(screen().startsWith("THE KEEPER OF THE NORTH\nLIGHT\nA short story"));
    }

    @Test
    public void pagesThroughTheWholeTextAndBackWithKeysAndTouch() throws Exception {
        open(1);
        String first = screen();
        StringBuilder shown = new StringBuilder(first);
        int bar = bar();
        // At most 40 pages, stopping at the page that shows THE END, so a paging bug fails the
        // test rather than hanging it.
        for (int page = 0; page < 40 && !shown.toString().contains("THE END"); page++) {
            key(DOWN);
            shown.append(screen());
        }
        // the picture line shows its picture
        assertEquals(builtInText().replace("[[pic.png]]", "").replaceAll("\\s+", " ").trim(),
            shown.toString().replaceAll("\\s+", " ").trim());
        // The bar must have grown by more than 150 pixels between the first and the last page.
        assertTrue(bar() > bar + 150);
        for (int page = 0; page < 40 && !screen().equals(first); page++) {
            // Taps near the top page backward; the loop stops once the first page is back.
            tap(88, 10);
        }
        assertEquals(first, screen());
        tap(88, 210);
        assertFalse(screen().equals(first));
        key(UP);
        assertEquals(first, screen());
        key(RIGHT);
        // RIGHT scrolls by one line: the title's second line moves to the top.
        assertTrue(screen().startsWith("LIGHT\n"));
        key(LEFT);
        assertEquals(first, screen());
    }

    @Test
    public void menuOpensMovesEntersGoesBackPicksByDigitAndCloses() {
        open(1);
        String text = screen();
        key(FIRE);
        assertTrue(screen().startsWith("0 Back to text\n# Exit\n1 Go to"));
        // Two DOWNs reach the third entry, 1 Go to, and FIRE opens its submenu.
        key(DOWN, DOWN, FIRE);
        assertTrue(screen().startsWith("Beginning\nEnd\n"));
        key(LEFT, DOWN, RIGHT);
        assertTrue(screen().startsWith("Text label...\n"));
        // LEFT leaves the submenu; the digit 3 opens an entry directly, with no moving and no
        // FIRE.
        key(LEFT, Canvas.KEY_NUM3);
        assertTrue(screen().startsWith("Find...\n"));
        key(LEFT, LEFT, LEFT);
        assertEquals(text, screen());
        key(SOFT1);
        assertTrue(screen().startsWith("0 Back to text\n"));
        key(SOFT2);
        assertEquals(text, screen());
        key(SOFT1, Canvas.KEY_NUM0);
        assertEquals(text, screen());
        // Nine UPs bring the selection back round to Back to text, so FIRE returns to the text.
        key(SOFT1, UP, UP, UP, UP, UP, UP, UP, UP, UP, FIRE);
        assertEquals(text, screen());
    }

    @Test
    public void exitAndStartAgainReopensTheSameTextAtTheSamePlace() {
        open(1);
        // Moves away from the start so that restoring the place is actually tested.
        key(DOWN, DOWN, RIGHT);
        String page = screen();
        // FIRE opens the menu and the pound key runs its # Exit entry.
        key(FIRE, Canvas.KEY_POUND);
        start();
        // A second start skips the list of texts and shows the reading canvas directly.
        assertTrue(current() instanceof Canvas);
        assertEquals(page, screen());
    }
}
