/**
 * Runs a scripted, stage-numbered tutorial over the first three levels. start picks the first
 * stage for the level and calls advance, which increments stage, queues that stage's events on the
 * shared CommandQueue and usually sets stepReady. Each frame, update animates the hint pointer;
 * while stepReady holds, checkCompletion tests the stage goal against Game, CityManager and
 * PlayerMover and calls advance on success. checkStep, also gated by stepReady, shows a corrective
 * hint when a key press does not fit the stage. Hint state lives in static fields and on each
 * city's hinted flag.
 */
public class TutorialFlow {
    /**
     * Indexed by level minus 1, each entry is the first stage of that level. So level 1 runs
     * stages 0 to 5, level 2 runs 6 to 13, and level 3 runs 14 onward.
     */
    public static final int[] STAGE_OFFSETS = {0, 6, 14};

    public static int stage;
    public static boolean skipTutorial;
    public static boolean stepReady;
    public static CommandQueue commandQueue;
    public static int hintX;
    public static int hintY;
    public static int phase;
    public static boolean hintActive;
    public static boolean hasPointerHint;
    public static byte arrowFrame;
    public static int pointerBob;

    public static void start(int level, CommandQueue queue) {
        commandQueue = queue;
        skipTutorial = false;
        // reset runs before the level test, so hints left from an earlier level are cleared even
        // when the tutorial is skipped.
        reset();
        // Levels above 3 skip the tutorial; the lookup below expects level to be at least 1.
        if (level > 3) {
            skipTutorial = true;
            stepReady = false;
        }
        if (!skipTutorial) {
            // Stage is set one below the level's first stage because advance increments before
            // acting. Level 2 gives 6 - 1 = 5, and advance then enters stage 6.
            stage = STAGE_OFFSETS[level - 1] - 1;
            advance();
        }
    }

    /**
     * Returns stepReady as checkCompletion leaves it. After a goal is met, the next stage's
     * advance sets it again, except at stages 5, 13 and 22. The pointer animation runs even when
     * the tutorial is skipped.
     */
    public static boolean update(int deltaTime) {
        phase += deltaTime;
        // Masking with 1023 keeps phase in 0..1023. At phase 1000 a delta of 50 gives 1050 & 1023
        // = 26, so the bob cycle wraps instead of growing.
        phase &= 1023;
        pointerBob = MathUtil.oscillate(phase, 1023, 360, 4);
        if (skipTutorial) {
            return false;
        }
        if (stepReady) {
            checkCompletion();
        }
        return stepReady;
    }

    public static void showHint(int textId) {
        GameSession.showDialogDefault(true, textId, 0, null, 2);
    }

