/**
 * Holds the demo build's limits, texts and counters as static state and drives its info, expiry
 * and upgrade screens. loadConfig reads limits and texts from application properties, falling back
 * to resources, and initPlayLimit restores the remaining plays from SaveStore. runStep(n) sets up
 * the screen for state n and returns the state to enter. updateState(elapsed) reads keys each
 * frame, counts play time in states of 100 or more, and returns the next state or 0. Entering 33
 * records GameController.state in savedState, which later decides which keys confirm and where
 * confirming leads.
 */
public class DemoMode {
    public static String demoUrl;
    public static String upgradeText;
    public static String unavailableText;

    public static String infoText;
    public static String infoTextLine2;
    public static String playExpiredText;
    public static String timeExpiredText;

    public static int playLimit;
    public static int playsLeft;
    public static int timeLimit;
    public static int timeUsed;
    public static int gameLimit;

    public static String promptToShow;
    public static String pendingPrompt;
    public static String playInfoText;
    public static String gameInfoText;
    public static String timeInfoText;

    private static boolean playCharged = false;
    private static boolean promptFirst = true;
    private static int savedState = 0;

    public static boolean unlockedFlag = false;
    public static boolean pausedFlag = false;
    public static boolean demoRunning = true;

    private static boolean isUpgradeMode = false;

    /**
     * Returns the state the caller should move to, or 0. Cases 27 and 33 re-enter runStep with
     * another case, so one call can chain from 27 to 33 to 32.
     */
    public static int runStep(int stateDelta) {
        switch (stateDelta) {
            case 18:
                demoRunning = false;
                return 0;
            case 27:
                // An exhausted play allowance goes through case 33, so the current state is saved
                // before the expiry prompt is shown.
                if (shouldShowPlayExpired()) {
                    promptToShow = playExpiredText;
                    return runStep(33);
                }
                if (promptFirst) {
                    return runStep(31);
                }
                ViewManager.skipHeader = true;
                LoadingDots.resetState();
                return 0;
            case 31:
                // Builds the info screen from up to five parts joined by newlines, with each "|"
                // inside a part turned into a newline. The time, play and game parts appear only
                // when their limit is above 0.
                String infoMessage = StringUtil.replaceAll(infoText, "|", "\n");
                if (timeLimit > 0) {
                    infoMessage = new StringBuffer().append(infoMessage).append("\n")
                            .append(StringUtil.replaceAll(timeInfoText, "|", "\n")).toString();
                }
                if (playLimit > 0) {
                    infoMessage = new StringBuffer().append(infoMessage).append("\n")
                            .append(StringUtil.replaceAll(playInfoText, "|", "\n")).toString();
                }
                if (gameLimit > 0) {
                    infoMessage = new StringBuffer().append(infoMessage).append("\n")
                            .append(StringUtil.replaceAll(gameInfoText, "|", "\n")).toString();
                }
                infoMessage = new StringBuffer().append(infoMessage).append("\n")
                        .append(StringUtil.replaceAll(infoTextLine2, "|", "\n")).toString();
                // The format arguments are plays left, remaining time divided by 1000 and floored
                // at 0, and the game limit. With timeLimit 60000 and timeUsed 45500, the second
                // argument is 14.
                MessagePanel.show(
                        StringUtil.format(infoMessage, new String[]{
                                String.valueOf(playsLeft),
                                String.valueOf(Math.max(0, (timeLimit - timeUsed) / 1000)),
                                String.valueOf(gameLimit)
                        }),
                        null,
                        GameController.font
                );
                KeyInput.layoutSoftKeys(3);
                return 31;
            case 32:
                // In upgrade mode the prompt goes to GameController's confirm screen instead of
                // MessagePanel. Confirm leads to 36. Cancel leads to 52 after a prompt raised
                // during play (saved state 100 or more), otherwise to 18.
                isUpgradeMode = "2".equals(Main.wapType);
                if (isUpgradeMode) {
                    GameController.confirmState = 36;
                    GameController.menuTexts[0] = pendingPrompt;
                    if (savedState >= 100) {
                        GameController.cancelState = 52;
                    } else {
                        GameController.cancelState = 18;
                    }
                    GameController.pendingText = demoUrl;
                    return 30;
                }
                // Otherwise the prompt is shown here, with soft key layout 1 when it interrupted
                // play and layout 2 when it came from a menu state.
                MessagePanel.show(pendingPrompt, null, GameController.font);
                if (savedState >= 100) {
                    KeyInput.layoutSoftKeys(1);
                } else {
                    KeyInput.layoutSoftKeys(2);
                }
                return 32;
            case 33:
                pendingPrompt = promptToShow;
                // Records the state in force when the prompt was raised; case 32 here and
                // updateState both branch on whether it was 100 or more.
                savedState = GameController.state;
                return runStep(32);
            default:
                return 0;
        }
    }

