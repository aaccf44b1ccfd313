/*
 * Runs one level of the city game as static state: it loads shared assets, builds and resets a
 * level, advances and draws it each frame, turns keys into selection and menu actions, and reads
 * and writes progress and a mid-level snapshot through SaveStore. Call init once, then startGame
 * for each level. startGame creates the containers that reset, update, render and the save code
 * all use. A CommandQueue of int-array events carries the scripted flow: update, setPhase,
 * showResult and the tutorial code add events, and runScript starts and finishes them one at a
 * time. The phase field (intro, play, won, lost) decides when the queue hands control back to
 * GameController, and releaseAll drops the level so startGame must run again before the next
 * frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameSession {
    /**
     * Per-mode markers that a resumable snapshot exists: saveGame sets the flag for the current
     * mode, clearStageFlags clears it when a level is won or lost, and restoreLevel loads a
     * snapshot only while it is set; all three are written to the meta record.
     */
    public static boolean leftoverFlagC, leftoverFlagNormal, leftoverFlagHard;
    /**
     * Persisted in the meta record, so the off-screen indicator hint is queued once across all
     * sessions, not once per level.
     */
    public static boolean edgeHintShown;
    /**
     * When true, saveGame returns false without writing anything.
     */
    public static boolean saveDisabled;
    /**
     * When true, startGame skips its first snapshot; restoreLevel always sets it back to false.
     */
    public static boolean skipLoad;
    /**
     * Session phase as update and setPhase use it: 0 play, 1 intro, 2 level won, 3 level lost.
     */
    public static byte phase;

    public static boolean finishedNormal;
    public static boolean finishedHard;
    /**
     * Level that saveMeta last recorded for each mode; restoreLevel loads a snapshot only when the
     * current level matches it.
     */
    public static int highestNormal, highestHard;
    /**
     * Furthest unlocked level per mode; setPhase raises it only when the level just won equals it.
     */
    public static byte progressNormal = 1, progressHard;
    /**
     * Reset to 0 only by clearStageFlags in hard mode, and stored in the meta record.
     */
    public static int lastIndex;
    /**
     * All but workerSprite are built in startGame and set to null in releaseAll, so drawing code
     * needs a startGame call after any releaseAll.
     */
    public static SpriteAnimator offerIcon, forSaleIcon, moveOutIcon, arrowSprite, barLayer, rallyIcon, playerCursor, selectionCursor, workerSprite, rangeIndicator;
    /**
     * Height of the arrow sprite, read from SpriteAnimator.bounds[5] after measure; drawCities
     * uses it to lift hint arrows above cities whose state is not 0.
     */
    public static int arrowHeight;
    /**
     * Three one-shot tip bits for the current level (bits 0 and 1 on level 5, bit 2 on level 7);
     * reset clears them in normal mode and the snapshot stores the raw bytes at its end.
     */
    public static byte[] flagBits;
    public static int savedCameraX, savedCameraY;
    /**
     * wobbleTicks wraps inside 0..1023 and indicatorWobble is the oscillating offset that
     * tickEdgeIndicators derives from it for the edge icons.
     */
    public static int indicatorWobble, wobbleTicks;
    /**
     * Nine counters, one per screen-edge band; drawEdgeIndicators zeroes and refills them every
     * frame (slots 1 to 3 on the right, 5 to 7 on the left) and tickEdgeIndicators reads them to
     * detect any off-screen icon.
     */
    public static byte[] edgeIndicatorCounts;
    public static boolean[] slotUsed;
    /**
     * Selects the hard-mode progress fields, snapshot record 3 instead of 2, a goal setup of 2
     * instead of 4, and skips the per-level tips.
     */
    public static boolean hardMode;
    /**
     * Scripted event list consumed by runScript; saveSession and loadSession write and restore it
     * together with its pending flag and wait timer.
     */
    public static CommandQueue commandQueue;
    public static int targetCameraX, targetCameraY;
    /**
     * Set when a goal list is queued; while set, the pound key will not queue another one.
     */
    public static boolean goalsQueued;
    /**
     * Text source for event type 6, while textBuffer holds the goal list shown by event type 7.
     */
    public static StringBuffer altTextBuffer;
    public static StringBuffer textBuffer;
    /**
     * True while a goal-list screen (event 7) is open; render paints the goals only while it is
     * set, and it is saved in the snapshot so loadSession can rebuild the goal text.
     */
    public static boolean textPending;
    /**
     * One-shot tips for levels 1 and 2; reset clears them each time a level starts.
     */
    public static boolean workerTipShown, upgradeTipShown;
    /**
     * A third of the screen width; focusOn leaves the camera still while a city's centred position
     * stays that far inside either screen edge.
     */
    public static int scrollMargin;
    /**
     * While above 0, delivery arrivals show their message without playing a sound.
     */
    public static int dialogDepth;
    public static BitmapFont smallFont, font;

//---------- lifecycle: load/release ----------//

    public static void init() {
        // Archetype 15 must be loaded before workerSprite is built from it a few steps below.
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
        // Shared by all walking workers; drawWalkingWorkers only seeks frame 0 or 1 on it before
        // each draw.
        workerSprite = new SpriteAnimator(15, 0);
        workerSprite.play(9, true);
        // Progress must be restored from the meta record before menus or level setup read the
        // progress fields.
        loadMeta();
        PlayerMover.init();
        Camera.init();
        CityManager.initJobPool();
        // Fixed once from the screen width, e.g. 240 pixels wide gives a margin of 80.
        scrollMargin = Main.screenWidth / 3;
    }

    /**
     * Undoes the parts of init that hold sprites: the worker sprite and the player mover's
     * resources.
     */
    public static void releaseResources() {
        workerSprite = null;
        PlayerMover.release();
    }

