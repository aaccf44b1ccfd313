/*
 * Drives the game's front end as a numbered state machine. update reads key presses each frame and
 * picks at most one next state, setState does that state's exit and entry work (menus, prompts,
 * sounds, soft keys), and render draws the boot, logo and splash screens. States 100 and above are
 * passed to InputHandler for level play. Below 100 the boot order is 2, 3, 4 or 5, the sound
 * prompt 6, logo states 9 to 13, splash frames 14, 17, reload 52, then the main menu 18. A small
 * stack of packed ints lets back (pseudo-state 1) return to a previous menu and its highlighted
 * row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameController {

    /**
     * Slot 0 holds the pending prompt text and slots 1 and 2 its title and subtitle, split in
     * state 30. Slot 3 is an extra main-menu entry added only when features[2] is set.
     */
    public static final String[] menuTexts = new String[7];
    public static String[] subMenuItems;
    public static String[] mainMenuItems;
    public static String[] pauseMenuItems;
    public static String[] optionsMenuItems;
    public static String[] confirmLabels;
    public static String[] soundToggleLabels;
    public static boolean flagUnused = false;
    /**
     * Starts at 2 so the first update begins the boot sequence.
     */
    public static int state = 2;
    /**
     * When nonzero, state 52 pushes the main menu and jumps here instead of to 18; it is zeroed
     * once used.
     */
    public static int stateTransition = 0;
    public static BitmapFont font;
    public static BitmapFont smallFont;
    /**
     * Outcome of the last state 30 prompt; states 7 and 8 also copy it into
     * SoundPlayer.soundEnabled.
     */
    public static boolean confirmed;
    /**
     * Targets for the yes and no answers of state 30. Leaving state 30 resets them to 0 and 1, so
     * each prompt must set its own. A cancel of 1 pops back to the menu that was pushed.
     */
    public static int confirmState;
    public static int cancelState = 1;
    private static int editMode;
    /**
     * Carries the upsell URL from state 34 into 35 or 36; state 18 clears it.
     */
    public static String pendingText;
    private static boolean flagUnusedA = false;
    private static boolean flagUnusedB = false;
    /**
     * Holds up to ten entries packed by pushState. States that start fresh history reset stackTop
     * to 0 instead of popping.
     */
    public static int[] stateStack = new int[10];
    public static int stackTop = 0;
    /**
     * Milliseconds carried between frames so KeyInput.barHeight shrinks by one step per 100 ms in
     * level states.
     */
    private static int tickAccumulator;
    /**
     * Logo draw position. update resets it to startX/startY every frame, and only state 9 moves
     * it.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Half of screen width plus logo width, so state 9 slides the logo from the right edge to
     * about startX.
     */
    private static int slideDistance;
    /**
     * Gap that centres the logo vertically; it is also the bounce height in state 9.
     */
    private static int maxOffsetY;
    /**
     * Shared counter: elapsed milliseconds in states 9 and 13, and the frame index in state 10.
     */
    private static int count;
    private static int startX;
    private static int startY;
    private static Sprite logoImage;
    private static Sprite currentFrame;
    private static Sprite[] frames;
    /**
     * loadedCount over totalCount gives the loading bar percentage in state 12.
     */
    private static int loadedCount;
    private static int totalCount;
    /**
     * Index of the next splash frame; it advances on each entry into state 14.
     */
    private static int frameIndex;
    /**
     * True when options are opened from the main menu and false from the pause menu; it decides
     * whether the reset entry is listed.
     */
    public static boolean showResetItem = true;
    /**
     * Request to start menu music on the next update in states 18, 43 or 50, or on entry to state
     * 18.
     */
    public static boolean pendingSound;
    /**
     * Set when leaving the pause state 29. It is consumed when a prompt leading to 52 is
     * confirmed, which releases the level.
     */
    public static boolean needsCleanup = false;
    public static boolean loadingActive = false;
    public static boolean tutorialMode = false;

    /**
     * Runs exit work for the current state, then resolves newState. Pseudo-states such as 1 (pop),
     * 6, 24, 34, 39 and 41 become concrete ones. DemoMode may then override the result, the entry
     * work runs, soft keys are laid out, and state is stored.
     */
    public static void setState(int newState) {
        // Any pending level release happens before the transition, whatever the target.
        if (InputHandler.pendingReset || InputHandler.returnToSelect) {
            InputHandler.releaseLevel();
        }
        if (state == 29) {
            needsCleanup = true;
        }
        int restoredIndex = -1;
        // Exit actions run before the entry switch, so a prompt set up by a redirect below (for
        // example 6 or 39) is not wiped.
        switch (state) {
            case 23:
                Main.saveSettings();
                break;
            case 30:
                menuTexts[0] = null;
                confirmState = 0;
                cancelState = 1;
                break;
        }
        // Bit flags handed to KeyInput.layoutSoftKeys; a value of 2 is added later whenever
        // history exists.
        int softKeyFlags = 0;

        switch (newState) {
            case 1 -> {
                // pop: low 16 bits hold the state, the high bits the selected index
                restoredIndex = stateStack[--stackTop];
                // Example: a stored 0x00030012 restores state 18 with row 3 highlighted.
                newState = restoredIndex & 0xFFFF;
                restoredIndex >>>= 16;
            }
            // Sound prompt at startup: yes leads to 7 and no to 8, and both end in state 9.
            case 6 -> {
                confirmState = 7;
                cancelState = 8;
                menuTexts[0] = ResourceLoader.getString(570360651);
                newState = 30;
            }
            // Each entry shows the next splash frame. Past the last one, the array is dropped and
            // the flow moves to 17.
            case 14 -> {
                if (frameIndex < frames.length) {
                    currentFrame = frames[frameIndex++];
                } else {
                    frames = null;
                    frameIndex = 0;
                    currentFrame = null;
                    newState = 17;
                }
            }
            // Erases both save slots and progress, then shows the state 55 message.
            case 24 -> {
                SaveStore.deleteData(1);
                SaveStore.deleteData(0);
                MenuScreen.resetProgress();
                newState = 55;
            }
            // When wapType is "2", a confirmation comes first: yes goes to 36, which hands the URL
            // to Main and goes to 38. Otherwise the URL message in state 35 is shown directly.
            case 34 -> {
                pendingText = Main.upsellUrl;
                if ("2".equals(Main.wapType)) {
                    menuTexts[0] = ResourceLoader.getString(570360739);
                    confirmState = 36;
                    newState = 30;
                } else {
                    newState = 35;
                }
            }
            // Prompts 39 and 41 both lead to 106 on yes and back to 52 on no; update treats them
            // differently once answered.
            case 39 -> {
                confirmState = 106;
                cancelState = 52;
                menuTexts[0] = ResourceLoader.getString(570360718);
                newState = 30;
            }
            case 41 -> {
                confirmState = 106;
                cancelState = 52;
                menuTexts[0] = ResourceLoader.getString(570360643);
                newState = 30;
            }
            // Tears down to the menu. Sound stops, views hide, menu assets reload, history is
            // cleared and background action 6 starts. update waits for that thread and LoadingDots
            // before moving on to 18.
            case 52 -> {
                SoundPlayer.stopAll();
                ViewManager.hideAll();
                MenuScreen.initMenuAssets();
                LoadingDots.resetState();
                pendingSound = true;
                GluMIDletBAL2.startAction(6, null);
                stackTop = 0;
            }
        }
        // A nonzero DemoMode result replaces the target. Any result other than 30 also skips all
        // entry work below, including soft-key layout.
        boolean demoHandled = false;
        if (Main.features[2]) {
            int demoState = DemoMode.runStep(newState);
            if (demoState != 0) {
                newState = demoState;
                demoHandled = demoState != 30;
            }
        }
        if (!demoHandled) {
            // Level states clear history and hide views, then hand control to InputHandler; 100
            // also sets MenuScreen.menuPhase to 2.
            if (newState >= 100) {
                stackTop = 0;
                ViewManager.hideAll();
                InputHandler.enterState(newState);
                if (newState == 100) {
                    MenuScreen.menuPhase = 2;
                }
            } else {
                switch (newState) {
                    // Asset group chooser, shown in windowed mode with the screen size refreshed.
                    case 4 -> {
                        KeyInput.keysLocked = false;
                        ListMenu.show(ResourceLoader.groupNames, null, font);
                        softKeyFlags = 1;
                        Main.setFullScreen(false);
                        Main.setScreenSize(Main.canvas.getWidth(), Main.canvas.getHeight());
                    }
                    // Builds three frames: crops 64 and 84 pixels wide, then the whole logo.
                    // Because + binds tighter than >>, slideDistance is (width + logo width) / 2.
                    // Example: a 240x320 screen and a 120x60 logo give slideDistance 180,
                    // maxOffsetY 130 and startX 60.
                    case 9 -> {
                        ViewManager.hideAll();
                        int spriteH = logoImage.getHeight();
                        frames = new Sprite[]{new Sprite(logoImage, 0, 0, 64, spriteH), new Sprite(logoImage, 0, 0, 84, spriteH), logoImage};
                        count = 0;
                        slideDistance = Main.screenWidth + logoImage.getWidth() >> 1;
                        maxOffsetY = (Main.screenHeight - spriteH) / 2;
                        startX = (Main.screenWidth - logoImage.getWidth()) / 2;
                        startY = maxOffsetY;
                        GameController.playSound(184550245, false);
                    }
                    // count becomes a frame index, stepped by a 250 ms repeating timer on slot 1.
                    case 10 -> {
                        count = 0;
                        drawX = startX;
                        drawY = startY;
                        Timers.startRepeating(1, 250);
                    }
                    // Holds the full logo for 800 ms on timer slot 1.
                    case 11 -> {
                        currentFrame = logoImage;
                        Timers.startOnce(1, 800);
                    }
                    case 12 -> {
                        // The loading dots sit 10 pixels below the logo plus one font line.
                        // Background action 0 starts here and state 12 watches threads[0].
                        LoadingDots.start(ResourceLoader.getString(570360726), font, startY + logoImage.getHeight() + font.getHeight() + 10, false);
                        GluMIDletBAL2.startAction(0, null);
                    }
                    // Starts the one-second stripe fade; count collects milliseconds for render.
                    case 13 -> {
                        count = 0;
                        ViewManager.hideAll();
                        Timers.startOnce(1, 1000);
                        SoundPlayer.stopAll();
                    }
                    // Main menu. History is cleared so back prompts to quit rather than pops.
                    case 18 -> {
                        tutorialMode = false;
                        CityManager.cheatKindIndex = 0;
                        MenuScreen.showMenu(3);
                        pendingText = null;
                        softKeyFlags = 3;
                        stackTop = 0;
                        if (pendingSound) {
                            GameController.playSound(184549632, Main.soundLoop);
                            pendingSound = false;
                        }
                    }
                    case 20 -> {
                        ScrollList.show(SettingsStore.scrollLabels, SettingsStore.scrollValues, null, font);
                        // When arriving from 28, history is cleared and only the base soft key is
                        // used.
                        if (state == 28) {
                            stackTop = 0;
                            softKeyFlags = 1;
                        }
                    }
                    case 23 -> {
                        softKeyFlags = 4;
                        buildOptionsMenu();
                        MenuScreen.showMenu(6);
                    }
                    case 25 -> {
                        MessagePanel.show(ResourceLoader.getString(570360152) + ResourceLoader.getString(570360154), ResourceLoader.getString(570360640), font);
                    }
                    case 26 -> {
                        String about = StringUtil.format(ResourceLoader.getString(570360743),
                                new String[]{ResourceLoader.getString(570360654), Main.version, ResourceLoader.getString(570360727),
                                ResourceLoader.getString(570360682), ResourceLoader.getString(570360652),
                                Main.cheatsEnabled ? "$Name: BUILDLOT2_20100626-1230_J $" : ""});
                        if (Main.cheatsEnabled) {
                            about = about + "\n\n" + ResourceLoader.getString(570360674);
                        }
                        MessagePanel.show(about, ResourceLoader.getString(570360663), font);
                    }
                    case 27 -> {
                        ViewManager.hideAll();
                        stackTop = 0;
                        KeyInput.heldKeys = 0;
                        softKeyFlags = 0;
                    }
                    // The pause menu is rebuilt on each entry; the second entry appears only while
                    // CityManager.isEarlyGame() is true.
                    case 29 -> {
                        tutorialMode = false;
                        Vector<String> menuItems = new Vector<>();
                        menuItems.addElement(ResourceLoader.getString(570360686));
                        if (CityManager.isEarlyGame()) {
                            menuItems.addElement(ResourceLoader.getString(570360336));
                        }
                        menuItems.addElement(ResourceLoader.getString(570360662));
                        menuItems.addElement(ResourceLoader.getString(570360653));
                        menuItems.addElement(ResourceLoader.getString(570360640));
                        menuItems.addElement(ResourceLoader.getString(570360706));
                        pauseMenuItems = null;
                        pauseMenuItems = StringUtil.toArray(menuItems);
                        MenuScreen.showMenu(7);
                        softKeyFlags = 3;
                    }
                    case 30 -> {
                        // prompt text may hold two parts separated by '|'
                        String prompt = menuTexts[0];
                        String title = prompt;
                        String subtitle = null;
                        if (prompt != null) {
                            // Splits on '|'. For example, "Quit?|Progress is lost" becomes the
                            // title "Quit?" and the subtitle "Progress is lost"; without '|' the
                            // whole text is the title.
                            int separator = prompt.indexOf(124);
                            if (separator != -1) {
                                title = prompt.substring(0, separator);
                                subtitle = prompt.substring(separator + 1);
                            }
                        }
                        menuTexts[1] = title;
                        menuTexts[2] = subtitle;
                        // Only the startup sound prompt uses the two-label ListMenu; all other
                        // prompts use MenuScreen menu 2.
                        if (confirmState == 7) {
                            ListMenu.show(confirmLabels, menuTexts[1], font);
                        } else {
                            MenuScreen.showMenu(2);
                        }
                        softKeyFlags = 1;
                    }
                    case 35 -> {
                        String newUrlMessage = ResourceLoader.getString(570360749);
                        // '|' in the resource becomes a newline and %0s becomes the URL held in
                        // pendingText.
                        newUrlMessage = StringUtil.replaceAll(newUrlMessage, "|", "\n");
                        newUrlMessage = StringUtil.replaceAll(newUrlMessage, "%0s", pendingText);
                        MessagePanel.show(newUrlMessage, null, font);
                    }
                    // Releases session resources and clears history; state 36 first stores the URL
                    // in update.
                    case 36, 38 -> {
                        ViewManager.hideAll();
                        GameSession.releaseResources();
                        stackTop = 0;
                    }
                    // Normal (43) and hard (50) level lists restart the menu music. Their soft
                    // keys come from the value that showMenu returns.
                    case 43 -> {
                        SoundPlayer.stopAll();
                        GameController.playSound(184549642, Main.soundLoop);
                        softKeyFlags = MenuScreen.showMenu(4);
                    }
                    case 50 -> {
                        SoundPlayer.stopAll();
                        GameController.playSound(184549642, Main.soundLoop);
                        softKeyFlags = MenuScreen.showMenu(5);
                    }
                    case 51 -> {
                        MenuScreen.showMenu(9);
                        softKeyFlags = 3;
                    }
                    case 53 -> {
                        MenuScreen.showMenu(8);
                        softKeyFlags = 3;
                    }
                    case 54 -> {
                        String demoMsg = Main.features[2] ? ResourceLoader.getString(570360668) : ResourceLoader.getString(570360223);
                        MessagePanel.show(demoMsg, ResourceLoader.getString(570360243), font);
                    }
                    case 55 -> {
                        MessagePanel.show(ResourceLoader.getString(570360658), ResourceLoader.getString(570360730), font);
                        softKeyFlags = 2;
                    }
                }
                // Any history adds the 2 flag, matching the back handling in update, which pops
                // when stackTop is above 0.
                if (stackTop > 0) {
                    softKeyFlags |= 2;
                }
                KeyInput.layoutSoftKeys(softKeyFlags);
                Main.needsRepaint = true;
            }
        }

        // A target still equal to 1 here, for example one returned by DemoMode, recurses so the
        // pop is performed.
        if (newState == 1) {
            GameController.setState(newState);
        } else {
            state = newState;
        }
        // The popped highlight is restored only after the pop; other transitions leave
        // restoredIndex at -1.
        if (MenuScreen.menuActive && restoredIndex != -1) {
            MenuScreen.setSelectedIndex(restoredIndex);
        }
    }

    /**
     * Advances one frame: updates views, reads key presses, and picks newState. DemoMode takes
     * precedence, then level input for states of 100 and above, then menu and boot logic. At most
     * one setState call happens, at the end.
     */
    public static void update(int delta) {
        ViewManager.updateAll(delta);
        boolean isFireKeyPressed = KeyInput.isPressed(16) || 0 != 0;
        boolean isBackKeyPressed = KeyInput.isPressed(8388608) || KeyInput.isPressed(KeyInput.KEY_SOFT_RIGHT);
        boolean isSelectKeyPressed = KeyInput.isPressed(16) || KeyInput.isPressed(KeyInput.KEY_SOFT_LEFT);
        // When back and select are both pressed in one frame, back wins.
        if (isBackKeyPressed && isSelectKeyPressed) {
            isSelectKeyPressed = false;
        }
        if (state == 18 && pendingSound) {
            GameController.playSound(184549632, Main.soundLoop);
            pendingSound = false;
        }
        if ((state == 50 || state == 43) && pendingSound) {
            GameController.playSound(184549642, Main.soundLoop);
            pendingSound = false;
        }
        int newState = 0;
        // Back in the pause menu resumes the level (101), but the back handling below may replace
        // it.
        if (state == 29 && isBackKeyPressed) {
            newState = 101;
        }
        drawX = startX;
        drawY = startY;
        int demoForced = 0;
        if (Main.features[2]) {
            demoForced = DemoMode.updateState(delta);
        }
        if (demoForced != 0) {
            newState = demoForced;
        } else if (state >= 100) {
            // At most one step per frame, with the remainder carried over. Example: a 250 ms frame
            // drops barHeight by one and leaves 150 for the next frame.
            if (KeyInput.barHeight > 0 && state >= 100) {
                tickAccumulator += delta;
                if (tickAccumulator > 100) {
                    tickAccumulator -= 100;
                    --KeyInput.barHeight;
                }
            }
            newState = InputHandler.pollInput(delta);
        } else {
            if (isBackKeyPressed) {
                if (state != 43 && state != 50) {
                    // With history, back pops. On the main menu it asks the quit prompt (yes goes
                    // to 38) and pushes 18, so the default cancel of 1 returns there.
                    if (stackTop > 0) {
                        newState = 1;
                    } else if (state == 18) {
                        menuTexts[0] = ResourceLoader.getString(570360734);
                        confirmState = 38;
                        newState = 30;
                        GameController.pushState();
                    }
                } else {
                    pendingSound = true;
                    newState = 18;
                }
                if (Main.features[2]) {
                    // In demo mode, back from 32 or 33, or a prompt matching
                    // DemoMode.promptToShow, returns to the main menu.
                    if (isBackKeyPressed && (state == 32 || state == 33)) {
                        pendingSound = true;
                        newState = 18;
                    }
                    if (state == 30 && menuTexts[0].equals(DemoMode.promptToShow)) {
                        newState = 18;
                    }
                }
            }
            // Selection is ignored while MenuScreen.slideOffset is negative.
            if (isSelectKeyPressed && MenuScreen.slideOffset >= 0) {
                // Index and text come from whichever list is active, ListMenu or MenuScreen.
                int index = ListMenu.active ? ListMenu.getSelectedIndex() : MenuScreen.getSelectedIndex();
                String selectedText = ListMenu.active ? ListMenu.getSelectedItem() : MenuScreen.getSelectedText();
                switch (state) {
                    // Entries are matched by their localized text, so order in the list does not
                    // matter. Normal play goes to the continue submenu 53 when a stage flag is
                    // set, else to the level list 43.
                    case 18 -> {
                        if (selectedText.equals(ResourceLoader.getString(570360692)) || selectedText.equals(ResourceLoader.getString(570360723))) {
                            GameSession.hardMode = false;
                            newState = GameSession.getStageFlag(GameSession.hardMode) ? 53 : 43;
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360678))) {
                            // Hard mode unlocks only when normal progress is above 3 (4 or more)
                            // and demo mode is off; otherwise the state 54 message explains why.
                            if (GameSession.getProgressNormal() > 3 && !Main.features[2]) {
                                GameSession.hardMode = true;
                                newState = GameSession.getStageFlag(GameSession.hardMode) ? 51 : 50;
                                break;
                            }
                            newState = 54;
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360664))) {
                            newState = 20;
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360653))) {
                            newState = 23;
                            showResetItem = true;
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360640))) {
                            newState = 25;
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360663))) {
                            newState = 26;
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360700))) {
                            newState = 34;
                            break;
                        }
                        if (Main.features[2] && selectedText.equals(menuTexts[3])) {
                            newState = 32;
                            editMode = 1;
                            DemoMode.pendingPrompt = DemoMode.upgradeText;
                            break;
                        }
                        // Any entry not matched above opens the quit prompt, whose yes leads to
                        // 38.
                        menuTexts[0] = ResourceLoader.getString(570360734);
                        confirmState = 38;
                        newState = 30;
                    }
                    // The reset entry asks for confirmation leading to 24. The sound entry flips
                    // soundEnabled, then the menu is rebuilt in place with the same row. newState
                    // stays 0 here, so nothing is pushed.
                    case 23 -> {
                        if (selectedText.equals(ResourceLoader.getString(570360730))) {
                            menuTexts[0] = ResourceLoader.getString(570360661);
                            confirmState = 24;
                            newState = 30;
                            break;
                        }
                        if (selectedText.startsWith(ResourceLoader.getString(570360656))) {
                            GameController.toggleSound(false);
                            pendingSound = true;
                        }
                        buildOptionsMenu();
                        MenuScreen.showMenu(6);
                        MenuScreen.setSelectedIndex(index);
                    }
                    // The first branch asks to restart, confirmed into 101 and handled in state
                    // 30. The second asks to skip ahead, confirmed into 100. The tutorial branch
                    // confirms into 52.
                    case 29 -> {
                        if (selectedText.equals(ResourceLoader.getString(570360662))) {
                            menuTexts[0] = ResourceLoader.getString(570360704);
                            confirmState = 101;
                            newState = 30;
                        } else if (selectedText.equals(ResourceLoader.getString(570360336))) {
                            menuTexts[0] = ResourceLoader.getString(570360337);
                            confirmState = 100;
                            newState = 30;
                        } else if (selectedText.equals(ResourceLoader.getString(570360640))) {
                            newState = 25;
                        } else if (selectedText.equals(ResourceLoader.getString(570360653))) {
                            newState = 23;
                            System.out.println("TEMPLATE__NO_SOUND");
                            GameController.showResetItem = false;
                        } else if (selectedText.equals(ResourceLoader.getString(570360706))) {
                            tutorialMode = true;
                            menuTexts[0] = ResourceLoader.getString(570360696);
                            confirmState = 52;
                            stateTransition = 0;
                            newState = 30;
                        } else {
                            newState = 101;
                        }
                        // Runs after every pause-menu selection, whichever entry was chosen.
                        KeyInput.releaseFlag(-1);
                    }
                    case 43 -> {
                        GameSession.hardMode = false;
                        // -1 means no level is selectable, so the selection does nothing. Outside
                        // demo mode the loading dots reset and the header is skipped.
                        if (MenuScreen.getSelectedLevelId() != -1) {
                            CityManager.currentLevel = MenuScreen.getSelectedLevelId();
                            newState = 27;
                            if (Main.features[2]) break;
                            LoadingDots.resetState();
                            ViewManager.skipHeader = true;
                        }
                    }
                    case 50 -> {
                        GameSession.hardMode = true;
                        if (MenuScreen.getSelectedLevelId() != -1) {
                            CityManager.currentLevel = MenuScreen.getSelectedLevelId();
                            newState = 27;
                            if (Main.features[2]) break;
                            LoadingDots.resetState();
                            ViewManager.skipHeader = true;
                        }
                    }
                    case 51 -> {
                        GameSession.hardMode = true;
                        GameSession.skipLoad = false;
                        // The first submenu entry resumes at the highest reached level with
                        // skipLoad set; the second opens the full level list.
                        if (selectedText.equals(ResourceLoader.getString(570360643))) {
                            newState = 27;
                            GameSession.skipLoad = true;
                            CityManager.currentLevel = GameSession.getHighestLevel();
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360698))) {
                            newState = 50;
                        }
                    }
                    case 53 -> {
                        GameSession.hardMode = false;
                        GameSession.skipLoad = false;
                        if (selectedText.equals(ResourceLoader.getString(570360643))) {
                            newState = 27;
                            GameSession.skipLoad = true;
                            CityManager.currentLevel = GameSession.getHighestLevel();
                            if (Main.features[2]) break;
                            ViewManager.skipHeader = true;
                            LoadingDots.resetState();
                            break;
                        }
                        if (selectedText.equals(ResourceLoader.getString(570360698))) {
                            newState = 43;
                        }
                    }
                }
                // Pushing here saves the current menu and row before leaving it, so a later back
                // pops to it.
                if (newState != 0) {
                    GameController.pushState();
                }
                // Selections handled here change state without recording history.
                switch (state) {
                    case 4 -> {
                        ResourceLoader.setGroup(ResourceLoader.groupNames[index]);
                        loadingActive = true;
                        // Keys stay locked while state 5 loads the chosen group; state 5 unlocks
                        // them.
                        KeyInput.keysLocked = true;
                        newState = 5;
                    }
                    case 20 -> {
                        newState = 18;
                    }
                    case 30 -> {
                        // Only the label from confirmLabels[1] counts as yes; any other selection
                        // follows cancelState.
                        newState = selectedText.equals(ResourceLoader.getString(570360725)) ? confirmState : cancelState;
                        confirmed = selectedText.equals(ResourceLoader.getString(570360725));
                        // Confirming a prompt that leads to 52 saves the game first and releases
                        // the level if the pause menu set needsCleanup.
                        if (confirmed && confirmState == 52) {
                            GameSession.saveGame();
                            if (needsCleanup) {
                                needsCleanup = false;
                                InputHandler.releaseLevel();
                            }
                            pendingSound = true;
                        }
                        // Later checks identify the prompt by reference comparison of menuTexts[0]
                        // with the string that opened it.
                        if (confirmed && menuTexts[0] == ResourceLoader.getString(570360704)) {
                            GameSession.reset();
                        }
                        // Skip-ahead sets level and normal progress to 4, marks cells 1 to 3 with
                        // 3, marks cell 4 with 1, and saves.
                        if (confirmed && menuTexts[0] == ResourceLoader.getString(570360337)) {
                            CityManager.currentLevel = 4;
                            GameSession.progressNormal = (byte) CityManager.currentLevel;
                            for (int i = 0; i < 3; ++i) {
                                MenuScreen.setCellLevel(i + 1, (byte) 3);
                            }
                            MenuScreen.setCellLevel(4, (byte) 1);
                            GameSession.saveMeta();
                        }
                        // Either answer to the level-end prompt sets pendingReset, and yes also
                        // advances the level. pendingReset makes the next setState release the
                        // level.
                        if (menuTexts[0] == ResourceLoader.getString(570360643)) {
                            InputHandler.pendingReset = true;
                            if (confirmed) {
                                ++CityManager.currentLevel;
                            }
                        }
                        if (menuTexts[0] == ResourceLoader.getString(570360718)) {
                            InputHandler.pendingReset = true;
                        }
                    }
                }
            }
            // Transitions that happen without input, keyed on the current state.
            switch (state) {
                case 2 -> {
                    // State 2 becomes 3 directly, skipping setState, so the initialisation in
                    // state 3 runs on the next frame.
                    state = 3;
                }
                case 3 -> {
                    ResourceLoader.init();
                    Main.setFullScreen(false);
                    Main.loadSettings();
                    ViewManager.init();
                    GameController.initFonts();
                    // The group chooser (4) appears only when no group index is stored; otherwise
                    // loading starts at 5.
                    if (ResourceLoader.currentGroupIndex == -1) {
                        newState = 4;
                    } else {
                        newState = 5;
                    }
                }
                case 5 -> {
                    GameController.loadResources();
                    Main.resourcesReady = true;
                    Main.setScreenSize(Main.canvas.getWidth(), Main.canvas.getHeight());
                    newState = 6;
                    loadingActive = false;
                    KeyInput.keysLocked = false;
                }
                // Yes (7) and no (8) both land here, and confirmed records which one was chosen.
                case 7, 8 -> {
                    SoundPlayer.soundEnabled = confirmed;
                    newState = 9;
                }
                case 9 -> {
                    // Frame time is capped at 200 ms, and after 1500 ms the flow moves to 10.
                    count += Math.min(delta, 200);
                    if (isFireKeyPressed) {
                        newState = 12;
                        break;
                    }
                    if (count > 1500) {
                        newState = 10;
                        break;
                    }
                    // off runs from -250 to 249 every 500 ms, and 62500 is 250 squared. So drawY
                    // is maxOffsetY at count 0, 0 at count 250, and back near maxOffsetY at 500.
                    // drawX moves from screenWidth at count 0 to screenWidth minus slideDistance
                    // at 1500; 240 - 180 gives 60 in the earlier example.
                    int off = count % 500 - 250;
                    drawY = maxOffsetY * (off * off) / 62500;
                    drawX = Main.screenWidth - slideDistance + slideDistance * (1500 - count) / 1500;
                    currentFrame = frames[0];
                }
                case 10 -> {
                    if (isFireKeyPressed) {
                        newState = 12;
                        break;
                    }
                    // Each 250 ms tick shows the next frame, and after the last one the flow moves
                    // to 11.
                    if (Timers.tick(1, delta)) {
                        ++count;
                    }
                    if (count < frames.length) {
                        currentFrame = frames[count];
                        break;
                    }
                    newState = 11;
                }
                case 11 -> {
                    if (!isFireKeyPressed && !Timers.tick(1, delta)) break;
                    newState = 12;
                }
                case 12 -> {
                    // While threads[0] is non-null the bar tracks loading. Example: 20 loaded,
                    // loadIndex 0 and totalCount 39 give 2000 / 40 = 50. Once the slot is null and
                    // the dots are ready, the bar reads 100 and the flow moves to 13.
                    if (Main.threads[0] == null) {
                        if (LoadingDots.isReady()) {
                            LoadingDots.progress = 100;
                            newState = 13;
                        }
                        break;
                    }
                    LoadingDots.progress = (loadedCount + ResourceLoader.loadIndex) * 100 / (totalCount + 1);
                }
                case 13 -> {
                    // count collects milliseconds for the stripe fade until the timer or fire ends
                    // it; the logo is then dropped.
                    if (!isFireKeyPressed && !Timers.tick(1, delta)) {
                        count += delta;
                        break;
                    }
                    logoImage = null;
                    newState = 14;
                }
                case 14, 15 -> {
                    // The first frame in 14 or 15 arms a 3 s timer on slot 0. When it fires or
                    // fire is pressed, re-entering the same state makes setState(14) show the next
                    // frame.
                    if (!Timers.isActive(0)) {
                        Timers.startOnce(0, 3000);
                    } else if (Timers.tick(0, delta) || isFireKeyPressed) {
                        newState = state;
                    }
                }
                case 17 -> {
                    newState = 52;
                }
                case 27 -> {
                    SoundPlayer.stopAll();
                    newState = 100;
                }
                case 28 -> {
                    Main.saveSettings();
                    newState = 20;
                }
                case 36 -> {
                    Main.pendingUrl = pendingText;
                    newState = 38;
                }
                case 52 -> {
                    // Waits for background action 6 and the loading dots. When stateTransition is
                    // set, state is forced to 18 before pushing, so back from the target returns
                    // to the main menu.
                    if (Main.threads[6] != null || !LoadingDots.isReady()) break;
                    if (stateTransition != 0) {
                        state = 18;
                        GameController.pushState();
                        newState = stateTransition;
                        stateTransition = 0;
                        break;
                    }
                    newState = 18;
                }
            }
        }
        if (newState != 0) {
            GameController.setState(newState);
        }
    }

    /**
     * Draws the boot, logo and splash states itself and delegates level states to InputHandler;
     * views are painted on top in every state.
     */
    public static void render() {
        if (state >= 100) {
            InputHandler.drawLevel();
        } else {
            switch (state) {
                case 2, 3, 5 -> {
                    ClipStack.resetClip();
                    ClipStack.clear(0);
                    Graphics2.setColor(0xFFFFFF);
                    Graphics2.drawString("...", Main.halfWidth, Main.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                }
                // Logo states request a repaint every frame so the animation keeps running.
                case 9, 10, 11 -> {
                    Main.needsRepaint = true;
                    if (currentFrame != null) {
                        currentFrame.drawAt(drawX, drawY);
                    }
                }
                case 12 -> {
                    Main.needsRepaint = true;
                    logoImage.drawAt(startX, startY);
                }
                case 13 -> {
                    int logoWidth;
                    Main.needsRepaint = true;
                    Graphics2.setColor(0);
                    logoImage.drawAt(startX, startY);
                    // Stripe height grows with elapsed time. Example: logo height 60 and count 500
                    // give 60*500*4/1000/10/3 + 1 = 5 rows for each of ten stripes spaced at one
                    // tenth of the logo height.
                    int stripeHeight = logoImage.getHeight() * count * 4 / 1000 / 10 / 3 + 1;
                    for (int j = 0; j < 10; ++j) {
                        logoWidth = logoImage.getWidth();
                        int stripeY = drawY + logoImage.getHeight() * j / 10;
                        for (int k = 0; k < stripeHeight; ++k) {
                            Graphics2.drawLine(drawX, stripeY + k, drawX + logoWidth, stripeY + k);
                        }
                    }
                }
                case 14, 15 -> {
                    ClipStack.resetClip();
                    ClipStack.clear(0);
                    currentFrame.drawFrame(Main.screenWidth >> 1, Main.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 0);
                    if (Main.features[2]) {
                        font.drawStringAnchored(ResourceLoader.getString(570360694), Main.halfWidth, Main.screenHeight / 8, 17);
                    }
                }
            }
        }
        ViewManager.paintAll();
    }

    /**
     * Example: state 18 with row 3 highlighted stores 0x00030012. The row always comes from
     * MenuScreen, even when ListMenu is active.
     */
    public static void pushState() {
        // low 16 bits hold the state, the high bits the selected menu index
        GameController.stateStack[stackTop++] = state | MenuScreen.getSelectedIndex() << 16;
    }

    private static void toggleSound(boolean togglePlayback) {
        boolean wasSoundOn = SoundPlayer.soundEnabled;
        boolean wasPlaying = SoundPlayer.playbackEnabled;
        // With false, soundEnabled flips and playbackEnabled stays the same; with true, the
        // reverse happens. Only false is passed here: turning sound off stops all sounds, and
        // turning it on plays a sample.
        SoundPlayer.soundEnabled = !togglePlayback && !wasSoundOn || togglePlayback & wasSoundOn;
        SoundPlayer.playbackEnabled = togglePlayback && !wasPlaying || !togglePlayback & wasPlaying;
        if (togglePlayback && !wasPlaying) {
            SoundPlayer.sync(800);
        } else if (!togglePlayback) {
            if (wasSoundOn) {
                SoundPlayer.stopAll();
            } else {
                GameController.playSound(184549633, false);
            }
        }
    }

    /**
     * Rebuilds both fonts from fixed descriptors; boot calls it in state 3 and again at the end of
     * loadResources.
     */
    public static final void initFonts() {
        font = new BitmapFont(144118997762179906L);
        smallFont = new BitmapFont(144119122316231556L);
    }

    /**
     * Loads the boot batch, builds the logo sprite and evicts its resource, and preloads four
     * sounds. It then fills the soft-key labels, the main menu, the two-entry submenu, and
     * confirmLabels, whose second label is the yes that state 30 compares against.
     */
    public static void loadResources() {
        if (Main.features[2]) {
            DemoMode.loadConfig();
        }
        ResourceLoader.loadBatch(ResourceLoader.loadKeySet(623248134));
        logoImage = new Sprite(ResourceLoader.getResource(33555345));
        ResourceLoader.evictId(33555345);
        SoundPlayer.load(184550245);
        SoundPlayer.load(0);
        SoundPlayer.load(184549633);
        SoundPlayer.load(184549647);
        GameSession.prefetch();
        KeyInput.okLabel = ResourceLoader.getString(570360735).toCharArray();
        KeyInput.rightLabelSource = ResourceLoader.getString(570360672).toCharArray();
        KeyInput.leftLabelSource = ResourceLoader.getString(570360744).toCharArray();
        Vector<String> items = new Vector<String>(20);
        // The demo entry from menuTexts[3] goes first, followed by a first play entry that differs
        // in demo mode; feature flags 0 and 1 each add one more entry.
        if (Main.features[2]) {
            items.addElement(menuTexts[3]);
        }
        if (Main.features[2]) {
            items.addElement(ResourceLoader.getString(570360723));
        } else {
            items.addElement(ResourceLoader.getString(570360692));
        }
        items.addElement(ResourceLoader.getString(570360678));
        if (Main.features[0]) {
            items.addElement(ResourceLoader.getString(570360700));
        }
        items.addElement(ResourceLoader.getString(570360653));
        items.addElement(ResourceLoader.getString(570360640));
        items.addElement(ResourceLoader.getString(570360663));
        if (Main.features[1]) {
            items.addElement(ResourceLoader.getString(0));
        }
        items.addElement(ResourceLoader.getString(570360649));
        mainMenuItems = StringUtil.toArray(items);
        items.removeAllElements();
        items.addElement(ResourceLoader.getString(570360643));
        items.addElement(ResourceLoader.getString(570360698));
        subMenuItems = StringUtil.toArray(items);
        confirmLabels = new String[]{ResourceLoader.getString(570360671), ResourceLoader.getString(570360725)};
        GameController.initFonts();
    }

    /**
     * Loads splash frames one by one, counting loadedCount for the state 12 bar against a fixed
     * totalCount of 39. The resource cache is disabled only while the frames are built.
     */
    public static void initAnimation() {
        MathUtil.sleep(20L);
        int[] spriteIds = ResourceLoader.loadKeySet(623248135);
        int[] frameIds = ResourceLoader.loadKeySet(623248132);
        totalCount = 39;
        loadedCount = 0;
        ResourceLoader.loadBatch(spriteIds);
        ResourceLoader.cacheDisabled = true;
        frames = new Sprite[frameIds.length];
        for (int i = 0; i < frameIds.length; ++i) {
            frames[i] = new Sprite(ResourceLoader.getResource(frameIds[i]));
            ++loadedCount;
        }
        ResourceLoader.cacheDisabled = false;
        Main.defaultSettings = ResourceLoader.getString(570360722);
        GameSession.init();
        KeyInput.releaseFlag(-1);
    }

    /**
     * The sound entry shows its current on or off word, and the reset entry is listed only when
     * showResetItem is true. soundToggleLabels is built once, on the first call.
     */
    public static void buildOptionsMenu() {
        Vector<String> lines = new Vector<String>(4);
        lines.addElement(ResourceLoader.getString(570360656) + " " + (SoundPlayer.soundEnabled ? ResourceLoader.getString(570360665) : ResourceLoader.getString(570360733)));
        if (showResetItem) {
            lines.addElement(ResourceLoader.getString(570360730));
        }
        optionsMenuItems = StringUtil.toArray(lines);
        if (soundToggleLabels == null) {
            soundToggleLabels = new String[2];
            GameController.soundToggleLabels[0] = ResourceLoader.getString(570360656) + " " + ResourceLoader.getString(570360665);
            GameController.soundToggleLabels[1] = ResourceLoader.getString(570360656) + " " + ResourceLoader.getString(570360733);
        }
    }

    /**
     * Stops every sound first, so only one plays at a time.
     */
    public static void playSound(int id, boolean loop) {
        SoundPlayer.stopAll();
        SoundPlayer.playSound(id, loop);
    }
}
