/*
 * Drives the reader through menu items, keys and text boxes via the Phone base, then checks the
 * painted screen text, list rows, box titles and alerts. Each test first opens text 1, the
 * three-chapter book of 8809 characters, so every expected string and position comes from that
 * book. Menu items are called by number, and what each does is shown only by the assertion that
 * follows it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Go to, contents, texts, bookmarks, search, info, exit and reset.
 */
public class CommandsTest extends Phone {

    @Test
    public void goesToEndPercentPositionFurthestAndRememberedPlaces() {
        open(1);
        String start = screen();
        // Two DOWN presses reach the furthest point read so far, which item 13 returns to even
        // after item 9 has gone back to the start.
        key(DOWN, DOWN);
        String furthest = screen();
        item(9);
        assertEquals(start, screen());
        item(13);
        assertEquals(furthest, screen());
        // Items 21 and 10 jump to the end, yet item 22 still returns to the furthest screen saved
        // before, not to the end.
        item(21);
        item(10);
        assertTrue(screen().endsWith("THE END\n"));
        item(22);
        assertEquals(furthest, screen());
        item(12);
        // The range tops out at 8808, one below the 8809 total shown in the info, so entering 8809
        // later is rejected.
        assertEquals("Position... [0-8808]", ((TextBox) current()).getTitle());
        enter("2949");
        assertTrue(screen().startsWith("Chapter 2. The Lamp\n"));
        item(11);
        // Fifty percent of 8809 is 4404.5, and the info shows 4404, so the percent position is
        // rounded down.
        enter("50");
        assertTrue(info().contains("\nPosition: 4404/8809\n"));
        item(11);
        // Both the empty value and 100 raise an alert but leave the box open, so another value can
        // be typed before Back closes it.
        enter("");
        assertEquals(Labels.emptyValueMessage, alert());
        enter("100");
        assertEquals(Labels.invalidValueMessage, alert());
        command(BookReaderMidlet.backCommand);
        item(12);
        enter("8809");
        assertEquals(Labels.invalidValueMessage, alert());
    }

    @Test
    public void contentsAndTextsMoveBetweenChaptersAndTexts() {
        open(1);
        item(14);
        assertEquals("Contents", ((List) current()).getTitle());
        assertArrayEquals(new String[] {"Chapter 1. The Harbour", "Chapter 2. The Lamp", "Chapter 3. The Return"},
            items());
        // Rows are indexed from 0, so choice 2 opens the third chapter.
        choose(2);
        String chapter = screen();
        assertTrue(chapter.startsWith("Chapter 3. The Return\n"));
        key(RIGHT);
        // Only the start of the chapter title is checked in the info line.
        assertTrue(info().contains("\nChapter: Chapter 3. The"));
        item(15);
        choose(0);
        assertTrue(screen().startsWith("KEYS OF THE READER\n"));
        item(15);
        choose(1);
        // After a trip to the key guide and back, item 16 and LEFT bring back the chapter 3 page,
        // so the book kept its place.
        item(16);
        key(LEFT);
        assertEquals(chapter, screen());
    }

