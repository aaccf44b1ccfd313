import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameSession {
    public static boolean leftoverFlagC, leftoverFlagNormal, leftoverFlagHard;
    public static boolean bonusShown;
    public static boolean saveDisabled;
    public static boolean skipLoad;
    public static byte phase;

    public static boolean finishedNormal;
    public static boolean finishedHard;
    public static int highestNormal, highestHard;
    public static byte progressNormal = 1, progressHard;
    public static int lastIndex;
    public static SpriteAnimator deathIcon, hazardIcon, enemyIcon, overlayLayer, barLayer, rallyIcon, playerCursor, targetCursor, selectionMarker, attackIndicator;
    public static int barHeight;
    public static byte[] flagBits;
    public static int spawnTimerA, spawnTimerB;
    public static int angleCos, angleTicks;
    public static byte[] enemyHitCounts;
    public static boolean[] slotUsed;
    public static boolean hardMode;
    public static CommandQueue commandQueue;
    public static int scratchCountA, scratchCountB;
    public static boolean pendingSave;
    public static StringBuffer altTextBuffer;
    public static StringBuffer textBuffer;
    public static boolean textPending;
    public static boolean hintShownA, hintShownB;
    public static int scrollMargin;
    public static int dialogDepth;
    public static BitmapFont screenA, screenB;

//---------- lifecycle: load/release ----------//

    public static void init() {
        Capability.init();
        Capability.loadArchetypeCharacter(21, 0);
        Capability.loadArchetypeCharacter(15, 0);
        Capability.loadArchetypeCharacter(0, 0);
        Capability.loadArchetypeCharacter(1, 0);
        Capability.loadArchetypeCharacter(2, 0);
        Capability.loadArchetypeCharacter(3, 0);
        Capability.loadArchetypeCharacter(4, 0);
        Capability.loadArchetypeCharacter(5, 0);
        Capability.loadArchetypeCharacter(6, 0);
        Capability.loadArchetypeCharacter(7, 0);
        Capability.loadArchetypeCharacter(8, 0);
        Capability.loadArchetypeCharacter(9, 0);
        Capability.loadArchetypeCharacter(10, 0);
        Capability.loadArchetypeCharacter(11, 0);
        Capability.loadArchetypeCharacter(12, 0);
        Capability.loadArchetypeCharacter(13, 0);
        Capability.loadArchetypeCharacter(19, 0);
        selectionMarker = new SpriteAnimator(15, 0);
        selectionMarker.play(9, true);
        loadMeta();
        PlayerMover.init();
        Camera.init();
        CityManager.initJobPool();
        scrollMargin = Main.screenWidth / 3;
    }

    public static void releaseResources() {
        selectionMarker = null;
        PlayerMover.release();
    }

//---------- level setup ----------//

    public static void startGame(int levelNum) {
        commandQueue = new CommandQueue();
        flagBits = BitArray.newBitArray(3);
        textBuffer = new StringBuffer();
        altTextBuffer = new StringBuffer();
        enemyHitCounts = new byte[9];
        slotUsed = new boolean[9];
        Game.init();
        Camera.setPosition((Camera.getMaxX() >> 1) - (Main.screenWidth >> 1), 0);
        HudOverlay.reset();
        HudOverlay.setAutoHide(true);
        HudOverlay.init(true);
        TitleScreen.tryFinish(true);
        TitleScreen.init(MenuScreen.findSlotIndex(levelNum), true);
        GoalTracker.setup(hardMode ? 2 : 4);
        // world
        playerCursor = new SpriteAnimator(14, 0);
        playerCursor.play(0, true);
        targetCursor = new SpriteAnimator(14, 0);
        targetCursor.play(10, true);
        attackIndicator = new SpriteAnimator(14, 0);
        attackIndicator.play(1, true);
        rallyIcon = new SpriteAnimator(20, 0);
        rallyIcon.play(16, true);
        barLayer = new SpriteAnimator(20, 0);
        barLayer.play(22, true);
        hazardIcon = new SpriteAnimator(20, 0);
        hazardIcon.play(19, true);
        enemyIcon = new SpriteAnimator(20, 0);
        enemyIcon.play(21, true);
        deathIcon = new SpriteAnimator(20, 0);
        deathIcon.play(20, true);
        overlayLayer = new SpriteAnimator(20, 0);
        overlayLayer.play(23, true);
        overlayLayer.measure();
        barHeight = SpriteAnimator.bounds[5];
        reset();
        if (!skipLoad) {
            saveGame();
        }
    }

    public static void reset() {
        SoundPlayer.stopAll();
        setPhase((byte) 1);
        InputHandler.paused = false;
        HudOverlay.reset();
        TitleScreen.reset();
        CityManager.loadData();
        CityManager.reset();
        PlayerMover.reset();
        Game.reset();
        Camera.stopPan();
        CityManager.cities[0].autoCountdown = true;
        Game.setMode(CityManager.currentLevel <= 3 && CityManager.currentLevel != 2 ? 9 : 1);
        PlayerMover.player.setPosition(0, 0);
        PlayerMover.player.measure();
        PlayerMover.setPosition(0 - SpriteAnimator.bounds[0], HudOverlay.minimapY - SpriteAnimator.bounds[1]);
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        pendingSave = false;
        textPending = false;
        // level intro
        commandQueue.clear();
        if (hardMode) {
            commandQueue.addEvent((byte) 5, 570360236);
        } else if (CityManager.currentLevel <= 3) {
            commandQueue.addEvent((byte) 5, 570360344 + CityManager.currentLevel - 1);
        } else if (CityManager.currentLevel > 3) {
            commandQueue.addEvent((byte) 5, 570360426 + CityManager.currentLevel - 4);
        } else {
            commandQueue.addEvent((byte) 5, 570360341);
        }
        if (!hardMode) {
            for (int i = 0; i < 3; i++) {
                BitArray.setBit(flagBits, i, false);
            }
            switch (CityManager.currentLevel) {
                case 4:
                    int half = HudOverlay.textRightX - HudOverlay.textLeftX;
                    commandQueue.addEvent((byte) 11, HudOverlay.textLeftX + (half >> 1), 0, 0);
                    commandQueue.addEvent((byte) 5, 570360258);
                    commandQueue.addEvent((byte) 12);
                    commandQueue.addEvent((byte) 5, 570360257);
                    break;
                case 5:
                    commandQueue.addEvent((byte) 5, 570360259);
                    break;
                case 6:
                    commandQueue.addEvent((byte) 5, 570360260);
                    break;
                case 7:
                    commandQueue.addEvent((byte) 5, 570360266);
                    break;
            }
        }
        if (CityManager.currentLevel >= 3 && !hardMode) {
            if (CityManager.currentLevel > 5) {
                runTextScript(commandQueue, false);
            } else {
                runTextScript(commandQueue, true);
            }
        } else if (hardMode) {
            runTextScript(commandQueue, false);
        }
        hintShownA = false;
        hintShownB = false;
        if (CityManager.currentLevel > 0) {
            TutorialFlow.start(CityManager.currentLevel, commandQueue);
        }
    }

    public static void startBuild(int cityType) {
        int r;
        CityManager.gold -= CityManager.getThreshold(cityType);
        CityManager.cityLimit = cityType;
        CityManager.inRecession = true;
        r = 100;
        // cheaper while such a city exists
        if (CityManager.countCitiesByKindAndLevel(0, 19) > 0) {
            r = 50;
        }
        CityManager.tickCounter = MathUtil.percent(CityManager.COST_STEPS[cityType], r);
        if (CityManager.currentLevel <= 3) {
            CityManager.tickCounter -= 1000;
        }
        CityManager.unusedCounter = CityManager.tickCounter;
        Game.open(2);
    }

    public static void startResearch(int type) {
        int r;
        CityManager.gold -= CityManager.scaledPrice(type);
        CityManager.lastSpend = type;
        CityManager.inCrisis = true;
        r = 100;
        // cheaper while such a city exists
        if (CityManager.countCitiesByKindAndLevel(0, 8) > 0) {
            r = 50;
        }
        CityManager.pendingFlag = MathUtil.percent(CityManager.SPEND_LIMITS[type], r);
        CityManager.spareCounter = CityManager.pendingFlag;
        Game.open(1);
    }

    public static void updateUnits(int delta) {
        for (int idx = 0; idx < CityManager.cityCount; idx++) {
            CityManager.getCity(idx).update(delta);
        }
    }

    // Nearest unselected city lying more than 64 pixels away in the direction of the given key.
    public static City findTargetInDirection(int direction) {
        int originX, originY;
        int candX, candY;
        int bestDist;
        Actor selected;
        City best;
        bestDist = 100000;
        best = null;
        selected = getSelected();
        if (selected == null) {
            return null;
        }
        originX = selected.x;
        originY = selected.y;
        if (direction == 256) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.autoCountdown) {
                    continue;
                }
                candX = candidate.x;
                candY = candidate.y;
                if (Math.abs(candY - originY) < bestDist && candY < originY - 64 && Math.abs(candX - originX) < 64) {
                    bestDist = Math.abs(candY - originY);
                    best = candidate;
                }
            }
        } else if (direction == 64) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.autoCountdown) {
                    continue;
                }
                candY = Math.abs(candidate.y - originY);
                candX = Math.abs(candidate.x - originX);
                if (candX < bestDist && candidate.x < originX - 64 && candY < 64) {
                    bestDist = candX;
                    best = candidate;
                }
            }
        } else if (direction == 32) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.autoCountdown) {
                    continue;
                }
                candY = Math.abs(candidate.y - originY);
                candX = Math.abs(candidate.x - originX);
                if (candX < bestDist && candidate.x > originX + 64 && candY < 64) {
                    bestDist = candX;
                    best = candidate;
                }
            }
        } else if (direction == 128) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.autoCountdown) {
                    continue;
                }
                candX = candidate.x;
                candY = candidate.y;
                if (Math.abs(candY - originY) < bestDist && candY > originY + 64 && Math.abs(candX - originX) < 64) {
                    bestDist = Math.abs(candY - originY);
                    best = candidate;
                }
            }
        }
        return best;
    }

    public static void startNewGame() {
        LoadingDots.waitFrames = 0;
        CityManager.currentLevel = 0;
        hardMode = false;
        LoadingDots.waitFrames = 5;
        Capability.loadArchetypeCharacter(16, 0);
        LoadingDots.waitFrames = 20;
        Capability.loadArchetypeCharacter(16, 1);
        LoadingDots.waitFrames = 30;
        MenuScreen.init();
        LoadingDots.waitFrames = 40;
        CityManager.loadData();
        LoadingDots.waitFrames = 50;
        Camera.loadImages();
        CityManager.resetJobSlots();
        for (int i = 0; i < CityManager.cityCount; i++) {
            CityManager.cities[i].timer = MathUtil.randomRange(0, 8000);
        }
        CityManager.activeEvents = 0;
        CityManager.capacity = 5000000;
        CityManager.food = 50000000;
        LoadingDots.waitFrames = 100;
        // clear keys
        KeyInput.releaseFlag(-1);
    }

    public static void updateWorld(int delta) {
        CityManager.updateProgress(delta);
        updateUnitBehaviour(delta);
    }

    public static void update(int delta) {
        if (Main.cheatsHouseEnabled && KeyInput.isPressed(512)) {
            if (++CityManager.jobCursor < CityManager.slotOrder.length) {
                int job = CityManager.slotOrder[CityManager.jobCursor];
                for (int i2 = 0; i2 < CityManager.cityCount; i2++) {
                    CityManager.cities[i2].start(i2, job, 1);
                }
            } else {
                CityManager.jobCursor = 0;
            }
        }
        handleInput();
        TitleScreen.update(delta);
        // execute commands
        runScript(commandQueue, delta);
        TutorialFlow.update(delta);
        HudOverlay.update(delta);
        if (TitleScreen.active) {
            return;
        }
        updateUnits(delta);
        CityManager.tick(delta);
        // low time warning
        if (CityManager.remainingTime <= 60000 && !CityManager.savingFlag && !hardMode && CityManager.currentLevel > 3) {
            CityManager.savingFlag = true;
            commandQueue.addEvent((byte) 5, 570360239);
        }
        if (CityManager.currentLevel == 5 && !hardMode) {
            if (!BitArray.getBit(flagBits, 0)) {
                if (CityManager.countCitiesInState(1) > 0) {
                    commandQueue.addEvent((byte) 4, 1300);
                    commandQueue.addEvent((byte) 5, 570360332);
                    BitArray.setBit(flagBits, 0, true);
                }
            }
            if (!BitArray.getBit(flagBits, 1)) {
                if (CityManager.pendingUpkeep > 0) {
                    commandQueue.addEvent((byte) 4, 1300);
                    commandQueue.addEvent((byte) 5, 570360333);
                    commandQueue.addEvent((byte) 11, HudOverlay.iconX, 0, 0);
                    commandQueue.addEvent((byte) 5, 570360334);
                    commandQueue.addEvent((byte) 12);
                    commandQueue.addEvent((byte) 5, 570360335);
                    BitArray.setBit(flagBits, 1, true);
                }
            }
        }
        if (CityManager.currentLevel == 7 && !hardMode) {
            if (!BitArray.getBit(flagBits, 2)) {
                if (CityManager.countCitiesByState(1) > 0) {
                    commandQueue.addEvent((byte) 5, 570360579);
                    BitArray.setBit(flagBits, 2, true);
                }
            }
        }
        if (CityManager.currentLevel == 1 && !hardMode && CityManager.accumulatedSpending > 20000 && !hintShownA && TutorialFlow.stage == 5) {
            commandQueue.addEvent((byte) 5, 570360261);
            hintShownA = true;
        }
        if (CityManager.currentLevel == 2 && !hardMode && CityManager.accumulatedSpending > 60000 && !hintShownB && TutorialFlow.stage == 13 && CityManager.countCitiesInState(1) >= 3) {
            commandQueue.addEvent((byte) 5, 570360263);
            hintShownB = true;
        }
        PlayerMover.advanceMove(delta);
        Game.tick(delta);
        Camera.update(delta);
        playerCursor.advance(delta);
        tickBuilds(delta);
        tickAngle(delta);
        switch (phase) {
            case 0:
                // play
                if (CityManager.phase == 2) {
                    setPhase((byte) 3);
                } else if (CityManager.phase == 1) {
                    setPhase((byte) 2);
                }
                if (GoalTracker.levelComplete && !CityManager.loadingFlag) {
                    commandQueue.addEvent((byte) 5, 570360241);
                    CityManager.loadingFlag = true;
                }
                break;
            case 1:
                // intro
                if (commandQueue.pending || commandQueue.events.size() != 0) {
                    break;
                }
                setPhase((byte) 0);
                break;
            case 2:
                if (commandQueue.pending || commandQueue.events.size() != 0) {
                    break;
                }
                if (Main.features[2] && DemoMode.gameLimit > 0 && CityManager.currentLevel == DemoMode.gameLimit) {
                    DemoMode.promptToShow = DemoMode.timeExpiredText;
                    GameController.setState(33);
                    break;
                }
                showLevelSelect();
                break;
            case 3:
                if (commandQueue.pending || commandQueue.events.size() != 0) {
                    break;
                }
                GameController.setState(39);
                break;
        }
    }

    public static void focusOn(City city) {
        if (city == null) {
            return;
        }
        PlayerMover.effect = city;
        PlayerMover.stage = 0 + city.id;
        int x0 = Camera.getX();
        int y0 = Camera.getY();
        int i1 = city.x - Main.halfWidth;
        int i2 = x0 - Main.halfWidth + scrollMargin;
        int i3 = x0 + Main.halfWidth - scrollMargin;
        int i4 = 0;
        if (i1 < i2) {
            i4 = i1 - i2;
        }
        if (i1 > x0 + Main.halfWidth - scrollMargin) {
            i4 = i1 - i3;
        }
        Camera.panTo(i4, 0);
        Camera.panTo(i4, 0);
        int i5 = city.x - x0 - (Camera.targetX - Camera.startX);
        int i6 = city.y - y0 - (Camera.targetY - Camera.startY);
        i6 += 0;
        PlayerMover.startMove(i5 + PlayerMover.frameA, i6 + PlayerMover.frameB);
    }

    public static void restoreSelection() {
        if (PlayerMover.effect != null) {
            clearSelection();
            PlayerMover.effect.autoCountdown = true;
        }
    }

    public static void refreshView() {
        Camera.resetCamera();
        layoutUnits();
        updateOffscreenSpawns();
    }

    public static void layoutUnits() {
        int cameraX = Camera.getX();
        int cameraY = Camera.getY();
        int view_x_left = Camera.getX();
        int view_y_top = Camera.getY();
        int view_x_right = view_x_left + Main.screenWidth;
        int view_y_bottom = view_y_top + Main.screenHeight;
        for (int i = 0; i < CityManager.cityCount; i++) {
            City city = CityManager.cities[i];
            int sx = city.x - cameraX;
            int sy = city.y - cameraY;
            int w = 64;
            int h = 64;
            int left = city.x - (w >> 1);
            int top = city.y - (h >> 1);
            int right = city.x + (w >> 1);
            int bottom = city.y + (h >> 1);
            if (bottom > view_y_top && top < view_y_bottom && right > view_x_left && left < view_x_right) {
                city.paint(sx, sy);
            }
            if (city.isMarked()) {
                rallyIcon.drawAt(sx, sy);
            }
            if (city.paused && !commandQueue.pending && commandQueue.events.size() == 0) {
                drawOverlay(TutorialFlow.hintMode, sx, sy - 32 + TutorialFlow.pointerAngle - (city.getState() != 0 ? barHeight : 0));
            }
        }
    }

