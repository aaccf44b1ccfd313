/**
 * In-game states of GameController (100 start a level, 101 play, 106 retry or
 * next level) and the level loader, which runs on thread 4.
 */
public class InputHandler {

    // set by Main.pause: the game goes to the pause menu when it resumes
    public static boolean paused;
    // set before leaving the level by a confirm: GameController.setState releases it
    public static boolean pendingReset;
    // set by GameSession.showLevelSelect when the level hands over to state 52: GameController.setState
    // releases the level before state 52 starts loading the menu town on thread 6
    public static boolean returnToSelect;

    public static void enterState(int newState) {
        switch (newState) {
            case 100:
                // load the level on thread 4 behind the loading bar
                LoadingDots.resetState();
                // Thread 4 runs loadLevel. Main.threads[4] is cleared only when it finishes.
                GluMIDletBAL2.startAction(4, null);
                break;
            case 101:
                KeyInput.layoutSoftKeys(8);
                TitleScreen.resume();
                break;
        }
    }

    public static int pollInput(int dt) {
        switch (GameController.state) {
            case 100:
                // Play starts only when the loader thread has finished and the loading dots report
                // ready.
                if (Main.threads[4] == null && LoadingDots.isReady()) {
                    ViewManager.skipHeader = false;
                    return 101;
                }
                break;
            case 101:
                // A pause that arrived while hidden, or either key, leaves play before the session
                // is updated this frame.
                if (paused || KeyInput.isPressed(8388608) || KeyInput.isPressed(KeyInput.KEY_SOFT_RIGHT)) {
                    paused = false;
                    TitleScreen.pause();
                    return 29;
                }
                GameSession.update(dt);
                break;
            case 106:
                // the old level is released: load the retried or next one
                return 100;
        }
        return 0;
    }

    public static void drawLevel() {
        if (GameController.state == 101) {
            GameSession.render();
        }
    }

    // Loads the level CityManager.currentLevel; runs on thread 4.
    public static void loadLevel() {
        // Bar steps: 0 to 40 for the characters, 50 after the map, 50 to 90 during
        // Camera.loadImages, 100 at the end.
        LoadingDots.progress = 0;
        MenuScreen.resetSpriteSet();
        Capability.loadArchetypeCharacter(14, 0);
        LoadingDots.progress = 10;
        Capability.loadArchetypeCharacter(17, 0);
        LoadingDots.progress = 20;
        Capability.loadArchetypeCharacter(18, 0);
        LoadingDots.progress = 30;
        Capability.loadArchetypeCharacter(20, 0);
        LoadingDots.progress = 40;
        // The previous level's images are dropped before the new map and images are allocated.
        Camera.unload();
        // the map first: startGame centres the camera on it
        CityManager.loadData();
        LoadingDots.progress = 50;
        Camera.loadImages();
        // Fonts are handed over before startGame, which may use them.
        GameSession.smallFont = GameController.smallFont;
        GameSession.font = GameController.font;
        GameSession.startGame(CityManager.currentLevel);
        // The saved state is applied after startGame, so it overwrites the fresh start.
        if (GameSession.skipLoad) {
            GameSession.restoreLevel();
        }
        // 100 is set only after a restore. pollInput also waits for the thread itself to end.
        LoadingDots.progress = 100;
        KeyInput.releaseFlag(-1);
    }

    // Releases the level.
    public static void releaseLevel() {
        // Both flags are cleared before releasing, so setState does not release the level twice.
        pendingReset = false;
        returnToSelect = false;
        GameSession.releaseAll();
    }
}
