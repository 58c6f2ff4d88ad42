/*
 * Holds the fixed English strings of dialogs, help, key names, menus and commands;
 * BookReaderMidlet builds its commands from the last group.
 */
package unnamed;

/**
 * Texts shown to the user.
 */
final class Labels {

    static final String passwordTitle = "Password";
    static final String wrongPasswordMessage = "Wrong password";
    static final String positionSavedMessage = "Position saved";
    static final String notFoundTitle = "Not found";
    static final String emptyValueMessage = "Enter a value";
    static final String invalidValueMessage = "Invalid value";
    static final String tapToCloseText = "Tap to close";
    static final String keyAssignedMessage = "Key assigned";
    static final String keylockText = "Keys locked. Press 1, 2, 3 to unlock";
    static final String pressKeyPrompt = "Press a key or tap a zone";
    static final String keyAssignHelp = "Fire and arrows can't be assigned";
    static final String keyCodeLabel = "Key code: ";
    static final String hashToExitText = "# to exit";
    static final String pressAnyKeyText = "Press any key";
    static final String keyCodePrefix = "Code ";
    static final String key12Name = "Fire";
    static final String key13Name = "Right";
    static final String key14Name = "Up";
    static final String key15Name = "Left";
    static final String key16Name = "Down";
    static final String lineUpLabel = "Line up";
    static final String lineDownLabel = "Line down";
    static final String pageUpLabel = "Page up";
    static final String pageDownLabel = "Page down";
    static final String selectLabel = "Open menu";
    static final String selectLastLabel = "Open last menu";
    static final String closeMenuLabel = "Close menu";
    static final String backlightOffMessage = "Backlight off";
    static final String backlightKeysMessage = "Light on keys";
    static final String backlightAlwaysMessage = "Backlight always on";
    static final String idleTimeTitle = "Idle time, minutes";
    static final String defaultEncodingLabel = "Default";
    static final String utf16LeLabel = "UTF-16 LE";
    static final String utf16BeLabel = "UTF-16 BE";
    static final String noLibraryFolderMessage = "No library folder set";
    static final String positionLabel = "Position: ";
    static final String chapterLabel = "Chapter: ";
    static final String totalPositionLabel = "In file: ";

    /**
     * textsTitle titles the list of texts and filesTitle the file list at the roots; a folder's
     * list takes its path as its title instead.
     */
    static final String textsTitle = "Texts";
    static final String filesTitle = "Files";
    static final String okLabel = "OK";
    static final String backLabel = "Back";
    static final String exitLabel = "Exit";
    /**
     * Open is the select command of the texts and file lists, and Select is the one for the other
     * lists.
     */
    static final String openLabel = "Open";
    static final String selectCommandLabel = "Select";
    /**
     * Label of browseCommand, which showList adds only to the file list.
     */
    static final String browseLabel = "Up";

    private Labels() {
    }
}