//---------- drawing ----------//

    public static void drawBar(int x, int y, int filled, int total) {
        barLayer.setPosition(x, y);
        barLayer.draw();
        barLayer.measure();
        int w = SpriteAnimator.bounds[4];
        int h = SpriteAnimator.bounds[5];
        // the unfilled part is covered in black from the right
        filled = MathUtil.interpolate(0, w, filled, total);
        x = SpriteAnimator.bounds[2] - filled;
        Graphics2.setColor(0);
        if (filled > 0) {
            Graphics2.fillRect(x, SpriteAnimator.bounds[1], filled, h);
        }
    }

    public static City getSelected() {
        if (CityManager.cities == null) {
            return null;
        }
        for (int i = 0; i < CityManager.cityCount; i++) {
            if (CityManager.getCity(i).autoCountdown) {
                return CityManager.getCity(i);
            }
        }
        return null;
    }

    public static void clearSelection() {
        for (int i = 0; i < CityManager.cityCount; i++) {
            CityManager.getCity(i).autoCountdown = false;
        }
    }

    public static void drawMarkers() {
        Actor playerActor = Game.getTargetData();
        int cameraX = Camera.getX();
        int cameraY = Camera.getY();
        if (playerActor != null) {
            int i2 = playerActor.x - cameraX;
            int i3 = playerActor.y - cameraY;
            if (playerActor.getCategory() == 2 || Game.getSelectedItem() == 6 || Game.getSelectedItem() == 7 || Game.getSelectedItem() == 8) {
                attackIndicator.seek(0);
                attackIndicator.drawAt(i2, i3);
            } else if (playerActor.getCategory() == 4 || Game.getSelectedItem() >= 9 && Game.getSelectedItem() <= 12) {
                attackIndicator.seek(1);
                attackIndicator.drawAt(i2, i3);
            }
            playerCursor.drawAt(i2, i3);
        }
        Actor selected = getSelected();
        if (!Game.active && selected != Game.getTargetData()) {
            int i7 = selected.x - cameraX;
            int i8 = selected.y - cameraY;
            targetCursor.drawAt(i7, i8);
        }
    }

