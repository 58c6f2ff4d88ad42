/*
 * Checks how input reaches the reader: key and touch-zone bindings, keylock and its password,
 * autoscroll modes, held-key repeat, backlight and idle timeouts. Tests send raw key and pointer
 * events through the host display, then read the screen text or the painted pixels. Timing checks
 * rely on Thread.sleep, so the waits below are set against the reader's own delays. Helpers read
 * the host pixels: one finds where a line of text begins, the other counts red pixels in the last
 * column.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Keys, touch zones, keylock and password, autoscroll, backlight, idle.
 */
public class ControlTest extends Phone {

    @Test
    public void keysRunTheirBindingsAssignKeyChangesThemAndRestoreKeysBringsThemBack() {
        open(1);
        String first = screen();
        item(49);
        key(DOWN);
        assertTrue(screen().startsWith("LIGHT\n"));
        key(UP);
        assertEquals(first, screen());
        item(49);
        // FIRE opens the menu, and 5, UP and two FIREs reach the key assignment list, whose first
        // row is 0 Back to text.
        key(FIRE, Canvas.KEY_NUM5, UP, FIRE, FIRE);
        assertTrue(screen().startsWith("0 Back to text\n"));
        // Choosing row 1 asks for a key; UP gets the help text instead of being taken, and 5 is
        // then bound, which the later alert shows as '5'=Beginning.
        key(Canvas.KEY_NUM1, FIRE);
        assertTrue(screen().startsWith(Labels.pressKeyPrompt));
        key(UP);
        assertTrue(screen().replace('\n', ' ').contains(Labels.keyAssignHelp));
        key(Canvas.KEY_NUM5, DOWN, DOWN, Canvas.KEY_NUM5);
        assertEquals(first, screen());
        item(97);
        // Raw code -20 has no key name, so the alert lists it by number as Code -20=Page down.
        key(-20, -20);
        String second = screen();
        item(9);
        key(DOWN);
        assertEquals(second, screen());
        item(99);
        // With the zones from item 99, a tap in the top-left corner moves to the LIGHT page, the
        // same way DOWN did.
        tap(10, 10);
        item(9);
        tap(10, 10);
        assertTrue(screen().startsWith("LIGHT\n"));
        item(106);
        String keys = alert();
        assertTrue(keys, keys.contains("'5'=Beginning\n") && keys.contains("'Up'=Page up\n")
            && keys.contains("Code -20=Page down\n"));
        // After item 90 the binding for 5 is gone from the list, and the tap at 10,10 now leads
        // back to the first page.
        item(90);
        item(106);
        assertFalse(alert().contains("'5'="));
        tap(10, 10);
        assertEquals(first, screen());
        item(107);
        key(RIGHT);
        // Item 107 echoes each key code, -4 for RIGHT here, until the pound key ends it.
        assertTrue(screen().startsWith(Labels.keyCodeLabel + "-4\n" + Labels.hashToExitText));
        key(Canvas.KEY_POUND);
        assertEquals(first, screen());
        item(108);
        assertTrue(screen().startsWith("Page up\nLine up\nPage down\nPage up\nOpen menu\n"));
        tap(50, 50);
        assertEquals(first, screen());
    }

    /**
     * Presses, drags and releases along row 170, letting the reader settle after each event; a
     * drag to x 60 leaves the keys locked, while one to 121 unlocks them.
     */
    static void drag(int toX) {
        host().pointerPressed(25, 170);
        settle();
        host().pointerDragged(toX, 170);
        settle();
        host().pointerReleased(toX, 170);
        settle();
    }

    @Test
    public void keylockUnlocksWith123OrTheSliderAndThePasswordIsAsked() {
        open(1);
        String text = screen();
        key(Canvas.KEY_STAR, DOWN, Canvas.KEY_NUM1, Canvas.KEY_NUM2);
        // The lock screen shows the time, the locked message and the digits typed so far with an
        // underscore cursor.
        assertTrue(screen().matches("(?s)\\d\\d:\\d\\d\nKeys locked.*\n12_\n"));
        key(Canvas.KEY_NUM3);
        assertEquals(text, screen());
        key(Canvas.KEY_STAR);
        drag(60);
        assertTrue(screen().contains("Keys locked"));
        drag(121);
        assertEquals(text, screen());
        item(105);
        // Once item 105 has set password 1234, unlocking with 1-2-3 opens a numeric password box;
        // a wrong entry only changes its title.
        enter("1234");
        key(Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
        TextBox box = (TextBox) current();
        assertEquals(TextField.PASSWORD | TextField.NUMERIC, box.getConstraints());
        enter("1111");
        assertEquals(Labels.wrongPasswordMessage, box.getTitle());
        enter("1234");
        assertEquals(text, screen());
        // The password box also appears when the reader starts again, and after two wrong entries
        // the midlet ends.
        key(FIRE, Canvas.KEY_POUND);
        start();
        enter("1");
        enter("2");
        ended();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BookReaderMidlet);
    }

