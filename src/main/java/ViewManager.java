/**
 * Initializes, updates, draws and hides the shared views.
 */
public class ViewManager {

    /**
     * Initializes views and loads the scroll arrow images.
     */
    public static void init() {
        ListMenu.init();
        MessagePanel.init();
        ScrollList.init();
        LoadingDots.init();
        // The raw bytes are evicted once the sprites are built, so they do not stay in the
        // resource cache.
        scrollUpImage = new Sprite(ResourceLoader.getResource(0x020003a6));
        scrollDownImage = new Sprite(ResourceLoader.getResource(0x02000346));
        ResourceLoader.evictId(0x020003a6);
        ResourceLoader.evictId(0x02000346);
    }

    public static Sprite scrollUpImage;
    public static Sprite scrollDownImage;

    /**
     * Updates all views.
     */
    public static void updateAll(int delta) {
        // Every view is updated each frame; each one returns early or acts only while its own
        // state allows.
        ListMenu.update(delta);
        MessagePanel.tickScroll(delta);
        ScrollList.update(delta);
        LoadingDots.tick(delta);
        MenuScreen.updateMenu(delta);
    }

    /**
     * Draws all views.
     */
    public static void paintAll() {
        ListMenu.draw();
        MessagePanel.paintPanel();
        ScrollList.draw();
        LoadingDots.draw();
        MenuScreen.redraw();
    }

    /**
     * Deactivates all views.
     */
    public static void hideAll() {
        ListMenu.active = false;
        MessagePanel.active = false;
        ScrollList.active = false;
        // With skipHeader set, the loading dots survive views being hidden.
        if (!(skipHeader)) {
            LoadingDots.active = false;
        }
        MenuScreen.menuActive = false;
    }

    /**
     * When set, hideAll leaves the loading dots active.
     */
    public static boolean skipHeader;

}