//---------- main/gameloop ----------//

    public static void render() {
        Graphics2.translate(0, -80);
        refreshView();
        if (CityManager.phase == 0) {
            drawMarkers();
        }
        Graphics2.translate(0, 80);
        Game.paint();
        HudOverlay.draw(CityManager.remainingTime, CityManager.getTimeLimit());
        switch (phase) {
            default:
                if (Game.active || getSelected() == Game.getTargetData()) {
                    if (CityManager.phase == 0) {
                        PlayerMover.render();
                    }
                } else {
                    Graphics2.translate(0, -80);
                    if (CityManager.phase == 0) {
                        PlayerMover.render();
                    }
                    Graphics2.translate(0, 80);
                }
                if (TutorialFlow.hintActive && TutorialFlow.hasPointerHint) {
                    int i2 = 0;
                    overlayLayer.measure();
                    if (CityManager.currentLevel == 4 || CityManager.currentLevel == 5) {
                        i2 = HudOverlay.minimapY + SpriteAnimator.bounds[5] / 2;
                        if (HudOverlay.active) {
                            i2 += GameController.font.getHeight();
                        }
                    }
                    drawOverlay(TutorialFlow.hintMode, TutorialFlow.hintX, i2 + TutorialFlow.hintY + TutorialFlow.pointerAngle);
                }
                TitleScreen.render();
                if (textPending && TitleScreen.active && !TitleScreen.paused && TitleScreen.introDone) {
                    GoalTracker.paintGoals();
                }
                break;
        }
    }

    public static void showResult() {
        GameController.playSound(184549645, false);
        if (Game.active) {
            Game.setActive(false);
        }
        commandQueue.clear();
        TitleScreen.finish();
        textPending = false;
        if ((CityManager.getTimeLimit() - CityManager.remainingTime) > CityManager.getMaxFood() && !CityManager.isEarlyGame()) {
            MenuScreen.setCellLevel(CityManager.currentLevel, (byte) 2);
        } else {
            MenuScreen.setCellLevel(CityManager.currentLevel, (byte) 3);
            if (!hardMode) {
                commandQueue.addEvent((byte) 13, 570360327);
            }
        }
        if (hardMode) {
            commandQueue.addEvent((byte) 5, 570360237, 570360234, 0);
        } else {
            commandQueue.addEvent((byte) 5, 570360466 + (CityManager.currentLevel - 1), 570360233, 0);
            if (CityManager.currentLevel == 35) {
                commandQueue.addEvent((byte) 5, 570360235);
            }
            if (CityManager.currentLevel == 3 && progressNormal == 3) {
                commandQueue.addEvent((byte) 5, 570360238);
            }
        }
    }

    public static void showRetry() {
        if (Game.active) {
            Game.setActive(false);
        }
        commandQueue.addEvent((byte) 4, 1000);
        commandQueue.addEvent((byte) 5, 570360509 + CityManager.currentLevel - 4);
    }

    public static void setPhase(byte value) {
        GameSession.phase = value;
        switch (value) {
            case 0:
                focusOn(getSelected());
                break;
            case 2:
                // level won
                showResult();
                if (hardMode) {
                    if (CityManager.currentLevel == progressHard) {
                        progressHard++;
                        MenuScreen.setCellLevel(progressHard, (byte) 1);
                    }
                    if (progressHard > 49) {
                        finishedHard = true;
                    }
                    progressHard = (byte) Math.min(progressHard, 49);
                } else {
                    if (CityManager.currentLevel == progressNormal) {
                        progressNormal++;
                        MenuScreen.setCellLevel(progressNormal, (byte) 1);
                    }
                    if (progressNormal > 35) {
                        finishedNormal = true;
                        progressNormal = 43;
                    }
                    progressNormal = (byte) Math.min(progressNormal, 43);
                }
                clearStageFlags();
                saveMeta();
                break;
            case 3:
                // level lost
                showRetry();
                clearStageFlags();
                saveMeta();
                break;
            default:
                break;
        }
    }

    public static void setDialogVisible(boolean visible) {
        showDialog(visible, 0, 5, (String) null, 0, -1);
    }

    public static void showDialogDefault(boolean visible, int textId, int y, String text, int mode) {
        showDialog(visible, textId, y, text, mode, -1);
    }

    public static void showDialog(boolean visible, int textId, int y, String text, int mode, int duration) {
        if (visible) {
            if ((text != null && HudOverlay.animMode == mode && HudOverlay.text.equals(text)) || (textId > 0 && HudOverlay.animMode == mode && textId == HudOverlay.textId)) {
                return;
            }
            HudOverlay.showMessage(textId, y, text, mode, false, duration);
        } else {
            HudOverlay.reset();
        }
        if (HudOverlay.active != visible) {
            HudOverlay.isAnimating = true;
        }
        HudOverlay.active = visible;
    }

