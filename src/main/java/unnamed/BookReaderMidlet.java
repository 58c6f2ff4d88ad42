/*
 * Starts the reader: loads all settings into one string of "\nkey=value" lines, builds the
 * canvas's menu tables from /menu.txt, creates the commands and the one shared List, and then
 * opens the last text, the password dialog or a list. The string comes from record 1 of the
 * "settings" record store, or else from /settings.txt. Every read and change goes through the
 * synchronized getString and setString, and saveSettings writes the string back. showList makes
 * the canvas the list's command listener and picks the list's commands by its type.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: settings, menu data, the shared list and the start of the reading screen.
 */
public final class BookReaderMidlet extends MIDlet {

    /**
     * Set on the first startApp. exit uses it to reach the MIDlet from static code.
     */
    static BookReaderMidlet instance;
    static Display display;

    /** The one list for texts, contents, files, bookmarks and encodings. */
    static List list;

    /** 0 - texts, 1 - contents, 2 - files, 3 - bookmarks, 4 - encodings. */
    static int listType;

    /** 1 - picking a bookmark removes it. */
    static int listAction;

    /**
     * Open from startApp until saveSettings closes it; while it is null, saveSettings does
     * nothing.
     */
    static RecordStore recordStore;

    /** Every setting as lines "\nkey=value", ending with "\n"; null after a reset. */
    static String settingsText;

    /** Each byte of the text's 8-bit charset to its lower case byte. */
    static byte[] lowerCaseTable;

    static Image waitImage;

    static Command okCommand;
    static Command backCommand;
    static Command exitCommand;
    static Command openCommand;
    static Command selectCommand;
    static Command browseCommand;

    static TextReaderCanvas canvas;

