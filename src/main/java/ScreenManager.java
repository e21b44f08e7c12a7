/*
 * Runs a table-driven menu system in which each screen's layout, flags and item text ids come from
 * a commandTable row, and a history stack supports going back. initialize picks the first screen.
 * update runs once per frame: it patches menu rows for the current play mode, steps
 * transitionStep, swaps in a requested screen and turns key presses into actions. paint draws the
 * tiled background, the header and the current screen's list or text. changeScreen,
 * setTargetScreen and popScreen only set targetScreen; update performs the swap later, once
 * transitionStep has run down to zero, and loadScreen then rebuilds the labels and box geometry.
 * Screen ids with bit 0x8000 set are not table rows; they switch Display to another state instead.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager extends ResourceTables {

    /**
     * Box geometry of the current screen, computed in loadScreen as 256ths of the screen size;
     * drawContent may shrink visibleHeight on text screens so the box fits above the soft keys.
     */
    private static int visibleHeight,
            boxWidth,
            boxY;
    /**
     * History for the back key; each entry is {screen, selectedIndex, firstVisibleIndex}, pushed
     * by changeScreen or popScreen and consumed by popScreen.
     */
    private static Stack stateStack;
    private static Sprite headerSprite;
    /**
     * Frames used by this class: 1 is drawn where going back is allowed, 0 where the screen allows
     * selection, 2 and 3 are the up and down scroll arrows, and 4 and 5 are the previous and next
     * page arrows.
     */
    public static Sprite softKeySprites;
    public static Sprite tileSprite;
    public static Sprite itemBorderSprite;
    public static Sprite itemBackgroundSprite;
    private static int scrollArrowX;
    private static int scrollArrowY;
    /**
     * Ids below 0x8000 index commandTable rows; while currentScreen and targetScreen differ,
     * update counts transitionStep down and then switches.
     */
    public static int currentScreen;
    public static int targetScreen;
    /**
     * Runs between 0 and 256 in steps of 64; input is handled only once it has climbed back to 256
     * on the current screen.
     */
    public static int transitionStep;
    private static int boxX = 0;
    private static int maxLabelWidth;
    /**
     * Bits read in this class: 0x1 text screen instead of list, 0x2 write high scores when
     * leaving, 0x4 draw header, 0x10 start music, 0x20 back with empty history switches Display to
     * state 4, 0x40 show select key, 0x200 paged screen.
     */
    private static int screenFlags;
    private static int itemCount;
    /**
     * Total pixel height of the list rows or wrapped text; compared with visibleHeight to decide
     * whether scroll arrows appear.
     */
    private static int contentHeight;
    /**
     * Pixel scroll of a text screen, kept between 0 and contentHeight - visibleHeight by update
     * and reset to 0 in loadScreen.
     */
    private static int scrollOffset;
    /**
     * Counts update calls up to a cap of 16384, restarts at 0 on each screen switch, and is passed
     * as the frame of the selected row's sprite.
     */
    private static int animFrame;
    private static int selectedIndex;
    /**
     * Restored by update after popScreen; pendingSelection is used instead after changeScreen or
     * setTargetScreen, then reset to 0.
     */
    private static int savedSelectedIndex;
    private static int pendingSelection;
    /**
     * True after changeScreen or setTargetScreen and false after popScreen, which picks between
     * pendingSelection and savedSelectedIndex on the next switch.
     */
    private static boolean screenChanged;
    /**
     * Rebuilt on every screen switch: 0x1 select allowed, 0x2 back allowed, 0x100 a previous page
     * exists, 0x200 a next page exists.
     */
    private static int navFlags;
    /**
     * Records the last action so drawContent can blink the matching indicator: 0x1 select, 0x2
     * back, 0x10 and 0x20 scrolling up and down, 0x100 and 0x200 paging back and forward.
     */
    private static int actionFlags;
    /**
     * First row drawn when a list does not fit; drawContent moves it so the selection stays
     * visible, and it is saved and restored with the history.
     */
    private static int firstVisibleIndex;
    private static String topHintText;
    private static int[] topHintLines;
    private static String bottomHintText;
    private static int[] bottomHintLines;
    /**
     * One label per item on list screens; on text screens a single entry holding all item texts
     * joined, whose wrapped line data is in contentLines.
     */
    private static String[] itemLabels;
    private static int[] contentLines;
    public static Sprite[] headerSprites;
    private static int headerX = 0;
    private static int headerY = 0;
    /**
     * 0 is idle; set to 1 when the selection moves, then advanced once per update until it reaches
     * the frame count of headerSprites[2], where it returns to 0.
     */
    private static int headerFrame = 0;
    private static int listIndex = 0;
    /**
     * Sequence of screen ids paged through with the previous and next keys, with listIndex as the
     * position; an entry of -1 ends the sequence early.
     */
    private static int[] activeIdList;
    /**
     * Drawn instead of itemLabels on screen 29, matched to rows by index, while handleSelect picks
     * the language from the row's command id 11 to 15.
     */
    private static final String[] languageNames = {"English",
        "Français",
        "Italiano",
        "Deutsch",
        "Español"};
    /**
     * Page sequences started from the help and records entries of the main menu; help is also
     * reachable from the pause menu.
     */
    private static final int[] helpPages = {7, 6, 3};
    private static final int[] recordsPages = {10, 11, 12, 13, 14, 15, 16, 17, 18};

    /**
     * Sprites are built only when still null, so repeated calls reuse them while the screen state
     * below is reset each time.
     */
    public static void initialize() throws Exception {
        if (headerSprites == null) {
            headerSprites = new Sprite[3];
            headerSprites[0] = Sprite.create(loopOfFour, 4, tallFramesRow1, 60, 110);
            headerSprites[1] = Sprite.create(null, 4, tallFrameRow2, 60, 110);
            headerSprites[2] = Sprite.create(loopOfFour, 4, tallFramesRow0, 60, 110);
        }

        if (headerSprite == null) {
            headerSprite = Sprite.create(null, 2, menuHeaderFrames, -1, -1);
        }

        if (tileSprite == null) {
            tileSprite = Sprite.create(null, 2, menuTileFrames, -1, -1);
        }

        // The 0x8000 placeholder differs from every table screen, so the changeScreen call below
        // always registers a change, and update loads the first screen on its first switch.
        currentScreen = 0x8000;
        targetScreen = 0x8000;

        if (stateStack == null) {
            stateStack = new Stack();
        }

        transitionStep = 0;

        // On first run, a successful SaveData.load goes to the main menu with options[0] off and
        // the first run ended; a failed load opens screen 29, whose choices load the text and
        // continue to screen 5.
        if (Display.firstRun) {
            if (SaveData.load(recordSize, 4)) {
                HighScores.options[0] = false;
                Display.firstRun = false;
                changeScreen(0, false);
            } else {
                changeScreen(29, false);
            }

            // The first screen opens with the top item selected, since update applies
            // pendingSelection after a changeScreen.
            pendingSelection = 0;
        } else if (Display.gameInProgress) {
            changeScreen(9, false);
        } else {
            changeScreen(0, false);
        }
    }

    /**
     * Requests a switch to screen; nothing happens if it is already current. For table screens,
     * pushHistory saves the current screen, selection and scroll for popScreen; without it the
     * history is dropped, except that going to the main menu 0 leaves one {2,0,0} entry so back
     * from the main menu leads to screen 2. Placeholder ids leave the history untouched.
     */
    private static void changeScreen(int screen, boolean pushHistory) {
        if (currentScreen != screen) {
            targetScreen = screen;
            screenChanged = true;

            if ((screen & 0x8000) == 0) {
                if (pushHistory) {
                    stateStack.push(new int[] {currentScreen,
                                               selectedIndex,
                                               firstVisibleIndex});
                } else if (screen == 0) {
                    stateStack.removeAllElements();
                    stateStack.push(new int[] {2, 0, 0});
                } else {
                    stateStack.removeAllElements();
                }
            }
        }
    }

    /**
     * Like changeScreen but never touches the history; paging uses it, so back from any page
     * returns to the screen the sequence was entered from.
     */
    private static void setTargetScreen(int screen) {
        if (currentScreen != screen) {
            targetScreen = screen;
            screenChanged = true;
        }
    }

    /**
     * Goes back one level, only while a table screen is showing. Clearing screenChanged makes
     * update restore the saved selection and firstVisibleIndex. flagAction sets actionFlags bit
     * 0x2 so the back key blinks.
     */
    private static void popScreen(boolean flagAction) {
        if ((currentScreen & 0x8000) == 0) {
            screenChanged = false;

            if (!stateStack.empty()) {
                int[] histEntry = (int[])stateStack.pop();
                targetScreen = histEntry[0];
                savedSelectedIndex = histEntry[1];
                firstVisibleIndex = histEntry[2];

                // Keeps screen 2 reachable: entering it by back pushes the current screen so
                // cancelling from 2 returns here, and leaving 2 re-pushes {2,0,0}, so the main
                // menu's back still leads to 2.
                if (targetScreen == 2) {
                    stateStack.push(new int[] {currentScreen,
                                               selectedIndex,
                                               firstVisibleIndex});
                } else if (currentScreen == 2) {
                    stateStack.push(new int[] {2, 0, 0});
                }

                if (flagAction) {
                    actionFlags |= 2;
                }
            } else if ((commandTable[currentScreen][4] & 0x20) != 0) {
                Display.setState(4);
                GameScreen.resetTimers();

                if (flagAction) {
                    actionFlags |= 2;
                }
            }
        }
    }

    /**
     * Reads a commandTable row laid out as [0..3] width, height, x and y in 256ths of the screen,
     * [4] flags, [5] and [6] top and bottom hint text ids or -1, and [7..] item ids. For example,
     * a screen width of 176 with [0] = 192 gives boxWidth 176 * 192 >> 8 = 132.
     */
    private static void loadScreen(int screen) {
        int i;

        // Drops the previous screen's labels before any new ones are built.
        if (itemLabels != null) {
            for (i = 0; i < itemLabels.length; ++i) {
                itemLabels[i] = null;
            }

            itemLabels = null;
        }

        topHintText = null;

        // Placeholder ids only switch Display state; their 0x8000 bit also skips the table branch
        // below.
        switch (screen) {
        case 32769:
            Display.setState(3);
            break;

        case 32770:
            Display.setState(4);
            break;

        case 32771:
            Display.setState(6);
            break;
        }

        if ((screen & 0x8000) == 0) {
            itemCount = commandTable[screen].length - 7;
            boxWidth = (Display.screenWidth * commandTable[screen][0]) >> 8;
            visibleHeight = (Display.screenHeight * commandTable[screen][1]) >> 8;
            boxX = (Display.screenWidth * commandTable[screen][2]) >> 8;
            boxY = (Display.screenHeight * commandTable[screen][3]) >> 8;
            screenFlags = commandTable[screen][4];

            if ((screenFlags & 0x10) != 0) {
                // Music starts only if not already playing, so moving between flagged screens does
                // not restart it.
                if (!MidiPlayer.isPlaying()) {
                    MidiPlayer.schedulePlay(0, true, false);
                }
            }

            if (itemCount > 0) {
                contentHeight = 0;
                scrollOffset = 0;

                // Hints need the text loaded; before that, as on the language screen, they are
                // skipped.
                if ((commandTable[screen][5] != -1) && Localizer.isLoaded()) {
                    Font.setFont(128);
                    topHintText = getText(commandTable[screen][5]);
                    topHintLines = Font.wrapText(topHintText, boxWidth);
                } else {
                    topHintText = null;
                }

                if ((commandTable[screen][6] != -1) && Localizer.isLoaded()) {
                    Font.setFont(129);
                    bottomHintText = getText(commandTable[screen][6]);
                    bottomHintLines = Font.wrapText(bottomHintText, boxWidth);
                } else {
                    bottomHintText = null;
                }

                // List screen: finds the widest label for row placement in drawContent and adds
                // one font height per item to contentHeight.
                if ((screenFlags & 1) == 0) {
                    if (headerSprite != null) {
                        headerY = headerSprite.getFrameHeight(0);
                    }

                    itemLabels = new String[itemCount];
                    contentLines = null;
                    Font.setFont(128);
                    maxLabelWidth = 0;

                    int labelWidth;

                    for (i = 0; i < itemCount; ++i) {
                        itemLabels[i] = getText(commandTable[screen][i + 7]);
                        labelWidth = Font.stringWidth(itemLabels[i]);

                        if (labelWidth > maxLabelWidth) {
                            maxLabelWidth = labelWidth;
                        }

                        contentHeight += Font.height();
                    }
                } else {
                    // Text screen: all item texts are joined into one string and wrapped to
                    // boxWidth.
                    itemLabels = new String[1];
                    contentLines = null;
                    Font.setFont(129);

                    String combined = "";

                    for (i = 0; i < itemCount; ++i) {
                        combined = new StringBuffer().append(combined).append(getText(commandTable[screen][i + 7])).toString();
                    }

                    itemLabels[0] = combined;
                    contentLines = Font.wrapText(combined, boxWidth);
                    // Rounds the box down to whole lines so one-line scroll steps end flush; for
                    // example, 130 with a font height of 16 becomes 8 * 16 = 128.
                    visibleHeight = (visibleHeight / Font.height()) * Font.height();
                    contentHeight += Font.getTextHeight(contentLines, 0);
                }
            }
        }
    }

    /**
     * Re-fetches only dynamic ids (bit 0x8000), whose text depends on options or records, so a
     * toggled item shows its new state. It expects one itemLabels entry per item, as on list
     * screens.
     */
    private static void refreshItemLabels() {
        for (int i = 0; i < itemCount; ++i) {
            if ((commandTable[currentScreen][i + 7] & 0x8000) != 0) {
                itemLabels[i] = getText(commandTable[currentScreen][i + 7]);
            }
        }
    }

    /**
     * Acts on the selected item's command id for the current screen. Ids with bit 0x4000 are
     * toggles handled by toggleOption and return before actionFlags is touched. Otherwise the
     * outer switch picks the screen and the inner one the command, and most branches set
     * actionFlags bit 0x1 so the select key blinks and the back key hides.
     */
    private static void handleSelect() throws Exception {
        if ((currentScreen & 0x8000) == 0) {
            int command = commandTable[currentScreen][selectedIndex + 7];

            if ((command & 0x4000) != 0) {
                toggleOption(command);
                return;
            }

            switch (currentScreen) {
            case 0:

                switch (command) {
                case 3:
                case 140:

                    // In a non-zero playMode the slot choice is skipped and Display goes to state
                    // 10.
                    if (GameScreen.playMode > 0) {
                        Display.setState(10);
                    } else {
                        changeScreen(8, true);
                    }
                    break;

                case 4:
                    changeScreen(20, true);
                    break;

                case 5:
                    // Paging starts at the first page; selectPrevious and selectNext move through
                    // the list later.
                    activeIdList = recordsPages;
                    listIndex = 0;
                    changeScreen(activeIdList[listIndex], true);
                    break;

                case 6:
                    changeScreen(1, true);
                    break;

                case 7:
                    activeIdList = helpPages;
                    listIndex = 0;
                    changeScreen(activeIdList[listIndex], true);
                    break;

                case 8:
                    changeScreen(2, true);
                    break;

                case 135:
                    Display.setState(8);
                    // The selection is kept for the next switch made by changeScreen or
                    // setTargetScreen.
                    pendingSelection = selectedIndex;
                    break;

                case 138:
                case 146:
                    pendingSelection = selectedIndex;

                    // Opens the share link in playMode 2, otherwise the link URL when linkMode is
                    // 2.
                    if (GameScreen.playMode == 2) {
                        Sushi.openUrl(GameScreen.shareUrl);
                    } else if (GameScreen.linkMode == 2) {
                        Sushi.openUrl(GameScreen.linkUrl);
                    }
                    break;
                }

                actionFlags |= 1;
                break;

            case 1:
            case 0x1a:

                switch (command) {
                case 105:
                    changeScreen(25, true);
                    actionFlags |= 1;
                    break;
                }

                break;

            case 2:

                switch (command) {
                case 11:
                    Display.setState(6);
                    break;

                case 12:
                    KeyState.reset();
                    changeScreen(0, true);
                    KeyState.reset();
                    break;
                }

                actionFlags |= 1;
                break;

            case 4:

                switch (command) {
                case 9:
                    // Continues the slot's round, passing its saved entries 1 and 2 to startRound.
                    GameScreen.startRound(HighScores.slotData[GameScreen.slot][1],
                                          HighScores.slotData[GameScreen.slot][2]);
                    Display.setState(4);
                    break;

                case 20:
                    changeScreen(19, true);
                    break;
                }

                actionFlags |= 1;
                break;

            case 5:

                switch (command) {
                case 11:
                    // Sets options[0] from the answer, ends the first run and queues the main menu
                    // with the history reset before Display moves to state 12.
                    HighScores.options[0] = true;
                    break;

                case 12:
                    HighScores.options[0] = false;
                    break;
                }

                Display.firstRun = false;
                KeyState.reset();
                changeScreen(0, false);
                actionFlags |= 1;
                Display.setState(12);
                break;

            case 8:

                switch (command) {
                case 53:
                    GameScreen.slot = 0;
                    break;

                case 54:
                    GameScreen.slot = 1;
                    break;
                }

                // A slot with non-zero entry 0 in normal play asks on screen 4 whether to
                // continue; otherwise a fresh round starts at defaultStep.
                if ((HighScores.slotData[GameScreen.slot][0] != 0) && (GameScreen.playMode == 0)) {
                    changeScreen(4, true);
                } else if (GameScreen.playMode > 0) {
                    Display.setState(10);
                } else {
                    GameScreen.startRound(GameScreen.defaultStep, 0);
                    Display.setState(4);
                }

                actionFlags |= 1;
                break;

            case 9:

                switch (command) {
                case 6:
                    changeScreen(26, true);
                    break;

                case 7:
                    activeIdList = helpPages;
                    listIndex = 0;
                    changeScreen(activeIdList[listIndex], true);
                    break;

                case 55:
                    GameScreen.resetTimers();
                    Display.setState(4);
                    break;

                case 56:
                    changeScreen(27, true);
                    break;

                case 145:
                    Display.setState(10);
                    break;
                }

                actionFlags |= 1;
                break;

            case 0x13:

                switch (command) {
                case 11:
                    // Clearing entry 0 means screen 8 will no longer offer the continue screen for
                    // this slot.
                    HighScores.slotData[GameScreen.slot][0] = 0;
                    GameScreen.startRound(GameScreen.defaultStep, 0);
                    Display.setState(4);
                    break;

                case 12:
                    popScreen(false);
                    break;
                }

                actionFlags |= 1;
                break;

            case 0x14:

                switch (command) {
                case 90:
                    changeScreen(21, true);
                    break;

                case 91:
                    changeScreen(22, true);
                    break;

                case 92:
                    changeScreen(23, true);
                    break;

                case 93:
                    changeScreen(24, true);
                    break;
                }

                actionFlags |= 1;
                break;

            case 0x19:

                switch (command) {
                case 11:

                    // Keeps options[0] across the full reset, then wipes and writes the records
                    // and both slots; any choice then goes back one level.
                    boolean musicOn = HighScores.options[0];
                    HighScores.resetAll();
                    HighScores.options[0] = musicOn;
                    HighScores.resetSlot(0);
                    HighScores.resetSlot(1);
                    HighScores.save();
                    HighScores.saveSlot(0);
                    HighScores.saveSlot(1);
                    break;
                }

                popScreen(false);
                actionFlags |= 1;
                break;

            case 0x1b:

                switch (command) {
                case 11:
                    // Ending the game clears gameInProgress, so initialize no longer reopens the
                    // pause menu, and returns to the main menu with the history reset.
                    Display.gameInProgress = false;
                    changeScreen(0, false);
                    break;

                case 12:
                    popScreen(false);
                    break;
                }

                actionFlags |= 1;
                break;

            case 0x1c:

                switch (command) {
                case 11:
                    Display.gameInProgress = false;
                    Display.setState(6);
                    break;

                case 12:
                    popScreen(false);
                    break;
                }

                actionFlags |= 1;
                break;

            case 0x1d:
                // The previous language is cleared before the chosen code is set; every choice
                // then plays sound 8, loads the text and continues to screen 5 without history.
                LanguageManager.clear();

                switch (command) {
                case 11:
                    LanguageManager.setLanguage("en");
                    break;

                case 12:
                    LanguageManager.setLanguage("fr");
                    break;

                case 13:
                    LanguageManager.setLanguage("it");
                    break;

                case 14:
                    LanguageManager.setLanguage("de");
                    break;

                case 15:
                    LanguageManager.setLanguage("es");
                    break;
                }

                MidiPlayer.schedulePlay(8, false, true);
                Localizer.load();
                changeScreen(5, false);
                break;
            }
        }
    }

    /**
     * Called once per frame. It first patches menu rows, then runs the screen transition or the
     * input handling, and finally advances animFrame.
     */
    public static void update() throws Exception {
        // Item 8 of the pause menu row is forced to 49153, a dynamic toggle id (bits 0x8000 and
        // 0x4000).
        commandTable[9][8] = 49153;

        if ((GameScreen.linkMode == 0) && (GameScreen.playMode == 0)) {
            commandTable[0] = mainMenuWithoutLinks;
        }

        if (GameScreen.playMode > 0) {
            commandTable[1] = demoOptionsMenu;
            // Repeated on every call without drift, because item 7 is reset to 140 before playMode
            // 2 copies it to item 8 and puts 146 in its place.
            commandTable[0][7] = 140;
            commandTable[9] = demoPauseMenu;

            if (GameScreen.playMode == 2) {
                commandTable[0][8] = commandTable[0][7];
                commandTable[0][7] = 146;
            }
        }

        if (GameScreen.playMode == 2) {
            commandTable[0][11] = 49153;
        }

        System.gc();

        if (currentScreen != targetScreen) {
            // Leaving a screen takes four calls from 256 (192, 128, 64, 0), and the fifth call
            // swaps screens; entering then takes four calls back up to 256.
            if (transitionStep <= 0) {
                animFrame = 0;

                // A back move restores savedSelectedIndex; any other switch uses pendingSelection
                // once and clears it.
                if ((!screenChanged) && ((currentScreen & 0x8000) == 0)) {
                    selectedIndex = savedSelectedIndex;
                } else {
                    selectedIndex = pendingSelection;
                    pendingSelection = 0;
                }

                // Leaving a screen flagged 0x2 with unsaved high scores opens the store, writes
                // record 1, saves and closes.
                if (((currentScreen & 0x8000) == 0) && ((commandTable[currentScreen][4] & 0x2) != 0)) {
                    int entryFlags = 0;

                    if (((commandTable[currentScreen][4] & 0x2) != 0) && HighScores.isDirty()) {
                        ++entryFlags;
                    }

                    if (entryFlags > 0) {
                        HighScores.openStore(entryFlags, true, false, false);

                        if (((commandTable[currentScreen][4] & 0x2) != 0) && HighScores.isDirty()) {
                            HighScores.writeRecord(1);
                            HighScores.save();
                        }

                        HighScores.closeStore();
                    }
                }

                // The key state is reset before the new screen loads, so a press from the old
                // screen is not read as a press on the new one.
                currentScreen = targetScreen;
                KeyState.reset();
                loadScreen(currentScreen);
                navFlags = 0;

                if ((screenFlags & 0x40) != 0) {
                    navFlags |= 0x1;
                }

                actionFlags = 0;

                // Back is offered if the screen allows it with empty history (0x20) or if there is
                // history to pop.
                if (((currentScreen & 0x8000) == 0) && (((screenFlags & 0x20) != 0) || !stateStack.empty())) {
                    navFlags |= 0x2;
                }

                if (((screenFlags & 0x200) != 0) && (listIndex > 0)) {
                    navFlags |= 0x100;
                }

                // The next-page arrow needs a following entry that is not -1; listIndex and
                // activeIdList are those set when the sequence was entered.
                if (((screenFlags & 0x200) != 0) && (listIndex < activeIdList.length - 1) && (activeIdList[listIndex + 1] != -1)) {
                    navFlags |= 0x200;
                }
            } else {
                transitionStep -= 64;

                if (transitionStep < 0) {
                    transitionStep = 0;
                }
            }
        } else if ((currentScreen & 0x8000) == 0) {
            if (transitionStep != 256) {
                transitionStep += 64;

                if (transitionStep > 256) {
                    transitionStep = 256;
                }
            } else {
                // List input: down and up move one item and clamp at the ends without wrapping.
                if ((screenFlags & 0x1) == 0) {
                    if (headerSprites != null) {
                        // Plays the header animation once per move; with 4 frames it shows 1, 2,
                        // 3, then returns to 0.
                        if (headerFrame > 0) {
                            ++headerFrame;
                        }

                        if (headerFrame >= headerSprites[2].frameCount) {
                            headerFrame = 0;
                        }
                    }

                    if (KeyState.isJustPressed(32776)) {
                        ++selectedIndex;

                        if (selectedIndex >= itemCount) {
                            selectedIndex = itemCount - 1;
                        }

                        headerFrame = 1;
                    }

                    if (KeyState.isJustPressed(516)) {
                        --selectedIndex;

                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }

                        headerFrame = 1;
                    }

                    if (KeyState.isJustPressed(4144)) {
                        // The frame reset comes after handleSelect, so a select stops any running
                        // header animation.
                        handleSelect();
                        headerFrame = 0;
                    }
                } else {
                    // Masking with -256 clears the low byte (select, back and scroll bits) while
                    // keeping the page bits.
                    actionFlags &= -256;

                    if (KeyState.isHeld(32776)) {
                        Font.setFont(129);
                        // Scrolls one line per update while the key is held and undoes a step past
                        // the end; with contentHeight 200, visibleHeight 128 and a line of 16,
                        // scrollOffset stops at 64.
                        scrollOffset += Font.height();

                        if (scrollOffset > (contentHeight - visibleHeight)) {
                            scrollOffset -= Font.height();
                        } else {
                            actionFlags |= 32;
                        }
                    } else if (KeyState.isHeld(516)) {
                        Font.setFont(129);
                        scrollOffset -= Font.height();

                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        } else {
                            actionFlags |= 16;
                        }
                    } else if (((screenFlags & 0x200) != 0)
                               && KeyState.isJustPressed(2049)
                               && ((navFlags & 0x100)
                                   != 0)) {
                        selectPrevious();
                    } else if (((screenFlags & 0x200) != 0)
                               && KeyState.isJustPressed(8194)
                               && ((navFlags & 0x200)
                                   != 0)) {
                        selectNext();
                    }

                    if (KeyState.isJustPressed(4144)) {
                        handleSelect();
                    }
                }

                // The back key works on both list and text screens once the transition has
                // finished.
                if (KeyState.isJustPressed(524352)) {
                    popScreen(true);
                }
            }
        }

        if (animFrame < 16384) {
            ++animFrame;
        }
    }

    /**
     * Draws the current table screen: an optional hint box, then one of three bodies (screen 20's
     * item list, a general list, or scrollable text), then soft keys and arrows on top. Indicators
     * whose action bit is set in actionFlags blink by showing on alternate frames.
     */
    private static void drawContent(Graphics g) {
        int leftHintWidth = 0;
        int leftHintHeight = 0;
        int rightHintHeight = 0;
        int rightHintWidth = 0;
        // Set only when the top hint is drawn; otherwise the page arrows are placed at 0.
        int arrowX = 0;
        int arrowY = 0;

        if (((currentScreen & 0x8000) == 0) && (itemCount > 0)) {
            int startX = boxX;
            int startY = boxY;
            int padding = 5;

            if (topHintText != null) {
                Font.setFont(128);
                leftHintWidth = Font.getTextWidth(topHintLines);
                leftHintHeight = Font.getTextHeight(topHintLines, 0);
            }

            if (bottomHintText != null) {
                Font.setFont(129);
                rightHintWidth = Font.getTextWidth(bottomHintLines);
                rightHintHeight = Font.getTextHeight(bottomHintLines, 0);
            }

            if ((leftHintHeight != 0) || (rightHintHeight != 0)) {
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                // The box height is both hint heights plus 10 for the padding above and below.
                Font.drawBox(g, startX, startY, Display.screenWidth, leftHintHeight + rightHintHeight + 10, 16777215, 4220134);
                startY += padding;

                if (topHintText != null) {
                    int scale = 0;
                    Font.setFont(128);
                    Font.setColors(16777215, 0);
                    g.setColor(16777215);
                    // The text starts one frame-5 width to the right, leaving room for the
                    // previous-page arrow at arrowX, which is centred on the text's height.
                    Font.drawText(g, topHintText, topHintLines, startX + padding + softKeySprites.getFrameWidth(5), startY + 0, leftHintWidth, leftHintHeight, 0, 0, false, Integer.MAX_VALUE);
                    arrowX = startX + padding - 1;
                    arrowY = startY + ((leftHintHeight - softKeySprites.getFrameHeight(5)) >> 1);
                    startY += leftHintHeight;
                }

                if (bottomHintText != null) {
                    Font.setFont(129);
                    Font.setColors(16777215, 0);
                    g.setColor(16777215);
                    Font.drawText(g, bottomHintText, bottomHintLines, startX + padding, startY, rightHintWidth, rightHintHeight, 0, 0, false, Integer.MAX_VALUE);
                    startY += rightHintHeight;
                }

                // Leaves a 15 pixel gap between the hint box and the body.
                startY += 15;
            }

            // Screen 20 draws each item on its own rounded row, using itemBorderSprite frame i for
            // that item, without the scrolling window of the general list.
            if (currentScreen == 20) {
                startY -= padding;
                Font.setFont(128);
                int rowHeight = itemBackgroundSprite.getFrameHeight(0);
                int iconWidth = itemBackgroundSprite.getFrameWidth(0);

                for (int i = 0; i < itemCount; ++i) {
                    g.setColor(4220134);
                    g.fillRoundRect(startX, startY, Display.screenWidth, rowHeight - padding, 20, 20);
                    g.setColor(0);
                    g.drawRoundRect(startX, startY, Display.screenWidth, rowHeight - padding, 20, 20);
                    Font.drawBox(g, startX, startY, Display.screenWidth, rowHeight, 16777215, 4220134);

                    if (i == selectedIndex) {
                        Font.setColors(16777215, 0);
                        g.setColor(16777215);
                        itemBackgroundSprite.draw(g, 0, startX, startY);
                        itemBorderSprite.draw(g, i, startX, startY);
                    } else {
                        Font.setColors(13546859, 0);
                        g.setColor(13546859);
                        itemBackgroundSprite.draw(g, 0, startX, startY);
                        itemBorderSprite.draw(g, i, startX, startY);
                    }

                    Font.drawString(g, startX + iconWidth + 3, startY + ((rowHeight - Font.height()) >> 1), itemLabels[i], 20);
                    startY += rowHeight + 2;
                }
            } else if ((screenFlags & 1) == 0) {
                Font.setFont(128);
                int rowHeight = GameScreen.sprites[0].getFrameHeight(2);
                int iconWidth = GameScreen.sprites[0].getFrameWidth(2);
                int availableHeight = Display.screenHeight - startY - 1;
                // For example, with 200 pixels left and rows 30 high, 200 / 32 gives 6 rows.
                int rowsVisible = availableHeight / (rowHeight + 2);

                // Keeps the selection in view: with 4 visible rows, first 0 and selection 5, the
                // window moves to start at 2 and shows rows 2 to 5.
                if (rowsVisible < itemCount) {
                    if (selectedIndex > (firstVisibleIndex + rowsVisible - 1)) {
                        firstVisibleIndex = selectedIndex - rowsVisible + 1;
                    } else if (selectedIndex < firstVisibleIndex) {
                        firstVisibleIndex = selectedIndex;
                    }
                } else {
                    firstVisibleIndex = 0;
                }

                // Up and down arrows above the list show that rows are hidden before or after the
                // window.
                if (firstVisibleIndex > 0) {
                    softKeySprites.draw(g, 2, Display.screenWidth - 2 * softKeySprites.getFrameWidth(2) - 1, startY - softKeySprites.getFrameHeight(2) - 1);
                }

                if ((firstVisibleIndex + rowsVisible) < itemCount) {
                    softKeySprites.draw(g, 3, Display.screenWidth - softKeySprites.getFrameWidth(3), startY - softKeySprites.getFrameHeight(3) - 1);
                }

                // Right-aligns the rows to the widest label but never starts them past the centre;
                // a width of 240, label 60 and icon 20 gives 149, which is capped to 120.
                int labelX = (Display.screenWidth - (maxLabelWidth + iconWidth + 10)) - 1;

                if (labelX > (Display.screenWidth / 2)) {
                    labelX = Display.screenWidth / 2;
                }

                for (int row = firstVisibleIndex; (row < firstVisibleIndex + rowsVisible) && (row < itemCount); ++row) {
                    // Items whose label is text 138 or 146 get a differently coloured box, except
                    // on screen 29.
                    if ((itemLabels[row] == Localizer.text(138)) || (itemLabels[row] == Localizer.text(146))) {
                        if (currentScreen != 29) {
                            Font.drawBox(g, labelX, startY, Display.screenWidth, rowHeight, 16777215, 0xFF0000);
                        } else {
                            Font.drawBox(g, labelX, startY, Display.screenWidth, rowHeight, 16777215, 4220134);
                        }
                    } else {
                        Font.drawBox(g, labelX, startY, Display.screenWidth, rowHeight, 16777215, 4220134);
                    }

                    if (row == selectedIndex) {
                        Font.setColors(16777215, 0);
                        g.setColor(16777215);
                        // The selected row animates with animFrame, while the others show frame 2;
                        // the sprite set is reused cyclically by row.
                        GameScreen.sprites[row % GameScreen.sprites.length].draw(g, animFrame, labelX, startY);
                    } else {
                        Font.setColors(13546859, 0);
                        g.setColor(13546859);
                        GameScreen.sprites[row % GameScreen.sprites.length].draw(g, 2, labelX, startY);
                    }

                    int y = startY + ((rowHeight - Font.height()) >> 1);

                    if (currentScreen == 29) {
                        Font.drawString(g, labelX + iconWidth + 5, y, languageNames[row], 20);
                    } else {
                        Font.drawString(g, labelX + iconWidth + 5, y, itemLabels[row], 20);
                    }

                    startY += rowHeight + 2;
                }
            } else {
                Font.setFont(129);

                // Shrinks the text box so it plus its 20 pixel border ends above the soft keys,
                // then rounds it down to whole lines.
                if ((startY + visibleHeight + 20) > (Display.screenHeight - softKeySprites.getFrameHeight(0))) {
                    visibleHeight = (Display.screenHeight - softKeySprites.getFrameHeight(0) - startY) - 20;
                    visibleHeight = (visibleHeight / Font.height()) * Font.height();
                }

                g.setColor(4220134);
                g.fillRoundRect(startX, startY, Display.screenWidth, visibleHeight + 20, 20, 20);
                g.setColor(1973790);
                g.drawRoundRect(startX, startY, Display.screenWidth, visibleHeight + 20, 20, 20);
                g.setClip(startX + 5, startY + 5, boxWidth, visibleHeight + 2);
                Font.setColors(16777215, 0);
                g.setColor(16777215);

                // Screens 0x15 to 0x18, opened from screen 0x14's items 90 to 93, pass true as
                // drawText's boolean argument; all other text screens pass false.
                if ((currentScreen != 0x16) && (currentScreen != 0x15) && (currentScreen != 0x17)
                        && (currentScreen != 0x18)) {
                    Font.drawText(g, itemLabels[0], contentLines, startX + 5, startY + 5, boxWidth, visibleHeight, -scrollOffset, 0, false, Integer.MAX_VALUE);
                } else {
                    Font.drawText(g, itemLabels[0], contentLines, startX + 5, startY + 5, boxWidth, visibleHeight, -scrollOffset, 0, true, Integer.MAX_VALUE);
                }

                // Places the scroll arrows at the right edge, with the top of the up arrow just
                // below the visible text.
                scrollArrowX = (Display.screenWidth - softKeySprites.getFrameWidth(4)) - 2;
                scrollArrowY = (startY + 5) + visibleHeight;
            }

            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

            if (softKeySprites != null) {
                int w = softKeySprites.getFrameWidth(0);
                int h = softKeySprites.getFrameHeight(0);
                // A low nibble of 3 (select and back at once) is cleared, so neither key keeps
                // blinking.
                int state = actionFlags & 0xf;

                if (state == 0x3) {
                    actionFlags = 0;
                    state = 0;
                }

                // The back key shows when back is allowed and either nothing or back was pressed;
                // after a back press it shows only on odd frames. KeyState.softKeysSwapped moves
                // both soft keys to the opposite corners.
                if ((Display.state != 0x7) && ((state == 0) || (state == 0x2)) && ((navFlags & 0x2) != 0) && (((state & 0x2) == 0) || ((Display.getFrameCount() & 0x1) != 0))) {
                    if (KeyState.softKeysSwapped) {
                        softKeySprites.draw(g, 1, 0, Display.screenHeight - h - 1);
                    } else {
                        softKeySprites.draw(g, 1, (Display.screenWidth - w) - 0, Display.screenHeight - h - 1);
                    }
                }

                // In Display state 7 the select key is always shown; otherwise it needs flag 0x40
                // and blinks after a select.
                if (Display.state == 0x7) {
                    if (KeyState.softKeysSwapped) {
                        softKeySprites.draw(g, 0, (Display.screenWidth - w) - 0, Display.screenHeight - h - 1);
                    } else {
                        softKeySprites.draw(g, 0, 0, Display.screenHeight - h - 1);
                    }
                } else if ((screenFlags & 0x40) != 0
                           && ((state == 0) || (state == 0x1))
                           && ((navFlags & 0x1) != 0)
                           && (((state & 0x1) == 0) || ((Display.getFrameCount() & 0x1) != 0))) {
                    if (KeyState.softKeysSwapped) {
                        softKeySprites.draw(g, 0, (Display.screenWidth - w) - 0, Display.screenHeight - h - 1);
                    } else {
                        softKeySprites.draw(g, 0, 0, Display.screenHeight - h - 1);
                    }
                }

                // Scroll arrows show only where there is more to scroll, and the arrow in the
                // direction being scrolled shows on even frames only.
                if (contentHeight > visibleHeight) {
                    int scrollState = actionFlags & 0xf0;

                    if ((scrollOffset > 0) && (((Display.getFrameCount() & 0x1) == 0) || ((scrollState & 0x10) == 0))) {
                        softKeySprites.draw(g, 2, scrollArrowX, scrollArrowY);
                    }

                    if ((scrollOffset < (contentHeight - visibleHeight)) && (((Display.getFrameCount() & 0x1) == 0) || ((scrollState & 0x20) == 0))) {
                        softKeySprites.draw(g, 3, scrollArrowX, scrollArrowY + softKeySprites.getFrameHeight(2) + 2);
                    }
                }

                // Page arrows sit on either side of the top hint text and blink after a page move
                // in their direction.
                if ((screenFlags & 0x200) != 0) {
                    int paginationState = actionFlags & 0xf00;

                    if (((paginationState == 0) || (paginationState == 0x100))
                        && ((navFlags & 0x100) != 0)
                        && (((paginationState & 0x100) == 0) || ((Display.getFrameCount() & 0x1) != 0))) {
                        softKeySprites.draw(g, 4, arrowX, arrowY);
                    }

                    if (((paginationState == 0) || (paginationState == 0x200))
                        && ((navFlags & 0x200) != 0)
                        && (((paginationState & 0x200) == 0) || ((Display.getFrameCount() & 0x1) != 0))) {
                        softKeySprites.draw(g, 5, (arrowX + leftHintWidth) + softKeySprites.getFrameWidth(5) + 2, arrowY);
                    }
                }
            }
        }
    }

    /**
     * Ids with bit 0x8000 are built at run time from records or options; others are plain
     * Localizer lookups. For example, id 32777 with records[2] = 5 gives text 99 followed by "5.".
     * Unknown dynamic ids return the literal "error".
     */
    private static String getText(int id) {
        if ((id & 0x8000) != 0) {
            switch (id) {
            case 32775:

                if (HighScores.records[0] != 0) {
                    return Localizer.text(95);
                }

                return Localizer.text(94);

            case 32776:

                if (HighScores.records[1] != 0) {
                    return Localizer.text(97);
                }

                return Localizer.text(96);

            case 32777:

                if (HighScores.records[2] != 0) {
                    return new StringBuffer().append(Localizer.text(99)).append(HighScores.records[2]).append(".").toString();
                }

                return Localizer.text(98);

            case 32778:
                return new StringBuffer().append(Localizer.text(100)).append(HighScores.records[3]).append(".").toString();

            case 32771:
                return Sushi.infoText;

            case 32772:
                return "\n";

            case 32779:
                return "";

            case 32780:

                // Each bit of records[4] from 1 to 128 picks one of two texts for ids 32780 to
                // 32787.
                if ((HighScores.records[4] & 1) != 0) {
                    return Localizer.text(72);
                }

                return Localizer.text(0x7e);

            case 32781:

                if ((HighScores.records[4] & 2) != 0) {
                    return Localizer.text(73);
                }

                return Localizer.text(0x7f);

            case 32782:

                if ((HighScores.records[4] & 4) != 0) {
                    return Localizer.text(74);
                }

                return Localizer.text(0x80);

            case 32783:

                if ((HighScores.records[4] & 8) != 0) {
                    return Localizer.text(75);
                }

                return Localizer.text(0x81);

            case 32784:

                if ((HighScores.records[4] & 16) != 0) {
                    return Localizer.text(76);
                }

                return Localizer.text(0x82);

            case 32785:

                if ((HighScores.records[4] & 32) != 0) {
                    return Localizer.text(77);
                }

                return Localizer.text(0x83);

            case 32786:

                if ((HighScores.records[4] & 64) != 0) {
                    return Localizer.text(78);
                }

                return Localizer.text(0x84);

            case 32787:

                if ((HighScores.records[4] & 128) != 0) {
                    return Localizer.text(79);
                }

                return Localizer.text(0x85);

            // Toggle ids show the current state of options[0] and options[1].
            case 49153:
                return Localizer.text(HighScores.options[0] ? 14 : 15);

            case 49154:
                return Localizer.text(HighScores.options[1] ? 17 : 18);
            }

            return "error";
        }

        return Localizer.text(id);
    }

    /**
     * Flips the option and refreshes the labels. The music toggle starts playback only when
     * turning on outside a game and otherwise releases the player.
     */
    private static void toggleOption(int item) {
        switch (item) {
        case 49153:
            HighScores.options[0] = !HighScores.options[0];

            if (HighScores.options[0] && !Display.gameInProgress) {
                MidiPlayer.schedulePlay(0, true, true);
            } else {
                MidiPlayer.releasePlayer();
            }

            refreshItemLabels();
            break;

        case 49154:
            HighScores.options[1] = !HighScores.options[1];
            refreshItemLabels();
            break;
        }
    }

    /**
     * Background tiles and the header are painted only in Display states 3 and 7; drawContent runs
     * in every state but draws only for table screens with items.
     */
    public static void paint(Graphics g) {
        if ((Display.state == 0x3) || (Display.state == 0x7)) {
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

            // Each tile row starts with frame 0 at x = 0 and fills the rest of the width with
            // frame 1.
            for (int y = 0; y < Display.screenHeight; y += tileSprite.getFrameHeight(0)) {
                tileSprite.draw(g, 0, 0, y);

                for (int x = tileSprite.getFrameWidth(0);
                        x < Display.screenWidth;
                        x += tileSprite.getFrameWidth(1)) {
                    tileSprite.draw(g, 1, x, y);
                }
            }

            // On screens flagged 0x4, the three header sprites are drawn at headerY (the header
            // height set in loadScreen) with the shared headerFrame.
            if ((headerSprite != null) && ((screenFlags & 0x4) != 0)) {
                if (headerSprite != null) {
                    headerSprite.draw(g, 0, 0, 0);
                }

                headerX = 0;

                if (headerSprites != null) {
                    headerSprites[0].draw(g, headerFrame, headerX, headerY);
                    headerSprites[1].draw(g, headerFrame, headerX, headerY);
                    headerSprites[2].draw(g, headerFrame, headerX, headerY);
                }
            }
        }

        drawContent(g);
    }

    /**
     * drawContent uses softKeySprites and, on screen 20, itemBackgroundSprite and itemBorderSprite
     * without null checks, so this must run before those screens are drawn.
     */
    public static void initSprites() {
        softKeySprites = Sprite.create(null, 1, softKeyFrames, -1, -1);
        itemBackgroundSprite = Sprite.create(null, 9, itemBackgroundFrames, -1, -1);
        itemBorderSprite = Sprite.create(null, 9, itemBorderFrames, -1, -1);
    }

    /**
     * Pages back through setTargetScreen without touching the history; bit 0x100 makes the
     * previous-page arrow blink.
     */
    private static void selectPrevious() {
        if (listIndex > 0) {
            --listIndex;
            setTargetScreen(activeIdList[listIndex]);
            actionFlags |= 0x100;
        }
    }

    /**
     * Pages forward in the same way, with bit 0x200 for the next-page arrow.
     */
    private static void selectNext() {
        if (listIndex < activeIdList.length - 1) {
            ++listIndex;
            setTargetScreen(activeIdList[listIndex]);
            actionFlags |= 0x200;
        }
    }
}
