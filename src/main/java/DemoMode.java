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

    public static int runStep(int stateDelta) {
        switch (stateDelta) {
            case 18:
                demoRunning = false;
                return 0;
            case 27:
                if (shouldShowPlayExpired()) {
                    promptToShow = playExpiredText;
                    return runStep(33);
                }
                if (promptFirst) {
                    return runStep(31);
                }
                Startup.skipHeader = true;
                GameSession.resetState();
                return 0;
            case 31:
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
                MessagePanel.show(
                        StringUtil.format(infoMessage, new String[]{
                                String.valueOf(playsLeft),
                                String.valueOf(Math.max(0, (timeLimit - timeUsed) / 1000)),
                                String.valueOf(gameLimit)
                        }),
                        null,
                        ScreenState.font
                );
                InputManager.layoutSoftKeys(3);
                return 31;
            case 32:
                isUpgradeMode = "2".equals(AppConfig.wapType);
                if (isUpgradeMode) {
                    ScreenState.confirmState = 36;
                    ScreenState.menuTexts[0] = pendingPrompt;
                    if (savedState >= 100) {
                        ScreenState.cancelState = 52;
                    } else {
                        ScreenState.cancelState = 18;
                    }
                    ScreenState.pendingText = demoUrl;
                    return 30;
                }
                MessagePanel.show(pendingPrompt, null, ScreenState.font);
                if (savedState >= 100) {
                    InputManager.layoutSoftKeys(1);
                } else {
                    InputManager.layoutSoftKeys(2);
                }
                return 32;
            case 33:
                pendingPrompt = promptToShow;
                savedState = ScreenState.state;
                return runStep(32);
            default:
                return 0;
        }
    }

    public static void loadConfig() {
        demoUrl = AppConfig.getProperty("Glu-Demo-URL", null);
        ScreenState.menuTexts[3] = AppConfig.getProperty("Glu-Demo-Menu",
                TextResources.getString(570360690));
        playLimit = Integer.parseInt(AppConfig.getProperty("Glu-Demo-Play-Limit", "0"));
        timeLimit = Integer.parseInt(AppConfig.getProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(AppConfig.getProperty("Glu-Demo-Game-Limit", "0"));
        if (gameLimit > 0) {
            gameLimit += 3;
        }
        if (AppConfig.features[2] && demoUrl != null && playLimit == 0 && gameLimit == 0 && timeLimit == 0) {
            gameLimit = 4;
        }
        infoText = AppConfig.getProperty("Glu-Demo-Info-Text",
                TextResources.getString(570360699));
        if (infoText != null) {
            infoTextLine2 = StringUtil.split(infoText,
                    124)[1];
            infoText = StringUtil.split(infoText,
                    124)[0];
        }
        timeInfoText = AppConfig.getProperty("Glu-Demo-Info-Text",
                TextResources.getString(570360715));
        playInfoText = AppConfig.getProperty("Glu-Demo-Info-Text",
                TextResources.getString(570360660));
        gameInfoText = AppConfig.getProperty("Glu-Demo-Info-Text",
                TextResources.getString(570360705));
        playExpiredText = AppConfig.getProperty("Glu-Demo-Play-Exp",
                TextResources.getString(570360741));
        timeExpiredText = AppConfig.getProperty("Glu-Demo-Time-Exp-Prompt",
                TextResources.getString(570360747));
        if (AppConfig.wapType.equals("2")) {
            upgradeText = AppConfig.getProperty("Glu-Demo-Upgrade-Prompt",
                    TextResources.getString(570360740));
        } else {
            upgradeText = AppConfig.getProperty("Glu-Demo-Upgrade-URL-Text",
                    TextResources.getString(570360736));
        }
        unavailableText = AppConfig.getProperty("Glu-Demo-Unavailable-Text",
                TextResources.getString(570360736));
    }

    public static void initPlayLimit() {
        if (SaveData.hasData(2)) {
            playsLeft = SaveData.getData(2, 1)[0];
        } else {
            playsLeft = playLimit;
        }
    }

    public static boolean addTimeUsed(int elapsed) {
        timeUsed += elapsed;
        if (AppConfig.actionDepth == 0 && timeUsed > timeLimit) {
            promptToShow = timeExpiredText;
            return true;
        }
        return false;
    }

    public static boolean shouldShowPlayExpired() {
        if (playLimit > 0 && playsLeft <= 0 && !playCharged) {
            promptToShow = playExpiredText;
            return true;
        }
        return false;
    }

    public static int updateState(int elapsed) {
        boolean rightPressed = InputManager.isPressed(8388608) || InputManager.isPressed(2097152);
        boolean selectPressed = InputManager.isPressed(16) || InputManager.isPressed(4194304);
        if (ScreenState.state >= 100 && timeLimit > 0) {
            if (addTimeUsed(elapsed)) {
                promptToShow = timeExpiredText;
                return 33;
            }
            return 0;
        }
        switch (ScreenState.state) {
            case 31:
                if (selectPressed) {
                    ScreenState.stackTop = 0;
                    InputManager.heldKeys = 0;
                    SoundPlayer.stopAll();
                    if (!playCharged && playsLeft > 0) {
                        playsLeft--;
                        SaveData.putData(2, 1, new byte[]{(byte) playsLeft});
                        playCharged = true;
                    }
                    return 100;
                }
                return 0;
            case 32:
                boolean confirmPressed = savedState >= 100 ? selectPressed : rightPressed;
                if (confirmPressed) {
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