    protected void startApp() {
        // MIDP calls startApp again after a pause; this return keeps everything built the first
        // time.
        if (instance == this) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        settingsText = null;
        try {
            // The whole settings string is record 1, decoded as UTF-8; a missing, empty or
            // unreadable store leaves settingsText null.
            recordStore = RecordStore.openRecordStore("settings", true);
            if (recordStore.getNumRecords() > 0) {
                settingsText = new String(recordStore.getRecord(1), "UTF-8");
            }
        } catch (Exception e) {
        }
        if (settingsText == null) {
            // The leading "\n" lets getString find the first key too, since it searches for "\n" +
            // key + "=".
            settingsText = "\n" + readResource("/settings.txt");
        }
        loadMenu();
        waitImage = loadImage("/wait.png");
        okCommand = new Command(Labels.okLabel, Command.OK, 1);
        backCommand = new Command(Labels.backLabel, Command.BACK, 2);
        exitCommand = new Command(Labels.exitLabel, Command.EXIT, 2);
        openCommand = new Command(Labels.openLabel, Command.ITEM, 1);
        selectCommand = new Command(Labels.selectCommandLabel, Command.ITEM, 1);
        browseCommand = new Command(Labels.browseLabel, Command.ITEM, 3);
        list = new List("", List.IMPLICIT);
        canvas = new TextReaderCanvas();
        String last = getString("lasttext");
        if (last != null) {
            canvas.openFile(last);
        }
        // With a "password" setting the dialog comes first, whether or not a text was opened;
        // otherwise the canvas is shown only when canvas.currentFile is set.
        if (getString("password") != null) {
            canvas.showPasswordDialog();
        } else if (canvas.currentFile != null) {
            display.setCurrent(canvas);
        } else {
            showMainMenu();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.worker = null;
        saveSettings(true);
    }

    /**
     * Ends the program, keeping the settings (or deleting them after a reset).
     */
    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Writes the settings; deletes the store when they were reset.
     */
    static synchronized void saveSettings(boolean close) {
        if (recordStore == null) {
            return;
        }
        try {
            if (settingsText == null) {
                recordStore.closeRecordStore();
                recordStore = null;
                // The store is deleted, so the next start reads /settings.txt again.
                RecordStore.deleteRecordStore("settings");
                return;
            }
            byte[] data = settingsText.getBytes("UTF-8");
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            if (close) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a jar resource whole and decodes it as UTF-8. When the resource is missing,
     * getResourceAsStream returns null, the exception is swallowed and the text is empty.
     */
    private static String readResource(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream is = BookReaderMidlet.class.getResourceAsStream(name);
            byte[] bytes = new byte[4096];
            int count;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            while ((count = is.read(bytes)) > 0) {
                out.write(bytes, 0, count);
            }
            is.close();
            text.append(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
        }
        // Removes every '\r', so CR LF files give plain "\n" lines; walking backward keeps
        // deleteCharAt from shifting characters not yet checked.
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == '\r') {
                text.deleteCharAt(i);
            }
        }
        return text.toString();
    }

    /**
     * Builds the canvas's menu tables from /menu.txt: "parent-level TAB type TAB label" a line.
     */
    private static void loadMenu() {
        String text = readResource("/menu.txt");
        int items = 0;
        // Counts the '\n' characters, so a last line without one is not read.
        for (int i = 0; (i = text.indexOf('\n', i) + 1) > 0; items++) {
        }
        short[] table = new short[3 * items];
        StringBuffer labels = new StringBuffer();
        int levels = 1;
        int start = 0;
        for (int i = 0; i < items; i++) {
            int tab = text.indexOf('\t', start);
            int tab2 = text.indexOf('\t', tab + 1);
            int end = text.indexOf('\n', tab2);
            // Per item: [3i] is the second field, the level this item opens or a negative value;
            // [3i+1] is the level it belongs to; [3i+2] is the offset of its label in labels.
            table[3 * i] = Short.parseShort(text.substring(tab + 1, tab2));
            table[3 * i + 1] = Short.parseShort(text.substring(start, tab));
            table[3 * i + 2] = (short) labels.length();
            labels.append(text.substring(tab2 + 1, end)).append('\n');
            levels = Math.max(levels, table[3 * i] + 1);
            start = end + 1;
        }
        // Per level L: [3L] is the item that opens it (-1 for the top level 0), [3L+1] its first
        // item and [3L+2] its item count. Only the first item and the count are kept, so a level
        // is described fully only when its lines are consecutive. Example: lines "0 1 Font", "1 -1
        // Bigger", "1 -1 Smaller" give table {1,0,0, -1,1,5, -1,1,12} and submenus {-1,0,1,
        // 0,1,2}.
        short[] submenus = new short[3 * levels];
        submenus[0] = -1;
        for (int i = 0; i < items; i++) {
            if (table[3 * i] >= 0) {
                submenus[3 * table[3 * i]] = (short) i;
            }
            int level = table[3 * i + 1];
            // The post-increment test is true only for a level's first item, which becomes its
            // first index.
            if (submenus[3 * level + 2]++ == 0) {
                submenus[3 * level + 1] = (short) i;
            }
        }
        byte[] bytes = new byte[labels.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Each label character keeps only its low byte, to match menuTextWide false;
            // characters above 255 do not survive.
            bytes[i] = (byte) labels.charAt(i);
        }
        TextReaderCanvas.menuTable = table;
        TextReaderCanvas.submenuTable = submenus;
        TextReaderCanvas.menuText = bytes;
        TextReaderCanvas.menuTextWide = false;
    }

    /**
     * The list of texts, or the file browser when there is none.
     */
    void showMainMenu() {
        if (getString("0.to") != null) {
            showHistory(true, null);
        } else {
            FileStore.browse(null);
        }
    }

    /**
     * Fills the list with the text slots 0, 1, 2, ... and selects the current one.
     */
    void showHistory(boolean show, String current) {
        list.setTitle(Labels.textsTitle);
        clearList();
        String name;
        // Slots are numbered from 0 and end at the first n without "n.to".
        for (int n = 0; getString(n + ".to") != null; n++) {
            // The name is the slot's label, else the file name after the last '/', else the slot
            // number.
            if ((name = getString(n + ".label")) == null && (name = getString(n + ".file")) != null) {
                name = name.substring(name.lastIndexOf('/') + 1);
            }
            list.append(name == null ? Integer.toString(n) : name, null);
            if ((n + ".").equals(current)) {
                list.setSelectedIndex(n, true);
            }
        }
        if (show) {
            showList(0);
        }
    }

    /**
     * Fills the list with the titles of the text's contents.
     */
    void showBookmarks(String file) {
        list.setTitle(canvas.getMenuLabel(14));
        clearList();
        String entry;
        // Entries are the keys file + 0, file + 1, ... up to the first missing one. The part after
        // the first ':' is shown, or the whole value when it has no ':'.
        for (int i = 0; (entry = getString(file + i)) != null; i++) {
            list.append(entry.substring(entry.indexOf(':') + 1), null);
        }
    }

    static void showList(int type) {
        listType = type;
        listAction = 0;
        // All three commands are removed first, so none appears twice when the list is shown again
        // with another type. Exit stands in for Back while no text is open.
        list.removeCommand(backCommand);
        list.removeCommand(exitCommand);
        list.removeCommand(browseCommand);
        list.addCommand(canvas.currentFile == null ? exitCommand : backCommand);
        if (type == 2) {
            list.addCommand(browseCommand);
        }
        list.setSelectCommand(type == 0 || type == 2 ? openCommand : selectCommand);
        list.setCommandListener(canvas);
        display.setCurrent(list);
    }

    static void clearList() {
        list.deleteAll();
    }

    static void setListItem(int i, String text, Image image) {
        if (i < list.size()) {
            list.set(i, text, image);
        } else {
            list.append(text, image);
        }
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized String getString(String key) {
        if (settingsText == null) {
            return null;
        }
        // The preceding "\n" makes the match a whole key, so "0.to" cannot match inside "10.to".
        // The value runs to the next "\n", and the closing "\n" of settingsText means there always
        // is one.
        int i = settingsText.indexOf("\n" + key + "=");
        if (i < 0) {
            return null;
        }
        i += key.length() + 2;
        return settingsText.substring(i, settingsText.indexOf('\n', i));
    }

    static int getInt(String key, int def) {
        try {
            // A missing key gives parseInt(null), which throws, so the default is returned, as it
            // is for text that is not a number.
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Stores a setting; null removes it, "" removes a key whose value is "" and sets any other to "".
     */
    static synchronized void setString(String key, String value) {
        if (settingsText == null) {
            return;
        }
        String old = getString(key);
        // So "" toggles a key's presence, which is what getString(...) != null tests see.
        if ("".equals(value) && "".equals(old)) {
            value = null;
        }
        int i = settingsText.indexOf("\n" + key + "=");
        if (i >= 0) {
            // The cut keeps the '\n' that began the next entry, so the text stays a run of
            // "\nkey=value" lines.
            settingsText = settingsText.substring(0, i) + settingsText.substring(settingsText.indexOf('\n', i + 1));
        } else {
            i = settingsText.length() - 1;
        }
        if (value != null) {
            // Example: for "\na=1\n" with b=2, i is 4 and the result is "\na=1\n" + "b=2" + "\n".
            // Replacing a with 3 in "\na=1\nb=2\n" first cuts it to "\nb=2\n" with i 0, which
            // gives "\na=3\nb=2\n".
            settingsText = settingsText.substring(0, i + 1) + key + "=" + value + settingsText.substring(i);
        }
    }

    static void setInt(String key, int value) {
        setString(key, Integer.toString(value));
    }

    static synchronized String findKeyWithPrefix(String prefix) {
        // Returns the whole key of the first entry that starts with prefix, up to its '='.
        int i = settingsText.indexOf("\n" + prefix);
        return i < 0 ? null : settingsText.substring(i + 1, settingsText.indexOf('=', i));
    }
}