    /** Rows where a line of text starts to show, each modulo the line height. */
    static int lineTops() {
        int[] pixels = hostPixels();
        int width = canvas.getWidth();
        // Starts from row 1, skips the rightmost 4 columns and takes a blue channel below 128 as
        // ink; it returns -1 when the page is blank.
        for (int y = 1; y < pixels.length / width; y++) {
            for (int x = 0; x < width - 4; x++) {
                if ((pixels[y * width + x] & 0xff) < 128) {
                    return y % canvas.layout.lineHeight;
                }
            }
        }
        return -1;
    }

    @Test
    public void autoscrollMovesByLinesPagesOrPixelsChangesSpeedAndStops() throws Exception {
        open(1);
        item(72);
        enter("9000");
        item(78);
        // Item 78 starts scrolling with 1000 shown as the last status line, and UP raises it to
        // 10000.
        assertTrue(screen().endsWith("\n1000\n"));
        String start = screen();
        Thread.sleep(2500);
        // After 2.5 seconds the old first line has scrolled out of sight.
        assertFalse(screen().contains(start.substring(0, start.indexOf('\n'))));
        key(UP);
        assertTrue(screen().endsWith("\n10000\n"));
        key(FIRE);
        String stopped = screen();
        Thread.sleep(1200);
        assertEquals(stopped, screen());
        item(83);
        item(81);
        Thread.sleep(1000);
        // In the mode set by items 83 and 81, the count of pure red pixels in the last column
        // grows by more than 5 within a second.
        int[] column = hostColumnRed();
        assertTrue(column[0] > 5);
        Thread.sleep(1000);
        assertTrue(hostColumnRed()[0] > column[0] + 5);
        key(DOWN, Canvas.KEY_NUM5);
        String page = screen();
        // Pressing 5 every 400 ms, for 2.4 seconds in all, keeps the page from moving, and after
        // 1.6 seconds without keys it moves again.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(400);
            key(Canvas.KEY_NUM5);
        }
        assertEquals(page, screen());
        Thread.sleep(1600);
        assertFalse(page.equals(screen()));
        item(67);
        item(82);
        key(UP);
        Set<Integer> tops = new HashSet<>();
        // Twenty samples 100 ms apart must show at least five different line offsets, so the text
        // moves by pixels rather than whole lines.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            tops.add(lineTops());
        }
        assertTrue(tops.toString(), tops.size() >= 5);
        item(84);
        Thread.sleep(700);
        stopped = screen();
        Thread.sleep(600);
        assertEquals(stopped, screen());
    }

    /**
     * Counts pixels in the rightmost column whose colour, alpha ignored, is exactly 0xff0000; the
     * count is returned in a one-element array.
     */
    static int[] hostColumnRed() {
        int[] pixels = hostPixels();
        int width = canvas.getWidth();
        int[] red = new int[1];
        for (int y = 0; y < pixels.length / width; y++) {
            red[0] += (pixels[y * width + width - 1] & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        return red;
    }

    @Test
    public void heldKeysRepeatAfterTheHoldDelay() throws Exception {
        open(1);
        item(50);
        // With item 50, holding DOWN for 1.5 seconds repeats until the position passes 1000.
        host().keyPressed(DOWN);
        Thread.sleep(1500);
        host().keyReleased(DOWN);
        assertTrue(position() > 1000);
        item(9);
        item(68);
        // With item 68 set to 100000, a 1.5-second hold after restart moves the position less than
        // 400, so the repeat never begins.
        enter("100000");
        key(FIRE, Canvas.KEY_POUND);
        start();
        host().keyPressed(DOWN);
        Thread.sleep(1500);
        host().keyReleased(DOWN);
        assertTrue(position() < 400);
    }

    @Test
    public void backlightSwitchesAndIdleTimeLightsOrExits() throws Exception {
        open(1);
        // Item 42 cycles the backlight through keys, always and off, and item 43 returns it to
        // keys.
        item(42);
        assertTrue(screen().endsWith(Labels.backlightKeysMessage + "\n"));
        item(42);
        assertTrue(screen().endsWith(Labels.backlightAlwaysMessage + "\n"));
        item(42);
        assertTrue(screen().endsWith(Labels.backlightOffMessage + "\n"));
        item(43);
        assertTrue(screen().endsWith(Labels.backlightKeysMessage + "\n"));
        item(42);
        item(42);
        item(85);
        // Item 85 shows 30 before the value is set to 0.
        assertEquals("30", ((TextBox) current()).getString());
        enter("0");
        item(88);
        Thread.sleep(700);
        item(42);
        assertTrue(screen().endsWith(Labels.backlightAlwaysMessage + "\n"));
        // With the idle time at 0, item 87 makes the midlet end within 700 ms.
        item(87);
        Thread.sleep(700);
        ended();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BookReaderMidlet);
    }
}
