/*
 * Lists JSR-75 file roots and folders in the shared list, with folders first. It maps a chosen
 * file to a text slot in the settings and reads byte ranges of a file. read keeps one connection
 * and stream in statics, with their path and position, so a later read at or after that position
 * can skip forward instead of reopening. While Config.caching is false they are closed after every
 * read. It also offers the 8-bit encodings the platform can decode and applies the fs_charreplace
 * setting to text bytes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Texts in the phone's memory, through JSR-75 FileConnection. Paths have the form
 * "root/folder/name"; folders end with '/'.
 */
final class FileStore implements CommandListener {

    /** Listener of the file list's Browse command: up one folder. */
    static final FileStore browser = new FileStore();

    /** 8-bit encodings offered in the encoding list, where the platform has them. */
    private static final String[] ENCODINGS = {"ISO-8859-2", "ISO-8859-5", "KOI8-R",
        "windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1257", "IBM866"};

    /** The folder listed, null for the roots. */
    private static String folder;

    private static FileConnection connection;
    private static InputStream stream;
    private static String streamPath;
    private static int streamPosition;

    private FileStore() {
    }

    /**
     * Any command goes up one folder. lastIndexOf starts before the closing '/', so "E:/Books/"
     * gives "E:/" and "E:/" gives null, the roots.
     */
    public void commandAction(Command c, Displayable d) {
        if (folder != null) {
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            browse(slash < 0 ? null : folder.substring(0, slash + 1));
        }
    }

    private static FileConnection open(String path) throws java.io.IOException {
        return (FileConnection) Connector.open("file:///" + path, Connector.READ);
    }