    /**
     * Returns true after showing a hint when a press does not fit the current stage. Returns false
     * otherwise, including whenever stepReady is false.
     */
    public static boolean checkStep() {
        if (!stepReady) {
            return false;
        }
        // Stages with no case here (5, 7, 11, 12, 13 and 22) never produce a corrective hint.
        switch (stage) {
            case 0:
                // Each check compares Game's menu state, selected item, target or
                // PlayerMover.focusCity with what the stage expects, and only when key 16 (or
                // KEY_STAR in some stages) is pressed.
                if (KeyInput.isPressed(16) && !Game.active) {
                    showHint(570360270);
                    return true;
                }
                break;
            case 1:
                if (KeyInput.isPressed(16) && Game.active && Game.getSelectedItem() != 39) {
                    showHint(570360246);
                    return true;
                }
                break;
            case 2:
                if (KeyInput.isPressed(16) && Game.active && Game.getSelectedItem() != 39) {
                    showHint(570360246);
                    return true;
                }
                if (KeyInput.isPressed(16) && PlayerMover.focusCity != null && PlayerMover.focusCity.getCategory() != 0) {
                    showHint(570360246);
                    return true;
                }
                break;
            case 3:
                if (KeyInput.isPressed(16)) {
                    // Within one press the checks run in order and the first mismatch wins. The
                    // menu-mode checks therefore take precedence over the target and focused-city
                    // checks.
                    if (Game.active && Game.getMode() != 9 && Game.getMode() != 10 && Game.getSelectedItem() != 39) {
                        showHint(570360246);
                        return true;
                    }
                    if (Game.active && Game.mode == 10 && Game.getSelectedItem() != 0) {
                        showHint(570360249);
                        return true;
                    }
                    if (Game.active && Game.mode == 9 && Game.getSelectedItem() != 26) {
                        showHint(570360248);
                        return true;
                    }
                    if (Game.getTarget() != null && Game.getTarget().getCategory() != 0) {
                        showHint(570360248);
                        return true;
                    }
                    if (PlayerMover.focusCity != null && PlayerMover.focusCity.getCategory() != 0) {
                        showHint(570360246);
                        return true;
                    }
                }
                break;
            case 4:
                if (KeyInput.isPressed(16)) {
                    showHint(570360247);
                    return true;
                }
                break;
            case 6:
                if (KeyInput.isPressed(16) || KeyInput.isPressed(KeyInput.KEY_STAR)) {
                    showHint(570360250);
                    return true;
                }
                break;
            case 8:
                if (KeyInput.isPressed(16)) {
                    if (GameSession.getSelected() != null && GameSession.getSelected().getState() != 3) {
                        showHint(570360251);
                        return true;
                    }
                    if (Game.active && Game.getTarget() == null) {
                        showHint(570360251);
                        return true;
                    }
                }
                break;
            case 9:
                if (KeyInput.isPressed(16)) {
                    if (Game.active && Game.getSelectedItem() != 21) {
                        showHint(570360252);
                        return true;
                    }
                    if (PlayerMover.focusCity != null && PlayerMover.focusCity.getState() != 3) {
                        showHint(570360251);
                        return true;
                    }
                }
                break;
            case 10:
                if (KeyInput.isPressed(16)) {
                    if (Game.active && Game.getMode() == 13 && Game.getSelectedItem() != 15) {
                        showHint(570360253);
                        return true;
                    }
                    if (PlayerMover.focusCity != null && (PlayerMover.focusCity.getMode() != 1 || PlayerMover.focusCity.getCategory() != 1)) {
                        showHint(570360269);
                        return true;
                    }
                    if (Game.active && Game.getMode() != 13 && Game.getSelectedItem() != 39) {
                        showHint(570360269);
                        return true;
                    }
                }
                break;
            case 14:
                if (KeyInput.isPressed(KeyInput.KEY_STAR)) {
                    showHint(Game.active ? 570360248 : 570360254);
                    return true;
                }
                if (KeyInput.isPressed(16)) {
                    if (Game.active && Game.getMode() != 9 && Game.getMode() != 10 && Game.getSelectedItem() != 39) {
                        showHint(570360254);
                        return true;
                    }
                    if (Game.active && Game.getTarget() != null && Game.getMode() == 9 && Game.getSelectedItem() != 26) {
                        showHint(570360248);
                        return true;
                    }
                    if (PlayerMover.isPastFirstStage() && GameSession.getSelected() == null) {
                        showHint(570360254);
                        return true;
                    }
                    if (PlayerMover.focusCity != null && (PlayerMover.focusCity.getCategory() != 0 || PlayerMover.focusCity.getMode() != 1)) {
                        showHint(570360254);
                        return true;
                    }
                }
                break;
            case 15:
                if (KeyInput.isPressed(16)) {
                    // A hint appears in the early or late PlayerMover stage, or in the mid stage
                    // unless PlayerMover.stage is 102. When none of the three stage tests is true,
                    // no hint is shown.
                    if (!PlayerMover.isEarlyStage() && !PlayerMover.isLateStage()) {
                        if (PlayerMover.isMidStage() && PlayerMover.stage - 100 != 2) {
                            showHint(570360255);
                            return true;
                        }
                    } else {
                        showHint(570360255);
                        return true;
                    }
                }
                break;
            case 16:
                if (KeyInput.isPressed(KeyInput.KEY_STAR)) {
                    showHint(570360267);
                    return true;
                }
                if (KeyInput.isPressed(16)) {
                    // The materials check comes first, so its hint replaces any menu correction
                    // for the same press.
                    if (CityManager.areMaterialsOnTheWay()) {
                        showHint(570360273);
                        return true;
                    }
                    if (Game.active && Game.selection != 2) {
                        showHint(570360255);
                        return true;
                    }
                    if (Game.active && !Game.listMode && Game.itemIndex != 0) {
                        showHint(570360267);
                        return true;
                    }
                }
                break;
            case 17:
                if (KeyInput.isPressed(16)) {
                    if (CityManager.countCitiesByState(6) > 0) {
                        showHint(570360247);
                        return true;
                    }
                    if (PlayerMover.focusCity != null && (PlayerMover.focusCity.getCategory() != 0 || PlayerMover.focusCity.getMode() != 1)) {
                        showHint(570360254);
                        return true;
                    }
                    if (Game.active && Game.getTarget() != null && Game.getMode() != 9 && Game.getMode() != 10 && Game.getSelectedItem() != 39 && Game.getSelectedItem() != 40) {
                        showHint(570360254);
                        return true;
                    }
                    if (Game.active && Game.getMode() == 10 && Game.getSelectedItem() != 0) {
                        showHint(570360249);
                        return true;
                    }
                    if (Game.active && Game.getMode() != 9 && Game.getMode() != 10 && Game.getSelectedItem() != 40) {
                        showHint(570360254);
                        return true;
                    }
                    if (Game.active && Game.getMode() == 9 && Game.getSelectedItem() != 26) {
                        showHint(570360248);
                        return true;
                    }
                }
                break;
            case 18:
                if (KeyInput.isPressed(KeyInput.KEY_STAR) || KeyInput.isPressed(16) && PlayerMover.focusCity != null && (PlayerMover.focusCity.getMode() != 1 || PlayerMover.focusCity.getCategory() != 1)) {
                    showHint(570360269);
                    return true;
                }
                break;
            case 19:
                if (KeyInput.isPressed(16)) {
                    if (PlayerMover.focusCity != null && (PlayerMover.focusCity.getMode() != 1 || PlayerMover.focusCity.getCategory() != 1)) {
                        showHint(570360269);
                        return true;
                    }
                    if (Game.active && Game.getMode() == 13 && Game.getSelectedItem() != 14) {
                        showHint(570360256);
                        return true;
                    }
                    if (Game.active && Game.getMode() != 13 && Game.getSelectedItem() != 39) {
                        showHint(570360269);
                        return true;
                    }
                }
                break;
            case 20:
                // A press while the target is in state 7 counts as handled, with no hint. Every
                // other stage 20 case falls through to the stage 21 checks below.
                if (KeyInput.isPressed(16) && Game.getTarget() != null && Game.getTarget().getState() == 7) {
                    return true;
                }
                // fall through
            case 21:
                if (KeyInput.isPressed(16)) {
                    if (PlayerMover.focusCity != null && (PlayerMover.focusCity.getMode() != 1 || PlayerMover.focusCity.getCategory() != 1)) {
                        showHint(570360269);
                        return true;
                    }
                    if (Game.active && Game.getMode() == 18 && Game.getSelectedItem() != 22) {
                        showHint(570360265);
                        return true;
                    }
                    if (Game.active && Game.listMode && Game.getMode() != 18 && Game.getSelectedItem() != 39) {
                        showHint(570360269);
                        return true;
                    }
                    if (Game.active && Game.getMode() != 18 && Game.getSelectedItem() != 39) {
                        showHint(570360264);
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public static void markStepReady() {
        stepReady = true;
    }

    /**
     * Each call moves exactly one stage forward and queues that stage's intro. Kind 5 events carry
     * text ids, kind 4 events carry a number such as 700 or 1000, and kind 11 events carry an x, a
     * y and a third value.
     */
    public static void advance() {
        stage++;
        switch (stage) {
            case 0:
                commandQueue.addEvent((byte) 5, 570360347);
                commandQueue.addEvent((byte) 5, 570360549);
                commandQueue.addEvent((byte) 5, 570360550);
                Game.labelSprites[0].measure();
                // x is bounds[0] plus half of bounds[4], and y sits half a font height above
                // bounds[1]. For example, bounds[0] 40, bounds[1] 100, bounds[4] 20 and a 12-pixel
                // font give 50, 94.
                commandQueue.addEvent((byte) 11, SpriteAnimator.bounds[0] + SpriteAnimator.bounds[4] / 2, SpriteAnimator.bounds[1] - GameController.font.getHeight() / 2, 4);
                markStepReady();
                break;
            case 1:
                commandQueue.addEvent((byte) 4, 700);
                commandQueue.addEvent((byte) 5, 570360551);
                commandQueue.addEvent((byte) 5, 570360552);
                commandQueue.addEvent((byte) 5, 570360553);
                markStepReady();
                break;
            case 2:
                commandQueue.addEvent((byte) 4, 700);
                commandQueue.addEvent((byte) 5, 570360554);
                Actor candidate = null;
                // Every city with category 0 and state 0 gets its hinted flag set, so several
                // cities can be highlighted at once.
                for (int i = 0; i < CityManager.cityCount; i++) {
                    candidate = CityManager.cities[i];
                    if (candidate.getCategory() == 0 && candidate.getState() == 0) {
                        pointAt(candidate, 0, 0, 4);
                    }
                }
                markStepReady();
                break;
            case 3:
                commandQueue.addEvent((byte) 4, 700);
                commandQueue.addEvent((byte) 5, 570360555);
                markStepReady();
                break;
            case 4:
                markStepReady();
                break;
            case 5:
                commandQueue.addEvent((byte) 4, 500);
                commandQueue.addEvent((byte) 5, 570360556);
                commandQueue.addEvent((byte) 5, 570360557);
                // Stages 5, 13 and 22, the last of each level's range, do not call markStepReady.
                // stepReady therefore stays false there, and update and checkStep stop acting on
                // the tutorial.
                break;
            case 6:
                commandQueue.addEvent((byte) 5, 570360558);
                markStepReady();
                break;
            case 7:
                commandQueue.addEvent((byte) 5, 570360559);
                commandQueue.addEvent((byte) 5, 570360560);
                markStepReady();
                break;
            case 8:
                // A house is put up for sale before the text is queued; pointAtMatching then looks
                // for a category 1 city in state 3.
                CityManager.putHouseForSale();
                commandQueue.addEvent((byte) 4, 700);
                commandQueue.addEvent((byte) 5, 570360561);
                pointAtMatching(1, 3);
                markStepReady();
                break;
            case 9:
                commandQueue.addEvent((byte) 4, 500);
                commandQueue.addEvent((byte) 5, 570360562);
                markStepReady();
                break;
            case 10:
                commandQueue.addEvent((byte) 4, 500);
                commandQueue.addEvent((byte) 5, 570360563);
                commandQueue.addEvent((byte) 5, 570360564);
                commandQueue.addEvent((byte) 5, 570360565);
                markStepReady();
                break;
            case 11:
                // The marker for the second item sprite is queued only when the menu is in mode 13
                // with at least one item; otherwise the stage just waits for its goal.
                if (Game.getMode() == 13 && Game.itemCount > 0) {
                    Game.itemSprites[1].measure();
                    commandQueue.addEvent((byte) 11, SpriteAnimator.bounds[0], SpriteAnimator.bounds[1] - GameController.font.getHeight() / 2, 5);
                }
                markStepReady();
                break;
            case 12:
                commandQueue.addEvent((byte) 4, 1000);
                commandQueue.addEvent((byte) 5, 570360566);
                commandQueue.addEvent((byte) 5, 570360567);
                markStepReady();
                break;
            case 13:
                CityManager.putHouseForSale();
                break;
            case 14:
                commandQueue.addEvent((byte) 5, 570360568);
                markStepReady();
                break;
            case 15:
                commandQueue.addEvent((byte) 4, 500);
                commandQueue.addEvent((byte) 5, 570360569);
                commandQueue.addEvent((byte) 5, 570360570);
                Game.labelSprites[2].measure();
                commandQueue.addEvent((byte) 11, SpriteAnimator.bounds[0] + SpriteAnimator.bounds[4] / 2, SpriteAnimator.bounds[1] - GameController.font.getHeight() / 2, 4);
                markStepReady();
                break;
            case 16:
                commandQueue.addEvent((byte) 5, 570360571);
                markStepReady();
                break;
            case 17:
                commandQueue.addEvent((byte) 4, 500);
                commandQueue.addEvent((byte) 5, 570360572);
                markStepReady();
                break;
            case 18:
                commandQueue.addEvent((byte) 4, 1500);
                commandQueue.addEvent((byte) 5, 570360573);
                markStepReady();
                // When the selected target is already a mode 1 city, the second text and the
                // pointer are skipped. stepReady was set before this early break, so the stage can
                // still complete.
                Actor city = Game.getTarget();
                if (Game.active && city != null && city.getMode() == 1) {
                    break;
                }
                commandQueue.addEvent((byte) 5, 570360574);
                // Finds the first city with mode 1 and category 1. If none matches, city ends as
                // the last city checked; with no cities it keeps the value from Game.getTarget().
                for (int i = 0; i < CityManager.cityCount; i++) {
                    city = CityManager.cities[i];
                    if (city.getMode() != 1 || city.getCategory() != 1) {
                        continue;
                    }
                    break;
                }
                pointAt(city, 0, 0, 4);
                break;
            case 19:
                commandQueue.addEvent((byte) 4, 1000);
                commandQueue.addEvent((byte) 5, 570360575);
                markStepReady();
                break;
            case 20:
                commandQueue.addEvent((byte) 4, 1000);
                commandQueue.addEvent((byte) 5, 570360576);
                markStepReady();
                break;
            case 21:
                commandQueue.addEvent((byte) 4, 1000);
                commandQueue.addEvent((byte) 5, 570360577);
                // Points at the first category 1 city in state 7, the same state and kind that
                // stage 20's goal counts.
                pointAtMatching(1, 7);
                markStepReady();
                break;
            case 22:
                commandQueue.addEvent((byte) 4, 1000);
                commandQueue.addEvent((byte) 5, 570360578);
                break;
        }
    }

    /**
     * Tests the current stage's goal. On success it clears stepReady and advances to the next
     * stage. The return value tells the caller whether the stage changed on this call.
     */
    public static boolean checkCompletion() {
        boolean completed = false;
        switch (stage) {
            // Several goals also queue an event of kind 12 when they are met, alongside the stage
            // change.
            case 0:
                if (Game.active && Game.getMode() == 1) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                }
                break;
            case 1:
                if (!Game.active) {
                    completed = true;
                }
                break;
            case 2:
                // A null target leaves the stage open. This test must come first because the next
                // one calls getCategory on the target.
                if (Game.getTarget() == null) {
                    completed = false;
                    break;
                }
                if (Game.active && Game.getTarget().getCategory() == 0) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                    break;
                }
                completed = false;
                break;
            case 3:
                if (Game.getTarget() != null) {
                    // Any target clears all pointer hints, even when its state is not yet 6 and
                    // the stage stays open.
                    reset();
                    if (Game.getTarget().getState() == 6) {
                        completed = true;
                    }
                }
                break;
            case 4:
                // the first house is built (the goal's count), not the level won
                if (CityManager.housesBuilt > 0) {
                    completed = true;
                }
                break;
            case 6:
                if (CityManager.goalListsShown > 0) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                }
                break;
            case 7:
                // Stages 7 and 12 finish only when the queue's event list is empty and pending is
                // false, so they wait for all their queued events to be handled.
                if (commandQueue.events.size() == 0 && !commandQueue.pending) {
                    completed = true;
                }
                break;
            case 8:
                if (Game.active && Game.target != null && Game.target.getState() == 3) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                }
                break;
            case 9:
                if (CityManager.housesBought > 0) {
                    completed = true;
                }
                break;
            case 10:
                if (CityManager.countCitiesByState(4) > 0) {
                    completed = true;
                }
                break;
            case 11:
                if (CityManager.housesUpgraded > 0) {
                    completed = true;
                }
                break;
            case 12:
                if (commandQueue.events.size() == 0 && !commandQueue.pending) {
                    completed = true;
                }
                break;
            case 14:
                if (CityManager.housesRepaired > 0) {
                    completed = true;
                }
                break;
            case 15:
                if (Game.active && Game.getMode() == 3) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                }
                break;
            case 16:
                // Counts as done once CityManager reports 75 materials or more.
                if (CityManager.getMaterials() >= 75) {
                    completed = true;
                }
                break;
            case 17:
                if (CityManager.housesBuilt > 0) {
                    completed = true;
                }
                break;
            case 18:
                if (Game.active && Game.getTarget() != null && Game.getTarget().getCategory() == 1 && Game.getTarget().getMode() == 1) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                }
                break;
            case 19:
                if (CityManager.housesPutUpForSale > 0) {
                    completed = true;
                }
                break;
            case 20:
                if (CityManager.countByStateAndKind(7, 1) > 0) {
                    completed = true;
                }
                break;
            case 21:
                if (CityManager.housesSold > 0) {
                    completed = true;
                    commandQueue.addEvent((byte) 12);
                }
                break;
        }
        // stepReady is cleared before advance because advance sets it again for most stages.
        // Reversing the order would leave the new stage unchecked.
        if (completed) {
            stepReady = false;
            advance();
        }
        return completed;
    }

    /**
     * With an actor, the hint goes on that actor's hinted flag and x, y are ignored. With null, x
     * and y become the screen hint position. Resetting phase restarts the pointer bob from the
     * start of its cycle.
     */
    public static void pointAt(Actor actor, int x, int y, int mode) {
        hintActive = true;
        phase = 0;
        arrowFrame = (byte) mode;
        if (actor != null) {
            actor.hinted = true;
        } else {
            hintX = x;
            hintY = y;
            hasPointerHint = true;
        }
    }

    /**
     * Clears the screen pointer and every city's hinted flag. It expects CityManager.cities to
     * hold cityCount entries.
     */
    public static void reset() {
        hintActive = false;
        hasPointerHint = false;
        hintX = 0;
        hintY = 0;
        for (int i = 0; i < CityManager.cityCount; i++) {
            CityManager.cities[i].hinted = false;
        }
    }

    /**
     * Points at the first city matching both category and state. If none matches, actor is left on
     * the last city. With no cities actor stays null, so pointAt uses the position 0, 0.
     */
    public static void pointAtMatching(int category, int state) {
        Actor actor = null;
        for (int i = 0; i < CityManager.cityCount; i++) {
            actor = CityManager.cities[i];
            if (actor.getCategory() == category && actor.getState() == state) {
                break;
            }
        }
        pointAt(actor, 0, 0, 4);
    }
}
