/*
 * Test base that launches the reader inside MicroEmulator's headless host and plays the user.
 * Every helper funnels through onEventThread, which posts work with callSerially and blocks until
 * it has run. Input helpers therefore see the screen only after the program has handled the
 * previous step. The static canvas, set by start, is shared by all helpers and tests. A test must
 * call start or open before any input helper, and wipe and exit bracket each test so no settings
 * or files carry over.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the reader in MicroEmulator's headless host and drives it as a user: keys,
 * taps, commands, on the host's event thread.
 */
public abstract class Phone {

    /**
     * Raw key codes handed straight to the host's keyPressed and keyReleased.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

    /**
     * The emulator keeps its record stores and phone file system under this directory, which wipe
     * and file both build on.
     */
    static final File HOME = new File(System.getProperty("user.home"));

    /**
     * Set by start from the MIDlet's static field and read by every helper; a null worker on it is
     * taken as the program having ended.
     */
    static TextReaderCanvas canvas;

    /** Every test starts with no settings and an empty phone memory. */
    @Before
    public void wipe() {
        // Removing the whole emulator directory drops both the file-backed settings and the
        // phone's files, so a first start really is a first start.
        delete(new File(HOME, ".microemulator"));
    }

    /** Ends the program the test started, as Exit does. */
    @After
    public void exit() {
        if (canvas != null) {
            // Only runs when some test started the program; ended then blocks so the next start
            // does not race the shutdown.
            onEventThread(BookReaderMidlet::exit);
            ended();
        }
    }

