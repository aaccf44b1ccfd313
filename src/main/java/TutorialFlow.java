public class TutorialFlow {
    public static final int[] STAGE_OFFSETS = {0, 6, 14};

    public static int stage;
    public static boolean skipTutorial;
    public static boolean stepReady;
    public static CommandQueue drawer;
    public static int hintX;
    public static int hintY;
    public static int phase;
    public static boolean hintActive;
    public static boolean hasPointerHint;
    public static byte hintMode;
    public static int pointerAngle;

    public static void start(int stageNumber, CommandQueue queue) {
        drawer = queue;
        skipTutorial = false;
        reset();
        if (stageNumber > 3 || GameUi.tutorialsDisabled) {
            skipTutorial = true;
            stepReady = false;
        }
        if (!skipTutorial) {
            stage = STAGE_OFFSETS[stageNumber - 1] - 1;
            advance();
        }
    }

    public static boolean update(int deltaTime) {
        phase += deltaTime;
        phase &= 1023;
        pointerAngle = MathUtil.mapRange(phase, 1023, 360, 4);
        if (skipTutorial) {
            return false;
        }
        if (stepReady) {
            checkCompletion();
        }
        return stepReady;
    }

    public static void showHint(int textId) {
        GameUi.showDialogDefault(true, textId, 0, null, 2);
    }

    public static boolean checkStep() {
        if (!stepReady) {
            return false;
        }
        switch (stage) {
            case 0:
                if (InputManager.isPressed(16) && !CommandMenu.active) {
                    showHint(570360270);
                    return true;
                }
                break;
            case 1:
                if (InputManager.isPressed(16) && CommandMenu.active && CommandMenu.getSelectedItem() != 39) {
                    showHint(570360246);
                    return true;
                }
                break;
            case 2:
                if (InputManager.isPressed(16) && CommandMenu.active && CommandMenu.getSelectedItem() != 39) {
                    showHint(570360246);
                    return true;
                }
                if (InputManager.isPressed(16) && Mission.effect != null && Mission.effect.getOwner() != 0) {
                    showHint(570360246);
                    return true;
                }
                break;
            case 3:
                if (InputManager.isPressed(16)) {
                    if (CommandMenu.active && CommandMenu.getType() != 9 && CommandMenu.getType() != 10 && CommandMenu.getSelectedItem() != 39) {
                        showHint(570360246);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.typeId == 10 && CommandMenu.getSelectedItem() != 0) {
                        showHint(570360249);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.typeId == 9 && CommandMenu.getSelectedItem() != 26) {
                        showHint(570360248);
                        return true;
                    }
                    if (CommandMenu.getTarget() != null && CommandMenu.getTarget().getOwner() != 0) {
                        showHint(570360248);
                        return true;
                    }
                    if (Mission.effect != null && Mission.effect.getOwner() != 0) {
                        showHint(570360246);
                        return true;
                    }
                }
                break;
            case 4:
                if (InputManager.isPressed(16)) {
                    showHint(570360247);
                    return true;
                }
                break;
            case 6:
                if (InputManager.isPressed(16) || InputManager.isPressed(512)) {
                    showHint(570360250);
                    return true;
                }
                break;
            case 8:
                if (InputManager.isPressed(16)) {
                    if (GameUi.getSelected() != null && GameUi.getSelected().getType() != 3) {
                        showHint(570360251);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getTarget() == null) {
                        showHint(570360251);
                        return true;
                    }
                }
                break;
            case 9:
                if (InputManager.isPressed(16)) {
                    if (CommandMenu.active && CommandMenu.getSelectedItem() != 21) {
                        showHint(570360252);
                        return true;
                    }
                    if (Mission.effect != null && Mission.effect.getType() != 3) {
                        showHint(570360251);
                        return true;
                    }
                }
                break;
            case 10:
                if (InputManager.isPressed(16)) {
                    if (CommandMenu.active && CommandMenu.getType() == 13 && CommandMenu.getSelectedItem() != 15) {
                        showHint(570360253);
                        return true;
                    }
                    if (Mission.effect != null && (Mission.effect.getLevel() != 1 || Mission.effect.getState() != 1)) {
                        showHint(570360269);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() != 13 && CommandMenu.getSelectedItem() != 39) {
                        showHint(570360269);
                        return true;
                    }
                }
                break;
            case 14:
                if (InputManager.isPressed(512)) {
                    showHint(CommandMenu.active ? 570360248 : 570360254);
                    return true;
                }
                if (InputManager.isPressed(16)) {
                    if (CommandMenu.active && CommandMenu.getType() != 9 && CommandMenu.getType() != 10 && CommandMenu.getSelectedItem() != 39) {
                        showHint(570360254);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getTarget() != null && CommandMenu.getType() == 9 && CommandMenu.getSelectedItem() != 26) {
                        showHint(570360248);
                        return true;
                    }
                    if (Mission.isPastFirstStage() && GameUi.getSelected() == null) {
                        showHint(570360254);
                        return true;
                    }
                    if (Mission.effect != null && (Mission.effect.getOwner() != 0 || Mission.effect.getState() != 1)) {
                        showHint(570360254);
                        return true;
                    }
                }
                break;
            case 15:
                if (InputManager.isPressed(16)) {
                    if (!Mission.isEarlyStage() && !Mission.isLateStage()) {
                        if (Mission.isMidStage() && Mission.stage - 100 != 2) {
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
                if (InputManager.isPressed(512)) {
                    showHint(570360267);
                    return true;
                }
                if (InputManager.isPressed(16)) {
                    if (World.isBlocked()) {
                        showHint(570360273);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.actionState != 2) {
                        showHint(570360255);
                        return true;
                    }
                    if (CommandMenu.active && !CommandMenu.confirmed && CommandMenu.pendingCount != 0) {
                        showHint(570360267);
                        return true;
                    }
                }
                break;
            case 17:
                if (InputManager.isPressed(16)) {
                    if (World.countByType(6) > 0) {
                        showHint(570360247);
                        return true;
                    }
                    if (Mission.effect != null && (Mission.effect.getOwner() != 0 || Mission.effect.getState() != 1)) {
                        showHint(570360254);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getTarget() != null && CommandMenu.getType() != 9 && CommandMenu.getType() != 10 && CommandMenu.getSelectedItem() != 39 && CommandMenu.getSelectedItem() != 40) {
                        showHint(570360254);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() == 10 && CommandMenu.getSelectedItem() != 0) {
                        showHint(570360249);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() != 9 && CommandMenu.getType() != 10 && CommandMenu.getSelectedItem() != 40) {
                        showHint(570360254);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() == 9 && CommandMenu.getSelectedItem() != 26) {
                        showHint(570360248);
                        return true;
                    }
                }
                break;
            case 18:
                if (InputManager.isPressed(512) || InputManager.isPressed(16) && Mission.effect != null && (Mission.effect.getLevel() != 1 || Mission.effect.getState() != 1)) {
                    showHint(570360269);
                    return true;
                }
                break;
            case 19:
                if (InputManager.isPressed(16)) {
                    if (Mission.effect != null && (Mission.effect.getLevel() != 1 || Mission.effect.getState() != 1)) {
                        showHint(570360269);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() == 13 && CommandMenu.getSelectedItem() != 14) {
                        showHint(570360256);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() != 13 && CommandMenu.getSelectedItem() != 39) {
                        showHint(570360269);
                        return true;
                    }
                }
                break;
            case 20:
                if (InputManager.isPressed(16) && CommandMenu.getTarget() != null && CommandMenu.getTarget().getType() == 7) {
                    return true;
                }
                // fall through
            case 21:
                if (InputManager.isPressed(16)) {
                    if (Mission.effect != null && (Mission.effect.getLevel() != 1 || Mission.effect.getState() != 1)) {
                        showHint(570360269);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() == 18 && CommandMenu.getSelectedItem() != 22) {
                        showHint(570360265);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.confirmed && CommandMenu.getType() != 18 && CommandMenu.getSelectedItem() != 39) {
                        showHint(570360269);
                        return true;
                    }
                    if (CommandMenu.active && CommandMenu.getType() != 18 && CommandMenu.getSelectedItem() != 39) {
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

    public static void advance() {
        stage++;
        switch (stage) {
            case 0:
                drawer.addEvent((byte) 5, 570360347);
                drawer.addEvent((byte) 5, 570360549);
                drawer.addEvent((byte) 5, 570360550);
                CommandMenu.buttons[0].updateBounds();
                drawer.addEvent((byte) 11, SpriteAnimator.bounds[0] + SpriteAnimator.bounds[4] / 2, SpriteAnimator.bounds[1] - GameUi.lineHeight / 2, 4);
                markStepReady();
                break;
            case 1:
                drawer.addEvent((byte) 4, 700);
                drawer.addEvent((byte) 5, 570360551);
                drawer.addEvent((byte) 5, 570360552);
                drawer.addEvent((byte) 5, 570360553);
                markStepReady();
                break;
            case 2:
                drawer.addEvent((byte) 4, 700);
                drawer.addEvent((byte) 5, 570360554);
                Actor candidate = null;
                for (int i = 0; i < World.actorCount; i++) {
                    candidate = World.actors[i];
                    if (candidate.getOwner() == 0 && candidate.getType() == 0) {
                        pointAt(candidate, 0, 0, 4);
                    }
                }
                markStepReady();
                break;
            case 3:
                drawer.addEvent((byte) 4, 700);
                drawer.addEvent((byte) 5, 570360555);
                markStepReady();
                break;
            case 4:
                markStepReady();
                break;
            case 5:
                drawer.addEvent((byte) 4, 500);
                drawer.addEvent((byte) 5, 570360556);
                drawer.addEvent((byte) 5, 570360557);
                break;
            case 6:
                drawer.addEvent((byte) 5, 570360558);
                markStepReady();
                break;
            case 7:
                drawer.addEvent((byte) 5, 570360559);
                drawer.addEvent((byte) 5, 570360560);
                markStepReady();
                break;
            case 8:
                World.refresh();
                drawer.addEvent((byte) 4, 700);
                drawer.addEvent((byte) 5, 570360561);
                pointAtMatching(1, 3);
                markStepReady();
                break;
            case 9:
                drawer.addEvent((byte) 4, 500);
                drawer.addEvent((byte) 5, 570360562);
                markStepReady();
                break;
            case 10:
                drawer.addEvent((byte) 4, 500);
                drawer.addEvent((byte) 5, 570360563);
                drawer.addEvent((byte) 5, 570360564);
                drawer.addEvent((byte) 5, 570360565);
                markStepReady();
                break;
            case 11:
                if (CommandMenu.getType() == 13 && CommandMenu.optionCount > 0) {
                    CommandMenu.options[1].updateBounds();
                    drawer.addEvent((byte) 11, SpriteAnimator.bounds[0], SpriteAnimator.bounds[1] - GameUi.lineHeight / 2, 5);
                }
                markStepReady();
                break;
            case 12:
                drawer.addEvent((byte) 4, 1000);
                drawer.addEvent((byte) 5, 570360566);
                drawer.addEvent((byte) 5, 570360567);
                markStepReady();
                break;
            case 13:
                World.refresh();
                break;
            case 14:
                drawer.addEvent((byte) 5, 570360568);
                markStepReady();
                break;
            case 15:
                drawer.addEvent((byte) 4, 500);
                drawer.addEvent((byte) 5, 570360569);
                drawer.addEvent((byte) 5, 570360570);
                CommandMenu.buttons[2].updateBounds();
                drawer.addEvent((byte) 11, SpriteAnimator.bounds[0] + SpriteAnimator.bounds[4] / 2, SpriteAnimator.bounds[1] - GameUi.lineHeight / 2, 4);
                markStepReady();
                break;
            case 16:
                drawer.addEvent((byte) 5, 570360571);
                markStepReady();
                break;
            case 17:
                drawer.addEvent((byte) 4, 500);
                drawer.addEvent((byte) 5, 570360572);
                markStepReady();
                break;
            case 18:
                drawer.addEvent((byte) 4, 1500);
                drawer.addEvent((byte) 5, 570360573);
                markStepReady();
                Actor vehicle = CommandMenu.getTarget();
                if (CommandMenu.active && vehicle != null && vehicle.getLevel() == 1) {
                    break;
                }
                drawer.addEvent((byte) 5, 570360574);
                for (int i = 0; i < World.actorCount; i++) {
                    vehicle = World.actors[i];
                    if (vehicle.getLevel() != 1 || vehicle.getState() != 1) {
                        continue;
                    }
                    break;
                }
                pointAt(vehicle, 0, 0, 4);
                break;
            case 19:
                drawer.addEvent((byte) 4, 1000);
                drawer.addEvent((byte) 5, 570360575);
                markStepReady();
                break;
            case 20:
                drawer.addEvent((byte) 4, 1000);
                drawer.addEvent((byte) 5, 570360576);
                markStepReady();
                break;
            case 21:
                drawer.addEvent((byte) 4, 1000);
                drawer.addEvent((byte) 5, 570360577);
                pointAtMatching(1, 7);
                markStepReady();
                break;
            case 22:
                drawer.addEvent((byte) 4, 1000);
                drawer.addEvent((byte) 5, 570360578);
                break;
        }
    }

    public static boolean checkCompletion() {
        boolean completed = false;
        switch (stage) {
            case 0:
                if (CommandMenu.active && CommandMenu.getType() == 1) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                }
                break;
            case 1:
                if (!CommandMenu.active) {
                    completed = true;
                }
                break;
            case 2:
                if (CommandMenu.getTarget() == null) {
                    completed = false;
                    break;
                }
                if (CommandMenu.active && CommandMenu.getTarget().getOwner() == 0) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                    break;
                }
                completed = false;
                break;
            case 3:
                if (CommandMenu.getTarget() != null) {
                    reset();
                    if (CommandMenu.getTarget().getType() == 6) {
                        completed = true;
                    }
                }
                break;
            case 4:
                if (World.turnPhase == 1) {
                    completed = true;
                }
                break;
            case 6:
                if (World.selectCount > 0) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                }
                break;
            case 7:
                if (drawer.events.size() == 0 && !drawer.pending) {
                    completed = true;
                }
                break;
            case 8:
                if (CommandMenu.active && CommandMenu.hovered != null && CommandMenu.hovered.getType() == 3) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                }
                break;
            case 9:
                if (World.moveCount > 0) {
                    completed = true;
                }
                break;
            case 10:
                if (World.countByType(4) > 0) {
                    completed = true;
                }
                break;
            case 11:
                if (World.buildCount > 0) {
                    completed = true;
                }
                break;
            case 12:
                if (drawer.events.size() == 0 && !drawer.pending) {
                    completed = true;
                }
                break;
            case 14:
                if (World.upgradeCount > 0) {
                    completed = true;
                }
                break;
            case 15:
                if (CommandMenu.active && CommandMenu.getType() == 3) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                }
                break;
            case 16:
                if (World.getProgress() >= 75) {
                    completed = true;
                }
                break;
            case 17:
                if (World.countByOwner(1) > 0) {
                    completed = true;
                }
                break;
            case 18:
                if (CommandMenu.active && CommandMenu.getTarget() != null && CommandMenu.getTarget().getOwner() == 1 && CommandMenu.getTarget().getLevel() == 1) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                }
                break;
            case 19:
                if (World.attackCount > 0) {
                    completed = true;
                }
                break;
            case 20:
                if (World.countMatching(7, 1) > 0) {
                    completed = true;
                }
                break;
            case 21:
                if (World.captureCount > 0) {
                    completed = true;
                    drawer.addEvent((byte) 12);
                }
                break;
        }
        if (completed) {
            stepReady = false;
            advance();
        }
        return completed;
    }

    public static void pointAt(Actor actor, int x, int y, int mode) {
        hintActive = true;
        phase = 0;
        hintMode = (byte) mode;
        if (actor != null) {
            actor.paused = true;
        } else {
            hintX = x;
            hintY = y;
            hasPointerHint = true;
        }
    }

    public static void reset() {
        hintActive = false;
        hasPointerHint = false;
        hintX = 0;
        hintY = 0;
        for (int i = 0; i < World.actorCount; i++) {
            World.actors[i].paused = false;
        }
    }

    public static void pointAtMatching(int resource, int type) {
        Actor actor = null;
        for (int i = 0; i < World.actorCount; i++) {
            actor = World.actors[i];
            if (actor.getOwner() == resource && actor.getType() == type) {
                break;
            }
        }
        pointAt(actor, 0, 0, 4);
    }
}
