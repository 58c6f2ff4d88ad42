/*
 * Full-screen MIDP canvas that shows a text through a sliding byte buffer and also draws the menu,
 * info, keylock and key-assignment screens, switching among them with the mode field (0 text, 2
 * menu, 3 text screen). openFile restores a text's settings and calls seekTo, which refills buffer
 * halves through readChunk and passes the bytes to the Screen layout; paint then draws the page,
 * and drawPage records nextLineStart and nextPageStart, which the scroll methods read. Keys and
 * taps are routed by mode to runAction, handleMenuKey or the screen handlers, and menu items end
 * in executeCommand, whose TextBox dialogs come back through commandAction dispatched on
 * commandState. A worker thread started in the constructor drives autoscroll, held-key repeat,
 * message timeouts, idle actions and the keylock clock, sharing these fields with the UI
 * callbacks; seekTo and scrollByKey hold the object's lock. Per-text state lives in settings whose
 * keys start with the text's prefix kept in currentFile.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextReaderCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Lays out and draws the text, the menus and the text screens; seekTo, openText and closeText
     * hand it the bytes to show, and its offset is where the next line will be laid out.
     */
    Screen layout;

    /** Text position of buffer[0], or -1 if nothing is loaded. */
    int bufferStart;

    /**
     * Text position of the first byte on screen; seekTo keeps it within 0..totalLength-1 and even
     * for 16-bit text.
     */
    int position = 0;

    /**
     * Sliding window over the text, refilled in halves by seekTo; 16-bit text is always held
     * little-endian here, whatever its byte order on disk.
     */
    byte[] buffer;

    /**
     * Pixel size of the text area after the status bar is subtracted, set on each paint and read
     * by scrolling and autoscroll timing; viewWidth below is its width counterpart.
     */
    private static int viewHeight;
    private static int viewWidth;

    /**
     * Settings prefix of the open text (keys such as prefix + "pos"); null when nothing is open or
     * a file read has failed.
     */
    public String currentFile = null;

    /** Line break character of the text: 10 or 13. */
    private static int lineBreakMode;

    /**
     * Text length in bytes, the span between the stored "from" and "to" positions.
     */
    int totalLength;

    /**
     * Worker loop count; message timeouts are measured in these ticks, not in milliseconds.
     */
    long tickCount = 0;
    /**
     * Time of the last key, tap or screen change in ms; drives idle actions, held-key repeat and
     * the keylock clock refresh.
     */
    long lastActivityTime;

    /**
     * True for 16-bit text; positions then step by two bytes.
     */
    boolean wideChars;

    /** 0 - text, 2 - menu, 3 - info screen. */
    int mode;

    /**
     * Encoded text of the screens opened by openText; its 2000 bytes limit such a text to 2000
     * narrow or 1000 16-bit characters.
     */
    byte[] scratchBuffer = new byte[2000];

    /**
     * When true, the current text screen closes as soon as the key is released.
     */
    boolean stayOpen;

    /**
     * Kind of text screen in mode 3: 0 key codes, 1 info, 2 keylock, 3 key assignment, 4 touch
     * zone map.
     */
    int menuType;

    /**
     * Number of unlock keys 1, 2, 3 pressed in order so far on the keylock screen.
     */
    int keySequence;

    /**
     * Thread running run(); its loop continues while this field is non-null.
     */
    Thread worker;

    /**
     * Autoscroll kind: 1 steps by page, 2 scrolls smoothly pixel by pixel, any other value steps
     * by line.
     */
    private int autoScrollMode;
    /**
     * Milliseconds per page; line and pixel steps are derived by dividing it.
     */
    private int autoScrollDelay;
    /**
     * True while autoscroll is running; most menu commands clear it through executeCommand.
     */
    private boolean autoScrolling;

    /**
     * Set by the worker so that the next paint draws only the autoscroll progress line.
     */
    private boolean tickerVisible;

    /** Page buffer for smooth scrolling. */
    Image pageImage;

    /** Pixel offset of smooth scrolling. */
    int scrollOffset;

    /** Time of the next autoscroll step. */
    long nextAutoTime;

    /**
     * Start time of the current autoscroll step, used to draw the ticker line in proportion.
     */
    long autoStartTime;

    /** Next menu item chosen is assigned to a key. */
    private boolean assignNextItem = false;

    /** Verb to be assigned to a key. */
    private String pendingVerb;

    /**
     * Identifies the dialog the current TextBox belongs to, read by commandAction: -1 password, -5
     * idle time, -7 search or web search, -8 bookmark name, -9 label or edited property.
     */
    public static int commandState;

    /** Backlight mode: 0 - untouched, 1 - on key press, 2 - always on. */
    static int backlightMode;

    /**
     * Text position after the last line of the painted page, or -1 when the end of the text is on
     * screen; set by drawPage.
     */
    int nextPageStart;

    /**
     * Text position where the second painted line starts, or -1; used by line-down scrolling and
     * currentLineText.
     */
    int nextLineStart;

    /**
     * Strip of menu state icons indexed by itemState; its width is taken as the icon size.
     */
    Image menuIcons;

    /**
     * True when menuText holds 16-bit little-endian characters instead of single bytes.
     */
    static boolean menuTextWide;

    /**
     * Three shorts per menu level: parent item (-1 at the top level), index of the first item,
     * item count.
     */
    static short[] submenuTable;

    /**
     * Three shorts per item: submenu level (or a negative item type), parent level, and offset of
     * the label in menuText.
     */
    static short[] menuTable;

    /**
     * Labels of all items in item order, each ending with a newline byte and optionally starting
     * with a shortcut such as "5 ".
     */
    static byte[] menuText;

    /** Tick until which the info message stays shown, or 0. */
    long infoTimeout;

    /**
     * Lets a message in menu mode be painted over a full repaint instead of alone in its box; set
     * by the line-spacing commands.
     */
    boolean scrollPending;

    /** Info message text. */
    String infoMessage;

    /**
     * Scroll key (1-4) the worker repeats while it is held; 0 for none.
     */
    int repeatKey;

    /**
     * Shows the status bar until the next key release even when sb_hide is set.
     */
    boolean showBar;

    /** Shows the wait image instead of the page while loading. */
    private boolean suppressPaint;

    /** Number of buttons in the touch menu bar. */
    private static int menuBarButtons = 6;

    /**
     * Icons for the buttons of the touch menu bar, drawn by index.
     */
    private Image menuBarImage;

    /**
     * Cached result of hasPointerEvents(); enables the touch menu layout, bar and overlays.
     */
    public static boolean hasPointerEvents;

    /**
     * Height of the menu rows area on touch screens, saved by drawMenu for tap hit-testing.
     */
    private int menuAreaHeight;

    /**
     * Row height of the touch menu, saved by drawMenu for tap hit-testing.
     */
    private int menuRowHeight;

    /**
     * Width of the icon column in the touch menu; taps left of it select without closing the menu.
     */
    private int iconColumnWidth;

    /**
     * Knob shift in pixels while dragging, clamped to 0..popupWidth-popupHeight.
     */
    private int dragOffset;

    /**
     * Where inside the knob the drag began, so the knob keeps its grab point under the pointer.
     */
    private int dragStart;

    /** 1 - dragging, 2 - dragged to the end, 3 - cancelled. */
    private int dragState;

    /**
     * True from a tap on the knob until the pointer is released.
     */
    private boolean dragging;

    /**
     * Inner rectangle of the keylock slider, set by drawKeylockSlider and hit-tested by the
     * pointer handlers.
     */
    int popupX, popupY, popupWidth, popupHeight;

    /**
     * Set while openItem runs a command without the menu; skips the menu font switch and makes the
     * info screen close on key release.
     */
    private boolean inSubmenu;

    /**
     * Submenu shown; executeCommand also uses it to group commands, so openItem sets it before
     * running one.
     */
    private int menuLevel;

    /**
     * Submenu of the last command run from the menu, reopened by selectlast; -1 until one is run.
     */
    private int savedMenuLevel = -1;

    /**
     * Selection within savedMenuLevel to restore with selectlast.
     */
    private int savedMenuIndex;

    /**
     * Highlighted row index within the current submenu.
     */
    private int menuSelection;

    /**
     * Index of the first visible row; drawMenu adjusts it to keep the selection visible.
     */
    private int menuScroll;

    /**
     * Last command run, so commandAction knows which dialog answer it receives.
     */
    private int lastCommand;

    /**
     * Loads the touch-bar and menu icon images, sizes the buffer from the textblock setting, reads
     * the autoscroll settings and starts the worker; no text is open until openFile runs.
     */
    public TextReaderCanvas() {
        hasPointerEvents = hasPointerEvents();
        if (menuBarImage == null) {
            menuBarImage = BookReaderMidlet.loadImage("/ts-menubar.png");
        }
        layout = new Screen();
        setFullScreenMode(true);

        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
        // buffer size is set in 16-bit characters
        int bufSize = BookReaderMidlet.getInt("textblock", 0) << 1;
        // textblock counts 16-bit characters, so a value of 4000 gives 8000 bytes, which seekTo
        // splits into two 4000-byte halves.
        this.buffer = new byte[bufSize];
        // No screen mode yet; closeText sets mode 0 once a text is opened.
        mode = -1;
        autoScrollDelay = BookReaderMidlet.getInt("as_int", 10000);
        autoScrollMode = BookReaderMidlet.getInt("as_type", 0);
        // The worker starts at once and loops until worker is set to null, but acts only while the
        // canvas is shown.
        worker = new Thread(this);
        worker.start();
        suppressPaint = false;
    }

    /**
     * @return name of the opened text or null.
     */
    public final String openFile(String name) {
        String fileName;
        // name is a settings prefix: a stored prefix + "file" path marks a file text, which is
        // attached to FileStore; without it readChunk reads the text from jar resources.
        if ((fileName = BookReaderMidlet.getString(name + "file")) != null) {
            FileStore.attach(name, fileName);
        }
        // Per-text view state is reset so nothing carries over from the previous text.
        repeatKey = 0;
        resetIdleTimer();
        pageImage = null;
        menuLevel = 0;
        infoTimeout = 0;
        currentFile = name;
        layout.setFont(BookReaderMidlet.getInt(currentFile + "font", 0));
        lineBreakMode = BookReaderMidlet.getInt(currentFile + "eol", 10);
        // Length is the span between the stored from and to positions; e.g. from 1000 and to 51000
        // give 50000.
        totalLength = BookReaderMidlet.getInt(currentFile + "to", 0)
            - BookReaderMidlet.getInt(currentFile + "from", 0);

        // -1 makes seekTo load the whole buffer instead of reusing halves of the previous text.
        bufferStart = -1;
        position = 0;
        // No stored position means a first opening; seekTo then detects the encoding and line
        // breaks itself.
        boolean forceEncoding = BookReaderMidlet.getString(currentFile + "pos") == null;
        // Set before the seek so seekTo already rounds the position to an even byte for 16-bit
        // text.
        wideChars = "ucle".equals(BookReaderMidlet.getString(currentFile
            + "enc"));
        seekTo(BookReaderMidlet.getInt(currentFile + "pos", 0));
        // readChunk clears currentFile when a file read fails, so null here means the text could
        // not be read.
        if (currentFile == null) {
            BookReaderMidlet.setString("lasttext", null);
        } else {
            autoScrolling = false;
            nextAutoTime = 0;
            // Jar texts, and file texts opened before, take their stored encoding here; first-time
            // file texts got theirs during the seek.
            if ((fileName == null) || !forceEncoding) {
                setEncoding(BookReaderMidlet.getString(currentFile + "enc"));
            }
            BookReaderMidlet.setString("lasttext", currentFile);
            // Switches to text mode and lays out the page at the restored position.
            closeText();
            // -1 blocks scrollForward until the first paint records real line and page starts.
            nextPageStart = -1;
            nextLineStart = -1;
            backlightMode = BookReaderMidlet.getInt("backlight", 0);
            updateBacklight();
        }
        return currentFile;
    }

    /**
     * Swaps the bytes of each 16-bit character in the buffer.
     */
    private void swapBytes(int from, int length) {
        // length counts bytes and advances two at a time; e.g. from 0 and length 4 swap bytes 0-1
        // and 2-3. readChunk and setEncoding use this to keep 16-bit text little-endian.
        while (length > 0) {
            byte b = buffer[from];
            buffer[from] = buffer[from + 1];
            buffer[from + 1] = b;
            from += 2;
            length -= 2;
        }
    }

    private void setEncoding(String enc) {
        // The table is cleared first; only named 8-bit encodings load a new one.
        Screen.encodingTable = null;
        wideChars = false;
        // null selects the default 8-bit charset; the two 16-bit names need no table and set
        // wideChars.
        if ((enc == null) || "ucle".equals(enc) || "ucbe".equals(enc)) {
            wideChars = (enc != null);
        } else {
            // An unknown name leaves the table null, and the stored encoding becomes null, the
            // default.
            Screen.encodingTable = FileStore.loadEncoding(enc);
            if (Screen.encodingTable == null) {
                // unknown encoding - fall back to default
                enc = null;
            }
        }
        // Compares the new name with the one still stored, so it must run before the setString
        // below; e.g. ucle to ucbe or ucbe to null swaps every byte pair, ucle to null does not.
        if ("ucbe".equals(enc)
                != "ucbe".equals(BookReaderMidlet.getString(currentFile +
                "enc"))) {
            // byte order was changed, so swap buffer bytes
            swapBytes(0, buffer.length);
        }
        // 16-bit text calls changeFont(0, true) unless fontParams[0] is already 1, the font kind
        // that paint and drawMenu treat as native.
        if (wideChars) {
            if (layout.fontParams[0] != 1) {
                layout.changeFont(0, true);
            }
        }
        // The stored name also tells readChunk whether later reads need a byte swap.
        BookReaderMidlet.setString(currentFile + "enc", enc);
        layout.updateEncoding(true, wideChars);
    }

    /**
     * Asks for the password; numeric input while the stored password has only digits.
     */
    public final void showPasswordDialog() {
        // The input is numeric only while the stored password has no other character; e.g. "1234"
        // keeps PASSWORD|NUMERIC, "ab12" drops NUMERIC at the first letter.
        String last = BookReaderMidlet.getString("password");
        int constraints = TextField.PASSWORD | TextField.NUMERIC;
        for (int i = 0; i < last.length(); i++) {
            if ((last.charAt(i) < '0') || (last.charAt(i) > '9')) {
                constraints -= TextField.NUMERIC;
                break;
            }
        }
        // commandId -1 makes commandAction route the OK answer to checkPassword.
        TextBox passwordBox = newTextBox(Labels.passwordTitle, "",
            constraints, -1);
        // With Back removed, OK is the only way to leave the dialog.
        passwordBox.removeCommand(BookReaderMidlet.backCommand);
    }

    private boolean searchText(String lastSearch, boolean back) {
        // An empty key can never match, so the view stays where it is.
        if (lastSearch.length() == 0) {
            return false;
        }
        boolean caseSens;
        // 16-bit text is searched as raw little-endian bytes
        byte[] key;
        // Each character becomes its low byte then its high byte, matching the little-endian
        // buffer; case folding is skipped because the lowercase table works per byte.
        if (wideChars) {
            caseSens = true;
            key = new byte[lastSearch.length() * 2];
            for (int i = 0; i < lastSearch.length(); i++) {
                char c = lastSearch.charAt(i);
                key[i * 2] = (byte) (c & 0xff);
                key[i * 2 + 1] = (byte) (c >> 8 & 0xff);
            }
        } else {
            // Case sensitivity for 8-bit text comes from the search_casesens setting.
            caseSens = BookReaderMidlet.getString("search_casesens") != null;
            byte[] bytes = new byte[lastSearch.length() * 2];
            // bytes has room for the 16-bit fallback; a true return means some character has no
            // byte in the text's charset.
            if (encodeString(lastSearch, bytes, 0, true)) {
                // a character that the charset lacks is not in the text
                return false;
            }
            // Only the first length bytes hold the 8-bit encoding of the key.
            key = new byte[lastSearch.length()];
            System.arraycopy(bytes, 0, key, 0, key.length);
        }
        byte[] lowerCase = BookReaderMidlet.lowerCaseTable;
        // Key and text bytes are both folded through the same 256-entry table, so the match
        // ignores case for the charset's letters.
        if (!caseSens) {
            for (int i = 0; i < key.length; i++) {
                key[i] = lowerCase[0xff & key[i]];
            }
        }

        // search_from0 applies only to forward searches, and wrapping only when the search does
        // not start from zero, which already covers the whole text.
        boolean searchFromZero = !back && BookReaderMidlet.getString("search_from0") != null;
        boolean wrapAtEnd = !searchFromZero && BookReaderMidlet.getString("search_wrap") != null;

        int matched = 0;
        int searchPos;
        if (searchFromZero) {
            searchPos = 0;
        } else {
            searchPos = position;
        }
        // Starts one byte after searchPos, so repeating a search skips the match at the current
        // position.
        int ind = searchPos + 1;
        int end = totalLength;
        // Saved now because the seeks below move the furthest-read marker.
        int furthest = BookReaderMidlet.getInt(currentFile + "maxpos", 0);
        byte[] localBuf = this.buffer;
        int bufLen = 0;
        int bufPos = 0;
        while (true) {
            // On reaching the end the first time with wrapping on, the scan restarts at 0 and
            // stops at searchPos; at the second end, end differs from totalLength and the loop
            // stops.
            if (ind >= end) {
                if (!wrapAtEnd || (end != totalLength)) {
                    break;
                }
                matched = 0;
                ind = 0;
                end = searchPos;
            }
            // bufLen counts valid bytes from bufferStart, capped by the buffer size; e.g. an
            // 8000-byte buffer at bufferStart 48000 with totalLength 50000 gives 2000.
            if (bufPos >= bufLen) {
                // out of buffer - load the next part
                seekTo(ind);
                bufLen = totalLength - bufferStart;
                if (bufLen > localBuf.length) {
                    bufLen = localBuf.length;
                }
                bufPos = ind - bufferStart;
            }
            byte c = localBuf[bufPos];
            if (!caseSens) {
                c = lowerCase[0xff & c];
            }
            // A failed partial match restarts at 1 if this byte equals the first key byte; e.g.
            // key "ab" in "xaab": 'a' gives 1, the second 'a' fails but restarts at 1, and 'b'
            // completes at ind 3.
            if (c == key[matched]) {
                matched++;
                if (matched == key.length) {
                    break;
                }
            } else if (matched > 0) {
                matched = (c == key[0]) ? 1 : 0;
            }
            ind++;
            bufPos++;
        }
        // the parts read while searching were not read by the user
        BookReaderMidlet.setInt(currentFile + "maxpos", furthest);
        boolean found = false;
        // ind stops on the last matched byte, so ind - matched + 1 is the first one; 3 - 2 + 1 = 2
        // in the example above.
        if (matched == key.length) {
            searchPos = ind - matched + 1;
            found = true;
        } else {
            seekTo(searchPos);
        }
        // The final seek shows the match start, or the search origin if nothing matched; it comes
        // after maxpos was restored, so landing beyond maxpos still raises it, and for 16-bit text
        // an odd match is rounded down to even.
        seekTo(searchPos);
        return found;
    }

    /**
     * Checks the entered password; exits after the second wrong attempt.
     */
    private void checkPassword(TextBox passwordBox) {
        // A correct entry returns to the text, or to the main menu when no text is open.
        if (passwordBox.getString().equals(BookReaderMidlet.getString("password"))) {
            if (currentFile != null) {
                BookReaderMidlet.display.setCurrent(this);
            } else {
                BookReaderMidlet.instance.showMainMenu();
            }
        } else if (!Labels.wrongPasswordMessage.equals(passwordBox.getTitle())) {
            // The title doubles as the attempt counter: the first wrong entry changes it, and a
            // second wrong entry finds it changed and exits.
            passwordBox.setString("");
            passwordBox.setTitle(Labels.wrongPasswordMessage);
        } else {
            BookReaderMidlet.exit();
        }
    }

    private void saveBookmark(String capture) {
        int bk;
        // Finds the first unused index; e.g. with bm0 and bm1 stored the new one is bm2, holding
        // "position:capture", which loadBookmarkList and commandAction split at the first colon.
        for (bk = 0; BookReaderMidlet.getString(currentFile + "bm" + bk) != null; bk++) {
        }
        BookReaderMidlet.setString(currentFile + "bm" + bk,
            Integer.toString(position) + ":"
            + capture);
        // Returns to the text before the confirmation message is shown on it.
        BookReaderMidlet.display.setCurrent(this);
        showMessage(Labels.positionSavedMessage);
    }

    public final void commandAction(Command c, Displayable d) {
        boolean updateScreen = true;

        // Commands from screens that are no longer shown are ignored.
        if (!d.isShown()) {
            return;
        }

        // In the file browser list the browse command goes to the browser itself.
        if ((c == BookReaderMidlet.browseCommand) && (BookReaderMidlet.listType == 2)) {
            FileStore.browser.commandAction(c, d);
            return;
        }

        // A TextBox answer; commandState, set by newTextBox, tells which dialog it is.
        if (d instanceof TextBox) {
            String alert = null;
            TextBox editForm = (TextBox) d;
            String newText = editForm.getString();
            // Back on the "not found" search dialog returns to the search submenu; any other Back
            // falls through to the text view below.
            if (c != BookReaderMidlet.okCommand) {
                if (commandState == -7 && editForm.getTitle().equals(Labels.notFoundTitle)) {
                    updateScreen = false;
                    BookReaderMidlet.display.setCurrent(this);
                    openAt(3, 0);
                }
            } else if (commandState == -5) {
                // An empty entry keeps the old idle time.
                if (newText.length() > 0) {
                    BookReaderMidlet.setString("idle_time", newText);
                }
            } else if (commandState == -8) {
                if (newText.length() > 0) {
                    saveBookmark(newText);
                }
            } else if (commandState == -7) {
                // Command 31 builds a URL from the web_engine setting, replacing the first %s with
                // the entered text; e.g. "q=%s" with "cat" gives "q=cat". An exception's message
                // is shown in an alert.
                if (lastCommand == 31) {
                    try {
                        BookReaderMidlet.saveSettings(false);
                        String url = BookReaderMidlet.getString("web_engine");
                        int m = url.indexOf("%s");
                        if (m >= 0) {
                            url = url.substring(0, m) + newText + url.substring(m + 2);
                        }
                        BookReaderMidlet.instance.platformRequest(url);
                    } catch (Exception e) {
                        alert = e.getMessage();
                    }
                } else if (searchText(newText, false)) {
                    // Otherwise it is a text search: a hit remembers the text for repeated
                    // searches, a miss retitles the dialog and keeps it open.
                    BookReaderMidlet.setString("lastsearch", newText);
                } else {
                    editForm.setTitle(Labels.notFoundTitle);
                    updateScreen = false;
                }
            } else if (commandState == -1) {
                // checkPassword picks the next screen itself, so the view is not reset here.
                checkPassword(editForm);
                updateScreen = false;
            } else if (commandState == -9) {
                // 17 edits the text's label; other commands name the property to edit in their
                // editprop setting.
                if (lastCommand == 17) {
                    if (newText.length() != 0) {
                        BookReaderMidlet.setString(
                            currentFile + "label", newText);
                    }
                } else {
                    String key = BookReaderMidlet.getString(
                        "" + lastCommand
                        + ".editprop");
                    if (key != null) {
                        boolean mustMatch = false;
                        // A leading % marks a required value, which executeCommand also made
                        // numeric.
                        if ((key.length() > 0)
                                && (key.charAt(0) == '%')) {
                            key = key.substring(1);
                            mustMatch = true;
                        }
                        if (newText.length() == 0) {
                            newText = null;
                        }
                        // An empty required value is refused with an alert; an empty optional one
                        // removes the setting.
                        if (mustMatch && (newText == null)) {
                            alert = Labels.emptyValueMessage;
                        } else if (key.length() > 0) {
                            BookReaderMidlet.setString(key,
                                newText);
                        } else if ((lastCommand == 11)
                                || (lastCommand == 12)) {
                            // An empty property name means a position: 11 takes a percent 0..99,
                            // 12 a byte position 0..totalLength-1; e.g. 50 with totalLength 20000
                            // seeks 10000.
                            int pos;
                            if ((pos = Integer.parseInt(newText)) >= 0
                                    && (lastCommand != 11 || pos <= 99)
                                    && (lastCommand != 12 || pos < totalLength)) {
                                if (lastCommand == 11) {
                                    pos = pos * totalLength / 100;
                                }
                                seekTo(pos);
                            } else {
                                alert = Labels.invalidValueMessage;
                            }
                        }
                    }
                }
            }

            // With an alert the TextBox stays open behind it for another try.
            if (alert != null) {
                updateScreen = false;
                Alert a = new Alert(getMenuLabel(lastCommand), alert,
                    null, AlertType.WARNING);
                a.setTimeout(Alert.FOREVER);
                BookReaderMidlet.display.setCurrent(a);
            }
            // Returns to the text and lays it out again at the current position.
            if (updateScreen) {
                BookReaderMidlet.display.setCurrent(this);
                closeText();
            }
            return;
        }

        // Commands other than selection in the lists: Back and Exit.
        if ((c != List.SELECT_COMMAND) && (c != BookReaderMidlet.openCommand)
                && (c != BookReaderMidlet.selectCommand)) {
            if (c == BookReaderMidlet.backCommand) {
                // From lists other than the browser, Back returns to the text; in the browser it
                // does so only when a text is open.
                if (BookReaderMidlet.listType != 2) {
                    BookReaderMidlet.display.setCurrent(this);
                    return;
                }
                if (currentFile != null) {
                    BookReaderMidlet.display.setCurrent(this);
                    return;
                }
            } else if (c == BookReaderMidlet.exitCommand) {
                // Leaving from the history or browser list clears the last-text setting before
                // exiting.
                if (BookReaderMidlet.listType == 0 || BookReaderMidlet.listType == 2) {
                    BookReaderMidlet.setString("lasttext", null);
                }
                BookReaderMidlet.exit();
            }
            return;
        }

        String fileName = null;
        // List types: 0 history (command 15), 1 the list of command 14, 2 file browser, 3
        // bookmarks, 4 encodings.
        if (BookReaderMidlet.listType != 0
                && BookReaderMidlet.listType != 1
                && BookReaderMidlet.listType != 3) {
            if (BookReaderMidlet.listType == 2) {
                // selectFile gives the prefix of the chosen text without its trailing dot, or
                // null.
                fileName = FileStore.selectFile(c);
            } else if (BookReaderMidlet.listType == 4) {
                // encoding list: default, two byte orders, then named encodings
                int sel = BookReaderMidlet.list.getSelectedIndex();
                String encoding = null;
                if (sel == 1) {
                    encoding = "ucle";
                } else if (sel == 2) {
                    encoding = "ucbe";
                } else if (sel >= 3) {
                    encoding = FileStore.encodingForName(
                        BookReaderMidlet.list.getString(BookReaderMidlet.list.getSelectedIndex()));
                }
                setEncoding(encoding);
                BookReaderMidlet.display.setCurrent(this);
            }
        } else {
            // history, bookmarks
            fileName = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
            // History entries use the prefix "index.", so their file path sits under "index.file";
            // without caching, a vanished file makes the selection do nothing.
            if (!Config.caching) {
                if (BookReaderMidlet.listType == 0) {
                    String name = BookReaderMidlet.getString(fileName
                        + ".file");
                    if ((name != null)
                            && !FileStore.exists(name)) {
                        fileName = null;
                    }
                }
            }
        }
        if (fileName != null) {
            // In removal mode (command 23) selecting deletes the bookmark, and the list stays open
            // while entries remain.
            if ((BookReaderMidlet.listType == 3)
                    && (BookReaderMidlet.listAction == 1)) {
                // user removes bookmarks
                removeBookmark();
                if (BookReaderMidlet.list.size() == 0) {
                    BookReaderMidlet.display.setCurrent(this);
                }
            } else {
                if ((BookReaderMidlet.listType != 0) &&
                        (BookReaderMidlet.listType != 2)) {
                    // Types 1 and 3 read "position:text" under prefix + index or prefix + "bm" +
                    // index and jump to the position.
                    if ((BookReaderMidlet.listType == 1) ||
                            (BookReaderMidlet.listType == 3)) {
                        if (BookReaderMidlet.listType == 3) {
                            fileName = "bm" + fileName;
                        }
                        String s = BookReaderMidlet.getString(currentFile
                            + fileName);
                        int ind = s.indexOf(":");
                        seekTo(Integer.parseInt(s.substring(0, ind)));
                    }
                } else if (!(fileName + ".").equals(currentFile)) {
                    // History and browser entries open the text unless it is the one already open.
                    openFile(fileName + ".");
                }
                BookReaderMidlet.display.setCurrent(this);
            }
        }
    }

    private void removeBookmark() {
        // Shifts later bookmarks down one index so the numbering stays gapless; e.g. removing bm0
        // of three copies bm1 to bm0 and bm2 to bm1, then clears bm2 and drops the last list row.
        int index = BookReaderMidlet.list.getSelectedIndex(), selected = index;
        if (index > -1) {
            for (; index + 1 < BookReaderMidlet.list.size(); index++) {
                BookReaderMidlet.setString(currentFile + "bm" + index,
                    BookReaderMidlet.getString(currentFile + "bm"
                    + (index + 1)));
                BookReaderMidlet.list.set(index, BookReaderMidlet.list.getString(index + 1),
                    BookReaderMidlet.list.getImage(index + 1));
            }
            BookReaderMidlet.setString(currentFile + "bm" + index, null);
            BookReaderMidlet.list.delete(BookReaderMidlet.list.size() - 1);
            // Keeps the selection on a valid row after deletion; -1 means the list is now empty.
            if (selected >= BookReaderMidlet.list.size()) {
                selected = BookReaderMidlet.list.size() - 1;
            }
            if (selected >= 0) {
                BookReaderMidlet.list.setSelectedIndex(selected, true);
            }
        }
    }

    private int percentRead() {
        // nextPageStart -1 means the last page is on screen, which counts as 100; e.g. 5000 of
        // 20000 gives 25, and values above 100 are capped.
        int perc = (nextPageStart <= 0) ? 100 : ((nextPageStart * 100) / totalLength);
        if (perc > 100) {
            perc = 100;
        }
        return perc;
    }

    /**
     * Expands the info bar template: 'A' is dropped unless autoscrolling,
     * percent is inserted before '%', 't' is replaced with the time.
     */
    private String expandInfo(String infoLine) {
        // A null template falls back to the infobar setting; paint passes "" for the info screen,
        // which skips the setting.
        if (infoLine == null) {
            infoLine = BookReaderMidlet.getString("infobar");
        }
        if (infoLine == null) {
            return currentTime();
        }
        int pos;

        // Only the first A is removed; while autoscrolling it stays in the line.
        if (!autoScrolling && ((pos = infoLine.indexOf('A')) != -1)) {
            infoLine = infoLine.substring(0, pos) + infoLine.substring(pos + 1);
        }

        // The percent goes before the % sign, so "%" becomes "37%".
        if ((pos = infoLine.indexOf('%')) != -1) {
            infoLine = infoLine.substring(0, pos) + percentRead()
                + infoLine.substring(pos);
        }
        // Only the first t is replaced, e.g. "t %" gives "21:07 37%"; a t inside a word is
        // replaced as well.
        if ((pos = infoLine.indexOf('t')) != -1) {
            infoLine = infoLine.substring(0, pos) + currentTime() + infoLine.substring(pos + 1);
        }
        return infoLine;
    }

    private static String currentTime() {
        StringBuffer buf = new StringBuffer();
        Calendar cal = Calendar.getInstance();

        int compensate;
        // timecomp is a millisecond offset added to the device clock.
        if ((compensate = BookReaderMidlet.getInt("timecomp", 0)) != 0) {
            cal.setTime(new Date(cal.getTime().getTime() + compensate));
        }
        int v;
        // With ampm, hours 13-23 become 1-11 while 12 and 0 are kept; e.g. 21:07 shows as 09:07.
        if ((v = cal.get(Calendar.HOUR_OF_DAY)) > 12 && BookReaderMidlet.getString("ampm") != null) {
            v -= 12;
        }
        if (v < 10) {
            buf.append('0');
        }
        buf.append(v).append(':');
        if ((v = cal.get(Calendar.MINUTE)) < 10) {
            buf.append('0');
        }
        buf.append(v);
        return buf.toString();
    }

    private int readChunk(int fileOffset, int bufferOffset, final int size) {
        // New bytes invalidate the smooth-scroll page image, so paint rebuilds it.
        pageImage = null;
        int count;
        String name;
        if ((name = BookReaderMidlet.getString(currentFile
            + "file")) != null) {

            // FileStore.read gives the number of bytes read, or -1 on failure.
            count = FileStore.read(name, buffer, fileOffset, bufferOffset, size);
            // A failed read closes the text and opens the file browser; callers get -1 with
            // currentFile null.
            if (count == -1) {
                currentFile = null;
                FileStore.browse(null);
                return -1;
            }

            // Swaps by the requested size, so big-endian files end up little-endian in the buffer.
            if ("ucbe".equals(BookReaderMidlet.getString(currentFile
                + "enc"))) {
                swapBytes(bufferOffset, size);
            }
        } else {
            // texts in the jar are split into parts of half buffer size
            try {
                // Jar text parts are resources named prefix + number, each half a buffer long;
                // e.g. with an 8000-byte buffer, offset 8000 reads part 2.
                int hsize = buffer.length >> 1;
                int fileNo = fileOffset / hsize;
                InputStream is =
                    this.getClass().getResourceAsStream("/" + currentFile
                    + fileNo);
                count = is.read(buffer, bufferOffset, hsize);

                // A full-buffer read takes the next part into the second half, but only if the
                // first part filled its half.
                if ((size > hsize) && (count == hsize)) {
                    is.close();
                    is = this.getClass().getResourceAsStream("/"
                        + currentFile + (fileNo + 1));
                    count += is.read(buffer, bufferOffset + hsize, hsize);
                }

                is.close();
            } catch (Exception e) {
                // A missing part (null stream) or a read error counts as zero bytes read.
                count = 0;
            }
        }
        return count;
    }

    /**
     * Moves to the given text position, reloading buffer halves when needed.
     */
    private synchronized void seekTo(int target) {
        // Clamps to 0..totalLength-1 and, for 16-bit text, to an even byte so characters stay
        // aligned.
        if (target < 0) {
            target = 0;
        } else if (target >= totalLength) {
            target = totalLength - 1;
        }

        if (wideChars && (target % 2 == 1)) {
            target--;
        }

        boolean replaceStream = false;
        // The direction decides which half is kept when the buffer is reloaded.
        boolean pageForward = target > position;
        // A target before the buffer always reloads; one ahead reloads only when the text end is
        // not yet buffered and fewer than 2000 bytes remain after it, e.g. buffer 8000,
        // bufferStart 0, target 6500 leaves 1500 and reloads.
        if (bufferStart >= 0) {
            if (target < bufferStart) {
                replaceStream = true;
            } else {
                int offset = target - bufferStart;
                if (offset + (totalLength - target) > buffer.length) {
                    replaceStream = buffer.length - offset < 2000;
                }
            }
        }

        int appendOffset = 0, appendLength = 0;
        position = target;
        // suppressPaint with serviceRepaints puts the wait image on screen before the blocking
        // read starts.
        if ((bufferStart < 0) || replaceStream) {
            suppressPaint = true;
            repaint();
            serviceRepaints();
            int half = buffer.length >> 1;
            // Reloads align to half-buffer boundaries; e.g. half 4000 and position 6500 give
            // bstart 4000.
            int bstart = position - (position % half);

            // Moving one half forward copies the second half to the front and reads only the new
            // second half; e.g. bufferStart 0 to 4000 reads text 8000-11999 into bytes 4000-7999.
            // Moving back mirrors this into the first half.
            if ((bufferStart >= 0)
                    && ((pageForward ? (bstart - bufferStart) : (bufferStart -
                        bstart)) <= half)) {
                // keep the adjacent half, load the other one
                System.arraycopy(buffer, pageForward ? half : 0, buffer,
                    pageForward ? 0 : half, half);
                readChunk(bstart + (pageForward ? half : 0),
                    (pageForward ? half : 0), half);
                // appendOffset and appendLength mark the freshly read bytes, the only ones
                // character replacement may touch.
                appendOffset = (pageForward ? half : 0);
                appendLength = half;
            } else {
                readChunk(bstart, 0, half << 1);
                appendOffset = 0;
                appendLength = half << 1;
            }
            // From here buffer[0] holds text position bstart.
            bufferStart = bstart;
            suppressPaint = false;
        }

        // Work on the start of the text, done only right after that block was loaded.
        if (appendLength > 0 && bufferStart == 0) {
            byte[] localBuf = buffer;
            // Runs once per text: writing pos makes this test fail on later loads.
            if (position == 0 && BookReaderMidlet.getString(currentFile + "pos") == null) {
                // first opening: detect encoding by BOM and line break style
                BookReaderMidlet.setInt(currentFile + "pos", 0);
                String file;
                if ((file = BookReaderMidlet.getString(currentFile + "file")) != null) {
                    String enc;
                    // UTF-16 byte order marks: FF FE means little-endian, FE FF big-endian;
                    // otherwise the defenc setting applies.
                    if ((localBuf[0] == -1) && (localBuf[1] == -2)) {
                        enc = "ucle";
                    } else if ((localBuf[1] == -1) && (localBuf[0] == -2)) {
                        enc = "ucbe";
                    } else {
                        enc = null;
                    }
                    if (enc == null) {
                        enc = BookReaderMidlet.getString("defenc");
                    }

                    // May swap the buffer when the detected byte order differs from the stored
                    // one.
                    setEncoding(enc);

                    // Scans for the line-break style: the first LF keeps the current mode, two CRs
                    // before any LF switch to CR mode; e.g. "a\r\rb" gives 13 and "a\r\nb" keeps
                    // 10.
                    int prev = 0;
                    boolean sawCarriageReturn = false;
                    int last = localBuf.length - 2;
                    for (int i = 0; i < last; i++) {
                        // For 16-bit text the low byte is kept at even indexes and examined at the
                        // next odd index only if the high byte is zero.
                        if (wideChars && (i % 2 != 0)) {
                            if (localBuf[i] != 0) {
                                continue;
                            }
                        } else {
                            prev = 0xff & localBuf[i];
                            if (wideChars) {
                                continue;
                            }
                        }
                        if (prev == 0x0a) {
                            break;
                        }
                        if (prev == 0x0d) {
                            if (sawCarriageReturn) {
                                // 0x0d 0x0d
                                lineBreakMode = 0x0d;
                                BookReaderMidlet.setInt(
                                    currentFile + "eol",
                                    lineBreakMode);
                                break;
                            }
                            sawCarriageReturn = true;
                        }
                    }
                }
            }
            // The mark is overwritten with zero bytes on every load of the first block, since each
            // reload brings it back.
            if (((localBuf[0] == -1) && (localBuf[1] == -2))
                    || ((localBuf[0] == -2) && (localBuf[1] == -1))) {
                // hide the byte order mark
                localBuf[0] = localBuf[1] = 0;
            }
        }
        // Only narrow file texts with fs_charreplace, and only the new bytes, so no byte is
        // replaced twice.
        if (appendLength > 0 && !wideChars && (BookReaderMidlet.getString(currentFile
                + "file") != null)
                && (BookReaderMidlet.getString("fs_charreplace") != null)) {
            FileStore.replaceChars(buffer, appendOffset, appendLength);
        }
        // The layout gets the buffer offset of position and the remaining text length counted from
        // bufferStart.
        layout.setText(buffer, position - bufferStart, totalLength
            - bufferStart, true, wideChars, lineBreakMode);
        // maxpos tracks the furthest position reached; command 13 jumps back to it.
        if (position > BookReaderMidlet.getInt(currentFile
            + "maxpos", 0)) {
            BookReaderMidlet.setInt(currentFile + "maxpos", position);
        }
    }

    public final void paint(Graphics g) {
        // The paint duration is stored per drawing path for the info screen.
        long time = System.currentTimeMillis();
        String key = "pt_normal";

        // Screen metrics are refreshed at the start of each paint, before any size below is used.
        Screen.attach(this);
        Screen.updateMetrics();
        if (currentFile == null) {
            g.drawString("(c) Example Author", Screen.screenWidth >> 1, Screen.screenHeight >> 1,
                Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        // During blocking loads only the wait image is drawn.
        if (suppressPaint && (BookReaderMidlet.waitImage != null)) {
            g.drawImage(BookReaderMidlet.waitImage, Screen.screenWidth >> 1, Screen.screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        // While the keylock knob is dragged only the slider is redrawn, with the translation reset
        // first.
        if (hasPointerEvents && (mode == 3) && (menuType == 2) && dragging) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            drawKeylockSlider(g);
            return;
        }
        char[] chars = null;
        String infoLine = null;
        // 0 - right bar, 1 - bottom bar, 2 - info line, 3 - none
        int infoBar = 3;
        // The info screen gets an info line built from an empty template, so only the progress bar
        // shows there.
        if ((mode == 3) && (menuType == 1)) {
            infoLine = "";
            infoBar = 2;
        } else if (infoTimeout != 0) {
            infoBar = 2;
            // Native fonts take the message characters as they are; otherwise they become
            // default-charset byte values, or stay 16-bit characters if any is missing from the
            // charset.
            if (layout.fontParams[0] == 1) {
                chars = infoMessage.toCharArray();
            } else {
                byte[] bytes = new byte[infoMessage.length() * 2];
                boolean wide = encodeString(infoMessage, bytes, 0, false);
                chars = new char[infoMessage.length()];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = wide ? infoMessage.charAt(i) : (char) (0xff & bytes[i]);
                }
            }
            // In the menu a message is drawn alone in a box at the bottom, leaving the menu as
            // painted; scrollPending forces the full repaint instead.
            if (!scrollPending && (mode == 2)) {
                layout.drawBox(g, chars, 0, chars.length, 0, Screen.height
                    - layout.lineHeight - 3, Screen.width, layout.lineHeight + 3,
                    13);
                return;
            }
        } else if (mode == 2) {
            infoBar = 3;
        } else if (mode == 0 && (showBar || (BookReaderMidlet.getString("sb_hide") == null))) {
            // In text mode the status bar shows unless sb_hide is set, or while showBar is on;
            // sbpos picks its place.
            infoBar = BookReaderMidlet.getInt("sbpos", 0);
        }
        int sh = layout.lineHeight;
        viewWidth = Screen.width;
        viewHeight = Screen.height;
        // Side and bottom bars take 3 pixels; the info line takes a text line, or 6 pixels when
        // the infobar template is "-", which leaves only the progress bar.
        if (infoBar == 0) {
            viewWidth -= 3;
        } else if (infoBar == 1) {
            viewHeight -= 3;
        } else if (infoBar == 2) {
            if (infoLine == null && "-".equals(BookReaderMidlet.getString("infobar"))) {
                sh = 6;
            }
            viewHeight -= sh;
        }
        // Smooth autoscroll covers the whole area from its page image, so the background fill is
        // skipped.
        boolean drawAll = !(mode == 0 && autoScrolling && autoScrollMode == 2);

        // A ticker repaint draws only a red line on the right edge, growing with the elapsed part
        // of the step; e.g. 2500 of 10000 ms on 320 pixels gives 80 pixels.
        if (autoScrolling && tickerVisible
                && (autoScrollMode == 1)) {
            tickerVisible = false;

            long currentTime = System.currentTimeMillis();
            if ((currentTime > autoStartTime) &&
                    (currentTime < nextAutoTime)) {
                // progress of the current autoscroll step
                g.setColor(0xff0000);
                g.drawLine(Screen.screenWidth - 1, 0, Screen.screenWidth - 1, (int) ((Screen.screenHeight
                    * (currentTime - autoStartTime))
                    / (nextAutoTime - autoStartTime)));
                return;
            }
        }
        if (drawAll) {
            g.setColor(layout.backgroundColor);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        g.setColor(layout.textColor);
        g.setClip(Screen.originX, Screen.originY, Screen.clipWidth, Screen.clipHeight);
        if (mode == 2) {
            drawMenu(g);
        } else if (mode == 0 && autoScrolling && autoScrollMode == 2) {
            // Smooth scrolling: the page is drawn once into pageImage and then shifted one pixel
            // per paint; once the shift reaches lineHeight-1 the text advances a line and the
            // image is rebuilt.
            if (pageImage == null) {
                pageImage = Image.createImage(Screen.screenWidth, Screen.screenHeight);
                scrollOffset = -1;
            } else if (scrollOffset == layout.lineHeight - 1) {
                scrollForward(false);
                scrollOffset = -1;
            }
            key = "pt_smooth_1";
            Graphics pg = pageImage.getGraphics();

            if (scrollOffset == -1) {
                pg.setColor(layout.backgroundColor);
                pg.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                pg.setColor(layout.textColor);
                drawPage(pg, false);
                key = "pt_smooth_buf";
            }

            // The first paint after a rebuild shows the image unshifted, at offset 0.
            scrollOffset++;

            g.setColor(layout.backgroundColor);
            // Orientation 0 shifts the image up and clears the uncovered strip below it;
            // orientations 1 and 2 shift it along x instead.
            if (Screen.orientation == 0) {
                g.drawImage(pageImage, Screen.originX, Screen.originY - scrollOffset,
                    Graphics.TOP | Graphics.LEFT);
                if (scrollOffset > 0) {
                    g.fillRect(Screen.originX, Screen.originY - scrollOffset + viewHeight,
                        Screen.width, scrollOffset);
                }
            } else if (Screen.orientation == 1) {
                g.drawImage(pageImage, Screen.screenWidth + scrollOffset, Screen.originY,
                    Graphics.TOP | Graphics.RIGHT);
                if (scrollOffset > 0) {
                    g.fillRect(Screen.screenWidth - Screen.insetRight - viewHeight, Screen.originY,
                        scrollOffset, Screen.width);
                }
            } else if (Screen.orientation == 2) {
                g.drawImage(pageImage, Screen.originX - scrollOffset, Screen.originY,
                    Graphics.TOP | Graphics.LEFT);
                if (scrollOffset > 0) {
                    g.fillRect(Screen.originX + viewHeight - scrollOffset, Screen.originY,
                        scrollOffset, Screen.width);
                }
            }
            g.setColor(layout.textColor);
            g.translate(Screen.originX, Screen.originY);
            // drawPage in smooth mode draws only the lines entering below the full lines of the
            // image.
            drawPage(g, true);
        } else {
            g.translate(Screen.originX, Screen.originY);
            drawPage(g, false);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        Screen.restoreColor(g);
        // Touch overlays: the slider for keylock, the grid or zone labels for menu types 3 and 4,
        // and only the close hint for type 0.
        if (hasPointerEvents && (mode == 3)) {
            if ((menuType != 3) && (menuType != 0) && (menuType != 4)) {
                if (menuType == 2) {
                    drawKeylockSlider(g);
                }
            } else {
                drawOverlay(g);
            }
        }

        int pos = this.position, total = this.totalLength;

        // The side bar's height is proportional to the position; e.g. 5000 of 20000 on 320 pixels
        // is 80.
        if (infoBar == 0) {
            Screen.fillArea(g, Screen.width - 2, 0, 1, Screen.height
                * pos / total, 8);
        } else if (infoBar == 1) {
            Screen.fillArea(g, 0, Screen.height - 2, Screen.width * pos / total,
                1, 8);
        } else if (infoBar == 2) {
            int leftLengthPixels, rightLengthPixels = 0;
            int pieceEnd;
            // A message fills the info line; otherwise the expanded template is split at the first
            // '-' into a left part and a right-aligned part.
            if (infoTimeout != 0) {
                pieceEnd = chars.length;
            } else {
                // text after '-' is aligned to the right
                String customLine = expandInfo(infoLine);
                chars = customLine.toCharArray();
                if ((pieceEnd = customLine.indexOf('-')) == -1) {
                    pieceEnd = chars.length;
                } else {
                    rightLengthPixels = layout.charsWidth(chars, pieceEnd + 1,
                        chars.length - 1 - pieceEnd);
                }
            }

            if ((leftLengthPixels = layout.charsWidth(chars, 0, pieceEnd)) > 0) {
                layout.drawChars(g, chars, 0, pieceEnd, 0, viewHeight);
            }
            if (rightLengthPixels > 0) {
                layout.drawChars(g, chars, pieceEnd + 1,
                    chars.length - 1 - pieceEnd, Screen.width
                    - rightLengthPixels, viewHeight);
            }
            // The progress bar fills the space between the two parts, each widened by a one-pixel
            // gap.
            if ((infoTimeout == 0) || (mode != 2)) {
                // progress bar between the left and right parts
                Screen.restoreColor(g);
                if (leftLengthPixels > 0) {
                    leftLengthPixels++;
                }
                if (rightLengthPixels > 0) {
                    rightLengthPixels++;
                }
                int barWidth = Screen.width - leftLengthPixels - rightLengthPixels
                    - 1;
                int barY = Screen.height - sh;
                g.setColor(layout.textColor);
                // At the end of the text (nextPageStart -1) the bar shows full.
                Screen.drawProgress(g, leftLengthPixels, barY + (sh - 6) / 2,
                    barWidth, 6, (nextPageStart >= 0) ? pos : total,
                    total);
            }
        }

        // Only text-mode paints are timed, under the key chosen by the drawing path.
        if (mode == 0) {
            // paint duration, shown in the info screen
            BookReaderMidlet.setString(key, "" + (System.currentTimeMillis() -
                time));
        }
    }

    public final void run() {
        // Delay in ms before a held scroll key starts repeating.
        int holdDelay = BookReaderMidlet.getInt("contscroll_start", 500);
        while (worker != null) {
            // Default tick; smooth autoscroll shortens it to the per-pixel step below.
            long waitTime = 300;

            // All work is skipped while another screen is shown, but ticks still count.
            if (isShown()) {

                long time = System.currentTimeMillis();
                if (mode == 3 && menuType == 2) {
                    // keylock screen: refresh the clock
                    if ((time - lastActivityTime) > 3000) {
                        // lastActivityTime serves as the 3-second refresh timer here; a tap also
                        // resets it.
                        lastActivityTime = time;
                        openText(buildStatusText(), 2, false);
                        repaint();
                    }
                } else if (mode == 0) {
                    String idleAction;
                    // idle_time is in minutes; e.g. 5 means 300000 ms without activity. "exit"
                    // ends the program, an empty value drops the backlight to key-press mode.
                    if ((idleAction = BookReaderMidlet.getString("idle_action")) != null
                            && (time - lastActivityTime > (BookReaderMidlet.getInt("idle_time", 30) * 60000))) {
                        if ("exit".equals(idleAction)) {
                            BookReaderMidlet.exit();
                        } else if ("".equals(idleAction)) {
                            backlightMode = 1;
                            updateBacklight();
                        }
                    }
                    // showMessage sets infoTimeout two ticks ahead, so the message clears on the
                    // third tick after it.
                    if (infoTimeout > 0 && infoTimeout < tickCount) {
                        infoTimeout = 0;
                        repaint();
                    }
                    // Continuous scrolling repeats each tick once the key has been held for
                    // holdDelay.
                    if (!autoScrolling && repeatKey != 0) {
                        if ((lastActivityTime + holdDelay) < time) {
                            // continuous scrolling while a key is held
                            scrollByKey(repeatKey);
                            repaint();
                        }
                    } else if (autoScrolling) {
                        // Within the step only the ticker is refreshed; smooth mode needs a
                        // repaint every tick, so it always takes the else branch.
                        if (time <= nextAutoTime && autoScrollMode != 2) {
                            if ((autoScrollMode == 1) && BookReaderMidlet.getString("as_ticker") != null) {
                                tickerVisible = true;
                                repaint();
                                serviceRepaints();
                            }
                        } else {
                            // Step length: the page delay in mode 1, per line otherwise, per pixel
                            // in smooth mode; e.g. 10000 ms, a 300-pixel view and 20-pixel lines
                            // give 666 ms per line and 33 ms per pixel.
                            int lines = viewHeight / layout.lineHeight;
                            autoStartTime = time;
                            nextAutoTime = (autoScrollMode == 1) ?
                                autoScrollDelay : (autoScrollDelay / lines);

                            if (autoScrollMode == 2) {
                                nextAutoTime /= layout.lineHeight;
                                waitTime = nextAutoTime;
                            }
                            nextAutoTime += time;

                            // Smooth mode moves inside paint via scrollOffset, so the worker only
                            // repaints.
                            if (autoScrollMode != 2) {
                                scrollForward(autoScrollMode == 1);
                            }
                            // The always-on backlight's 60-second flash is renewed on each step.
                            if (backlightMode == 2) {
                                updateBacklight();
                            }

                            repaint();
                        }
                    }
                }
            }
            try {
                Thread.sleep(waitTime);
            } catch (Exception e) {
            }

            ++tickCount;
        }
    }

    private TextBox newTextBox(String title, String text, int constraints,
            int commandId) {
        // A null value prefills numeric fields with 0 and others with nothing.
        if (text == null) {
            text = ((constraints & TextField.NUMERIC) != 0) ? "0" : "";
        }
        // Entries are limited to 50 characters.
        TextBox editForm = new TextBox(title, text, 50, constraints);

        editForm.addCommand(BookReaderMidlet.okCommand);
        editForm.addCommand(BookReaderMidlet.backCommand);
        editForm.setCommandListener(this);
        // Remembered for commandAction, which dispatches the answer on it.
        commandState = commandId;
        BookReaderMidlet.display.setCurrent(editForm);
        return editForm;
    }

    private void updateBacklight() {
        // Mode 0 leaves the backlight alone; mode 2 requests a 60-second flash, mode 1 a
        // zero-length one.
        if (backlightMode != 0) {
            setBacklight(backlightMode == 2);
        }
    }

    private static void setBacklight(boolean on) {
        BookReaderMidlet.display.flashBacklight(on ? 60000 : 0);
    }

    public static void vibrate() {
        int ms;
        // viblen is the vibration length in ms; 0 or less disables it.
        if ((ms = BookReaderMidlet.getInt("viblen", 0)) <= 0) {
            return;
        }
        BookReaderMidlet.display.vibrate(ms);
    }

    /**
     * Draws the 3x3 touch grid or the touch zone actions, with the hint line at the bottom.
     */
    private void drawOverlay(Graphics g) {
        g.setColor(layout.textColor);

        // Assignment screen: dotted lines split the area into the 3x3 zones a tap chooses; the
        // vertical lines stop above the hint line.
        if (menuType == 3) {
            g.setStrokeStyle(Graphics.DOTTED);

            for (int i = 0; i < 2; i++) {
                Screen.fillArea(g, 0, (i + 1) * Screen.height / 3, Screen.width, 1, 8);
            }

            for (int i = 0; i < 2; i++) {
                Screen.fillArea(g, (i + 1) * Screen.width / 3, 0, 1, Screen.height - layout.lineHeight - 2,
                    8);
            }

            g.setStrokeStyle(Graphics.SOLID);

        } else if (menuType == 4) {

            // Zone map: i is the column and j the row, matching the tz<col>.<row> settings; the
            // bottom row is shortened to leave room for the hint line.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    char[] label = null;
                    String prop = BookReaderMidlet.getString("tz" + i + "." + j);
                    if (prop != null) {
                        label = localizeAction(prop).toCharArray();
                    }
                    layout.drawBox(g,
                        label, 0, label == null ? 0 : label.length,
                        Screen.width / 3 * i,
                        Screen.height / 3 * j,
                        Screen.width / 3 - 1,
                        Screen.height / 3 - (j < 2 ? 1 : layout.lineHeight + 3),
                        13);
                    Screen.restoreColor(g);
                }
            }
        }

        // The close hint is drawn in every overlay variant.
        layout.drawBox(g, Labels.tapToCloseText.toCharArray(),
            0, Labels.tapToCloseText.length(), 0, Screen.height - layout.lineHeight - 3,
            Screen.width, layout.lineHeight + 3,
            13);
    }

    /**
     * Draws the keylock slider.
     */
    private void drawKeylockSlider(Graphics g) {

        // The frame is 80% of the width and a fifth of the height, centered, with the bottom gap
        // equal to the side gap; e.g. 240x320 gives 192x64 at (24, 232).
        int w = Screen.width * 8 / 10, h = Screen.height / 5;

        int x = (Screen.width - w) / 2, y = Screen.height - h - x;

        // The inner rectangle is saved for hit-testing; the knob is a square as tall as it.
        popupX = x + 2;
        popupY = y + 2;
        popupWidth = w - 4;
        popupHeight = h - 4;

        // frame
        g.setColor(0);
        Screen.fillArea(g, x, y, w, h, 2);
        // shadow
        g.setColor(0xc0c0c0);
        Screen.fillArea(g, x + w - 1, y + 1, 1, h - 2, 8);
        Screen.fillArea(g, x + 1, y + h - 1, w - 2, 1, 8);
        // track
        g.setColor(0x808080);
        Screen.fillArea(g, x + 1, y + 1, w - 2, h - 2, 1);
        // A cancelled drag hides the knob; dragging shows it white at dragOffset, a finished drag
        // green at the far end, and otherwise it sits light grey at the start.
        if (dragState != 3) {
            int c = 0xD0D0D0;
            int deltaX = 0;
            if (dragState == 1) {
                deltaX = dragOffset;
                c = 0xffffff;
            } else if (dragState == 2) {
                deltaX = w - h - 1;
                c = 0x00ff00;
            }
            g.setColor(c);
            Screen.fillArea(g, x + 2 + deltaX, y + 2, h - 4, h - 4, 1);
        }
    }

    public final void pointerPressed(int x, int y) {
        // mapPointer leaves UI coordinates in Screen.pointer, made relative by subtracting the
        // offsets.
        Screen.mapPointer(x, y, false);
        handlePointerTap(Screen.pointer[0] - Screen.offsetX,
            Screen.pointer[1] - Screen.offsetY);
    }

    public final void pointerDragged(int x, int y) {
        Screen.mapPointer(x, y, false);
        int uiX = Screen.pointer[0] - Screen.offsetX,
            uiY = Screen.pointer[1] - Screen.offsetY;
        // Only the keylock knob reacts to drags; after a cancel, moves are ignored until release.
        if ((mode == 3) && (menuType == 2) && dragging) {
            if (dragState == 3) {
                return;
            }
            if ((uiX >= popupX) && (uiX < popupX + popupWidth) &&
                    (uiY >= popupY) && (uiY < popupY + popupHeight)) {
                // The offset keeps the grab point under the pointer and is clamped so the knob
                // stays inside; e.g. a 188-wide track and 60-pixel knob allow 0..128, and 128
                // counts as the end.
                dragOffset = (uiX - popupX) - dragStart;
                if (dragOffset < 0) {
                    dragOffset = 0;
                } else if (dragOffset + popupHeight > popupWidth) {
                    dragOffset = popupWidth - popupHeight;
                }
                dragState = dragOffset < (popupWidth - popupHeight) ? 1 : 2;
            } else {
                // pointer left the slider - cancel
                dragState = 3;
            }
            repaint();
        }
    }

    private void handlePointerTap(int uiX, int uiY) {
        // Any tap counts as activity for idle and autoscroll timing.
        resetIdleTimer();
        if ((mode == 3) && (menuType == 2)) {
            // A drag starts only on the knob square at the left end of the track.
            if (!dragging
                    && (uiX >= popupX && uiX < popupX + popupHeight)
                    && (uiY >= popupY && uiY < popupY + popupHeight)) {
                dragOffset = 0;
                dragStart = uiX - popupX;
                dragging = true;
                dragState = 1;
                repaint();
            }
            return;
        }
        // Outside the keylock screen no drag can be in progress.
        dragging = false;

        if (mode == 2) {
            if (uiY >= 0) {
                int eventKey = -2;
                // A row counts only if fully visible and an item exists there; a tap in the icon
                // column sends 13, which does not close the menu by itself, and a tap on the text
                // sends 12.
                if (uiY < menuAreaHeight) {
                    int row = uiY / menuRowHeight;
                    if ((row < (menuAreaHeight / menuRowHeight))
                            && (row + menuScroll) < submenuTable[menuLevel * 3 + 2]) {
                        menuSelection = row + menuScroll;
                        if (uiX < iconColumnWidth) {
                            eventKey = 13;
                        } else {
                            eventKey = 12;
                        }
                    }
                } else if ((uiX > 0) && (uiX < Screen.width)) {
                    // menu bar button
                    int button = uiX / (Screen.width / menuBarButtons);
                    // Each button index selects one code from the constant string; 255 closes the
                    // menu, 254 opens the top menu, and the rest go to handleMenuKey.
                    if ((button >= 0) && (button < "\17\16\20\14\376\377".length())) {
                        eventKey = "\17\16\20\14\376\377".charAt(button);
                    } else {
                        eventKey = 255;
                    }
                }
                if (eventKey == 255) {
                    closeText();
                } else if (eventKey == 254) {
                    openAt(0, 0);
                } else {
                    handleMenuKey(eventKey);
                    repaint();
                }
                return;
            }
        } else if (mode == 3) {
            // Zone maps and key code screens close on any tap.
            if ((menuType == 0) || (menuType == 4)) {
                closeText();
                return;
            }
            if (menuType == 3) {
                // assign the pending verb to the touched zone
                if (uiY < Screen.height - layout.lineHeight - 3) {
                    if (uiX < 0) {
                        uiX = 0;
                    }
                    if (uiY < 0) {
                        uiY = 0;
                    }
                    // Columns and rows are thirds of the screen; e.g. on 240x320 a tap at (200,
                    // 50) chooses zone tz2.0.
                    int col = uiX / (Screen.width / 3);
                    int row = uiY / (Screen.height / 3);
                    showMessage(Labels.keyAssignedMessage);
                    storeKeyBinding("tz" + col + "." + row, pendingVerb);
                }
                closeText();
                return;
            }
        } else if (mode == 0) {
            if (uiX < 0) {
                uiX = 0;
            }
            if (uiY < 0) {
                uiY = 0;
            }
            // The same thirds select the zone action in text mode; taps on unbound zones do
            // nothing.
            uiX = uiX / (Screen.width / 3);
            uiY = uiY / (Screen.height / 3);

            String action;
            if ((action = BookReaderMidlet.getString("tz"
                + uiX + "." + uiY)) != null) {
                runAction(action);
                updateBacklight();
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        // Releasing at the end of the track unlocks; otherwise the knob returns to the start.
        if ((mode == 3)
                && (menuType == 2)) {
            if (dragging) {
                dragging = false;
                if (dragState == 2) {
                    closeText();
                } else {
                    repaint();
                }
                dragState = 0;
            }
            return;
        }
        // Other modes treat a release like a key release, which ends continuous scrolling.
        keyReleased(0);
    }

    public final void hideNotify() {
        // No key release arrives while hidden, so key repeat is stopped here.
        repeatKey = 0;
    }

    public final void keyReleased(int key) {
        repeatKey = 0;
        // Screens opened with stayOpen last only while the key is held.
        if ((mode == 3) && stayOpen) {
            closeText();
        } else if (showBar) {
            // The momentary status bar is hidden again on release.
            showBar = false;
            repaint();
        }
        resetIdleTimer();
    }

    /**
     * Keylock screen text: clock, unlock hint and the unlock keys pressed so far.
     */
    private String buildStatusText() {
        StringBuffer text = new StringBuffer();
        text.append(currentTime()).append('\n');
        text.append(Labels.keylockText).append('\n');
        // Echoes the unlock keys pressed so far, followed by a cursor mark.
        if (keySequence == 1) {
            text.append("1");
        } else if (keySequence == 2) {
            text.append("12");
        }
        return text.append("_\n").toString();
    }

    public final void keyPressed(int code) {
        resetIdleTimer();
        infoTimeout = 0;

        int action = 0;
        // getGameAction may throw for codes it does not know; action 0 then means no game action.
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }

        // keyMap turns a key into a logical index: the first twelve characters are the digit, star
        // and pound keys, reordered for rotated screens, the rest are matched against game
        // actions; e.g. key 1 is index 1 in orientation 0 but 7 in orientation 1.
        String keyMap = (Screen.orientation == 0) ? "0123456789*#\10\5\1\2\6" :
            (Screen.orientation == 1) ? "0369258147*#\10\6\5\1\2" : "0741852963*#\10\1\2\6\5";

        if (mode == 3) {
            if (menuType == 3) {
                // assigning the pending verb to the pressed key
                boolean keysAsChars =
                    ((code >= KEY_NUM0) && (code <= KEY_NUM9))
                    || (code == KEY_STAR) || (code == KEY_POUND);

                // Fire cancels the assignment.
                if (action == FIRE) {
                    closeText();
                } else if (!keysAsChars && (action != 0) && (action <= FIRE)) {
                    // Navigation keys (game actions up to Fire) that are not number keys cannot be
                    // bound; the prompt is shown again with help.
                    openText(Labels.pressKeyPrompt
                        + '\n' + Labels.keyAssignHelp
                        + '\n', 3, false);
                } else {
                    String propString;
                    // Number, star and pound keys bind by logical index as keyverb.N, other keys
                    // by raw code as codeverb.N.
                    if (keysAsChars) {
                        int index = keyMap.indexOf(code);
                        propString = "keyverb." + index;
                    } else {
                        propString = "codeverb." + code;
                    }

                    storeKeyBinding(propString,
                        pendingVerb);

                    closeText();
                }
            } else if (menuType == 2) {
                // keys 1, 2, 3 in sequence unlock the keyboard
                if ((code - KEY_NUM1) == keySequence) {
                    // The next key must be 1 above the count: 1, 2, 3 unlock, and any other key
                    // restarts, so 1, 1, 2, 3 does not unlock.
                    keySequence++;
                } else {
                    keySequence = 0;
                }
                if (keySequence == 3) {
                    closeText();

                    // A stored password must also be entered before the text is usable again.
                    if (BookReaderMidlet.getString("password") != null) {
                        showPasswordDialog();
                    } else {
                        updateBacklight();
                    }

                } else {
                    // Redraws the echoed sequence; keylock_dim turns the backlight off after each
                    // key.
                    openText(buildStatusText(),
                        2, false);
                    if (BookReaderMidlet.getString("keylock_dim") != null) {
                        setBacklight(false);
                    }
                }
            } else if (menuType == 0) {
                // key code display
                if (code == KEY_POUND) {
                    closeText();
                } else {
                    // Shows the code of each key pressed; # leaves the screen.
                    openText(Labels.keyCodeLabel + code + '\n' + Labels.hashToExitText,
                        0, false);
                }
            } else {
                closeText();
            }
            repaint();
            return;
        }

        // Any key hides the momentary status bar.
        showBar = false;

        // Number keys count as keys rather than game actions when numkeys is set or the key has no
        // navigation action; without numkeys a number key that the device maps to a game action
        // keeps that action.
        if ((((code >= KEY_NUM0) && (code <= KEY_NUM9))
                || (code == KEY_POUND) || (code == KEY_STAR))
                && (BookReaderMidlet.getString("numkeys") != null
                    || (action == 0) || (action > FIRE))) {
            action = code;
        }

        // In the menu, digits map straight to their values so label shortcuts do not depend on
        // orientation; otherwise keyMap gives the index, which also serves as handleMenuKey's key
        // number.
        int pos = ((mode == 2 && action >= KEY_NUM0 && action <= KEY_NUM9) ? "0123456789" : keyMap).indexOf(action);

        // A binding by raw code takes precedence over the binding by index.
        String propString = BookReaderMidlet.getString("codeverb."
            + code);

        if (mode == 2) {
            if (backlightMode == 1) {
                updateBacklight();
            }
            // closemenu closes the menu; select and selectlast choose the highlighted item through
            // key 12.
            if ("closemenu".equals(propString)) {
                closeText();
            } else {
                if ("select".equals(propString)
                    || "selectlast".equals(propString)) {
                    pos = 12;
                }
                handleMenuKey(pos);
            }
            repaint();
            return;
        }

        String verb;
        // During autoscroll an as_verb.N binding overrides both other bindings.
        if (autoScrolling
            && (verb = BookReaderMidlet.getString("as_verb." + pos)) != null) {
            propString = verb;
        }

        if (propString == null) {
            propString = BookReaderMidlet.getString("keyverb." + pos);
        }

        runAction(propString);
        updateBacklight();
    }

    /**
     * Binds a verb to a key, remembering the original binding once.
     */
    private static void storeKeyBinding(String key, String verb) {
        // Only the first change records the original, or "none" if there was no binding, so
        // command 90 can restore it; e.g. keyverb.5 "pgdn" changed twice keeps origkey.keyverb.5
        // at "pgdn".
        if (BookReaderMidlet.getString("origkey." + key) == null) {
            String value = BookReaderMidlet.getString(key);
            BookReaderMidlet.setString("origkey." + key, value != null ? value : "none");
        }
        BookReaderMidlet.setString(key, verb);
    }

    private void runAction(String action) {
        boolean skipRepaint = false;
        int scrollKey = 0;
        // A null action (an unbound key) does nothing and skips the repaint.
        if (action != null) {
            if (action.startsWith("item.")) {
                int item;
                // Item 84 toggles autoscroll; in smooth mode its repaint is skipped.
                if ((item = Integer.parseInt(action.substring(5))) == 84 && autoScrolling
                        && (autoScrollMode == 2)) {
                    skipRepaint = true;
                }
                openItem(item);
            } else if (action.equals("up")) {
                scrollKey = 1;
            } else if (action.equals("down")) {
                scrollKey = 2;
            } else if (action.equals("pgup")) {
                scrollKey = 3;
            } else if (action.equals("pgdn")) {
                scrollKey = 4;
            } else if (action.equals("select") || action.equals("selectlast")) {
                // Select verbs stop autoscroll and cancel a pending item assignment before opening
                // the menu.
                autoScrolling = false;
                assignNextItem = false;
                // sel_openlast swaps the meaning of select and selectlast.
                boolean selectLast = action.equals("selectlast") !=
                    (BookReaderMidlet.getString("sel_openlast") !=
                    null);
                int openAt = 0, selectAt = 0;

                // reopen the last used submenu
                if (savedMenuLevel > -1 && selectLast) {
                    // Reopening needs a submenu remembered by handleMenuKey; otherwise the top
                    // menu opens.
                    openAt = savedMenuLevel;
                    selectAt = savedMenuIndex;
                }
                openAt(openAt, selectAt);
            }

            // With contscroll the worker keeps repeating the scroll while the key is held; any
            // other action stops a repeat.
            if (scrollKey != 0) {
                if (BookReaderMidlet.getString("contscroll") != null) {
                    repeatKey = scrollKey;
                }
                scrollByKey(scrollKey);
            } else {
                repeatKey = 0;
            }
            if (!skipRepaint) {
                repaint();
            }
        }
    }

    private void resetIdleTimer() {
        lastActivityTime = System.currentTimeMillis();
        // Restarts the current autoscroll step with the same length run computes, so a key press
        // postpones the next step by a full step.
        if (autoScrolling) {
            autoStartTime = lastActivityTime;

            nextAutoTime = (autoScrollMode == 1)
                ? autoScrollDelay
                // per line of the view
                : autoScrollDelay / (viewHeight / layout.lineHeight);

            if (autoScrollMode == 2) {
                nextAutoTime /= layout.lineHeight;
            }

            nextAutoTime += lastActivityTime;
        }
    }

    /**
     * @param key 1 - line up, 2 - line down, 3 - page up, 4 - page down
     */
    private synchronized void scrollByKey(int key) {
        // Forces the smooth-scroll image to be rebuilt at the new position.
        scrollOffset = -1;
        // inv_scrollby swaps line and page steps: normally keys 4 and 3 move a page, with it keys
        // 2 and 1 do.
        if ((key != 1) && (key != 3)) {
            scrollForward(key == 4 ^ BookReaderMidlet.getString("inv_scrollby") != null);
            return;
        }
        scrollBack(key == 3 ^ BookReaderMidlet.getString("inv_scrollby") != null);
    }

    /**
     * Scrolls back by a line or, if page is true, by a page.
     */
    private void scrollBack(boolean page) {
        // At the start of the text nothing moves.
        if (position > 0) {
            int lineCount = 1;
            if (page) {
                // A page is the full lines in the view; incbotln adds a partial bottom line and
                // spareline keeps one line of overlap; e.g. 310 pixels at 20 per line gives 15, or
                // 16 with incbotln.
                lineCount = viewHeight / layout.lineHeight;
                if (BookReaderMidlet.getString("incbotln") != null
                        && (viewHeight % layout.lineHeight) != 0) {
                    lineCount++;
                }
                if (BookReaderMidlet.getString("spareline") != null) {
                    lineCount--;
                }
            }

            int original = position;
            // Lays out lines from 2000 bytes back, so one step back never reaches further; the
            // line starts follow the wrapping from that point.
            seekTo(position - 2000);

            // ring of the last lineCount line starts before the original position
            int[] lineBuffer = new int[lineCount];
            int bufferOffset = 0;
            boolean wrapped = false;
            while (true) {
                // Each line start is stored only after the check below, so the ring holds the
                // lines before the one containing original.
                int lineStart = layout.offset + bufferStart;
                layout.nextLine(viewWidth);
                // Once a line passes original, the ring entry lineCount back is the target; e.g.
                // lineCount 1 gives the previous line. If the ring never wrapped and holds too few
                // lines, its first entry is used.
                if ((layout.offset + this.bufferStart) > original) {
                    int index;
                    if ((index = bufferOffset - lineCount) < 0) {
                        index = wrapped ? lineBuffer.length + index : 0;
                    }
                    int target = lineBuffer[index];
                    System.gc();
                    seekTo(target);
                    return;
                }
                if (bufferOffset >= lineBuffer.length) {
                    bufferOffset = 0;
                    wrapped = true;
                }
                lineBuffer[bufferOffset++] = lineStart;
            }
        }
    }

    /**
     * Moves to the start of the next page (true) or of the second visible line (false).
     */
    private void scrollForward(boolean page) {
        // Uses the starts recorded by the last text paint; -1 at the end of the text means no
        // move.
        if (nextPageStart != -1) {
            seekTo(page ? nextPageStart
                : nextLineStart);
        }
    }

    /**
     * Switches between the menu font and the text font and reads layout settings.
     */
    private void updateFontSettings(boolean apply) {
        int menuFont;
        // With a menufont set, entering the menu switches to it and leaving switches back to the
        // text font; callers pass whether the mode is changing, and inSubmenu skips the switch.
        if (apply && !inSubmenu && (menuFont = BookReaderMidlet.getInt("menufont", -1)) != -1) {
            int textFont = BookReaderMidlet.getInt(currentFile + "font", 0);
            if (menuFont != textFont) {
                layout.setFont(mode == 2 ? textFont : menuFont);
            }
        }
        // Layout options are reread on every mode change, so settings edited in the menu take
        // effect when it closes.
        layout.paragraphBreaks = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.justify = BookReaderMidlet.getString("justify") != null;
        layout.hyphenate = BookReaderMidlet.getString("hyphen") != null;
    }

    /**
     * Text from the current position to the end of its line, at most 30 characters.
     */
    private String currentLineText() {
        // Uses the text's 8-bit encoding table when one is loaded.
        char[] table = Screen.defaultCharset;
        if (Screen.encodingTable != null) {
            table = Screen.encodingTable;
        }
        int from = position - bufferStart;
        // Needs a painted page: the span runs to nextLineStart, counted in bytes and capped at 30
        // characters.
        int count = nextLineStart - position;
        if (from >= 0 && count > 0) {
            if (count > 30) {
                count = 30;
            }
            int length = 0;
            char[] chars = new char[count];
            while (count-- > 0) {
                int ch;
                // 16-bit characters are read little-endian and consume two bytes each.
                if (wideChars) {
                    ch = buffer[from] & 0xff | (0xff & buffer[from + 1]) << 8;
                    from++;
                } else {
                    ch = table[0xff & buffer[from]];
                }
                // Stops at a line break so only the first line's text is returned.
                if (ch == 10 || ch == 13) {
                    break;
                }
                chars[length] = (char) ch;
                from++;
                length++;
            }
            return new String(chars, 0, length);
        }
        return "";
    }

    /**
     * Encodes the string with the charset table; if a character is missing,
     * writes the string as 16-bit characters and returns true.
     */
    private static boolean encodeString(String s, byte[] bytes, int offset, boolean useEncoding) {
        // Each character is written as its index in the 256-entry table; useEncoding picks the
        // text's encoding, otherwise the default charset. E.g. "ab" with both in the table gives 2
        // bytes and false.
        String table = new String(useEncoding && Screen.encodingTable != null
            ? Screen.encodingTable : Screen.defaultCharset);
        for (int i = 0; i < s.length(); i++) {
            int index;
            if ((index = table.indexOf(s.charAt(i))) < 0) {
                // offset -= i returns to the start, since i bytes were already written; bytes must
                // hold two per character for this case.
                offset -= i;
                for (int j = 0; j < s.length(); j++) {
                    bytes[offset++] = (byte) (s.charAt(j) & 0xff);
                    bytes[offset++] = (byte) (s.charAt(j) >> 8);
                }
                return true;
            }
            bytes[offset++] = (byte) (index & 0xff);
        }
        return false;
    }

    private void showMessage(String message) {
        infoMessage = message;
        // Lasts about three worker ticks; run clears it once tickCount passes this value.
        infoTimeout = tickCount + 2;
        // Reset so a menu-mode message is painted alone unless a caller sets it afterwards.
        scrollPending = false;
        repaint();
    }

    /**
     * Shows a text screen (info, keylock, key assignment, key codes).
     */
    private void openText(String text, int menuType, boolean stayOpen) {
        // Called before mode changes, so it still sees whether the menu was open.
        updateFontSettings(mode == 2);
        this.stayOpen = stayOpen;
        mode = 3;
        this.menuType = menuType;
        // With nofsinfo the info screen leaves full-screen mode; closeText restores it.
        if (menuType == 1 && BookReaderMidlet.getString("nofsinfo") != null) {
            Screen.screenWidth = 0;
            setFullScreenMode(false);
        }
        // Screen texts use the default charset, or 16-bit characters if one is missing, which
        // doubles the byte length.
        boolean wide = encodeString(text, scratchBuffer, 0, false);
        layout.wrapMode = 2;
        layout.setText(scratchBuffer, 0, text.length() << (wide ? 1 : 0), false, wide, 10);
    }

    /**
     * Returns to the text view.
     */
    private void closeText() {
        // Undoes the non-full-screen mode that openText set for the info screen.
        if (mode == 3 && menuType == 1 && BookReaderMidlet.getString("nofsinfo") != null) {
            Screen.screenWidth = 0;
            setFullScreenMode(true);
        }
        updateFontSettings(mode == 2);
        // Counts as activity, restarting idle and keylock refresh timing.
        lastActivityTime = System.currentTimeMillis();
        // Remembers the text's font, which may have been changed in the menu.
        BookReaderMidlet.setInt(currentFile + "font", layout.fontIndex);
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
        mode = 0;
        // Lays out the page again from position with the text's own wrap, encoding and line break
        // settings.
        layout.setText(buffer, position - bufferStart, totalLength - bufferStart, true, wideChars,
            lineBreakMode);
        repaint();
    }

    private void openAt(int level, int selection) {
        inSubmenu = false;
        updateFontSettings(mode != 2);
        // Stores the position, so it is kept even if the program exits from the menu.
        BookReaderMidlet.setString(currentFile + "pos", Integer.toString(position));
        showMenu(level, selection);
    }

    private void showMenu(int level, int selection) {
        this.menuLevel = level;
        // drawMenu scrolls from 0 just far enough to show the selection.
        menuScroll = 0;
        this.menuSelection = selection;
        // Menus are laid out without wrapping.
        layout.wrapMode = 0;
        mode = 2;
        repaint();
    }

    /**
     * Runs a menu item as if chosen from its submenu.
     */
    private void openItem(int item) {
        BookReaderMidlet.setString(currentFile + "pos", Integer.toString(position));
        // Items with a submenu simply open it.
        int base = 3 * item;
        short submenu;
        if ((submenu = menuTable[base]) >= 0) {
            openAt(submenu, 0);
            return;
        }
        int level = this.menuLevel;
        // Other items run as if selected in their parent menu: executeCommand groups commands by
        // menuLevel, so level and selection are set to the parent first and the previous level is
        // restored afterwards.
        short parent = menuTable[base + 1];
        inSubmenu = true;
        showMenu(parent, item - submenuTable[parent * 3 + 1]);
        executeCommand(item);
        // A command that leaves the menu up is closed, since no menu was asked for.
        if (mode == 2) {
            closeText();
        }
        this.menuLevel = level;
    }

    /**
     * @param key 0..11 - digits, '*' and '#'; 12, 13 - select; 14 - up; 15 - back; 16 - down
     */
    private void handleMenuKey(int key) {
        // Down and up wrap around at the ends of the submenu.
        if (key == 16) {
            if (menuSelection < submenuTable[menuLevel * 3 + 2] - 1) {
                menuSelection++;
                return;
            }
            menuSelection = 0;
            return;
        }
        if (key == 14) {
            if (menuSelection > 0) {
                menuSelection--;
                return;
            }
            menuSelection = submenuTable[menuLevel * 3 + 2] - 1;
            return;
        }
        // Back leaves the top level, or opens the parent with this submenu's item selected, its
        // index being the item number minus the parent's first item.
        if (key == 15) {
            short parentItem;
            if ((parentItem = submenuTable[menuLevel * 3]) == -1) {
                closeText();
            } else {
                short parentLevel = menuTable[parentItem * 3 + 1];
                showMenu(parentLevel, parentItem - submenuTable[3 * parentLevel + 1]);
            }
            return;
        }
        if (key <= 12 || key == 13) {
            // 12 always closes after a command, 13 never by itself, digit keys only with
            // mi_closemenu; a command's own result can still override this.
            boolean closeMenu = key == 12 || key != 13 && BookReaderMidlet.getString("mi_closemenu") != null;
            int selection = this.menuSelection;
            if (key < 12) {
                // find the item whose label starts with the pressed key
                selection = -1;
                int ch;
                // Digits 0-9 stand for '0'-'9', 10 for '*' and 11 for '#'; the first item whose
                // label starts with that character is chosen, and for 16-bit labels its high byte
                // must be zero.
                if ((ch = key == 11 ? 35 : key == 10 ? 42 : key > 9 ? -1 : key + 48) >= 0) {
                    for (int i = 0; i < submenuTable[menuLevel * 3 + 2]; i++) {
                        short textStart = menuTable[submenuTable[menuLevel * 3 + 1] * 3 + 2 + i * 3];
                        if (ch == menuText[textStart] && (!menuTextWide || menuText[textStart + 1] == 0)) {
                            selection = i;
                            break;
                        }
                    }
                }
            }
            if (selection >= 0) {
                this.menuSelection = selection;
                int item = submenuTable[menuLevel * 3 + 1] + selection;
                short submenu;
                if ((submenu = menuTable[item * 3]) >= 0) {
                    // While a key assignment is pending, submenus open as usual except 14, the key
                    // assignment menu, which then does nothing.
                    if (!assignNextItem || submenu != 14) {
                        showMenu(submenu, 0);
                        return;
                    }
                } else {
                    // A pending assignment binds this command to the next key instead of running
                    // it.
                    if (assignNextItem) {
                        assignNextItem = false;
                        pendingVerb = "item." + item;
                        openText(Labels.pressKeyPrompt + '\n', 3, false);
                        return;
                    }
                    // The last used submenu is remembered for selectlast, except for item 0.
                    if (item != 0) {
                        savedMenuLevel = menuLevel;
                        savedMenuIndex = this.menuSelection;
                    }
                    int result = executeCommand(item);
                    // Result 1 always closes the menu and 0 only with closeMenu; commands that
                    // switched mode have already left it.
                    if (mode == 2 && (result == 1 || result == 0 && closeMenu)) {
                        closeText();
                    }
                }
            }
        }
    }

    private boolean loadBookmarkList() {
        BookReaderMidlet.list.setTitle(getMenuLabel(20));
        int i;
        String s;
        // Fills rows with the text after the first colon; rows beyond the bookmarks are deleted
        // below.
        for (i = 0; (s = BookReaderMidlet.getString(currentFile + "bm" + i)) != null; i++) {
            BookReaderMidlet.setListItem(i, s.substring(s.indexOf(":") + 1), null);
        }
        // With no bookmarks it returns false and the menu stays.
        if (i == 0) {
            return false;
        }
        BookReaderMidlet.list.setSelectedIndex(0, true);
        while (i < BookReaderMidlet.list.size()) {
            BookReaderMidlet.list.delete(i);
        }
        BookReaderMidlet.showList(3);
        return true;
    }

    /**
     * Lists the key bindings found in the settings text.
     */
    private String describeKeys() {
        StringBuffer keys = new StringBuffer();
        StringBuffer codes = new StringBuffer();
        int end;
        // Walks the settings text line by line; start points at the newline before each line, so
        // the line's first character is at start + 1.
        for (int start = 0; (end = BookReaderMidlet.settingsText.indexOf(10, start + 1)) >= 0; start = end) {
            String[] keyNames = {"*", "#", Labels.key12Name, Labels.key13Name, Labels.key14Name,
                Labels.key15Name, Labels.key16Name};
            int eq;
            // Accepts lines of the form keyverb.K=verb or codeverb.C=verb with the '=' before the
            // line end.
            if ((end - start > 9 && BookReaderMidlet.settingsText.substring(start + 1, start + 9).equals("keyverb.")
                    || end - start > 10
                    && BookReaderMidlet.settingsText.substring(start + 1, start + 10).equals("codeverb."))
                    && (eq = BookReaderMidlet.settingsText.indexOf("=", start + 9)) > 0 && eq < end) {
                StringBuffer target = keys;
                boolean isKey = BookReaderMidlet.settingsText.charAt(start + 1) == 'k';
                String key = BookReaderMidlet.settingsText.substring(start + (isKey ? 9 : 10), eq);
                String verb = BookReaderMidlet.settingsText.substring(eq + 1, end);
                if (isKey) {
                    int n;
                    // Two-digit key indexes 10 to 16 get names: 10 and 11 are * and #, the rest
                    // come from Labels; e.g. keyverb.11=pgdn lists as '#'=<page down label>.
                    if (key.length() == 2 && key.charAt(0) == '1' && (n = key.charAt(1) - 48) >= 0
                            && n < keyNames.length) {
                        key = keyNames[n];
                    }
                    keys.append('\'').append(key).append('\'');
                } else {
                    target = codes;
                    codes.append(Labels.keyCodePrefix).append(key);
                }
                target.append('=').append(localizeAction(verb)).append("\n\r");
            }
        }
        // Key-index bindings come first, raw-code bindings after them.
        keys.append((Object) codes);
        return keys.toString();
    }

    private String localizeAction(String action) {
        // Known verbs become labels and item.N the menu label of item N; anything else is returned
        // unchanged.
        if (action.equals("up")) {
            action = Labels.lineUpLabel;
        } else if (action.equals("down")) {
            action = Labels.lineDownLabel;
        } else if (action.equals("pgup")) {
            action = Labels.pageUpLabel;
        } else if (action.equals("pgdn")) {
            action = Labels.pageDownLabel;
        } else if (action.equals("select")) {
            action = Labels.selectLabel;
        } else if (action.equals("selectlast")) {
            action = Labels.selectLastLabel;
        } else if (action.equals("closemenu")) {
            action = Labels.closeMenuLabel;
        } else if (action.startsWith("item.")) {
            action = getMenuLabel(Integer.parseInt(action.substring(5)));
        }
        return action;
    }

    /**
     * Runs a menu command.
     * @return 0 - default, 1 - close the menu, 2 - keep the menu
     */
    private int executeCommand(int command) {
        this.lastCommand = command;
        String after;
        // The command's .after setting gives the default result: missing gives 0, "menu" 2, any
        // other value 1; branches below may override it.
        int result = (after = BookReaderMidlet.getString("" + command + ".after")) == null
            ? 0 : after.equals("menu") ? 2 : 1;
        String message = null;
        AlertType type = AlertType.INFO;
        // Most commands stop autoscroll; branches that should not stop it clear this flag.
        boolean stopAutoScroll = true;
        // Every command first applies its generic key/value setting, if it has one.
        applySetting(command);
        if (command == 103) {
            Screen.screenWidth = 0;
        } else if (command == 20 || command == 23) {
            // 20 lists bookmarks to jump to, 23 shows the same list in removal mode; with no
            // bookmarks the menu stays.
            result = loadBookmarkList() ? 1 : 2;
            if (command == 23 && result == 1) {
                // bookmark removal mode
                BookReaderMidlet.listAction = 1;
                BookReaderMidlet.list.setTitle(getMenuLabel(23));
            }
        } else if (command == 18 || command == 19) {
            // 19 bookmarks at once, named by the current line; with an empty line, or for 18, the
            // name is asked for.
            String text = currentLineText().trim();
            if (command == 19 && text.length() != 0) {
                saveBookmark(text);
            } else {
                newTextBox(getMenuLabel(18), text, TextField.ANY, -8);
            }
        } else if (command == 17) {
            newTextBox(getMenuLabel(17), BookReaderMidlet.getString(currentFile + "label"), TextField.ANY, -9);
        } else if (command == 21) {
            BookReaderMidlet.setString(currentFile + "storedpos", Integer.toString(position));
            showMessage(Labels.positionSavedMessage);
        } else if (command == 22) {
            // Without a stored position the view stays where it is.
            seekTo(BookReaderMidlet.getInt(currentFile + "storedpos", position));
        } else if (command == 24) {
            String key;
            // Deletes bm0, bm1, ... up to the first missing index.
            for (int i = 0; BookReaderMidlet.getString(key = currentFile + "bm" + i) != null; i++) {
                BookReaderMidlet.setString(key, null);
            }
        } else if (menuLevel == 3 && command != 32) {
            // search
            String text = null;
            // Search submenu: 26 asks with the current line's text, 25 asks with the last search
            // prefilled, 27 repeats the last search from the current position, 31 asks for a web
            // search.
            if (command == 26) {
                text = currentLineText();
                command = 25;
            } else if ((command == 27 || command == 25)
                    && (text = BookReaderMidlet.getString("lastsearch")) == null) {
                text = "";
                command = 25;
            }
            // 27 with no stored search falls back to the 25 dialog above.
            if (command == 27) {
                searchText(text, true);
            } else if (command == 25) {
                result = 1;
                newTextBox(getMenuLabel(25), text, TextField.ANY, -7);
            } else if (command == 31) {
                newTextBox(getMenuLabel(31), "", TextField.ANY, -7);
            }
        } else if (menuLevel == 5) {
            // backlight
            if (command == 43 || command == 42) {
                // 42 cycles the backlight mode 0, 1, 2, 0; 43 sets key-press mode.
                stopAutoScroll = false;
                if (command == 42) {
                    backlightMode++;
                    if (backlightMode > 2) {
                        backlightMode = 0;
                    }
                } else {
                    backlightMode = 1;
                }
                showMessage(backlightMode == 0 ? Labels.backlightOffMessage
                    : backlightMode == 2 ? Labels.backlightAlwaysMessage : Labels.backlightKeysMessage);
            }
            // Every command in this submenu reapplies and stores the mode.
            updateBacklight();
            BookReaderMidlet.setInt("backlight", backlightMode);
        } else if (menuLevel == 10 && command != 77) {
            stopAutoScroll = false;
            // 75 cycles the status bar place: 0 right, 1 bottom, 2 info line, 3 none.
            if (command == 75) {
                int barPosition;
                if ((barPosition = BookReaderMidlet.getInt("sbpos", 0) + 1) > 3) {
                    barPosition = 0;
                }
                BookReaderMidlet.setInt("sbpos", barPosition);
            } else if (command == 76) {
                showBar = true;
            }
        } else if (command == 90) {
            // restore the original key bindings
            String key;
            // Restores every key saved by storeKeyBinding: the 8-character origkey. prefix is
            // stripped to find the binding, and "none" removes it.
            while ((key = BookReaderMidlet.findKeyWithPrefix("origkey.")) != null) {
                String original = BookReaderMidlet.getString(key);
                BookReaderMidlet.setString(key, null);
                BookReaderMidlet.setString(key.substring(8), original.equals("none") ? null : original);
            }
            result = 1;
        } else if (menuLevel == 14) {
            // key assignment
            if (command == 92) {
                // 92 arms assignNextItem and opens the top menu, so the user picks the item to
                // bind.
                assignNextItem = true;
                result = 2;
                showMenu(0, 0);
            } else {
                // Other items choose a verb and wait for the key or zone on the assignment screen.
                if (command == 93) {
                    pendingVerb = "select";
                } else if (command == 94) {
                    pendingVerb = "selectlast";
                } else if (command == 95) {
                    pendingVerb = "closemenu";
                } else if (command == 96) {
                    pendingVerb = "pgup";
                } else if (command == 97) {
                    pendingVerb = "pgdn";
                } else if (command == 98) {
                    pendingVerb = "up";
                } else if (command == 99) {
                    pendingVerb = "down";
                }
                openText(Labels.pressKeyPrompt + '\n', 3, false);
            }
        } else if (command == 108) {
            // Shows the touch zone map.
            openText("", 4, false);
        } else if (command == 106) {
            // Key bindings are shown in an alert below.
            message = describeKeys();
        } else if (command != 1 && command != 40) {
            // Commands 1 and 40 take the exit branch at the end; 8 locks the keys after saving the
            // settings.
            if (command == 8) {
                // keylock
                BookReaderMidlet.saveSettings(false);
                keySequence = 0;
                openText(buildStatusText(), 2, false);
                if (BookReaderMidlet.getString("keylock_dim") != null) {
                    setBacklight(false);
                }
            } else if (command == 52) {
                int wrap;
                // Cycles the wrap setting 0..4; closeText applies it.
                if ((wrap = BookReaderMidlet.getInt("wrap", 2) + 1) > 4) {
                    wrap = 0;
                }
                BookReaderMidlet.setInt("wrap", wrap);
            } else if (command == 9) {
                seekTo(0);
            } else if (command == 10) {
                // closeText first restores the text layout so scrollBack measures text lines; the
                // last page then ends at the text end.
                closeText();
                seekTo(totalLength - 2);
                scrollBack(true);
            } else if (command == 85) {
                newTextBox(Labels.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)),
                    TextField.NUMERIC, -5);
            } else if (command == 15) {
                // History opens only if the setting "1.0" exists; otherwise result 2 keeps the
                // menu.
                if (BookReaderMidlet.getString("1.0") == null) {
                    result = 2;
                } else {
                    BookReaderMidlet.instance.showHistory(false, currentFile);
                    BookReaderMidlet.setString(currentFile + "pos", Integer.toString(position));
                    BookReaderMidlet.showList(0);
                }
            } else if (command == 13) {
                seekTo(BookReaderMidlet.getInt(currentFile + "maxpos", position));
            } else if (command == 14) {
                // Opens the list of indexed entries prefix + N (list type 1), only if prefix + "1"
                // exists.
                if (BookReaderMidlet.getString(currentFile + "1") == null) {
                    result = 2;
                } else {
                    result = 1;
                    BookReaderMidlet.instance.showBookmarks(currentFile);
                    BookReaderMidlet.showList(1);
                }
            } else if (command == 126) {
                String enc = BookReaderMidlet.getString(currentFile + "enc");
                // The current 8-bit encoding becomes the default for new texts; 16-bit ones are
                // not stored.
                if (!"ucle".equals(enc) && !"ucbe".equals(enc)) {
                    BookReaderMidlet.setString("defenc", enc);
                }
            } else if (command == 125) {
                // encoding list
                String enc = BookReaderMidlet.getString(currentFile + "enc");
                result = 1;
                BookReaderMidlet.list.setTitle(getMenuLabel(125));
                BookReaderMidlet.clearList();
                BookReaderMidlet.list.append(Labels.defaultEncodingLabel, null);
                BookReaderMidlet.list.append(Labels.utf16LeLabel, null);
                BookReaderMidlet.list.append(Labels.utf16BeLabel, null);
                // Preselects the default row or a 16-bit row; named encodings are appended by
                // FileStore.listEncodings.
                BookReaderMidlet.list.setSelectedIndex(enc == null ? 0 : enc.equals("ucle") ? 1 : 2, true);
                FileStore.listEncodings(enc);
                BookReaderMidlet.showList(4);
            } else if (command == 16) {
                // Reopens the last text; if that gives no text the file browser opens.
                FileStore.reset();
                currentFile = openFile(BookReaderMidlet.getString("lasttext"));
                if (currentFile == null) {
                    FileStore.browse(null);
                }
            } else if (command == 110) {
                String folder;
                if ((folder = BookReaderMidlet.getString("fs_libfolder")) != null && folder.length() > 0) {
                    FileStore.browse(folder + "/");
                } else {
                    message = Labels.noLibraryFolderMessage;
                    type = AlertType.WARNING;
                }
            } else if (command == 109) {
                FileStore.browse(BookReaderMidlet.getString(currentFile + "file"));
            } else if (command == 120) {
                // Toggles between LF and CR line breaks for this text.
                lineBreakMode = lineBreakMode == 10 ? 13 : 10;
                BookReaderMidlet.setInt(currentFile + "eol", lineBreakMode);
            } else if (menuLevel != 7 && menuLevel != 8) {
                // Outside the font submenus 7 and 8: key codes, info, autoscroll and editable
                // properties.
                if (command == 107) {
                    openText(Labels.pressAnyKeyText + '\n' + Labels.hashToExitText, 0, false);
                } else if (command == 104) {
                    // text and program info
                    stopAutoScroll = false;
                    // The info screen lists program name and version, label, position, chapter,
                    // position in the whole file, path, memory, record store use and paint times.
                    int from = BookReaderMidlet.getInt(currentFile + "from", 0);
                    int to = BookReaderMidlet.getInt(currentFile + "to", 0);
                    int total = BookReaderMidlet.getInt(currentFile + "total", to - from);
                    StringBuffer info = new StringBuffer();
                    info.append(BookReaderMidlet.instance.getAppProperty("MIDlet-Name"))
                        .append(' ')
                        .append(BookReaderMidlet.instance.getAppProperty("MIDlet-Version"))
                        .append('\n');
                    String label;
                    if ((label = BookReaderMidlet.getString(currentFile + "label")) != null) {
                        info.append(label).append('\n');
                    }
                    info.append(Labels.positionLabel).append(position).append('/').append(totalLength).append('\n');
                    if (BookReaderMidlet.getString(currentFile + "1") != null) {
                        // last bookmark before the current position
                        String chapter = null;
                        String bookmark;
                        // The chapter is the last indexed entry at or before the current position,
                        // since the loop stops at the first one past it.
                        for (int i = 0; (bookmark = BookReaderMidlet.getString(currentFile + i)) != null; i++) {
                            int colon;
                            if ((colon = bookmark.indexOf(58)) > 0) {
                                if (Integer.parseInt(bookmark.substring(0, colon)) > position) {
                                    break;
                                }
                                chapter = bookmark.substring(colon + 1);
                            }
                        }
                        if (chapter != null) {
                            info.append(Labels.chapterLabel).append(chapter).append('\n');
                        }
                    }
                    // The text is part of a larger file when from and to do not span the stored
                    // total.
                    if (from != 0 || to != total) {
                        info.append(Labels.totalPositionLabel).append(from + position).append('/').append(total)
                            .append('\n');
                    }
                    String path;
                    if ((path = BookReaderMidlet.getString(currentFile + "file")) != null) {
                        int slash = path.lastIndexOf(47);
                        info.append(path.substring(slash + 1)).append('\n')
                            .append(path.substring(0, slash + 1)).append('\n');
                    }
                    info.append("RAM:").append(Runtime.getRuntime().freeMemory()).append('\n');
                    info.append("Text Block:").append(BookReaderMidlet.getString("textblock")).append('\n');
                    try {
                        info.append("").append(BookReaderMidlet.recordStore.getSize()).append('+')
                            .append(BookReaderMidlet.recordStore.getSizeAvailable()).append('\n');
                    } catch (Exception e) {
                        info.append(e.toString()).append('\n');
                    }
                    String property;
                    if ((property = System.getProperty("microedition.io.file.FileConnection.version")) != null) {
                        info.append("").append(property);
                        info.append(Config.caching ? ",Caching" : ",NotCaching");
                        info.append('\n');
                    }
                    info.append("paints: ").append(BookReaderMidlet.getString("pt_normal")).append(", ")
                        .append(BookReaderMidlet.getString("pt_smooth_buf")).append(", ")
                        .append(BookReaderMidlet.getString("pt_smooth_1"));
                    // When run through openItem the screen closes on key release.
                    openText(info.toString(), 1, inSubmenu);
                } else if (menuLevel == 11) {
                    // autoscroll
                    stopAutoScroll = false;
                    // as_step is how much each faster or slower command changes the delay.
                    int step = BookReaderMidlet.getInt("as_step", 1000);
                    if (command == 78) {
                        // 78 shortens the delay only while it exceeds one step, so it stays
                        // positive; 79 lengthens it while under 30000 ms, e.g. 29500 + 1000 =
                        // 30500.
                        if (autoScrollDelay > step) {
                            autoScrollDelay -= step;
                        }
                        showMessage(Integer.toString(autoScrollDelay));
                    } else if (command == 79) {
                        if (autoScrollDelay < 30000) {
                            autoScrollDelay += step;
                        }
                        showMessage(Integer.toString(autoScrollDelay));
                    } else if (command == 67) {
                        // 67 stops: stopAutoScroll clears autoScrolling at the end, after the
                        // lines below have set it.
                        stopAutoScroll = true;
                    } else if (command == 84) {
                        autoScrolling = !autoScrolling;
                    }
                    // Every command here except 84 turns autoscroll on; 84 toggles it.
                    if (command != 84) {
                        autoScrolling = true;
                    }
                    autoScrollMode = BookReaderMidlet.getInt("as_type", 0);
                    if (autoScrollMode == 2 && autoScrolling) {
                        scrollOffset = -1;
                    }
                    BookReaderMidlet.setInt("as_int", autoScrollDelay);
                } else {
                    // editable property; '%' prefix marks a required value
                    String prop;
                    if ((prop = BookReaderMidlet.getString("" + command + ".editprop")) != null) {
                        String title = getMenuLabel(command);
                        int constraints = TextField.ANY;
                        // A leading '%' asks for a numeric value; commandAction also refuses it
                        // empty.
                        if (prop.length() > 0 && prop.charAt(0) == '%') {
                            prop = prop.substring(1);
                            constraints = TextField.NUMERIC;
                        }
                        // Position entry shows its valid range in the title.
                        if (command == 12) {
                            title = title + " [0-" + (totalLength - 1) + "]";
                        }
                        newTextBox(title, editValue(prop, command), constraints, -9);
                    }
                }
            } else {
                // font settings
                try {
                    // The wait image is shown while fonts change; finally clears it even if a step
                    // throws.
                    suppressPaint = true;
                    repaint();
                    serviceRepaints();
                    System.gc();
                    if (command == 56) {
                        // Font size cycles 16, 8, 0, 16; any other value jumps to 16.
                        int size;
                        int next;
                        if ((size = BookReaderMidlet.getInt("f_size." + layout.fontIndex,
                                layout.fontParams[1])) == 16) {
                            next = 8;
                        } else if (size == 8) {
                            next = 0;
                        } else {
                            next = 16;
                        }
                        BookReaderMidlet.setString("f_size." + layout.fontIndex, "" + next);
                    } else if (command == 61) {
                        BookReaderMidlet.setString("f_bold." + layout.fontIndex, "");
                    } else if (command == 62) {
                        BookReaderMidlet.setString("f_ital." + layout.fontIndex, "");
                    } else if (command == 59) {
                        BookReaderMidlet.setString("f_invcol." + layout.fontIndex, "");
                    } else if (command == 60) {
                        BookReaderMidlet.setString("f_uicol." + layout.fontIndex, "");
                    } else if (command == 57 || command == 58) {
                        // 57 adds and 58 removes one unit of line spacing for this font;
                        // scrollPending lets the message show over the full repaint.
                        int spacing = BookReaderMidlet.getInt("f_intlin." + layout.fontIndex, 0)
                            + (command == 57 ? 1 : -1);
                        BookReaderMidlet.setInt("f_intlin." + layout.fontIndex, spacing);
                        showMessage(Integer.toString(spacing));
                        scrollPending = true;
                    }
                    // 63 drops the menu font so the text font is used; 64 makes the next font the
                    // menu font.
                    if (command == 63) {
                        BookReaderMidlet.setString("menufont", null);
                        layout.setFont(BookReaderMidlet.getInt(currentFile + "font", 0));
                        result = 2;
                    } else if (command == 64) {
                        layout.changeFont(1, menuTextWide);
                        BookReaderMidlet.setString("menufont", "" + layout.fontIndex);
                        result = 2;
                    } else if (command != 54 && command != 55) {
                        if (command == 54) {
                            layout.changeFont(-1, wideChars);
                        } else if (command == 55) {
                            layout.changeFont(1, wideChars);
                        } else {
                            layout.setFont(layout.fontIndex);
                        }
                    } else {
                        // 54 and 55 step the text font from its stored index and store it, then
                        // switch back to the menu font if that differs.
                        layout.fontIndex = BookReaderMidlet.getInt(currentFile + "font", 0);
                        layout.changeFont(command == 54 ? -1 : 1, wideChars);
                        BookReaderMidlet.setString(currentFile + "font", "" + layout.fontIndex);
                        int menuFont;
                        if (!inSubmenu
                                && (menuFont = BookReaderMidlet.getInt("menufont", layout.fontIndex))
                                != layout.fontIndex) {
                            layout.setFont(menuFont);
                        }
                    }
                } finally {
                    suppressPaint = false;
                }
            }
        } else {
            // exit
            suppressPaint = true;
            // The wait image stays up while the program exits.
            repaint();
            serviceRepaints();
            // 40 also drops the settings text before exiting.
            if (command == 40) {
                BookReaderMidlet.settingsText = null;
            }
            BookReaderMidlet.exit();
            result = 2;
        }
        // A message shows as an alert over the menu, which stays open behind it.
        if (message != null) {
            Alert alert = new Alert(getMenuLabel(command), message, null, type);
            alert.setTimeout(Alert.FOREVER);
            BookReaderMidlet.display.setCurrent(alert);
            result = 2;
        }
        // Applied last, after each branch has had its say.
        if (stopAutoScroll) {
            autoScrolling = false;
        }
        return result;
    }

    /**
     * Initial value for an edited property.
     */
    private String editValue(String key, int command) {
        // 11 shows the position as a percent, e.g. 5000 of 20000 gives 25; 12 shows the raw
        // position.
        if (command == 11) {
            return Integer.toString(position * 100 / totalLength);
        }
        if (command == 12) {
            return Integer.toString(position);
        }
        String value = null;
        if (key.length() > 0) {
            value = BookReaderMidlet.getString(key);
            // 111 prefills the stored folder, 112 the folder of the current file; both fall back
            // to FileStore's default folder.
            if (command == 112 || command == 111) {
                String folder = null;
                if (command == 111) {
                    folder = value;
                } else {
                    String path;
                    if (command == 112 && (path = BookReaderMidlet.getString(currentFile + "file")) != null) {
                        folder = FileStore.folderOf(path);
                    }
                }
                value = folder != null ? folder : FileStore.defaultFolder();
            }
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Menu item label without its "N " shortcut prefix.
     */
    public final String getMenuLabel(int item) {
        // An item's label runs from its offset to the next item's offset; item 126 runs to the end
        // of menuText.
        short start = menuTable[3 * item + 2];
        int end = menuText.length;
        if (item < 126) {
            end = menuTable[3 * (item + 1) + 2];
        }
        char[] chars = layout.charBuffer;
        // Decodes 16-bit or default-charset bytes into the layout's shared char buffer.
        int length = decodeBytes(menuText, start, end - start, chars, 0, menuTextWide ? 0 : 2);
        int from = 0;
        char c;
        // Drops a leading shortcut such as "5 " and the final newline; e.g. "5 Search\n" gives
        // "Search".
        if (length > 3 && chars[1] == ' ' && ((c = chars[0]) >= '0' && c <= '9' || c == '*' || c == '#')) {
            from += 2;
        }
        return new String(chars, from, length - from - 1);
    }

    /**
     * @param mode 0 - 16-bit little endian, 1 - raw bytes, 2 - bytes through the default charset
     * @return number of characters
     */
    private static int decodeBytes(byte[] bytes, int offset, int length, char[] chars, int pos, int mode) {
        // count is characters: half the bytes in 16-bit mode, where each character consumes an
        // extra byte in the loop.
        int count = length >> (mode == 0 ? 1 : 0);
        while (length-- > 0) {
            int ch = 0xff & bytes[offset];
            if (mode == 2) {
                ch = Screen.defaultCharset[ch];
            } else if (mode == 0) {
                ch |= bytes[offset + 1] << 8;
                length--;
                offset++;
            }
            offset++;
            chars[pos++] = (char) ch;
        }
        return count;
    }

    /**
     * Draws the text page and, in text mode, records where the next lines and page start.
     */
    private void drawPage(Graphics g, boolean smooth) {
        int x = 0;
        g.setFont(layout.font);
        // In orientation 1 lines run from the far edge back, so x starts there and decreases.
        if (Screen.orientation == 1) {
            x = Screen.screenWidth - Screen.offsetY - layout.fontHeight - g.getTranslateX();
        }
        int y = 0;
        // Partial last lines are drawn in smooth mode or with incbotln.
        boolean partialLast = smooth || BookReaderMidlet.getString("incbotln") != null;
        int top = 0;
        if (smooth) {
            top = viewHeight - viewHeight % layout.lineHeight - scrollOffset;
            y = 0 - scrollOffset;
            if (Screen.orientation != 1) {
                x -= scrollOffset;
            } else {
                x += scrollOffset;
            }
        }
        if (mode == 0) {
            // Cleared so that a page ending the text leaves nextPageStart at -1.
            nextPageStart = -1;
            nextLineStart = -1;
        }
        boolean more = true;
        boolean spareLine = BookReaderMidlet.getString("spareline") != null;
        // Drawing advances the layout; the offset is restored at the end so painting does not move
        // the text.
        int savedOffset = layout.offset;
        int imageWidth = 0;
        boolean hasImages = BookReaderMidlet.getString(currentFile + "hasimgs") != null;
        int lineType;
        while (more && (lineType = layout.nextLine(viewWidth)) >= 0) {
            int lineHeight = layout.lineHeight;
            // Type 0 lines take space but draw nothing; with hasimgs a line may be an image whose
            // height replaces the line height.
            if (lineType > 0) {
                Image image;
                if ((image = hasImages ? layout.lineImage(currentFile) : null) != null) {
                    lineHeight = image.getHeight();
                    // On rotated screens without pre-rotated images, width and height swap.
                    if (!Screen.imagesRotated && Screen.orientation != 0) {
                        imageWidth = lineHeight;
                        lineHeight = image.getWidth();
                    } else {
                        imageWidth = image.getWidth();
                    }
                }
                if (y >= top) {
                    // Clipping to the view keeps native-font lines and images out of the bar area.
                    if (layout.fontParams[0] == 1 || image != null) {
                        g.setClip(0, 0, Screen.clipWidth, viewHeight);
                    }
                    if (image != null) {
                        int imageY = y;
                        if (Screen.orientation == 1) {
                            imageY -= Screen.originX - g.getTranslateX();
                        }
                        Screen.drawImage(g, image, (Screen.width - imageWidth) / 2, imageY);
                    } else {
                        int height;
                        // The last line may be cut to the remaining height; in orientation 1 x
                        // moves by the cut part.
                        if ((height = viewHeight - y) > layout.fontHeight) {
                            height = layout.fontHeight;
                        } else if (Screen.orientation == 1 && height < layout.fontHeight) {
                            x += layout.fontHeight - height;
                        }
                        layout.drawLine(g, lineType, x, viewWidth, height);
                    }
                }
            }
            y += lineHeight;
            if (Screen.orientation != 1) {
                x += lineHeight;
            } else {
                x -= lineHeight;
            }
            // Drawing continues while space remains and either partial lines are allowed or the
            // next full line fits.
            more = y < viewHeight && (partialLast || y + layout.lineHeight <= viewHeight);
            if (mode == 0) {
                // The offset after the first line is where the next line starts.
                if (nextLineStart == -1) {
                    nextLineStart = layout.offset;
                }
                // Without spareline the offset after the last drawn line is recorded as the next
                // page start; with it the offset is recorded only while lines still follow, so the
                // next page starts at the last visible line.
                if (more == spareLine) {
                    nextPageStart = layout.offset;
                }
            }
        }
        if (mode == 0) {
            if (nextLineStart >= 0) {
                nextLineStart += bufferStart;
            }
            // No page start means the text end is visible: the text is marked complete and fully
            // read, and autoscroll stops.
            if (nextPageStart >= 0) {
                nextPageStart += bufferStart;
            } else {
                // end of text reached
                BookReaderMidlet.setString(currentFile + "complete", "1");
                BookReaderMidlet.setInt(currentFile + "maxpos", totalLength);
                autoScrolling = false;
            }
        }
        layout.offset = savedOffset;
    }

    /**
     * Draws the current submenu and, with a touch screen, the menu bar.
     */
    private void drawMenu(Graphics g) {
        short itemCount = submenuTable[menuLevel * 3 + 2];
        int iconWidth = menuIcons == null ? 0 : menuIcons.getWidth();
        int barHeight = 0;
        int areaHeight;
        int rowHeight;
        int iconColumn;
        int iconX;
        int highlightHeight;
        int top;
        if (hasPointerEvents) {
            barHeight = BookReaderMidlet.getInt("menubar_h", 2 * menuBarImage.getWidth());
            if ((rowHeight = (areaHeight = Screen.height - barHeight) / itemCount) < layout.lineHeight + 6) {
                rowHeight = layout.lineHeight + 6;
            } else if (rowHeight > layout.lineHeight * 3) {
                rowHeight = layout.lineHeight * 3;
            }
            iconX = ((iconColumn = iconWidth * 2) - iconWidth) / 2;
            highlightHeight = rowHeight - 3;
            top = 2;
            // Saved for handlePointerTap's row hit-test.
            this.menuAreaHeight = areaHeight;
            this.menuRowHeight = rowHeight;
            this.iconColumnWidth = iconColumn;
        } else {
            areaHeight = Screen.height;
            rowHeight = layout.lineHeight + 2;
            iconColumn = iconWidth + 2;
            iconX = 1;
            highlightHeight = rowHeight;
            top = 0;
        }
        int iconY = (rowHeight - iconWidth) / 2;
        int screenLines = areaHeight / rowHeight;
        int highlightWidth = Screen.width;
        // If not all items fit, the highlight leaves the right column free for the scroll bar.
        if (screenLines < itemCount) {
            highlightWidth -= 2;
        } else if (screenLines > itemCount) {
            screenLines = itemCount;
        }
        int shownLines = screenLines;
        // Scrolls the least needed to keep the selection visible; e.g. 6 rows, selection 7 and
        // scroll 0 make scroll 2.
        if (menuScroll > menuSelection) {
            menuScroll = menuSelection;
        } else if (menuSelection >= menuScroll + screenLines) {
            menuScroll = menuSelection - screenLines + 1;
        }
        int selectionY = top + (menuSelection - menuScroll) * rowHeight;
        Screen.fillArea(g, 0, selectionY, highlightWidth, highlightHeight, 2);
        Screen.fillArea(g, 1, selectionY + 1, iconColumn - 1, highlightHeight - 2, 1);
        g.setFont(layout.font);
        int item = submenuTable[menuLevel * 3 + 1] + menuScroll;
        int textStart = menuTable[item * 3 + 2];
        int textX = iconColumn;
        int textY = (rowHeight - layout.lineHeight) / 2;
        int separatorY = rowHeight;
        // Touch menu bar: equal buttons with icons from menuBarImage and separators between them.
        if (hasPointerEvents) {
            int buttonX = 0;
            int barY = areaHeight;
            int barWidth = Screen.width;
            int barH = barHeight;
            g.setColor(0);
            Screen.fillArea(g, 0, barY, barWidth, barH, 4);
            g.setColor(0xc0c0c0);
            Screen.fillArea(g, 0, barY, barWidth - 1, barH - 1, 1);
            g.setColor(0);
            barH -= 3;
            int imageWidth = menuBarImage == null ? 0 : menuBarImage.getWidth();
            int imageX = (Screen.width / menuBarButtons - imageWidth) / 2;
            for (int i = 0; i < menuBarButtons; i++) {
                if (imageWidth != 0) {
                    Screen.drawIcon(g, menuBarImage, i, imageX, barY + (barHeight - imageWidth) / 2);
                    imageX += Screen.width / menuBarButtons;
                }
                buttonX += Screen.width / menuBarButtons;
                if (i < menuBarButtons - 1) {
                    Screen.restoreColor(g);
                    Screen.fillArea(g, buttonX, barY + 1, 1, barH, 8);
                }
            }
            g.setColor(layout.textColor);
            g.setStrokeStyle(Graphics.DOTTED);
        }
        boolean nativeFont = layout.fontParams[0] == 1;
        char[] chars = layout.charBuffer;
        while ((screenLines--) > 0) {
            int end;
            // Each label ends at the next newline byte.
            for (end = textStart + 1; menuText[end] != 10; end++) {
            }
            // Native fonts get default-charset characters, other fonts raw byte values.
            int len = decodeBytes(menuText, textStart, end - textStart, chars, 0,
                menuTextWide ? 0 : nativeFont ? 2 : 1);
            Screen.restoreColor(g);
            layout.drawChars(g, chars, 0, len, textX, textY);
            if (!nativeFont) {
                Screen.restoreColor(g);
            }
            int state;
            // The icon comes from itemState; -1 draws none.
            if ((iconWidth > 0) && (state = itemState(item)) >= 0) {
                Screen.drawIcon(g, menuIcons, state, iconX, iconY);
                Screen.restoreColor(g);
            }
            if (hasPointerEvents && (screenLines > 0)) {
                // row separator
                Screen.restoreColor(g);
                Screen.fillArea(g, 1, separatorY, Screen.width - 2, 1, 8);
                separatorY += rowHeight;
            }
            iconY += rowHeight;
            textStart = end + 1;
            textY += rowHeight;
            item++;
        }
        if (hasPointerEvents) {
            g.setStrokeStyle(Graphics.SOLID);
        }
        // Scroll bar length and top are proportional; e.g. area 300, 6 of 10 shown and scroll 2
        // give length 180 at 60.
        if (shownLines < itemCount) {
            // scroll bar
            Screen.restoreColor(g);
            int barLength = areaHeight * shownLines / itemCount;
            int barTop = menuScroll * areaHeight / itemCount;
            g.setColor(255);
            Screen.fillArea(g, Screen.width - 1, barTop, 1, barLength, 8);
        }
    }

    /**
     * @return icon index for a menu item: 0 - submenu, 1/2 - option on/off,
     *         3/4 - choice selected/not selected, -1 - none
     */
    private int itemState(int item) {
        short type = menuTable[item * 3];
        int state = -1;
        if (type >= 0) {
            state = 0;
        } else {
            String spec;
            // Types -2 and -3 read a spec from the setting named by the item number; "(s)" is
            // stripped and "_" means the flag of the current font.
            if (type < -1 && (spec = BookReaderMidlet.getString("" + item)) != null) {
                if (spec.endsWith("(s)")) {
                    spec = spec.substring(0, spec.length() - 3);
                }
                if (spec.equals("_")) {
                    spec = fontSettingKey(item);
                }
                // Toggle: on when the named setting exists.
                if (type == -2) {
                    state = BookReaderMidlet.getString(spec) == null ? 2 : 1;
                } else {
                    int slash;
                    // Choice "key/value": selected when the setting equals value, or when value
                    // ends in "(null)" and the setting is absent.
                    if (type == -3 && (slash = spec.indexOf(47)) > 0) {
                        String key = spec.substring(0, slash);
                        String choice;
                        boolean nullChosen;
                        if (nullChosen = (choice = spec.substring(slash + 1)).endsWith("(null)")) {
                            choice = choice.substring(0, choice.length() - 6);
                        }
                        String value;
                        state = (value = BookReaderMidlet.getString(key)) == null && nullChosen
                            || choice.equals(value) ? 3 : 4;
                    }
                }
            }
        }
        return state;
    }

    private String fontSettingKey(int command) {
        // Maps 59-62 to the current font's flag; other commands give null.
        String key = null;
        if (command == 61) {
            key = "f_bold." + layout.fontIndex;
        } else if (command == 62) {
            key = "f_ital." + layout.fontIndex;
        } else if (command == 60) {
            key = "f_uicol." + layout.fontIndex;
        } else if (command == 59) {
            key = "f_invcol." + layout.fontIndex;
        }
        return key;
    }

    /**
     * Applies the "key/value" setting bound to a menu item.
     */
    private static void applySetting(int command) {
        String spec;
        // Specs ending in "(s)" are only displayed by itemState, not applied here.
        if ((spec = BookReaderMidlet.getString("" + command)) != null
                && !spec.endsWith("(s)")) {
            int slash;
            // A spec without a slash sets that flag to the empty string.
            if ((slash = spec.indexOf(47)) == -1) {
                BookReaderMidlet.setString(spec, "");
                return;
            }
            String key = spec.substring(0, slash);
            String value;
            // "null(null)" removes the key and a "(null)" suffix is stripped; e.g. "wrap/3" sets
            // wrap to 3.
            if ((value = spec.substring(slash + 1)).equals("null(null)")) {
                value = null;
            } else if (value.endsWith("(null)")) {
                value = value.substring(0, value.length() - 6);
            }
            BookReaderMidlet.setString(key, value);
        }
    }
}