//---------- level setup ----------//

    public static void startGame(int levelNum) {
        // New containers for each level; reset, runScript and the save code all write into them,
        // so they must exist before reset runs.
        commandQueue = new CommandQueue();
        flagBits = BitArray.newBitArray(3);
        textBuffer = new StringBuffer();
        altTextBuffer = new StringBuffer();
        edgeIndicatorCounts = new byte[9];
        slotUsed = new boolean[9];
        Game.init();
        // Centres the camera horizontally on the map: with a max x of 960 and a 240-pixel screen,
        // x = 480 - 120 = 360.
        Camera.setPosition((Camera.getMaxX() >> 1) - (Main.screenWidth >> 1), 0);
        HudOverlay.reset();
        HudOverlay.setHudVisible(true);
        HudOverlay.init(true);
        TitleScreen.tryFinish(true);
        // The title screen is set up for the menu card that contains this level.
        TitleScreen.init(MenuScreen.findCardIndex(levelNum), true);
        // Hard mode sets up 2 goals, normal mode 4.
        GoalTracker.setup(hardMode ? 2 : 4);
        // world
        playerCursor = new SpriteAnimator(14, 0);
        playerCursor.play(0, true);
        selectionCursor = new SpriteAnimator(14, 0);
        selectionCursor.play(10, true);
        rangeIndicator = new SpriteAnimator(14, 0);
        rangeIndicator.play(1, true);
        rallyIcon = new SpriteAnimator(20, 0);
        rallyIcon.play(16, true);
        barLayer = new SpriteAnimator(20, 0);
        barLayer.play(22, true);
        forSaleIcon = new SpriteAnimator(20, 0);
        forSaleIcon.play(19, true);
        moveOutIcon = new SpriteAnimator(20, 0);
        moveOutIcon.play(21, true);
        offerIcon = new SpriteAnimator(20, 0);
        offerIcon.play(20, true);
        arrowSprite = new SpriteAnimator(20, 0);
        arrowSprite.play(23, true);
        // measure fills SpriteAnimator.bounds, whose index 5 holds the height kept in arrowHeight.
        arrowSprite.measure();
        arrowHeight = SpriteAnimator.bounds[5];
        // reset runs after every sprite and container exists, because it queues events and clears
        // slotUsed.
        reset();
        // The first snapshot also sets the stage flag through saveGame, so the level can be
        // resumed from its start.
        if (!skipLoad) {
            saveGame();
        }
    }

    public static void reset() {
        SoundPlayer.stopAll();
        // Phase 1 holds the session in the intro until the queued intro events are done; update
        // then switches to play.
        setPhase((byte) 1);
        InputHandler.paused = false;
        HudOverlay.reset();
        TitleScreen.reset();
        CityManager.loadData();
        CityManager.reset();
        PlayerMover.reset();
        Game.reset();
        Camera.stopPan();
        // City 0 becomes the selection, so getSelected has a result when play and focusOn begin.
        CityManager.cities[0].visited = true;
        // Levels 1 and 3 (and any below 1) open Game in mode 9, level 2 and everything above 3 in
        // mode 1.
        Game.setMode(CityManager.currentLevel <= 3 && CityManager.currentLevel != 2 ? 9 : 1);
        // Measuring at the origin leaves the sprite's offset in bounds, so the next call places
        // its top-left corner at x 0 and at the minimap's y.
        PlayerMover.player.setPosition(0, 0);
        PlayerMover.player.measure();
        PlayerMover.setPosition(0 - SpriteAnimator.bounds[0], HudOverlay.minimapY - SpriteAnimator.bounds[1]);
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        goalsQueued = false;
        textPending = false;
        // level intro
        commandQueue.clear();
        // The intro text id is an offset from a base per level range, e.g. level 2 uses the first
        // base plus 1 and level 5 the second base plus 1; hard mode uses a single text.
        if (hardMode) {
            commandQueue.addEvent((byte) 5, 570360236);
        } else if (CityManager.currentLevel <= 3) {
            commandQueue.addEvent((byte) 5, 570360344 + CityManager.currentLevel - 1);
        } else if (CityManager.currentLevel > 3) {
            commandQueue.addEvent((byte) 5, 570360426 + CityManager.currentLevel - 4);
        } else {
            commandQueue.addEvent((byte) 5, 570360341);
        }
        // Normal mode clears the three tip bits, then adds the level's own intro texts after the
        // general one.
        if (!hardMode) {
            for (int i = 0; i < 3; i++) {
                BitArray.setBit(flagBits, i, false);
            }
            switch (CityManager.currentLevel) {
                case 4:
                    // Event 11 points the tutorial hint at the middle of the meter, left + (right
                    // - left) / 2, e.g. 20 + (100 - 20) / 2 = 60; event 12 ends the hint after the
                    // following text.
                    int half = HudOverlay.meterRightX - HudOverlay.meterLeftX;
                    commandQueue.addEvent((byte) 11, HudOverlay.meterLeftX + (half >> 1), 0, 0);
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
        // Normal levels 3 to 5 queue the basic goal list, normal levels above 5 and all hard
        // levels the full one, and normal levels below 3 none.
        if (CityManager.currentLevel >= 3 && !hardMode) {
            if (CityManager.currentLevel > 5) {
                queueGoalList(commandQueue, false);
            } else {
                queueGoalList(commandQueue, true);
            }
        } else if (hardMode) {
            queueGoalList(commandQueue, false);
        }
        workerTipShown = false;
        upgradeTipShown = false;
        // The tutorial runs on every level above 0 and adds its own events after the intro ones.
        if (CityManager.currentLevel > 0) {
            TutorialFlow.start(CityManager.currentLevel, commandQueue);
        }
    }

    /**
     * Pays for a materials order and starts its countdown; tickDeliveries adds the materials once
     * materialsWaitLeft reaches 0.
     */
    public static void orderMaterials(int tier) {
        int percent;
        CityManager.money -= CityManager.materialsPrice(tier);
        CityManager.materialsOption = tier;
        CityManager.materialsOnTheWay = true;
        percent = 100;
        // cheaper while such a city exists
        if (CityManager.countByStateAndKind(0, 19) > 0) {
            percent = 50;
        }
        // E.g. a base wait of 20000 ms becomes 10000 ms at 50 percent, and on levels 1 to 3 a
        // further 1000 ms is taken off, giving 9000.
        CityManager.materialsWaitLeft = MathUtil.percent(CityManager.MATERIAL_WAITS[tier], percent);
        if (CityManager.currentLevel <= 3) {
            CityManager.materialsWaitLeft -= 1000;
        }
        // materialsWait keeps the starting length of the countdown while materialsWaitLeft counts
        // down.
        CityManager.materialsWait = CityManager.materialsWaitLeft;
        Game.open(2);
    }

    /**
     * Same flow as orderMaterials for workers: the wait is halved while a state-0 city of kind 8
     * exists, with no early-level reduction, and tickDeliveries finishes the delivery.
     */
    public static void hireWorkers(int type) {
        int percent;
        CityManager.money -= CityManager.workersPrice(type);
        CityManager.workersOption = type;
        CityManager.workersOnTheWay = true;
        percent = 100;
        // cheaper while such a city exists
        if (CityManager.countByStateAndKind(0, 8) > 0) {
            percent = 50;
        }
        CityManager.workersWaitLeft = MathUtil.percent(CityManager.WORKER_WAITS[type], percent);
        CityManager.workersWait = CityManager.workersWaitLeft;
        Game.open(1);
    }

    /**
     * Advances every city by delta in index order.
     */
    public static void updateUnits(int delta) {
        for (int idx = 0; idx < CityManager.cityCount; idx++) {
            CityManager.getCity(idx).update(delta);
        }
    }

    // Nearest unselected city lying more than 64 pixels away in the direction of the given key.
    public static City findTargetInDirection(int direction) {
        // Candidates must lie more than 64 pixels past the selection on the key's axis and within
        // 64 pixels of it on the other axis; the one closest on the key's axis wins.
        int originX, originY;
        int candX, candY;
        int bestDist;
        Actor selected;
        City best;
        // Candidates 100000 pixels or more away on the key's axis are never chosen; the strict
        // comparison keeps the lower-indexed city on a tie.
        bestDist = 100000;
        best = null;
        // The selection is the origin; with no selection, or a key that is not one of the four
        // arrows, the result is null.
        selected = getSelected();
        if (selected == null) {
            return null;
        }
        originX = selected.x;
        originY = selected.y;
        if (direction == KeyInput.KEY_UP) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.visited) {
                    continue;
                }
                candX = candidate.x;
                candY = candidate.y;
                // E.g. origin y 300: a city at y 250 is too close (50), while cities at y 200 and
                // y 100 both qualify and y 200 wins with distance 100.
                if (Math.abs(candY - originY) < bestDist && candY < originY - 64 && Math.abs(candX - originX) < 64) {
                    bestDist = Math.abs(candY - originY);
                    best = candidate;
                }
            }
        } else if (direction == KeyInput.KEY_LEFT) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.visited) {
                    continue;
                }
                candY = Math.abs(candidate.y - originY);
                candX = Math.abs(candidate.x - originX);
                if (candX < bestDist && candidate.x < originX - 64 && candY < 64) {
                    bestDist = candX;
                    best = candidate;
                }
            }
        } else if (direction == KeyInput.KEY_RIGHT) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.visited) {
                    continue;
                }
                candY = Math.abs(candidate.y - originY);
                candX = Math.abs(candidate.x - originX);
                if (candX < bestDist && candidate.x > originX + 64 && candY < 64) {
                    bestDist = candX;
                    best = candidate;
                }
            }
        } else if (direction == KeyInput.KEY_DOWN) {
            for (int i = 0; i < CityManager.cityCount; i++) {
                City candidate = CityManager.cities[i];
                if (candidate.visited) {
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

    /**
     * Resets to normal mode at level 0 and loads the menu and map data, raising
     * LoadingDots.progress after each step so a loading screen can show how far it has got.
     */
    public static void startNewGame() {
        LoadingDots.progress = 0;
        CityManager.currentLevel = 0;
        hardMode = false;
        LoadingDots.progress = 5;
        Capability.loadArchetypeCharacter(16, 0);
        LoadingDots.progress = 20;
        Capability.loadArchetypeCharacter(16, 1);
        LoadingDots.progress = 30;
        MenuScreen.init();
        LoadingDots.progress = 40;
        CityManager.loadData();
        LoadingDots.progress = 50;
        Camera.loadImages();
        CityManager.resetJobSlots();
        for (int i = 0; i < CityManager.cityCount; i++) {
            // Staggered idle times in 0..8000 spread out when cities pass the 8000 threshold that
            // updateUnitBehaviour checks.
            CityManager.cities[i].idleTime = MathUtil.randomRange(0, 8000);
        }
        CityManager.activeJobs = 0;
        // Stock levels used while the menu or level-0 map is shown; reset and loadSession can
        // change them later.
        CityManager.workers = 5000000;
        CityManager.materials = 50000000;
        LoadingDots.progress = 100;
        // clear keys
        KeyInput.releaseFlag(-1);
    }

    /**
     * Progress updates first, so the behaviour pass sees this frame's progress values.
     */
    public static void updateWorld(int delta) {
        CityManager.updateProgress(delta);
        updateUnitBehaviour(delta);
    }

    public static void update(int delta) {
        // Each star press with the house cheat moves to the next job kind and starts it on every
        // city; pressing past the last kind wraps to index 0 without starting anything.
        if (Main.cheatsHouseEnabled && KeyInput.isPressed(KeyInput.KEY_STAR)) {
            if (++CityManager.cheatKindIndex < CityManager.cheatKinds.length) {
                int job = CityManager.cheatKinds[CityManager.cheatKindIndex];
                for (int i2 = 0; i2 < CityManager.cityCount; i2++) {
                    CityManager.cities[i2].start(i2, job, 1);
                }
            } else {
                CityManager.cheatKindIndex = 0;
            }
        }
        // Input and the script run before the early return below, so dialogs and text screens keep
        // working while the world is frozen.
        handleInput();
        TitleScreen.update(delta);
        // execute commands
        runScript(commandQueue, delta);
        TutorialFlow.update(delta);
        HudOverlay.update(delta);
        // While a title screen is open, cities, timers, camera and deliveries do not advance.
        if (TitleScreen.active) {
            return;
        }
        updateUnits(delta);
        CityManager.tick(delta);
        // low time warning
        if (CityManager.remainingTime <= 60000 && !CityManager.lastMinuteWarned && !hardMode && CityManager.currentLevel > 3) {
            CityManager.lastMinuteWarned = true;
            commandQueue.addEvent((byte) 5, 570360239);
        }
        // Level 5 tips: each bit is set when its tip is queued, so it is queued once per level;
        // event 4 waits 1300 ms before the text appears.
        if (CityManager.currentLevel == 5 && !hardMode) {
            if (!BitArray.getBit(flagBits, 0)) {
                if (CityManager.countOwnedInCategory(1) > 0) {
                    commandQueue.addEvent((byte) 4, 1300);
                    commandQueue.addEvent((byte) 5, 570360332);
                    BitArray.setBit(flagBits, 0, true);
                }
            }
            if (!BitArray.getBit(flagBits, 1)) {
                if (CityManager.townAppeal > 0) {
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
        // Level 1 tip after 20 seconds of play, and only while the tutorial is at stage 5.
        if (CityManager.currentLevel == 1 && !hardMode && CityManager.elapsedTime > 20000 && !workerTipShown && TutorialFlow.stage == 5) {
            commandQueue.addEvent((byte) 5, 570360261);
            workerTipShown = true;
        }
        // Level 2 tip after 60 seconds, at tutorial stage 13, once 3 or more owned places are in
        // category 1.
        if (CityManager.currentLevel == 2 && !hardMode && CityManager.elapsedTime > 60000 && !upgradeTipShown && TutorialFlow.stage == 13 && CityManager.countOwnedInCategory(1) >= 3) {
            commandQueue.addEvent((byte) 5, 570360263);
            upgradeTipShown = true;
        }
        PlayerMover.advanceMove(delta);
        Game.tick(delta);
        Camera.update(delta);
        playerCursor.advance(delta);
        tickDeliveries(delta);
        tickEdgeIndicators(delta);
        // Play watches CityManager.phase (2 leads to lost, 1 to won); the intro, won and lost
        // phases each wait until the queue is empty and nothing is pending before moving on.
        switch (phase) {
            case 0:
                // play
                if (CityManager.phase == 2) {
                    setPhase((byte) 3);
                } else if (CityManager.phase == 1) {
                    setPhase((byte) 2);
                }
                if (GoalTracker.levelComplete && !CityManager.goalsMetShown) {
                    commandQueue.addEvent((byte) 5, 570360241);
                    CityManager.goalsMetShown = true;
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
                // With the demo feature on, winning the last demo level shows the time-expired
                // prompt instead of the level select.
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

    /**
     * Makes the city the focus and sends the pointer toward it, panning horizontally only when the
     * city's centred position leaves the band between the two scroll margins.
     */
    public static void focusOn(City city) {
        if (city == null) {
            return;
        }
        PlayerMover.focusCity = city;
        PlayerMover.stage = 0 + city.id;
        int cameraX = Camera.getX();
        int cameraY = Camera.getY();
        // E.g. camera x 400, half width 120, margin 80: minX = 360 and maxX = 440; a city at x 600
        // gives centeredX 480, so panX = 40.
        int centeredX = city.x - Main.halfWidth;
        int minX = cameraX - Main.halfWidth + scrollMargin;
        int maxX = cameraX + Main.halfWidth - scrollMargin;
        int panX = 0;
        if (centeredX < minX) {
            panX = centeredX - minX;
        }
        if (centeredX > cameraX + Main.halfWidth - scrollMargin) {
            panX = centeredX - maxX;
        }
        Camera.panTo(panX, 0);
        Camera.panTo(panX, 0);
        // The pending pan distance (targetX - startX) is subtracted, so the pointer heads for the
        // city's position after the pan.
        int screenX = city.x - cameraX - (Camera.targetX - Camera.startX);
        int screenY = city.y - cameraY - (Camera.targetY - Camera.startY);
        screenY += 0;
        PlayerMover.startMove(screenX + PlayerMover.pointerOffsetX, screenY + PlayerMover.pointerOffsetY);
    }

    /**
     * visited serves as the selection flag that getSelected reads, so clearing every city first
     * leaves the focused city as the only selected one.
     */
    public static void selectFocusedCity() {
        if (PlayerMover.focusCity != null) {
            clearSelection();
            PlayerMover.focusCity.visited = true;
        }
    }

    /**
     * Indicators are drawn last, so they lie on top of the map and the cities.
     */
    public static void refreshView() {
        Camera.paint();
        drawCities();
        drawEdgeIndicators();
    }

    /**
     * Each city is culled with a 64 x 64 box around its centre, while its rally icon and hint
     * arrow are drawn whether or not the city passed the cull.
     */
    public static void drawCities() {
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
            if (city.isInvested()) {
                rallyIcon.drawAt(sx, sy);
            }
            // The hint arrow shows only while the script is idle; it sits 32 pixels above the city
            // plus the tutorial bob, and arrowHeight higher when the city's state is not 0.
            if (city.hinted && !commandQueue.pending && commandQueue.events.size() == 0) {
                drawArrow(TutorialFlow.arrowFrame, sx, sy - 32 + TutorialFlow.pointerBob - (city.getState() != 0 ? arrowHeight : 0));
            }
        }
    }

//---------- drawing ----------//

    public static void drawBar(int x, int y, int filled, int total) {
        // The bar sprite is drawn first and then measured, so bounds describe it where it was just
        // drawn.
        barLayer.setPosition(x, y);
        barLayer.draw();
        barLayer.measure();
        int w = SpriteAnimator.bounds[4];
        int h = SpriteAnimator.bounds[5];
        // the unfilled part is covered in black from the right
        filled = MathUtil.interpolate(0, w, filled, total);
        // bounds[2] is the sprite's right edge, so the black rectangle is right-aligned to it with
        // the width MathUtil.interpolate returned on the 0..w range; a width of 0 draws nothing.
        x = SpriteAnimator.bounds[2] - filled;
        Graphics2.setColor(0);
        if (filled > 0) {
            Graphics2.fillRect(x, SpriteAnimator.bounds[1], filled, h);
        }
    }

    /**
     * Returns the first city, by index, whose visited flag is set, or null if the cities are not
     * loaded or none is set.
     */
    public static City getSelected() {
        if (CityManager.cities == null) {
            return null;
        }
        for (int i = 0; i < CityManager.cityCount; i++) {
            if (CityManager.getCity(i).visited) {
                return CityManager.getCity(i);
            }
        }
        return null;
    }

    /**
     * Clears the selection flag on every city, so getSelected returns null until a city is marked
     * again.
     */
    public static void clearSelection() {
        for (int i = 0; i < CityManager.cityCount; i++) {
            CityManager.getCity(i).visited = false;
        }
    }

    /**
     * Draws the target cursor and range frame for the menu target, and the selection cursor when
     * the menu is closed and the selection differs from the target.
     */
    public static void drawMarkers() {
        Actor target = Game.getTargetData();
        int cameraX = Camera.getX();
        int cameraY = Camera.getY();
        if (target != null) {
            int targetX = target.x - cameraX;
            int targetY = target.y - cameraY;
            // Frame 0 is used for a category-2 target or selected items 6 to 8, frame 1 for a
            // category-4 target or items 9 to 12; any other target gets no range frame.
            if (target.getCategory() == 2 || Game.getSelectedItem() == 6 || Game.getSelectedItem() == 7 || Game.getSelectedItem() == 8) {
                rangeIndicator.seek(0);
                rangeIndicator.drawAt(targetX, targetY);
            } else if (target.getCategory() == 4 || Game.getSelectedItem() >= 9 && Game.getSelectedItem() <= 12) {
                rangeIndicator.seek(1);
                rangeIndicator.drawAt(targetX, targetY);
            }
            playerCursor.drawAt(targetX, targetY);
        }
        Actor selected = getSelected();
        if (!Game.active && selected != Game.getTargetData()) {
            int selectedX = selected.x - cameraX;
            int selectedY = selected.y - cameraY;
            selectionCursor.drawAt(selectedX, selectedY);
        }
    }

//---------- main/gameloop ----------//

    public static void render() {
        // The world layer is drawn 80 pixels higher and the offset is undone before Game and the
        // HUD draw in screen space.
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
                // When the menu is open or the selection is the menu target, the player pointer
                // draws in screen space; otherwise it draws with the world's 80-pixel offset.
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
                // On levels 4 and 5 the hint arrow is moved down below the minimap by half the
                // arrow's height, plus a line of font height while the HUD message is showing.
                if (TutorialFlow.hintActive && TutorialFlow.hasPointerHint) {
                    int offsetY = 0;
                    arrowSprite.measure();
                    if (CityManager.currentLevel == 4 || CityManager.currentLevel == 5) {
                        offsetY = HudOverlay.minimapY + SpriteAnimator.bounds[5] / 2;
                        if (HudOverlay.active) {
                            offsetY += GameController.font.getHeight();
                        }
                    }
                    drawArrow(TutorialFlow.arrowFrame, TutorialFlow.hintX, offsetY + TutorialFlow.hintY + TutorialFlow.pointerBob);
                }
                TitleScreen.render();
                // Goals are painted over the title screen only while a goal list is open, the
                // screen is not paused and its intro has finished.
                if (textPending && TitleScreen.active && !TitleScreen.paused && TitleScreen.introDone) {
                    GoalTracker.paintGoals();
                }
                break;
        }
    }

    /**
     * Called from setPhase(2) before progress is raised; it clears the queue, so the result texts
     * queued here are the only events left.
     */
    public static void showResult() {
        GameController.playSound(184549645, false);
        if (Game.active) {
            Game.setActive(false);
        }
        commandQueue.clear();
        TitleScreen.finish();
        textPending = false;
        // Rating: 2 when time used exceeds par outside the early game, else 3; e.g. limit 300000
        // and remaining 100000 give 200000 used, which against a par of 180000 rates 2.
        if ((CityManager.getTimeLimit() - CityManager.remainingTime) > CityManager.getParTime() && !CityManager.isEarlyGame()) {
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
            // Progress has not yet been raised at this point, so progressNormal equal to 3 means
            // level 3 was the furthest unlocked level.
            if (CityManager.currentLevel == 3 && progressNormal == 3) {
                commandQueue.addEvent((byte) 5, 570360238);
            }
        }
    }

    /**
     * The retry text comes after a 1000 ms pause, chosen by offset from level 4, e.g. level 6 uses
     * the base plus 2.
     */
    public static void showRetry() {
        if (Game.active) {
            Game.setActive(false);
        }
        commandQueue.addEvent((byte) 4, 1000);
        commandQueue.addEvent((byte) 5, 570360509 + CityManager.currentLevel - 4);
    }

    /**
     * Entering phase 0 focuses the selection, 2 and 3 queue the won or lost texts and save the
     * meta record, and 1 only stores the value.
     */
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
                    // Progress rises only when the level won is the furthest unlocked one, and the
                    // next cell is unlocked as it does.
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
                    // E.g. winning level 35 with progressNormal 35 raises it to 36, which marks
                    // normal mode finished and sets progress to 43, the normal cap.
                    if (progressNormal > 35) {
                        finishedNormal = true;
                        progressNormal = 43;
                    }
                    progressNormal = (byte) Math.min(progressNormal, 43);
                }
                // A finished level's snapshot must not be resumed, so the stage flag is cleared
                // before the meta record saves it.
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

    /**
     * Shows or hides the HUD message with no text and the default duration of -1.
     */
    public static void setDialogVisible(boolean visible) {
        showDialog(visible, 0, 5, null, 0, -1);
    }

    public static void showDialogDefault(boolean visible, int textId, int y, String text, int mode) {
        showDialog(visible, textId, y, text, mode, -1);
    }

    public static void showDialog(boolean visible, int textId, int y, String text, int mode, int duration) {
        if (visible) {
            // A request for the same text, or the same text id, in the same mode as the one on
            // screen is ignored, so repeated calls do not restart the message.
            if ((text != null && HudOverlay.animMode == mode && HudOverlay.text.equals(text)) || (textId > 0 && HudOverlay.animMode == mode && textId == HudOverlay.textId)) {
                return;
            }
            HudOverlay.showMessage(textId, y, text, mode, false, duration);
        } else {
            HudOverlay.reset();
        }
        // isAnimating is set only when visibility actually changes.
        if (HudOverlay.active != visible) {
            HudOverlay.isAnimating = true;
        }
        HudOverlay.active = visible;
    }

//---------- input ----------//
    public static boolean handleInput() {
        // Handlers are tried in priority order: the title screen, the tutorial, cheats, the Game
        // menu, then map keys; this method always returns true.
        if (TitleScreen.handleInput()) {
            return true;
        }
        if (TutorialFlow.checkStep()) {
            return true;
        }
        // cheats
        if (Main.cheatsEnabled) {
            if (KeyInput.isPressed(KeyInput.KEY_NUM0)) {
                Actor best = CityManager.findTroubleTarget();
                if (best != null) {
                    // Raises the trouble target's level by one and, if it is the menu's target,
                    // marks the menu for a refresh.
                    best.addLevel(1);
                    if (Game.getTargetData() == best) {
                        Game.needsRefresh = true;
                    }
                }
            }
            if (KeyInput.isPressed(KeyInput.KEY_NUM1)) {
                CityManager.putHouseForSale();
            }
            if (KeyInput.isPressed(KeyInput.KEY_NUM3)) {
                CityManager.remainingTime -= 100000;
            }
            if (KeyInput.isPressed(KeyInput.KEY_NUM7)) {
                CityManager.money += 100000;
                CityManager.money = Math.min(CityManager.money, 99999999);
                CityManager.workers += 2;
                CityManager.workers = Math.min(CityManager.workers, 50);
                CityManager.materials += 5000;
                CityManager.materials = Math.min(CityManager.materials, 999999);
            }
            if (KeyInput.isPressed(KeyInput.KEY_NUM9)) {
                // update sees CityManager.phase 1 on its next play-phase pass and switches the
                // session to the won phase.
                CityManager.phase = 1;
            }
        }
        if (Game.handleInput()) {
            return true;
        }
        // scroll
        if (!Game.active && !TitleScreen.active) {
            // Arrow keys move the selection to the nearest city in that direction, only while the
            // camera is idle, so a move never starts during a pan.
            if (KeyInput.isPressed(KeyInput.KEY_LEFT)) {
                City target = findTargetInDirection(KeyInput.KEY_LEFT);
                if (target != null && Camera.isIdle()) {
                    focusOn(target);
                    selectFocusedCity();
                }
            } else if (KeyInput.isPressed(KeyInput.KEY_RIGHT)) {
                City target = findTargetInDirection(KeyInput.KEY_RIGHT);
                if (target != null && Camera.isIdle()) {
                    focusOn(target);
                    selectFocusedCity();
                }
            } else if (KeyInput.isPressed(KeyInput.KEY_UP)) {
                City target = findTargetInDirection(KeyInput.KEY_UP);
                if (target != null && Camera.isIdle()) {
                    focusOn(target);
                    selectFocusedCity();
                }
            } else if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
                City target = findTargetInDirection(KeyInput.KEY_DOWN);
                if (target != null) {
                    if (Camera.isIdle()) {
                        focusOn(target);
                        selectFocusedCity();
                    }
                } else {
                    // Down with no city below opens Game view 0 and clears the stored key state.
                    Game.open(0);
                    KeyInput.lastKeyState = 0;
                }
            }
        }
        if (KeyInput.isPressed(KeyInput.KEY_POUND)) {
            // Pound closes an open goal-list screen; otherwise, during play, it queues the goal
            // list unless one is already queued.
            if (textPending && TitleScreen.active && TitleScreen.introDone) {
                TitleScreen.tryFinish(true);
                textPending = false;
                goalsQueued = false;
                ViewManager.hideAll();
            } else if (!goalsQueued && !TitleScreen.active && phase == 0) {
                queueGoalList(commandQueue, false);
            }
        } else if (KeyInput.isPressed(KeyInput.KEY_STAR)) {
            if (TitleScreen.active || !TitleScreen.introDone) {
                return true;
            }
            if (CityManager.elapsedTime > 0) {
                // With uiState at 1, star closes an open menu and otherwise opens it with no
                // target, saving the pointer position first; nothing happens before play time has
                // started.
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
        } else if (KeyInput.isPressed(KeyInput.KEY_FIRE)) {
            // Fire is ignored while the pointer is still moving, so it acts only on a city the
            // pointer has reached.
            if (PlayerMover.moving != 0) {
                return true;
            }
            selectFocusedCity();
            switch (phase) {
                case 0:
                    if (TitleScreen.introDone) {
                        if (CityManager.elapsedTime > 0) {
                            Game.target = getSelected();
                            PlayerMover.saveCurrentPosition();
                            Game.setActive(true);
                            // The menu opens on the selected city after selectFocusedCity has made
                            // the focused city the selection.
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

    /**
     * Goes to the select screen after the last level of a menu card, or any level above 35;
     * otherwise state 41 shows the next level.
     */
    public static void showLevelSelect() {
        boolean doRedirect = false;
        if (CityManager.currentLevel > 35) {
            doRedirect = true;
        } else if (CityManager.LEVELS_PER_CARD[MenuScreen.findCardIndex(CityManager.currentLevel)] == CityManager.currentLevel - MenuScreen.sumLevelSlots(MenuScreen.findCardIndex(CityManager.currentLevel))) {
            doRedirect = true;
        }
        if (doRedirect) {
            InputHandler.returnToSelect = true;
            MenuScreen.hasPendingSelection = true;
            MenuScreen.pendingSelection = CityManager.currentLevel;
            // The state after the transition differs by mode, 50 for hard and 43 for normal.
            GameController.stateTransition = (hardMode ? 50 : 43);
            GameController.setState(52);
            GameController.pendingSound = false;
        } else {
            GameController.setState(41);
        }
    }

    /**
     * Counts down both deliveries by delta; on arrival it adds the stock, shows a mode-2 message
     * and hands the end of the delivery to Game.
     */
    public static void tickDeliveries(int delta) {
        StringBuffer buf = new StringBuffer();
        if (CityManager.materialsOnTheWay) {
            CityManager.materialsWaitLeft -= delta;
            if (CityManager.materialsWaitLeft <= 0) {
                CityManager.materials += CityManager.MATERIAL_AMOUNTS[CityManager.materialsOption];
                if (dialogDepth <= 0) {
                    GameController.playSound(184549651, false);
                }
                String text = ResourceLoader.getString(570360169);
                // The amount is written into buf and placed into the string template from the
                // resources.
                MathUtil.appendNumber(CityManager.MATERIAL_AMOUNTS[CityManager.materialsOption], buf);
                showDialogDefault(true, 0, 0, MathUtil.fillTemplate(text, buf.toString()), 2);
                Game.endMaterialsDelivery();
            }
        }
        if (CityManager.workersOnTheWay) {
            CityManager.workersWaitLeft -= delta;
            if (CityManager.workersWaitLeft <= 0) {
                int workers = CityManager.WORKER_COUNTS[CityManager.workersOption];
                CityManager.workers += workers;
                if (dialogDepth <= 0) {
                    GameController.playSound(184549651, false);
                }
                // The text id depends on the count: one for more than one worker and another for
                // exactly one.
                String text = ResourceLoader.getString(workers > 1 ? 570360167 : 570360168);
                showDialogDefault(true, 0, 0, Game.formatWithBuffer(text, workers), 2);
                Game.endWorkersDelivery();
            }
        }
    }

    /**
     * Advances the wobble and queues the off-screen hint once, on levels above 3, as soon as any
     * edge band holds an icon.
     */
    public static void tickEdgeIndicators(int delta) {
        wobbleTicks += delta;
        // Masking with 0x3ff keeps the counter in 0..1023, e.g. 1020 plus 10 wraps to 6.
        wobbleTicks &= 0x3ff;
        indicatorWobble = MathUtil.oscillate(wobbleTicks, 1023, 360, 2);
        int anyShown = 0;
        for (int idx = 0; idx < edgeIndicatorCounts.length; idx++) {
            // Reads the counts drawEdgeIndicators left on its most recent pass.
            if (edgeIndicatorCounts[idx] > 0) {
                anyShown = 1;
            }
        }
        if (anyShown != 0 && !edgeHintShown && CityManager.currentLevel > 3) {
            commandQueue.addEvent((byte) 5, 570360262);
            edgeHintShown = true;
            // The meta record is saved at once, so the hint stays shown across sessions.
            saveMeta();
        }
    }

    /**
     * Counts are zeroed each pass so that placeEdgeIndicator stacks icons only among the cities it
     * places in this pass.
     */
    public static void drawEdgeIndicators() {
        if (edgeIndicatorCounts == null) {
            return;
        }
        for (int i = 0; i < edgeIndicatorCounts.length; i++) {
            edgeIndicatorCounts[i] = 0;
        }
        for (int i = 0; i < CityManager.cityCount; i++) {
            City city = CityManager.cities[i];
            // Only horizontal position is tested; a city above or below the view but within its x
            // range gets no indicator.
            if (city.x < Camera.getX() || city.x > Camera.getX() + Main.screenWidth) {
                placeEdgeIndicator(city);
            }
        }
    }

    /**
     * Maps a message type to a text id; cases 2 and 3 share a text, and 5, 10 and any unknown type
     * use the default.
     */
    public static void showMessage(int messageType) {
        int y = 0;
        int textId;
        switch (messageType) {
            case 1:
                textId = 570360166;
                break;
            case 2:
                textId = 570360186;
                break;
            case 3:
                textId = 570360186;
                break;
            case 4:
                textId = 570360187;
                break;
            case 6:
                textId = 570360203;
                break;
            case 7:
                textId = 570360243;
                break;
            case 8:
                textId = 570360244;
                break;
            case 9:
                textId = 570360245;
                break;
            case 11:
                textId = 570360145;
                break;
            case 12:
                textId = 570360141;
                break;
            case 13:
                textId = 570360142;
                break;
            case 14:
                textId = 570360140;
                break;
            case 15:
                textId = 570360340;
                break;
            case 16:
                textId = 570360139;
                break;
            case 17:
                textId = 570360217;
                break;
            case 18:
                textId = 570360264;
                break;
            default:
                textId = 570360243;
                break;
        }
        // When Game needs a refresh, the message goes through showDialog, which skips an identical
        // message already on screen.
        if (Game.needsRefresh) {
            showDialogDefault(true, textId, y, null, 4);
        } else {
            HudOverlay.show(textId, y, null, 4);
        }
    }

    /**
     * Each event is an int array: index 0 is the type and indices 1 to 3 its arguments; a frame
     * either starts the head event and marks it pending, or checks the pending one for completion,
     * so consecutive events run on separate frames.
     */
    public static void runScript(CommandQueue queue, int delta) {
        if (queue.pending) {
            switch (queue.peekEvent()[0]) {
                case 1:
                case 2:
                case 3:
                    // HUD messages (types 1 to 3) finish once the overlay is no longer sticky.
                    if (!HudOverlay.isSticky) {
                        queue.finishEvent();
                    }
                    break;
                case 4:
                    queue.waitRemaining -= delta;
                    if (queue.waitRemaining <= 0) {
                        queue.finishEvent();
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 13:
                    // Text screens (5, 6, 7, 13) finish once the title screen has finished its
                    // intro and closed.
                    if (TitleScreen.introDone && !TitleScreen.active) {
                        queue.finishEvent();
                    }
                    break;
                case 10:
                    queue.finishEvent();
                    break;
                case 11:
                case 12:
                    queue.finishEvent();
                    break;
            }
        } else {
            if (queue.hasEvents()) {
                int[] event = queue.peekEvent();
                switch (event[0]) {
                    case 1:
                    case 2:
                    case 3:
                        // The event type doubles as the message mode, and the message is shown at
                        // y 5.
                        HudOverlay.showMessage(event[1], 5, null, event[0], true, 0);
                        queue.setPending();
                        break;
                    case 4:
                        // Type 4 is a wait, counted down in milliseconds by delta while the event
                        // is pending.
                        queue.waitRemaining = event[1];
                        queue.setPending();
                        break;
                    case 5:
                        TitleScreen.startScreen(event[1], null, event[2]);
                        queue.setPending();
                        break;
                    case 6:
                        TitleScreen.startScreen(0, altTextBuffer.toString(), event[2]);
                        queue.setPending();
                        break;
                    case 7:
                        textPending = true;
                        TitleScreen.startScreen(0, textBuffer.toString(), event[2]);
                        queue.setPending();
                        break;
                    case 11:
                        // tutorial hint start
                        TutorialFlow.pointAt(null, event[1], event[2], event[3]);
                        queue.setPending();
                        break;
                    case 12:
                        // tutorial hint end
                        TutorialFlow.reset();
                        queue.setPending();
                        break;
                    case 13:
                        TitleScreen.hasBar = true;
                        TitleScreen.startScreen(event[1], null, event[2]);
                        queue.setPending();
                        break;
                }
            }
        }
    }

    /**
     * Walks the active jobs, with each lookup starting after the slot found last, and draws each
     * worker whose position lies inside the view.
     */
    public static void drawWalkingWorkers() {
        int cameraX = Camera.getX();
        int cameraY = Camera.getY();
        int view_x_right = cameraX + Main.screenWidth;
        int view_y_bottom = cameraY + Main.screenHeight;
        int cursor = 0;
        for (int i = 0; i < CityManager.activeJobs; i++) {
            PathMover mover = CityManager.findActiveJobFrom(cursor);
            cursor = mover.slotIndex + 1;
            int left = mover.currentX;
            int top = mover.currentY;
            int right = mover.currentX;
            if (mover.currentY > cameraY && top < view_y_bottom && right > cameraX && left < view_x_right) {
                int sx = mover.currentX - Camera.getX();
                int sy = mover.currentY - Camera.getY();
                // Frame 1 marks a fast mover, frame 0 a normal one.
                workerSprite.seek(mover.fast ? 1 : 0);
                workerSprite.drawAt(sx, sy);
            }
        }
    }

    /**
     * The text is rebuilt from scratch, and the queued event carries the goal count from
     * buildGoalText for the title screen.
     */
    public static void queueGoalList(CommandQueue queue, boolean basic) {
        textBuffer.delete(0, textBuffer.length());
        int goalCount = GoalTracker.buildGoalText(textBuffer, basic);
        CityManager.goalListsShown++;
        queue.addEvent((byte) 7, goalCount, 570360242, 0);
        goalsQueued = true;
        CityManager.goalListsShown++;
    }

    /**
     * Draws the state icon and an arrow for one off-screen city, stacking icons that fall into the
     * same edge band.
     */
    public static void placeEdgeIndicator(City city) {
        SpriteAnimator icon = null;
        int arrowFrame = 0;
        int offsetX = city.x - (Camera.getX() + Main.halfWidth);
        int screenY = city.y - Camera.getY();
        int spreadX = 0;
        int spreadY = 0;
        // State 7 shows the offer icon, state 1 the move-out icon, and state 3 in mode 0 the
        // for-sale icon; any other case returns before counting, so the city takes no slot.
        switch (city.getState()) {
            case 7:
                icon = offerIcon;
                break;
            case 1:
                icon = moveOutIcon;
                break;
            case 3:
                if (city.getMode() == 0) {
                    icon = forSaleIcon;
                    break;
                }
                break;
        }
        if (icon == null) {
            return;
        }
        // Icon width and height come from the for-sale icon's measure.
        forSaleIcon.measure();
        int w = SpriteAnimator.bounds[4];
        int h = SpriteAnimator.bounds[5];
        int half = w / 2;
        // icons sharing an edge band are spread apart
        if (offsetX > 0) {
            // Bands: screen y below 160 is the top band, above 256 the bottom, otherwise the
            // middle; right-side icons stack leftward with negative offsets in slots 1 to 3.
            if (screenY - 0 < 160) {
                arrowFrame = 2;
                // E.g. with half = 8, the third icon in the top-right band gets slot -2 * 8 = -16.
                int slot = -edgeIndicatorCounts[1] * half;
                edgeIndicatorCounts[1]++;
                spreadX = slot + indicatorWobble;
            } else if (screenY - 0 > 256) {
                arrowFrame = 2;
                int slot = -edgeIndicatorCounts[3] * half;
                edgeIndicatorCounts[3]++;
                spreadX = slot + indicatorWobble;
            } else {
                arrowFrame = 2;
                int slot = -edgeIndicatorCounts[2] * half;
                edgeIndicatorCounts[2]++;
                spreadX = slot + indicatorWobble;
            }
        } else if (offsetX < 0) {
            // Left-side icons use slots 7, 5 and 6 and stack rightward with positive offsets.
            if (screenY - 0 < 160) {
                arrowFrame = 6;
                int slot = edgeIndicatorCounts[7] * half;
                edgeIndicatorCounts[7]++;
                spreadX = slot + indicatorWobble;
            } else if (screenY - 0 > 256) {
                arrowFrame = 6;
                int slot = edgeIndicatorCounts[5] * half;
                edgeIndicatorCounts[5]++;
                spreadX = slot - indicatorWobble;
            } else {
                arrowFrame = 6;
                int slot = edgeIndicatorCounts[6] * half + 2;
                edgeIndicatorCounts[6]++;
                spreadX = slot + indicatorWobble;
            }
        }
        // The position is clamped to x in 0..screenWidth - w and y in 0..screenHeight - 2h, so the
        // icon and its arrow stay on screen.
        int x = Math.max(Math.min(offsetX + (Main.screenWidth >> 1), Main.screenWidth - w), 0);
        int y = Math.max(Math.min(screenY, Main.screenHeight - (h << 1)), 0);
        x += w / 2;
        x += spreadX;
        y += spreadY;
        // The icon is drawn centred above y and the arrow below it; the arrow frame is 2 on the
        // right edge and 6 on the left.
        icon.drawAt(x, y - h / 2);
        drawArrow(arrowFrame, x, y + h / 2);
    }

    /**
     * Updates each city, then gives every non-busy city whose idle time is over 8000 a random
     * action chosen by its category.
     */
    public static void updateUnitBehaviour(int delta) {
        for (int cityIdx = 0; cityIdx < CityManager.cityCount; cityIdx++) {
            City city = CityManager.cities[cityIdx];
            city.update(delta);
            if (city.isBusy()) {
                continue;
            }
            if (CityManager.cities[cityIdx].idleTime <= 8000) {
                continue;
            }
            switch (CityManager.cities[cityIdx].getCategory()) {
                case 0:
                    // Category 0 splits a roll from randomRange(0, 100): 67 and up builds from
                    // randomRange(1, 7), 33 and up picks kind 8, 19 or 20, and the rest builds
                    // from randomRange(23, 27).
                    int randPick = MathUtil.randomRange(0, 100);
                    if (randPick >= 67) {
                        int randUnit = MathUtil.randomRange(1, 7);
                        CityManager.cities[cityIdx].tryBuild(randUnit, true);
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
                        CityManager.cities[cityIdx].tryBuild(randUnit, true);
                        break;
                    }
                    randPick = MathUtil.randomRange(23, 27);
                    CityManager.cities[cityIdx].tryBuild(randPick, true);
                    break;
                case 1:
                    // Category 1 demolishes on a roll of 50 or more; categories 2 and 4 always
                    // demolish.
                    if (MathUtil.randomRange(0, 100) >= 50) {
                        CityManager.cities[cityIdx].beginDemolish(true);
                    }
                    break;
                case 2:
                case 4:
                    CityManager.cities[cityIdx].beginDemolish(true);
                    break;
            }
        }
    }

//---------- save/load ----------//

    public static void releaseAll() {
        // Drops everything startGame built and unloads archetypes 20 and 14, the sets its sprites
        // came from; startGame must run again before update or render.
        commandQueue = null;
        flagBits = null;
        textBuffer = null;
        altTextBuffer = null;
        edgeIndicatorCounts = null;
        slotUsed = null;

        playerCursor = null;
        selectionCursor = null;
        rangeIndicator = null;
        rallyIcon = null;
        barLayer = null;
        arrowSprite = null;
        moveOutIcon = null;
        forSaleIcon = null;
        offerIcon = null;
        Capability.dumpArchetypeCharacter(20, 0);
        Capability.dumpArchetypeCharacter(14, 0);
        CityManager.clearCities();
        Camera.unload();
        Game.release();
        TitleScreen.clearSpinner();
        HudOverlay.release();
        GoalTracker.release();
        smallFont = null;
        font = null;
    }

    /**
     * Highest recorded level for the current mode, never below 1.
     */
    public static int getHighestLevel() {
        int current = (hardMode ? highestHard : highestNormal);
        int lvl = 1;
        if (current > lvl) {
            lvl = current;
        }
        return lvl;
    }

    /**
     * The stage flag is set before saveSession writes the meta record, so the stored flag marks
     * the snapshot as resumable.
     */
    public static boolean saveGame() {
        if (saveDisabled) {
            return false;
        }
        setStageFlag(true, hardMode);
        return saveSession();
    }

    /**
     * Loads the snapshot only when the mode's stage flag is set and the current level is the one
     * recorded last; normal mode also requires a level above 3.
     */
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
            // Centres the camera on the restored selection and sends the pointer to it, like
            // focusOn but without a pan.
            Camera.setPosition(sel.x - Main.halfWidth, 0);
            PlayerMover.startMove(sel.x - Camera.getX() + PlayerMover.pointerOffsetX, sel.y - Camera.getY() + PlayerMover.pointerOffsetY);
        }
        skipLoad = false;
    }

    /**
     * Hard mode also clears leftoverFlagC and resets lastIndex; normal mode clears only its own
     * flag.
     */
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

    /**
     * Saves the meta record, then writes the level snapshot to record 2 (normal) or 3 (hard);
     * returns false if the stream failed or SaveStore reports failure.
     */
    public static boolean saveSession() {
        saveMeta();
        for (int i = 0; i < CityManager.cities.length; i++) {
            City city = CityManager.cities[i];
            // workers still on their way are not saved (load counts them all arrived):
            // a job none of them has reached yet starts now, as the first arrival starts it
            if (!city.isBusy() || city.isWorking()) {
                continue;
            }
            city.activate();
        }
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        // Field order must match loadSession exactly, since the record holds no names or tags.
        try {
            output.writeInt(CityManager.townAppeal);
            output.writeInt(CityManager.currentLevel);
            output.writeInt(CityManager.phase);
            output.writeInt(CityManager.rentTimer);
            output.writeInt(CityManager.remainingTime);
            output.writeInt(CityManager.timeLimit);
            output.writeInt(CityManager.money);
            output.writeInt(CityManager.workers);
            output.writeInt(CityManager.materials);
            output.writeInt(CityManager.materialsWaitLeft);
            output.writeInt(CityManager.workersWaitLeft);
            output.writeBoolean(CityManager.workersOnTheWay);
            output.writeBoolean(CityManager.materialsOnTheWay);
            output.writeInt(CityManager.workersOption);
            output.writeInt(CityManager.materialsOption);
            output.writeInt(CityManager.elapsedTime);
            output.writeInt(CityManager.troubleInterval);
            output.writeInt(CityManager.offerInterval);
            output.writeInt(CityManager.forSaleInterval);
            output.writeInt(CityManager.forSaleStartTime);
            output.writeInt(CityManager.troubleStartTime);
            output.writeInt(CityManager.troubleTimer);
            output.writeInt(CityManager.offerTimer);
            output.writeInt(CityManager.forSaleTimer);
            output.writeInt(CityManager.rollIndex);
            output.writeInt(CityManager.housesBought);
            output.writeInt(CityManager.housesBuilt);
            output.writeInt(CityManager.buildingsDemolished);
            output.writeInt(CityManager.housesProtected);
            output.writeInt(CityManager.spareScoreB);
            output.writeInt(CityManager.housesPutUpForSale);
            output.writeInt(CityManager.housesUpgraded);
            output.writeInt(CityManager.housesSold);
            output.writeInt(CityManager.housesRepaired);
            output.writeBoolean(CityManager.goalsMetShown);
            output.writeBoolean(CityManager.lastMinuteWarned);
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
            output.writeInt(commandQueue.waitRemaining);
            // Every int of each event is written, while loadSession reads each event back as four
            // ints, so the layout relies on each queued event holding four ints.
            for (int i = 0; i < eventCount; i++) {
                int[] event = (int[]) commandQueue.events.elementAt(i);
                for (int a = 0; a < event.length; a++) {
                    output.writeInt(event[a]);
                }
            }
            // flagBits goes last, as raw bytes with no length before it.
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

    /**
     * Writes progress, flags and the 49 menu cell levels to record 1; as a side effect it records
     * the current level as highest for the current mode first.
     */
    public static boolean saveMeta() {
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        try {
            output.writeBoolean(leftoverFlagNormal);
            output.writeBoolean(leftoverFlagHard);
            output.writeBoolean(edgeHintShown);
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
        // With no saved data, progress starts at level 1 in normal mode and at 44 in hard mode.
        if (!SaveStore.hasData(1)) {
            progressNormal = (byte) 1;
            highestNormal = 1;
            highestHard = progressHard = 44;
            return;
        }
        ByteArrayInputStream buffer = new ByteArrayInputStream((SaveStore.getData(1, 1)));
        DataInputStream input = new DataInputStream(buffer);
        // Read order mirrors saveMeta; if reading fails partway, fields read before the failure
        // keep their new values and the rest keep their old ones.
        try {
            leftoverFlagNormal = input.readBoolean();
            leftoverFlagHard = input.readBoolean();
            edgeHintShown = input.readBoolean();
            leftoverFlagC = input.readBoolean();
            lastIndex = input.readInt();
            progressNormal = input.readByte();
            progressHard = input.readByte();
            finishedNormal = input.readBoolean();
            finishedHard = input.readBoolean();
            highestNormal = input.readInt();
            highestHard = input.readInt();
            goalsQueued = false;
            for (int i = 0; i < 49; i++) {
                MenuScreen.cellLevels[i] = input.readByte();
            }
            input.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Restores the meta record and then the current mode's snapshot; commandQueue, flagBits and
     * textBuffer must already exist, as startGame creates them.
     */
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
            CityManager.townAppeal = input.readInt();
            CityManager.currentLevel = input.readInt();
            CityManager.phase = input.readInt();
            CityManager.rentTimer = input.readInt();
            CityManager.remainingTime = input.readInt();
            CityManager.timeLimit = input.readInt();
            CityManager.money = input.readInt();
            CityManager.workers = input.readInt();
            CityManager.materials = input.readInt();
            CityManager.materialsWaitLeft = input.readInt();
            CityManager.workersWaitLeft = input.readInt();
            CityManager.workersOnTheWay = input.readBoolean();
            CityManager.materialsOnTheWay = input.readBoolean();
            CityManager.workersOption = input.readInt();
            CityManager.materialsOption = input.readInt();
            CityManager.elapsedTime = input.readInt();
            CityManager.troubleInterval = input.readInt();
            CityManager.offerInterval = input.readInt();
            CityManager.forSaleInterval = input.readInt();
            CityManager.forSaleStartTime = input.readInt();
            CityManager.troubleStartTime = input.readInt();
            CityManager.troubleTimer = input.readInt();
            CityManager.offerTimer = input.readInt();
            CityManager.forSaleTimer = input.readInt();
            CityManager.rollIndex = input.readInt();
            CityManager.housesBought = input.readInt();
            CityManager.housesBuilt = input.readInt();
            CityManager.buildingsDemolished = input.readInt();
            CityManager.housesProtected = input.readInt();
            CityManager.spareScoreB = input.readInt();
            CityManager.housesPutUpForSale = input.readInt();
            CityManager.housesUpgraded = input.readInt();
            CityManager.housesSold = input.readInt();
            CityManager.housesRepaired = input.readInt();
            CityManager.goalsMetShown = input.readBoolean();
            CityManager.lastMinuteWarned = input.readBoolean();
            phase = input.readByte();
            textPending = input.readBoolean();
            for (int i = 0; i < CityManager.cities.length; i++) {
                CityManager.cities[i].load(input);
            }
            // The goal text itself is not stored, so it is rebuilt from freshly evaluated goals
            // when a goal screen was open.
            if (textPending) {
                for (int i = 0; i < GoalTracker.goalCount; i++) {
                    GoalTracker.evaluateGoal(i);
                }
                textBuffer.delete(0, textBuffer.length());
                GoalTracker.buildGoalText(textBuffer, false);
            }
            commandQueue.clear();
            int eventCount = input.readInt();
            // The stored pending flag is read to keep the stream position, then overridden.
            commandQueue.pending = input.readBoolean();
            // a restored queue always restarts its current command
            commandQueue.pending = false;
            commandQueue.waitRemaining = input.readInt();
            for (int i = 0; i < eventCount; i++) {
                // Each event comes back as four ints, matching what runScript indexes.
                int[] event = new int[4];
                for (int a = 0; a < event.length; a++) {
                    event[a] = input.readInt();
                }
                commandQueue.events.addElement(event);
            }
            // Fills the existing flagBits array from the bytes at the end of the record.
            input.read(flagBits, 0, flagBits.length);
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

//---------- helper methods ----------//
    public static void drawArrow(int frame, int x, int y) {
        arrowSprite.seek(frame);
        arrowSprite.drawAt(x, y);
    }

    /**
     * Loads the game's sound clips in advance, among them the ones played by showResult and
     * tickDeliveries.
     */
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