    public static void loadConfig() {
        demoUrl = Main.getProperty("Glu-Demo-URL", null);
        GameController.menuTexts[3] = Main.getProperty("Glu-Demo-Menu",
                ResourceLoader.getString(570360690));
        playLimit = Integer.parseInt(Main.getProperty("Glu-Demo-Play-Limit", "0"));
        timeLimit = Integer.parseInt(Main.getProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(Main.getProperty("Glu-Demo-Game-Limit", "0"));
        // A positive game limit from the properties is raised by 3, so a configured 2 becomes 5.
        if (gameLimit > 0) {
            gameLimit += 3;
        }
        // When feature flag 2 is on, demoUrl is set and no limit is configured, a game limit of 4
        // is applied as the default.
        if (Main.features[2] && demoUrl != null && playLimit == 0 && gameLimit == 0 && timeLimit == 0) {
            gameLimit = 4;
        }
        infoText = Main.getProperty("Glu-Demo-Info-Text",
                ResourceLoader.getString(570360699));
        // The info text is split in two at separator 124. The part after it becomes infoTextLine2,
        // appended last in case 31, so the text is expected to contain the separator.
        if (infoText != null) {
            infoTextLine2 = StringUtil.split(infoText,
                    124)[1];
            infoText = StringUtil.split(infoText,
                    124)[0];
        }
        timeInfoText = Main.getProperty("Glu-Demo-Info-Text",
                ResourceLoader.getString(570360715));
        playInfoText = Main.getProperty("Glu-Demo-Info-Text",
                ResourceLoader.getString(570360660));
        gameInfoText = Main.getProperty("Glu-Demo-Info-Text",
                ResourceLoader.getString(570360705));
        playExpiredText = Main.getProperty("Glu-Demo-Play-Exp",
                ResourceLoader.getString(570360741));
        timeExpiredText = Main.getProperty("Glu-Demo-Time-Exp-Prompt",
                ResourceLoader.getString(570360747));
        // Which upgrade text is loaded depends on wapType: "2" takes the prompt text, and any
        // other value takes the URL text.
        if (Main.wapType.equals("2")) {
            upgradeText = Main.getProperty("Glu-Demo-Upgrade-Prompt",
                    ResourceLoader.getString(570360740));
        } else {
            upgradeText = Main.getProperty("Glu-Demo-Upgrade-URL-Text",
                    ResourceLoader.getString(570360736));
        }
        unavailableText = Main.getProperty("Glu-Demo-Unavailable-Text",
                ResourceLoader.getString(570360736));
    }

    /**
     * A saved record 2 takes precedence over the configured limit, so plays used in earlier runs
     * stay used. The count is stored as a single byte.
     */
    public static void initPlayLimit() {
        if (SaveStore.hasData(2)) {
            playsLeft = SaveStore.getData(2, 1)[0];
        } else {
            playsLeft = playLimit;
        }
    }

    /**
     * Time accumulates on every call, but expiry is reported only while Main.actionDepth is 0. A
     * limit crossed during an action is therefore reported on the first later call made at depth
     * 0.
     */
    public static boolean addTimeUsed(int elapsed) {
        timeUsed += elapsed;
        if (Main.actionDepth == 0 && timeUsed > timeLimit) {
            promptToShow = timeExpiredText;
            return true;
        }
        return false;
    }

    public static boolean shouldShowPlayExpired() {
        // Once this run has charged a play, playCharged stays true. From then on the expiry prompt
        // is not raised this session, even after playsLeft reaches 0.
        if (playLimit > 0 && playsLeft <= 0 && !playCharged) {
            promptToShow = playExpiredText;
            return true;
        }
        return false;
    }

    public static int updateState(int elapsed) {
        // Each flag is true when either of its two key codes is pressed.
        boolean rightPressed = KeyInput.isPressed(8388608) || KeyInput.isPressed(2097152);
        boolean selectPressed = KeyInput.isPressed(16) || KeyInput.isPressed(4194304);
        // While a timed demo is in play (state 100 or more), only the clock is handled and the
        // menu key logic below is skipped. Returning 33 saves the play state before the prompt is
        // shown.
        if (GameController.state >= 100 && timeLimit > 0) {
            if (addTimeUsed(elapsed)) {
                promptToShow = timeExpiredText;
                return 33;
            }
            return 0;
        }
        switch (GameController.state) {
            case 31:
                if (selectPressed) {
                    GameController.stackTop = 0;
                    KeyInput.heldKeys = 0;
                    SoundPlayer.stopAll();
                    // playCharged is private and is never set back to false, so at most one play
                    // is charged per run. The new count is written to record 2 straight away.
                    if (!playCharged && playsLeft > 0) {
                        playsLeft--;
                        SaveStore.putData(2, 1, new byte[]{(byte) playsLeft});
                        playCharged = true;
                    }
                    return 100;
                }
                return 0;
            case 32:
                // A prompt raised during play is confirmed with the select keys, and one raised
                // from a menu with the keys tested for rightPressed. This matches the soft key
                // layouts chosen in runStep case 32.
                boolean confirmPressed = savedState >= 100 ? selectPressed : rightPressed;
                if (confirmPressed) {
                    // Confirming leads to 18, the runStep case that clears demoRunning. The
                    // exception is a prompt that interrupted play outside upgrade mode, which
                    // leads to 38 instead.
                    return (isUpgradeMode || savedState < 100) ? 18 : 38;
                }
                return 0;
            case 33:
                if (selectPressed) {
                    return 32;
                }
                return 0;
            default:
                return 0;
        }
    }
}