//---------- input ----------//
    public static boolean handleInput() {
        if (TitleScreen.handleInput()) {
            return true;
        }
        if (TutorialFlow.checkStep()) {
            return true;
        }
        // cheats
        if (Main.cheatsEnabled) {
            if (KeyInput.isPressed(1048576)) {
                Object target = null;
                Actor best = CityManager.findBestCity();
                if (best != null) {
                    best.addLevel(1);
                    if (Game.getTargetData() == best) {
                        Game.needsRefresh = true;
                    }
                }
            }
            if (KeyInput.isPressed(524288)) {
                CityManager.pickCityForEvent();
            }
            if (KeyInput.isPressed(131072)) {
                CityManager.remainingTime -= 100000;
            }
            if (KeyInput.isPressed(8192)) {
                CityManager.gold += 100000;
                CityManager.gold = Math.min(CityManager.gold, 99999999);
                CityManager.capacity += 2;
                CityManager.capacity = Math.min(CityManager.capacity, 50);
                CityManager.food += 5000;
                CityManager.food = Math.min(CityManager.food, 999999);
            }
            if (KeyInput.isPressed(2048)) {
                CityManager.phase = 1;
            }
        }
        if (Game.handleInput()) {
            return true;
        }
        // scroll
        if (!Game.active && !TitleScreen.active) {
            if (KeyInput.isPressed(64)) {
                City target = findTargetInDirection(64);
                if (target != null && Camera.isIdle()) {
                    focusOn(target);
                    restoreSelection();
                }
            } else if (KeyInput.isPressed(32)) {
                City target = findTargetInDirection(32);
                if (target != null && Camera.isIdle()) {
                    focusOn(target);
                    restoreSelection();
                }
            } else if (KeyInput.isPressed(256)) {
                City target = findTargetInDirection(256);
                if (target != null && Camera.isIdle()) {
                    focusOn(target);
                    restoreSelection();
                }
            } else if (KeyInput.isPressed(128)) {
                City target = findTargetInDirection(128);
                if (target != null) {
                    if (Camera.isIdle()) {
                        focusOn(target);
                        restoreSelection();
                    }
                } else {
                    Game.open(0);
                    KeyInput.lastKeyState = 0;
                }
            }
        }
        if (KeyInput.isPressed(1024)) {
            if (textPending && TitleScreen.active && TitleScreen.introDone) {
                TitleScreen.tryFinish(true);
                textPending = false;
                pendingSave = false;
                ViewManager.hideAll();
            } else if (!pendingSave && !TitleScreen.active && phase == 0) {
                runTextScript(commandQueue, false);
            }
        } else if (KeyInput.isPressed(512)) {
            if (TitleScreen.active || !TitleScreen.introDone) {
                return true;
            }
            if (CityManager.accumulatedSpending > 0) {
                int uiState = 1;
                if (Game.active && uiState == 0) {
                    if (Game.selection != 0 && Game.listMode) {
                        Game.open(0);
                    } else {
                        Game.setActive(false);
                    }
                } else if (Game.active && uiState == 1) {
                    Game.setActive(false);
                } else {
                    PlayerMover.saveCurrentPosition();
                    Game.target = null;
                    Game.setActive(true);
                }
            }
        } else if (KeyInput.isPressed(16777232)) {
            if (PlayerMover.moving != 0) {
                return true;
            }
            restoreSelection();
            switch (phase) {
                case 0:
                    if (TitleScreen.introDone) {
                        if (CityManager.accumulatedSpending > 0) {
                            Game.target = getSelected();
                            PlayerMover.saveCurrentPosition();
                            Game.setActive(true);
                            Game.onTargetSelected(getSelected());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public static void showLevelSelect() {
        boolean doRedirect = false;
        if (CityManager.currentLevel > 35) {
            doRedirect = true;
        } else if (CityManager.GROUP_SIZES[MenuScreen.findSlotIndex(CityManager.currentLevel)] == CityManager.currentLevel - MenuScreen.sumLevelSlots(MenuScreen.findSlotIndex(CityManager.currentLevel))) {
            doRedirect = true;
        }
        if (doRedirect) {
            InputHandler.returnToSelect = true;
            MenuScreen.hasPendingSelection = true;
            MenuScreen.pendingSelection = CityManager.currentLevel;
            GameController.stateTransition = (hardMode ? 50 : 43);
            GameController.setState(52);
            GameController.pendingSound = false;
        } else {
            GameController.setState(41);
        }
    }

    public static void tickBuilds(int delta) {
        StringBuffer buf = new StringBuffer();
        if (CityManager.inRecession) {
            CityManager.tickCounter -= delta;
            if (CityManager.tickCounter <= 0) {
                CityManager.food += CityManager.FOOD_PRICES[CityManager.cityLimit];
                if (dialogDepth <= 0) {
                    GameController.playSound(184549651, false);
                }
                String text = ResourceLoader.getString(570360169);
                MathUtil.appendNumber(CityManager.FOOD_PRICES[CityManager.cityLimit], buf);
                showDialogDefault(true, 0, 0, MathUtil.fillTemplate(text, buf.toString()), 2);
                Game.clearSlotFlag();
            }
        }
        if (CityManager.inCrisis) {
            CityManager.pendingFlag -= delta;
            if (CityManager.pendingFlag <= 0) {
                int arraySize = CityManager.SLOT_SIZES[CityManager.lastSpend];
                CityManager.capacity += arraySize;
                if (dialogDepth <= 0) {
                    GameController.playSound(184549651, false);
                }
                String text = ResourceLoader.getString(arraySize > 1 ? 570360167 : 570360168);
                showDialogDefault(true, 0, 0, Game.formatWithBuffer(text, arraySize), 2);
                Game.clearPotionFlag();
            }
        }
    }

    public static void tickAngle(int delta) {
        angleTicks += delta;
        angleTicks &= 0x3ff;
        angleCos = MathUtil.oscillate(angleTicks, 1023, 360, 2);
        int i = 0;
        for (int idx = 0; idx < enemyHitCounts.length; idx++) {
            if (enemyHitCounts[idx] > 0) {
                i = 1;
            }
        }
        if (i != 0 && !bonusShown && CityManager.currentLevel > 3) {
            commandQueue.addEvent((byte) 5, 570360262);
            bonusShown = true;
            saveMeta();
        }
    }

    public static void updateOffscreenSpawns() {
        if (enemyHitCounts == null) {
            return;
        }
        for (int i = 0; i < enemyHitCounts.length; i++) {
            enemyHitCounts[i] = 0;
        }
        for (int i = 0; i < CityManager.cityCount; i++) {
            City city = CityManager.cities[i];
            if (city.x < Camera.getX() || city.x > Camera.getX() + Main.screenWidth) {
                placeEdgeIndicator(city);
            }
        }
    }

    public static void showMessage(int textId) {
        int y = 0;
        int textIndex;
        switch (textId) {
            case 1:
                textIndex = 570360166;
                break;
            case 2:
                textIndex = 570360186;
                break;
            case 3:
                textIndex = 570360186;
                break;
            case 4:
                textIndex = 570360187;
                break;
            case 6:
                textIndex = 570360203;
                break;
            case 7:
                textIndex = 570360243;
                break;
            case 8:
                textIndex = 570360244;
                break;
            case 9:
                textIndex = 570360245;
                break;
            case 11:
                textIndex = 570360145;
                break;
            case 12:
                textIndex = 570360141;
                break;
            case 13:
                textIndex = 570360142;
                break;
            case 14:
                textIndex = 570360140;
                break;
            case 15:
                textIndex = 570360340;
                break;
            case 16:
                textIndex = 570360139;
                break;
            case 17:
                textIndex = 570360217;
                break;
            case 18:
                textIndex = 570360264;
                break;
            default:
                textIndex = 570360243;
                break;
        }
        if (Game.needsRefresh) {
            showDialogDefault(true, textIndex, y, (String) null, 4);
        } else {
            HudOverlay.show(textIndex, y, (String) null, 4);
        }
    }

    public static void runScript(CommandQueue queue, int delta) {
        if (queue.pending) {
            switch (queue.peekEvent()[0]) {
                case 1:
                case 2:
                case 3:
                    if (!HudOverlay.isSticky) {
                        queue.reset();
                    }
                    break;
                case 4:
                    queue.pendingCount -= delta;
                    if (queue.pendingCount <= 0) {
                        queue.reset();
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 13:
                    if (TitleScreen.introDone && !TitleScreen.active) {
                        queue.reset();
                    }
                    break;
                case 10:
                    queue.reset();
                    break;
                case 11:
                case 12:
                    queue.reset();
                    break;
            }
        } else {
            if (queue.hasEvents()) {
                int[] vars = queue.peekEvent();
                switch (vars[0]) {
                    case 1:
                    case 2:
                    case 3:
                        HudOverlay.showMessage(vars[1], 5, (String) null, vars[0], true, 0);
                        queue.setPending();
                        break;
                    case 4:
                        queue.pendingCount = vars[1];
                        queue.setPending();
                        break;
                    case 5:
                        TitleScreen.startScreen(vars[1], (String) null, vars[2]);
                        queue.setPending();
                        break;
                    case 6:
                        TitleScreen.startScreen(0, altTextBuffer.toString(), vars[2]);
                        queue.setPending();
                        break;
                    case 7:
                        textPending = true;
                        TitleScreen.startScreen(0, textBuffer.toString(), vars[2]);
                        queue.setPending();
                        break;
                    case 11:
                        // tutorial hint start
                        TutorialFlow.pointAt(null, vars[1], vars[2], vars[3]);
                        queue.setPending();
                        break;
                    case 12:
                        // tutorial hint end
                        TutorialFlow.reset();
                        queue.setPending();
                        break;
                    case 13:
                        TitleScreen.hasBar = true;
                        TitleScreen.startScreen(vars[1], (String) null, vars[2]);
                        queue.setPending();
                        break;
                }
            }
        }
    }

    public static void drawObstacles() {
        int cameraX = Camera.getX();
        int cameraY = Camera.getY();
        int view_x_right = cameraX + Main.screenWidth;
        int view_y_bottom = cameraY + Main.screenHeight;
        int cursor = 0;
        for (int i = 0; i < CityManager.activeEvents; i++) {
            PathMover mover = CityManager.findActiveJobFrom(cursor);
            cursor = mover.extra + 1;
            int left = mover.currentX;
            int top = mover.currentY;
            int right = mover.currentX;
            if (mover.currentY > cameraY && top < view_y_bottom && right > cameraX && left < view_x_right) {
                int sx = mover.currentX - Camera.getX();
                int sy = mover.currentY - Camera.getY();
                selectionMarker.seek(mover.fast ? 1 : 0);
                selectionMarker.drawAt(sx, sy);
            }
        }
    }

    public static void runTextScript(CommandQueue queue, boolean basic) {
        textBuffer.delete(0, textBuffer.length());
        int goalCount = GoalTracker.buildGoalText(textBuffer, basic);
        CityManager.spareScoreE++;
        queue.addEvent((byte) 7, goalCount, 570360242, 0);
        pendingSave = true;
        CityManager.spareScoreE++;
    }

    public static void placeEdgeIndicator(City city) {
        SpriteAnimator anim = null;
        int iconMode = 0;
        int x1 = city.x - (Camera.getX() + Main.halfWidth);
        int y1 = city.y - Camera.getY();
        int x2 = 0;
        int y2 = 0;
        switch (city.getState()) {
            case 7:
                anim = deathIcon;
                break;
            case 1:
                anim = enemyIcon;
                break;
            case 3:
                if (city.getMode() == 0) {
                    anim = hazardIcon;
                    break;
                }
                break;
        }
        if (anim == null) {
            return;
        }
        hazardIcon.measure();
        int w = SpriteAnimator.bounds[4];
        int h = SpriteAnimator.bounds[5];
        int half = w / 2;
        // icons sharing an edge band are spread apart
        if (x1 > 0) {
            if (y1 - 0 < 160) {
                iconMode = 2;
                int slot = -enemyHitCounts[1] * half;
                enemyHitCounts[1]++;
                x2 = slot + angleCos;
            } else if (y1 - 0 > 256) {
                iconMode = 2;
                int slot = -enemyHitCounts[3] * half;
                enemyHitCounts[3]++;
                x2 = slot + angleCos;
            } else {
                iconMode = 2;
                int slot = -enemyHitCounts[2] * half;
                enemyHitCounts[2]++;
                x2 = slot + angleCos;
            }
        } else if (x1 < 0) {
            if (y1 - 0 < 160) {
                iconMode = 6;
                int slot = enemyHitCounts[7] * half;
                enemyHitCounts[7]++;
                x2 = slot + angleCos;
            } else if (y1 - 0 > 256) {
                iconMode = 6;
                int slot = enemyHitCounts[5] * half;
                enemyHitCounts[5]++;
                x2 = slot - angleCos;
            } else {
                iconMode = 6;
                int slot = enemyHitCounts[6] * half + 2;
                enemyHitCounts[6]++;
                x2 = slot + angleCos;
            }
        }
        int x = Math.max(Math.min(x1 + (Main.screenWidth >> 1), Main.screenWidth - w), 0);
        int y = Math.max(Math.min(y1, Main.screenHeight - (h << 1)), 0);
        x += w / 2;
        x += x2;
        y += y2;
        anim.drawAt(x, y - h / 2);
        drawOverlay(iconMode, x, y + h / 2);
    }

    public static void updateUnitBehaviour(int delta) {
        for (int cityIdx = 0; cityIdx < CityManager.cityCount; cityIdx++) {
            City city = CityManager.cities[cityIdx];
            city.update(delta);
            if (city.isBusy()) {
                continue;
            }
            if (CityManager.cities[cityIdx].timer <= 8000) {
                continue;
            }
            switch (CityManager.cities[cityIdx].getCategory()) {
                case 0:
                    int randPick = MathUtil.randomRange(0, 100);
                    if (randPick >= 67) {
                        int randUnit = MathUtil.randomRange(1, 7);
                        CityManager.cities[cityIdx].tryHire(randUnit, true);
                        break;
                    }
                    if (randPick >= 33) {
                        int randUnit = MathUtil.randomRange(0, 3);
                        switch (randUnit) {
                            case 0:
                                randUnit = 8;
                                break;
                            case 1:
                                randUnit = 19;
                                break;
                            case 2:
                                randUnit = 20;
                                break;
                        }
                        CityManager.cities[cityIdx].tryHire(randUnit, true);
                        break;
                    }
                    randPick = MathUtil.randomRange(23, 27);
                    CityManager.cities[cityIdx].tryHire(randPick, true);
                    break;
                case 1:
                    if (MathUtil.randomRange(0, 100) >= 50) {
                        CityManager.cities[cityIdx].startProduction(true);
                    }
                    break;
                case 2:
                case 4:
                    CityManager.cities[cityIdx].startProduction(true);
                    break;
            }
        }
    }

//---------- save/load ----------//

    public static void releaseAll() {
        commandQueue = null;
        flagBits = null;
        textBuffer = null;
        altTextBuffer = null;
        enemyHitCounts = null;
        slotUsed = null;

        playerCursor = null;
        targetCursor = null;
        attackIndicator = null;
        rallyIcon = null;
        barLayer = null;
        overlayLayer = null;
        enemyIcon = null;
        hazardIcon = null;
        deathIcon = null;
        Capability.dumpArchetypeCharacter(20, 0);
        Capability.dumpArchetypeCharacter(14, 0);
        CityManager.clearCities();
        Camera.unload();
        Game.release();
        TitleScreen.clearSpinner();
        HudOverlay.release();
        GoalTracker.release();
        screenA = null;
        screenB = null;
    }

    public static int getCurrentLevel() {
        int current = (hardMode ? highestHard : highestNormal);
        int lvl = 1;
        if (current > lvl) {
            lvl = current;
        }
        return lvl;
    }

    public static boolean saveGame() {
        if (saveDisabled) {
            return false;
        }
        setStageFlag(true, hardMode);
        return saveSession();
    }

    public static void restoreLevel() {
        boolean didLoad = false;
        if (hardMode) {
            if (getStageFlag(hardMode) && CityManager.currentLevel == highestHard) {
                clearSelection();
                loadSession();
                didLoad = true;
            }
        } else {
            if (CityManager.currentLevel > 3 && getStageFlag(hardMode) && (CityManager.currentLevel == highestNormal)) {
                clearSelection();
                loadSession();
                didLoad = true;
            }
        }
        if (didLoad) {
            City sel = null;
            sel = getSelected();
            Camera.setPosition(sel.x - Main.halfWidth, 0);
            PlayerMover.startMove(sel.x - Camera.getX() + PlayerMover.frameA, sel.y - Camera.getY() + PlayerMover.frameB);
        }
        skipLoad = false;
    }

    public static void clearStageFlags() {
        if (hardMode) {
            leftoverFlagHard = false;
            leftoverFlagC = false;
            lastIndex = 0;
        } else {
            leftoverFlagNormal = false;
        }
    }

    public static boolean getStageFlag(boolean hard) {
        if (hard) {
            return leftoverFlagHard;
        }
        return leftoverFlagNormal;
    }

    public static void setStageFlag(boolean value, boolean hard) {
        if (hard) {
            GameSession.leftoverFlagHard = value;
        } else {
            leftoverFlagNormal = value;
        }
    }

    public static int getHighestNormal() {
        return highestNormal;
    }

    public static byte getProgressNormal() {
        return progressNormal;
    }

    public static byte getProgressHard() {
        return progressHard;
    }

    public static boolean saveSession() {
        saveMeta();
        for (int i = 0; i < CityManager.cities.length; i++) {
            City city = CityManager.cities[i];
            // workers still on their way are not saved (load counts them all arrived):
            // a job none of them has reached yet starts now, as the first arrival starts it
            if (!city.isBusy() || city.hasAura()) {
                continue;
            }
            city.activate();
        }
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeInt(CityManager.pendingUpkeep);
            output.writeInt(CityManager.currentLevel);
            output.writeInt(CityManager.phase);
            output.writeInt(CityManager.eventTimer);
            output.writeInt(CityManager.remainingTime);
            output.writeInt(CityManager.startTime);
            output.writeInt(CityManager.gold);
            output.writeInt(CityManager.capacity);
            output.writeInt(CityManager.food);
            output.writeInt(CityManager.tickCounter);
            output.writeInt(CityManager.pendingFlag);
            output.writeBoolean(CityManager.inCrisis);
            output.writeBoolean(CityManager.inRecession);
            output.writeInt(CityManager.lastSpend);
            output.writeInt(CityManager.cityLimit);
            output.writeInt(CityManager.accumulatedSpending);
            output.writeInt(CityManager.eventWindowA);
            output.writeInt(CityManager.eventWindowC);
            output.writeInt(CityManager.eventWindowD);
            output.writeInt(CityManager.eventThresholdA);
            output.writeInt(CityManager.eventThresholdB);
            output.writeInt(CityManager.eventTimerA);
            output.writeInt(CityManager.eventTimerB);
            output.writeInt(CityManager.eventTimerC);
            output.writeInt(CityManager.rollIndex);
            output.writeInt(CityManager.pendingScore);
            output.writeInt(CityManager.spareScoreA);
            output.writeInt(CityManager.pendingCount);
            output.writeInt(CityManager.pendingBonus);
            output.writeInt(CityManager.spareScoreB);
            output.writeInt(CityManager.spareScoreC);
            output.writeInt(CityManager.spareScoreD);
            output.writeInt(CityManager.spareScoreF);
            output.writeInt(CityManager.spareScoreG);
            output.writeBoolean(CityManager.loadingFlag);
            output.writeBoolean(CityManager.savingFlag);
            output.writeByte(phase);
            output.writeBoolean(textPending);
            // cities
            for (int i = 0; i < CityManager.cities.length; i++) {
                CityManager.cities[i].save(output);
            }
            // queued commands
            int eventCount = commandQueue.events.size();
            output.writeInt(eventCount);
            output.writeBoolean(commandQueue.pending);
            output.writeInt(commandQueue.pendingCount);
            for (int i = 0; i < eventCount; i++) {
                int[] event = (int[]) commandQueue.events.elementAt(i);
                for (int a = 0; a < event.length; a++) {
                    output.writeInt(event[a]);
                }
            }
            output.write(flagBits, 0, flagBits.length);
            data = buffer.toByteArray();
            output.close();
        } catch (IOException ex) {
        }
        if (data == null) {
            return false;
        }
        return SaveStore.putData(1, (hardMode ? 3 : 2), data);
    }

    public static boolean saveMeta() {
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeBoolean(leftoverFlagNormal);
            output.writeBoolean(leftoverFlagHard);
            output.writeBoolean(bonusShown);
            output.writeBoolean(leftoverFlagC);
            output.writeInt(lastIndex);
            output.writeByte(progressNormal);
            output.writeByte(progressHard);
            output.writeBoolean(finishedNormal);
            output.writeBoolean(finishedHard);
            if (hardMode) {
                highestHard = CityManager.currentLevel;
            } else {
                highestNormal = CityManager.currentLevel;
            }
            output.writeInt(highestNormal);
            output.writeInt(highestHard);
            for (int i = 0; i < 49; i++) {
                output.writeByte(MenuScreen.cellLevels[i]);
            }
            data = buffer.toByteArray();
            output.close();
        } catch (IOException ex) {
        }
        if (data == null) {
            return false;
        }
        return SaveStore.putData(1, 1, data);
    }

    public static void loadMeta() {
        if (!SaveStore.hasData(1)) {
            progressNormal = (byte) 1;
            highestNormal = 1;
            highestHard = progressHard = 44;
            return;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream((SaveStore.getData(1, 1)));
        DataInputStream input = new DataInputStream(buffer);
        try {
            leftoverFlagNormal = input.readBoolean();
            leftoverFlagHard = input.readBoolean();
            bonusShown = input.readBoolean();
            leftoverFlagC = input.readBoolean();
            lastIndex = input.readInt();
            progressNormal = input.readByte();
            progressHard = input.readByte();
            finishedNormal = input.readBoolean();
            finishedHard = input.readBoolean();
            highestNormal = input.readInt();
            highestHard = input.readInt();
            pendingSave = false;
            for (int i = 0; i < 49; i++) {
                MenuScreen.cellLevels[i] = input.readByte();
            }
            input.close();
        } catch (IOException ex) {
        }
    }

    public static void loadSession() {
        if (!SaveStore.hasData(1)) {
            return;
        }
        loadMeta();
        byte[] data = SaveStore.getData(1, (hardMode ? 3 : 2));
        if (data == null) {
            return;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(buffer);
        try {
            CityManager.pendingUpkeep = input.readInt();
            CityManager.currentLevel = input.readInt();
            CityManager.phase = input.readInt();
            CityManager.eventTimer = input.readInt();
            CityManager.remainingTime = input.readInt();
            CityManager.startTime = input.readInt();
            CityManager.gold = input.readInt();
            CityManager.capacity = input.readInt();
            CityManager.food = input.readInt();
            CityManager.tickCounter = input.readInt();
            CityManager.pendingFlag = input.readInt();
            CityManager.inCrisis = input.readBoolean();
            CityManager.inRecession = input.readBoolean();
            CityManager.lastSpend = input.readInt();
            CityManager.cityLimit = input.readInt();
            CityManager.accumulatedSpending = input.readInt();
            CityManager.eventWindowA = input.readInt();
            CityManager.eventWindowC = input.readInt();
            CityManager.eventWindowD = input.readInt();
            CityManager.eventThresholdA = input.readInt();
            CityManager.eventThresholdB = input.readInt();
            CityManager.eventTimerA = input.readInt();
            CityManager.eventTimerB = input.readInt();
            CityManager.eventTimerC = input.readInt();
            CityManager.rollIndex = input.readInt();
            CityManager.pendingScore = input.readInt();
            CityManager.spareScoreA = input.readInt();
            CityManager.pendingCount = input.readInt();
            CityManager.pendingBonus = input.readInt();
            CityManager.spareScoreB = input.readInt();
            CityManager.spareScoreC = input.readInt();
            CityManager.spareScoreD = input.readInt();
            CityManager.spareScoreF = input.readInt();
            CityManager.spareScoreG = input.readInt();
            CityManager.loadingFlag = input.readBoolean();
            CityManager.savingFlag = input.readBoolean();
            phase = input.readByte();
            textPending = input.readBoolean();
            for (int i = 0; i < CityManager.cities.length; i++) {
                CityManager.cities[i].load(input);
            }
            if (textPending) {
                for (int i = 0; i < GoalTracker.goalCount; i++) {
                    GoalTracker.evaluateGoal(i);
                }
                textBuffer.delete(0, textBuffer.length());
                GoalTracker.buildGoalText(textBuffer, false);
            }
            commandQueue.clear();
            int remaining = input.readInt();
            commandQueue.pending = input.readBoolean();
            // a restored queue always restarts its current command
            commandQueue.pending = false;
            commandQueue.pendingCount = input.readInt();
            for (int i = 0; i < remaining; i++) {
                int[] event = new int[4];
                for (int a = 0; a < event.length; a++) {
                    event[a] = input.readInt();
                }
                commandQueue.events.addElement(event);
            }
            input.read(flagBits, 0, flagBits.length);
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

//---------- helper methods ----------//
    public static void drawOverlay(int frame, int x, int y) {
        overlayLayer.seek(frame);
        overlayLayer.drawAt(x, y);
    }

    public static void prefetch() {
        SoundPlayer.load(184549642);
        SoundPlayer.load(184549632);
        SoundPlayer.load(184549634);
        SoundPlayer.load(184549635);
        SoundPlayer.load(184549636);
        SoundPlayer.load(184549637);
        SoundPlayer.load(184549638);
        SoundPlayer.load(184549639);
        SoundPlayer.load(184549640);
        SoundPlayer.load(184549641);
        SoundPlayer.load(184549643);
        SoundPlayer.load(184549644);
        SoundPlayer.load(184549645);
        SoundPlayer.load(184549646);
        SoundPlayer.load(184549648);
        SoundPlayer.load(184549649);
        SoundPlayer.load(184549650);
        SoundPlayer.load(184549651);
    }
}