    /**
     * Lists the roots (null), a folder, or the folder of a file: folders first.
     */
    static void browse(String path) {
        // A file path becomes its folder: folderOf("E:/Books/a.txt") is "E:/Books", and then "/"
        // is added.
        if (path != null && !path.endsWith("/")) {
            path = folderOf(path) + "/";
        }
        folder = path;
        BookReaderMidlet.list.setTitle(path == null ? Labels.filesTitle : path);
        BookReaderMidlet.clearList();
        try {
            Enumeration names;
            FileConnection fc = null;
            if (path == null) {
                names = FileSystemRegistry.listRoots();
            } else {
                fc = open(path);
                names = fc.list();
            }
            int folders = 0;
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Folders are inserted at the running count, so they stay first in listed order
                // and files follow. An error leaves whatever was listed so far, and the list is
                // shown anyway.
                if (name.endsWith("/")) {
                    BookReaderMidlet.list.insert(folders++, name, null);
                } else {
                    BookReaderMidlet.list.append(name, null);
                }
            }
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
        }
        BookReaderMidlet.showList(2);
    }

    /**
     * Browses into a chosen folder (null), or gives the text slot of a chosen file:
     * the slot that holds its path, else the next free one.
     */
    static String selectFile(Command c) {
        String name = BookReaderMidlet.list.getString(BookReaderMidlet.list.getSelectedIndex());
        String path = (folder == null ? "" : folder) + name;
        if (name.endsWith("/")) {
            browse(path);
            return null;
        }
        int n = 0;
        // Takes the first slot that is free (no "n.to") or already holds this path, so a file
        // opened again keeps its slot.
        while (BookReaderMidlet.getString(n + ".to") != null && !path.equals(BookReaderMidlet.getString(n + ".file"))) {
            n++;
        }
        BookReaderMidlet.setString(n + ".file", path);
        return Integer.toString(n);
    }

    /**
     * Stores the size of the text's file.
     */
    static void attach(String id, String path) {
        try {
            FileConnection fc = open(path);
            if (fc.exists()) {
                BookReaderMidlet.setInt(id + "to", (int) fc.fileSize());
            }
            fc.close();
        } catch (Exception e) {
        }
    }

    /**
     * @return bytes read, -1 when the file cannot be read
     */
    static int read(String path, byte[] buffer, int fileOffset, int bufferOffset, int size) {
        try {
            // A stream cannot go back, so it is reopened for another path or an earlier offset. A
            // later offset on the same path only skips forward from streamPosition.
            if (stream == null || !path.equals(streamPath) || fileOffset < streamPosition) {
                reset();
                connection = open(path);
                stream = connection.openInputStream();
                streamPath = path;
            }
            while (streamPosition < fileOffset) {
                // skip may cover less than asked, so it loops; a skip of nothing ends the loop,
                // and reading starts where the stream stands.
                long skipped = stream.skip(fileOffset - streamPosition);
                if (skipped <= 0) {
                    break;
                }
                streamPosition += skipped;
            }
            int count = 0;
            int n;
            // read may return fewer bytes than asked, so this loops until it has size bytes or
            // reaches the end; a count of 0 means nothing was left.
            while (count < size && (n = stream.read(buffer, bufferOffset + count, size - count)) > 0) {
                count += n;
            }
            streamPosition += count;
            if (!Config.caching) {
                // With caching off the stream is never kept, so every call opens the file again.
                reset();
            }
            return count;
        } catch (Exception e) {
            reset();
            return -1;
        }
    }

    /**
     * Closes the kept connection and stream.
     */
    static void reset() {
        try {
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        // Clearing the path and position makes the next read open the file afresh.
        stream = null;
        connection = null;
        streamPath = null;
        streamPosition = 0;
    }

    static boolean exists(String path) {
        try {
            FileConnection fc = open(path);
            boolean exists = fc.exists();
            fc.close();
            return exists;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the folder of a path, without the closing '/'
     */
    static String folderOf(String path) {
        // Example: "E:/Books/a.txt" gives "E:/Books", and the folder "E:/Books/" gives "E:",
        // because the search starts before the last character.
        return path.substring(0, path.lastIndexOf('/', path.length() - 2));
    }

    /**
     * @return the first root, without the closing '/'
     */
    static String defaultFolder() {
        String root = (String) FileSystemRegistry.listRoots().nextElement();
        return root.substring(0, root.length() - 1);
    }

    /**
     * @return the characters of the bytes 0..255 in an 8-bit encoding, null when the platform lacks it
     */
    static char[] loadEncoding(String name) {
        byte[] bytes = new byte[256];
        for (int i = 0; i < 256; i++) {
            bytes[i] = (byte) i;
        }
        try {
            // Decodes every byte value once. Only a result of exactly 256 characters lets index i
            // stand for byte i, so any other length gives null.
            String chars = new String(bytes, name);
            return chars.length() == 256 ? chars.toCharArray() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends the 8-bit encodings the platform has to the list and selects the current one.
     */
    static void listEncodings(String current) {
        for (int i = 0; i < ENCODINGS.length; i++) {
            if (loadEncoding(ENCODINGS[i]) != null) {
                // append returns the new index, which differs from i because encodings the
                // platform lacks are skipped and earlier items may already be there.
                int index = BookReaderMidlet.list.append(ENCODINGS[i], null);
                if (ENCODINGS[i].equals(current)) {
                    BookReaderMidlet.list.setSelectedIndex(index, true);
                }
            }
        }
    }

    /**
     * @return the encoding of a label of the encoding list
     */
    static String encodingForName(String label) {
        // The list shows the encoding names themselves, so the label is returned unchanged.
        return label;
    }

    /**
     * Replaces characters as setting fs_charreplace says: pairs of a character and its replacement.
     */
    static void replaceChars(byte[] buffer, int off, int len) {
        String pairs = BookReaderMidlet.getString("fs_charreplace");
        char[] table = Screen.encodingTable != null ? Screen.encodingTable : Screen.defaultCharset;
        String chars = new String(table);
        for (int i = off; i < off + len && i < buffer.length; i++) {
            // Each byte is read through the text's table, or Latin-1 when there is none. The first
            // pair whose first character matches wins if its second character is in the table;
            // that character's index becomes the new byte. Example: pairs "xy" turns the byte of
            // 'x' into the byte of 'y'.
            char c = table[buffer[i] & 0xff];
            for (int k = 0; k + 1 < pairs.length(); k += 2) {
                int replacement;
                if (pairs.charAt(k) == c && (replacement = chars.indexOf(pairs.charAt(k + 1))) >= 0) {
                    buffer[i] = (byte) replacement;
                    break;
                }
            }
        }
    }
}
