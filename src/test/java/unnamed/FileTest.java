/*
 * Checks texts read from the emulator's file system: the folder browser, the library folder, byte
 * order marks, line breaks and encodings, searching past the first buffer, and files that vanish
 * while open. Files are written under the emulator home by the file helper before the reader opens
 * them, and longText builds one larger than a single buffer. openFile reopens the browser, which
 * starts in the folder last used.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Texts in the phone's memory.
 */
public class FileTest extends Phone {

    /** A text longer than the reader's buffer, ending with the given line. */
    static String longText(String end) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 12000; i++) {
            text.append("Line ").append(i).append(" of the long file text.\n");
        }
        // The returned path is relative to the emulator's file-system root, and one test joins it
        // to HOME to delete the file.
        return file("c/books/long.txt", (text + end).getBytes("ISO-8859-1"));
    }

    static void openFile(String name) {
        item(109);
        choose(name);
    }

    @Test
    public void browsesFoldersOpensAFileAndReopensItInItsSlotAndPlace() throws Exception {
        longText("");
        open(1);
        item(109);
        assertEquals("Files", ((List) current()).getTitle());
        assertArrayEquals(new String[] {"c/"}, items());
        choose("c/");
        choose("books/");
        assertArrayEquals(new String[] {"long.txt"}, items());
        // The browse command moves up from c/books/ to c/, whose only row is books/.
        command(BookReaderMidlet.browseCommand);
        assertArrayEquals(new String[] {"books/"}, items());
        choose("books/");
        choose("long.txt");
        assertTrue(screen().startsWith("Line 0 of the long file text.\n"));
        key(DOWN);
        String page = screen();
        item(15);
        // The opened file gets a third slot in the texts list, and opening it again from the
        // browser reuses that slot at its saved page.
        assertArrayEquals(new String[] {"Key guide", "The keeper of the north light", "long.txt"}, items());
        choose(1);
        item(109);
        choose("c/");
        choose("books/");
        choose("long.txt");
        assertEquals(page, screen());
        item(15);
        assertEquals(3, items().length);
        choose(1);
        item(15);
        choose(2);
        assertEquals(page, screen());
        String info = info();
        // The info lists the file name, its folder and a line ending in NotCaching.
        assertTrue(info, info.contains("\nlong.txt\nc/books/\n") && info.contains("\n1.0,NotCaching\n"));
    }

    @Test
    public void libraryOpensTheFolderThatItems111And112Set() throws Exception {
        longText("");
        open(1);
        item(110);
        // Without a library folder, item 110 only shows an alert; item 111 proposes c.
        assertEquals(Labels.noLibraryFolderMessage, alert());
        item(111);
        assertEquals("c", ((TextBox) current()).getString());
        enter("c/books");
        item(110);
        assertArrayEquals(new String[] {"long.txt"}, items());
        choose("long.txt");
        item(111);
        enter("c");
        item(112);
        // Item 112 proposes c/books, not the c just entered for item 111.
        assertEquals("c/books", ((TextBox) current()).getString());
        enter("c/books");
        item(110);
        assertEquals("c/books/", ((List) current()).getTitle());
    }

    @Test
    public void readsByteOrderMarksLineBreaksAndEncodings() throws Exception {
        file("c/le.txt", "\uFEFFLittle end\nSecond".getBytes("UTF-16LE"));
        file("c/be.txt", "\uFEFFBig end\nSecond".getBytes("UTF-16BE"));
        file("c/cr.txt", "First\rSecond\r".getBytes("ISO-8859-1"));
        file("c/ru.txt", "Привет мир\n".getBytes("windows-1251"));
        file("c/ru2.txt", "Второй\n".getBytes("windows-1251"));
        open(1);
        openFile("c/");
        choose("le.txt");
        // The byte order mark decides between little and big endian and is not shown, and a lone
        // CR counts as a line break.
        assertEquals("Little end\nSecond\n", screen());
        openFile("be.txt");
        assertEquals("Big end\nSecond\n", screen());
        openFile("cr.txt");
        assertEquals("First\nSecond\n", screen());
        item(120);
        // After item 120 the CR breaks are gone, and the two lines join with no space between
        // them.
        assertEquals("FirstSecond\n", screen());
        openFile("ru.txt");
        item(125);
        String[] encodings = items();
        assertArrayEquals(new String[] {"Default", "UTF-16 LE", "UTF-16 BE"}, java.util.Arrays.copyOf(encodings, 3));
        // The list begins with Default and the two UTF-16 orders; choosing windows-1251 decodes
        // the Cyrillic text correctly.
        choose("windows-1251");
        assertEquals("Привет мир\n", screen());
        item(126);
        // After item 126 the next file opened uses the same encoding without being asked.
        openFile("ru2.txt");
        assertEquals("Второй\n", screen());
        item(113);
        // The entry is read as pairs of a letter and its replacement: F becomes f and c becomes C,
        // so First Second reads firstSeCond.
        enter("FfcC");
        openFile("cr.txt");
        assertEquals("firstSeCond\n", screen());
    }

    @Test
    public void searchFindsAWordPastTheFirstBufferWithAndWithoutMatchCase() throws Exception {
        longText("Zanzibar ends it.\n");
        open(1);
        openFile("c/");
        choose("books/");
        choose("long.txt");
        key(Canvas.KEY_POUND);
        // The word sits after about 12000 characters, beyond the first buffer, and a match case
        // search finds only the exact Zanzibar.
        enter("zanzibar");
        assertEquals("Zanzibar ends it.\n", screen());
        item(9);
        item(28);
        key(Canvas.KEY_POUND);
        enter("zanzibar");
        assertEquals(Labels.notFoundTitle, ((TextBox) current()).getTitle());
        enter("Zanzibar");
        assertEquals("Zanzibar ends it.\n", screen());
    }

    @Test
    public void aVanishedFileIsSkippedOpensTheBrowserAndLastTextBringsItBack() throws Exception {
        File file = new File(HOME, ".microemulator/filesystem/" + longText("The end.\n"));
        open(1);
        openFile("c/");
        choose("books/");
        choose("long.txt");
        key(DOWN);
        String page = screen();
        item(15);
        choose(1);
        file.delete();
        item(15);
        choose(2);
        // A deleted file is skipped, and the browser list opens instead of the text.
        assertTrue(current() instanceof List);
        command(BookReaderMidlet.backCommand);
        longText("The end.\n");
        item(15);
        choose(2);
        assertEquals(page, screen());
        item(10);
        String end = screen();
        file.delete();
        item(9);
        // Jumping to the beginning of a vanished file also opens the Files list, and choosing the
        // recreated file shows the end page saved before.
        assertEquals("Files", ((List) current()).getTitle());
        longText("The end.\n");
        choose("c/");
        choose("books/");
        choose("long.txt");
        assertEquals(end, screen());
        file.delete();
        item(12);
        enter("100");
        // A position jump on a vanished file keeps the canvas but shows none of its text, and item
        // 16 brings the file back at its end.
        assertTrue(current() instanceof Canvas);
        assertTrue(!screen().contains("The end."));
        longText("The end.\n");
        item(16);
        assertEquals(end, screen());
        item(9);
        assertTrue(screen().startsWith("Line 0 of"));
    }
}