    @Test
    public void bookmarksAreAddedListedVisitedDeletedAndTheTextLabelled() {
        open(1);
        item(12);
        enter("2949");
        String lamp = screen();
        item(18);
        // Item 18 proposes the current chapter title as the bookmark name, and the user replaces
        // it with Lamp.
        assertEquals("Chapter 2. The Lamp", ((TextBox) current()).getString());
        enter("Lamp");
        key(DOWN);
        String quick = screen();
        // Item 19 adds a bookmark without asking, named after the first 30 characters of the
        // screen with spaces trimmed, as the list assertion shows.
        item(19);
        item(20);
        assertEquals("Bookmarks", ((List) current()).getTitle());
        assertArrayEquals(new String[] {"Lamp", quick.substring(0, 30).trim()}, items());
        choose(0);
        assertEquals(lamp, screen());
        // Item 23 deletes the chosen bookmark, leaving only the quick one.
        item(23);
        choose(0);
        assertArrayEquals(new String[] {quick.substring(0, 30).trim()}, items());
        command(BookReaderMidlet.backCommand);
        item(20);
        choose(0);
        assertEquals(quick, screen());
        // After item 24, item 20 leaves the canvas showing, since there are no bookmarks left to
        // list.
        item(24);
        item(20);
        assertTrue(current() instanceof Canvas);
        // The label from item 17 replaces the book's title both in the info and in the texts list,
        // and non-ASCII letters are kept.
        item(17);
        enter("Lighthouse");
        assertTrue(info().startsWith("Book Reader 1.0\nLighthouse\nPosition: "));
        item(15);
        assertArrayEquals(new String[] {"Key guide", "Lighthouse"}, items());
        choose(1);
        item(17);
        enter("\u0141\u00f3d\u017a light");
        assertTrue(info().startsWith("Book Reader 1.0\n\u0141\u00f3d\u017a light\nPosition: "));
    }

    @Test
    public void searchFindsNextThisLineWithItsOptionsAndOnTheWeb() throws Exception {
        StringBuilder requests = new StringBuilder();
        // The web search is reported through an emulator message on another thread, so its text is
        // collected here and polled for below.
        Message.addListener((level, title, text, e) -> requests.append(text));
        open(1);
        key(Canvas.KEY_POUND);
        enter("lamp");
        assertTrue(screen().startsWith("lamps were being lit"));
        // Item 27 moves to the next match of the last search word.
        item(27);
        assertTrue(screen().startsWith("lamp was lit, the time"));
        item(26);
        // Item 26 offers exactly the first 30 characters of the current line, trailing space
        // included, as the new search word.
        assertEquals("lamp was lit, the time it was ", ((TextBox) current()).getString());
        // When nothing is found, the box stays open with the not-found title, so another word can
        // be tried.
        enter("xyzzy");
        assertEquals(Labels.notFoundTitle, ((TextBox) current()).getTitle());
        enter("lamp \u20ac");
        assertEquals(Labels.notFoundTitle, ((TextBox) current()).getTitle());
        command(BookReaderMidlet.backCommand);
        assertTrue(screen().startsWith("Find...\n"));
        key(SOFT2);
        // After item 28 the test expects letter case to matter: LAMP is not found, while THE is.
        item(28);
        key(Canvas.KEY_POUND);
        enter("LAMP");
        assertEquals(Labels.notFoundTitle, ((TextBox) current()).getTitle());
        enter("THE");
        assertTrue(screen().startsWith("THE END"));
        item(30);
        key(Canvas.KEY_POUND);
        enter("NORTH");
        assertTrue(screen().startsWith("NORTH LIGHT\n"));
        item(29);
        key(Canvas.KEY_POUND);
        enter("KEEPER");
        assertTrue(screen().startsWith("KEEPER OF THE"));
        item(31);
        enter("north light");
        // Waits at most 50 × 100 ms, five seconds in all, for the request to arrive.
        for (int wait = 0; wait < 50 && requests.length() == 0; wait++) {
            Thread.sleep(100);
        }
        // The query is expected to be appended to the address as typed, with its space left as is.
        assertTrue(requests.toString(), requests.toString().endsWith(": http://localhost:8080/search?q=north light"));
    }

    @Test
    public void resetAndExitStartsFromTheDefaults() {
        open(1);
        item(17);
        enter("Lighthouse");
        // FIRE opens the menu, and 4, seven DOWNs and FIRE reach the reset-and-exit entry; after
        // start() the label Lighthouse is gone and the default title is back.
        key(FIRE, Canvas.KEY_NUM4);
        key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        start();
        assertArrayEquals(new String[] {"Key guide", "The keeper of the north light"}, items());
    }
}