    /** Waits until the program that has ended has handed the phone back to the host. */
    static void ended() {
        // Polls at most 100 times at 50 ms, so it gives up after about five seconds. It keeps
        // waiting only while the program has ended (no worker) but the host still holds a MIDlet
        // context for it.
        for (int wait = 0; canvas != null && canvas.worker == null && wait < 100
                && MIDletBridge.getMIDletContext(BookReaderMidlet.instance) != null; wait++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void delete(File f) {
        // listFiles is null for plain files and missing paths, which stops the recursion; children
        // go first because a directory must be empty to be deleted.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet as the host starts it, with settings kept in files. */
    static void start() {
        // Waiting here lets a test restart after Exit without the old instance still owning the
        // host.
        ended();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
            "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.BookReaderMidlet"});
        canvas = BookReaderMidlet.canvas;
        // Lets the startup screens, queued on the event thread, appear before the test inspects
        // them.
        settle();
    }

    /** Starts and opens built-in text n from the list of texts. */
    static void open(int n) {
        start();
        choose(n);
    }

    /** Runs on the host's event thread, after what it has queued, and waits. */
    static void onEventThread(Runnable r) {
        // Once the program has ended, nothing would ever run the posted task, so the helper
        // returns at once instead of waiting for the timeout.
        if (canvas != null && canvas.worker == null) {
            return; // the program has ended
        }
        CountDownLatch done = new CountDownLatch(1);
        BookReaderMidlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                // Counting down in finally releases the waiting test even when the task throws.
                done.countDown();
            }
        });
        try {
            // Waits in 50 ms slices, about ten seconds in all before failing. Each slice rechecks
            // for an ended program, which would never run the task.
            for (int wait = 0; !done.await(50, TimeUnit.MILLISECONDS); wait++) {
                if (canvas != null && canvas.worker == null) {
                    return; // the program has ended
                }
                if (wait > 200) {
                    throw new AssertionError("the program does not answer");
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void settle() {
        // The first empty task runs after everything already queued; the second also runs after
        // anything those tasks queued in turn.
        onEventThread(() -> { });
        onEventThread(() -> { });
    }

    static Displayable current() {
        // Settling first means a screen switch that is still queued has taken effect before
        // getCurrent is read.
        settle();
        return BookReaderMidlet.display.getCurrent();
    }

    /** The host's entry for the user's input. */
    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(BookReaderMidlet.instance).getDisplayAccess();
    }

    /** Presses and releases keys on what is shown. */
    static void key(int... codes) {
        for (int code : codes) {
            // Keys after the one that ends the program are dropped, as the host no longer takes
            // input for it.
            if (canvas.worker != null) {
                host().keyPressed(code);
                host().keyReleased(code);
            }
        }
        settle();
    }

    static void tap(int x, int y) {
        host().pointerPressed(x, y);
        host().pointerReleased(x, y);
        settle();
    }

    /** Runs menu item n as a key bound to it would. */
    static void item(int n) {
        // Binds key code -99 to menu item n in the settings, so the following key press runs that
        // item through the normal key mapping.
        onEventThread(() -> BookReaderMidlet.setString("codeverb.-99", "item." + n));
        key(-99);
    }

    /** Picks entry i of the list shown. */
    static void choose(int i) {
        List list = (List) current();
        // Sets the selection on the event thread, then FIRE selects it as the user would.
        onEventThread(() -> list.setSelectedIndex(i, true));
        key(FIRE);
    }

    /** Picks the entry of the list shown that reads name. */
    static void choose(String name) {
        choose(java.util.Arrays.asList(items()).indexOf(name));
    }

    /** Enters text in the text box shown and presses OK. */
    static void enter(String text) {
        TextBox box = (TextBox) current();
        onEventThread(() -> box.setString(text));
        command(BookReaderMidlet.okCommand);
    }

    /** Gives a command of what is shown, as its soft key does. */
    static void command(Command c) {
        Displayable d = current();
        // The displayable is captured before posting, so the command goes to the screen shown when
        // command was called.
        onEventThread(() -> host().commandAction(c, d));
        settle();
    }

    static String[] items() {
        List list = (List) current();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** The text's info screen, from the menu (6 Tools, About text), closed again. */
    static String info() {
        // The trailing FIRE picks the About text entry, which the submenu shows first.
        key(FIRE, Canvas.KEY_NUM6, FIRE);
        String info = screen();
        key(FIRE);
        return info;
    }

    /** Reads the alert shown and dismisses it. */
    static String alert() {
        String text = ((Alert) current()).getString();
        command(Alert.DISMISS_COMMAND);
        return text;
    }

    /** The text the canvas draws, a line per drawn string. */
    static String screen() {
        return look().text.toString();
    }

    /** What the canvas draws. */
    static Recorder look() {
        Recorder r = new Recorder();
        // Painting into a Recorder captures text and regions without touching pixels, and runs on
        // the event thread so the canvas state does not change mid-paint.
        onEventThread(() -> canvas.paint(r));
        return r;
    }

    /** What the canvas paints, as pixels. */
    static Image picture() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // An off-screen image the canvas's size holds exactly one full paint, for pixel checks
        // such as the position bar.
        onEventThread(() -> canvas.paint(image.getGraphics()));
        return image;
    }

    /** What the host shows, as pixels. */
    static int[] hostPixels() {
        settle();
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Copies the host display's pixels in rows, each scan line the image's width, so pixel (x,
        // y) sits at index y times width plus x.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** The reading position that Info shows. */
    static int position() {
        String info = info();
        int at = info.indexOf(Labels.positionLabel) + Labels.positionLabel.length();
        // Takes the digits after the label up to the next slash; for an info line with the label
        // followed by 120/4000 it returns 120.
        return Integer.parseInt(info.substring(at, info.indexOf('/', at)));
    }

    /** Writes a file into the phone's memory. */
    static String file(String path, byte[] data) throws IOException {
        File f = new File(HOME, ".microemulator/filesystem/" + path);
        // Creates missing folders so nested paths work; wipe removes these files before the next
        // test.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        // Returns the path unchanged so a test can pass it on to the program.
        return path;
    }

    /** Records the strings drawn, with the font and colour of the last, and the image regions. */
    static final class Recorder extends Graphics {
        /**
         * One line per drawString call, in drawing order, so screen shows the page text top to
         * bottom.
         */
        final StringBuffer text = new StringBuffer();
        final java.util.List<String> regions = new java.util.ArrayList<>();
        int color;
        int textColor;
        Font font = Font.getDefaultFont();
        Font textFont;

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
            // Font and colour are overwritten on each call, so they describe only the last string
            // drawn.
            textFont = font;
            textColor = color;
        }

        public void drawRegion(Image src, int xs, int ys, int w, int h, int t, int x, int y, int anchor) {
            // Records source rectangle and destination, for example 0,0 16x16 at 10,20, so tests
            // compare image placement as text.
            regions.add(xs + "," + ys + " " + w + "x" + h + " at " + x + "," + y);
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        /**
         * Clipping and shapes draw nothing here, so only strings and image regions reach the
         * record.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }
    }
}
