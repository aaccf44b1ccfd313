/*
 * Holds the state of every menu screen as static fields and drives each one by menuType. Types 1,
 * 2, 6, 7, 8 and 9 are framed list panels of buttons, type 3 is a one-entry carousel with arrows,
 * and types 4 and 5 are level screens with a row of cards, level cells and bonus cells. showMenu
 * picks the type and sets it up, updateMenu takes frame time and key presses, and redraw and
 * drawScreen paint the current type. positionCursor sends PlayerMover's pointer to the focused
 * item. init, loadImages and initMenuAssets fill the sprites, measured sizes and fonts that the
 * layout and draw code read, and unlock state lives in cellLevels next to GameSession's progress
 * counters.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    /**
     * Gate for updateMenu and redraw, which both return at once while it is false; showMenu sets
     * it to true.
     */
    public static boolean menuActive = false;
    /**
     * Selects the screen: 1, 2, 6, 7, 8 and 9 are framed list menus, 3 is the one-item carousel,
     * and 4 and 5 are the card-based level screens; most methods here branch on it.
     */
    public static int menuType = 0;
    /**
     * Holds menuType from before the last showMenu call; showMenu compares it so that reopening
     * type 6 while already in type 6 does not replay the slide-in.
     */
    public static int previousMenuType = 0;
    /**
     * Set by callers before showMenu to open the level screens at pendingSelection, a 1-based
     * level number; showMenu reads both, returns phase 2 instead of 3, and clears the flag at its
     * end.
     */
    public static boolean hasPendingSelection = false;
    public static int pendingSelection = 0;
    /**
     * Index of the centred card: 0 to 7 on screen 4 and 0 to 5 on screen 5, kept in range by
     * wrapIndex.
     */
    public static int card = 0;
    /**
     * Level within the current card on screen 4, from 0 to levelSlotCounts[card]-1; moveSelection
     * stops at both ends instead of wrapping.
     */
    public static int slotIndex = 0;
    /**
     * Which row on a level screen holds the pointer: 0 is the level cells, 1 is the card row and 2
     * is the bonus cell above the card, used on screen 4 only.
     */
    public static int focusPart = 0;
    /**
     * 0 lets updateMenu read keys; 1 counts scrollTimer up to 3000 ms and then advances one card
     * on its own; 2 waits for that card slide to end before returning to 0.
     */
    public static int scrollPhase = 0;
    public static int scrollTimer = 0;
    /**
     * Size of one level cell, taken from the measured locked-cell sprite in init; the locked,
     * partial and complete sprites are all drawn on this grid.
     */
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    /**
     * Taken from the danger button cap in loadImages, or from the font height if that image is
     * null; drawBonusCell uses buttonHeight to sit the bonus button above the cards.
     */
    public static int buttonCapWidth = 0;
    public static int buttonHeight = 0;
    /**
     * Offset and size of the card sprite bounds, all read from card 0 in init and used for every
     * card.
     */
    public static int iconOffsetX = 0;
    public static int iconOffsetY = 0;
    public static int slotWidth = 0;
    public static int slotHeight = 0;
    /**
     * Height of the hint sprite at the bottom, reserved by layoutFooter and used to centre the
     * card title text.
     */
    public static int footerHeight = 0;
    public static int footerMargin = 0;
    public static int gridPadding = 0;
    /**
     * Vertical positions of the level-cell row and the card row, computed by layoutFooter.
     */
    public static int levelRowY = 0;
    public static int slotRowY = 0;
    /**
     * Unlock state per cell, indexed by level number minus 1: cells 0-34 are the normal levels
     * spread over the eight cards, 35-42 are one bonus cell per card of screen 4, and 43-48 are
     * the six cards of screen 5. drawScreen draws 0 as locked, 1 or 2 as partial and 3 as
     * complete; setCellLevel only ever raises a value.
     */
    public static int[] cellLevels = new int[49];
    /**
     * Four figures animated on the loading screen, each given a different one of eight animations
     * by initMenuAssets.
     */
    public static SpriteAnimator[] loadingFigures = new SpriteAnimator[4];
    public static SpriteAnimator leftArrowSprite = new SpriteAnimator();
    public static SpriteAnimator rightArrowSprite = new SpriteAnimator();
    public static SpriteAnimator detailSprite = new SpriteAnimator();
    public static SpriteAnimator statsSprite = new SpriteAnimator();
    public static SpriteAnimator topTile = null;
    public static SpriteAnimator backgroundTile = null;
    public static SpriteAnimator headerSprite = new SpriteAnimator();
    public static SpriteAnimator overlaySprite = null;
    public static SpriteAnimator highlightSprite = null;
    public static SpriteAnimator dividerSprite = null;
    public static SpriteAnimator separatorSprite = null;
    public static SpriteAnimator endCapSprite = null;
    public static SpriteAnimator completeSprite = new SpriteAnimator();
    public static SpriteAnimator partialSprite = new SpriteAnimator();
    public static SpriteAnimator lockedSprite = new SpriteAnimator();
    public static SpriteAnimator hintSprite = null;
    public static SpriteAnimator footerSprite = null;
    public static SpriteAnimator markerSprite = null;
    public static SpriteAnimator labelSprite = new SpriteAnimator();
    /**
     * One sprite per card on screen 4; screen 5 reuses entries 2 to 7 by adding 2 to its card
     * index.
     */
    public static SpriteAnimator[] cardSprites = new SpriteAnimator[8];
    public static Sprite ornamentTopImage = null;
    public static Sprite ornamentBottomImage = null;
    public static Sprite ornamentSideImage = null;
    public static int topTileWidth = 0;
    public static int topTileHeight = 0;
    public static int backgroundTileWidth = 0;
    public static int backgroundTileHeight = 0;
    public static int dividerStep = 0;
    public static int separatorStep = 0;
    /**
     * Levels per card on screen 4; the eight counts add up to 35, which is why cells 0-34 are the
     * normal levels and bonus cells start at 35.
     */
    public static final int[] levelSlotCounts = { 3, 3, 4, 5, 5, 5, 5, 5 };
    /**
     * Card titles, indexed the same way as cardSprites, so screen 5 reads entry card + 2.
     */
    public static String[] slotLabels = new String[8];
    /**
     * 0 when idle; 1 slides the new card in from the right after a forward move, and 2 from the
     * left after a backward move. updateTransition sets it back to 0 once the offset reaches 0.
     */
    public static int transitionDirection = 0;
    /**
     * Horizontal offsets during a slide: the title text moves across at most a full screen width,
     * and the card row across at most one card stride.
     */
    public static int transitionOffsetX = 0;
    public static int transitionCardOffsetX = 0;
    /**
     * Elapsed slide time in ms, capped at 500.
     */
    public static int transitionProgress = 0;
    /**
     * Reveal animation for screen 4: levelTicks grows with frame time, and visibleLevels says how
     * many cells of the current card have been drawn so far.
     */
    public static int levelTicks = 0;
    public static int visibleLevels = 0;
    public static int levelTickReset = 0;
    /**
     * Seven frame pieces each for the active and inactive panel look. drawFrame uses 0 as the top
     * corner, 1 as the top fill, 2 as the side, 3 as the bottom corner, 4 as the bottom fill, and
     * 5 and 6 as the cap and fill of the strip under the title.
     */
    public static Sprite[] activeFrameImages = null;
    public static Sprite[] inactiveFrameImages = null;
    public static Sprite frameCornerImage = null;
    /**
     * Left cap and fill images of the five button styles drawButton knows: normal 0, alt 1, danger
     * 2, select 3 and neutral 4. A null cap makes drawButton draw flat rectangles instead.
     */
    public static Sprite normalLeftCap = null;
    public static Sprite normalFill = null;
    public static Sprite altLeftCap = null;
    public static Sprite altFill = null;
    public static Sprite dangerLeftCap = null;
    public static Sprite dangerFill = null;
    public static Sprite selectLeftCap = null;
    public static Sprite selectFill = null;
    public static Sprite bonusIcon = null;
    public static Sprite bonusBadgeImage = null;
    public static Sprite neutralLeftCap = null;
    public static Sprite neutralFill = null;
    /**
     * Carousel entries for screen 3; only menuItems[menuIndex] is drawn at a time, and the left
     * and right keys cycle through them with wraparound.
     */
    public static String[] menuItems = null;
    public static int menuItemCount = 0;
    public static int maxMenuItemWidth = 0;
    public static int menuIndex = 0;
    public static int previousMenuIndex = 0;
    /**
     * Ornament shake on screen 3: while shakeActive is set, updateMenu picks new random offsets
     * each frame until shakeElapsed passes shakeDuration ms.
     */
    public static boolean shakeActive = false;
    public static int shakeElapsed = 0;
    public static int shakeDuration = 1000;
    public static int shakeAmplitude = 4;
    /**
     * Width the list panel must fit: the widest label, both options sound labels and the title.
     */
    public static int maxItemWidth = 0;
    /**
     * Width of each list button, at least half of maxItemWidth.
     */
    public static int listColumnWidth = 0;
    /**
     * Absolute index into itemLabels, not relative to the scroll window.
     */
    public static int selectedItemIndex = 0;
    public static int itemCount = 0;
    /**
     * Optional second header line; drawFrame moves the title strip down when it is set.
     */
    public static String subtitleText = null;
    /**
     * When non-null, the list panel switches to message layout: wrapped text above the buttons,
     * with every button drawn and no scrolling.
     */
    public static String messageText = null;
    public static BitmapFont headerFont = null;
    public static String[] itemLabels = null;
    public static String titleText = null;
    public static BitmapFont font;
    public static int panelX = 0;
    public static int panelY = 0;
    public static int panelWidth = 0;
    public static int panelHeight = 0;
    /**
     * Output of BitmapFont.wrapLines as read here: [0] holds the message characters, [1] the start
     * offset of each line and [2] each line's length, so [2].length is the line count.
     */
    public static char[][] wrappedMessageLines = null;
    /**
     * Scroll window of the list: rows firstVisibleItem to firstVisibleItem + visibleItemCount - 1
     * are drawn.
     */
    public static int visibleItemCount;
    public static int firstVisibleItem;
    /**
     * Backdrop for list menus: 1 draws the carousel screen beneath the panel, 2 draws the game or
     * a flat colour, and any other value clears. The slide-in runs only in phases 1 and 2.
     */
    public static int menuPhase = 0;
    /**
     * Slide-in state: slideOffset goes from -screenHeight to 0 over 300 ms and is added to the
     * panel positions in drawMenu.
     */
    public static int slideTicks = 0;
    public static int slideOffset = 0;
    /**
     * Scratch flags that initMenuAssets uses to keep the loading figures' animations distinct.
     */
    public static boolean[] figureAnimationFree = new boolean[8];
    public static int idleTicks = 0;
    public static int idleLimit = 0;
    /**
     * True only during the openMenu call for screen 6, so that both sound toggle labels count
     * toward the panel width.
     */
    public static boolean isOptionsMenu;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    /**
     * Extra space that init computes from the soft bar image when Main.multiplySoftsSize is above
     * 1; drawScreen raises the carousel button by half of it.
     */
    public static int topPadding;
    /**
     * Set by both ornament draw methods to a y just below the ornament's top image.
     */
    private static int cursorBottomY;
    /**
     * Blink clock for the blinking carousel entry; blinkLastMs stays -1 until the first frame, so
     * no time delta is added on that frame.
     */
    public static long blinkAccumMs;
    public static long blinkLastMs;

    /**
     * Sets up every animator on sprite set 16 and records the measured sizes.
     * SpriteAnimator.bounds is one static array refilled by each measure call, so each result is
     * copied into fields before the next measure; entries 4 and 5 are read as width and height.
     * Must run before layoutFooter, positionCursor and the level screens' drawing, which all read
     * these sizes.
     */
    public static void init() {
        // Example: a 30 px wide soft bar image with a multiplier of 2 gives (30 / 3) * 2 = 20.
        if (Main.multiplySoftsSize > 1) topPadding = (KeyInput.softBarImage.getWidth() / 3) * Main.multiplySoftsSize;
        else topPadding = 0;
        footerMargin = KeyInput.softBarHeight;

        leftArrowSprite.setBase(16, 0);
        leftArrowSprite.play(21, true);
        leftArrowSprite.setPosition(0, 0);

        rightArrowSprite.setBase(16, 0);
        rightArrowSprite.start(21, true, 2);
        rightArrowSprite.setPosition(0, 0);

        detailSprite.setBase(16, 0);
        detailSprite.playCurrent(23);
        detailSprite.setPosition(0, 0);

        statsSprite.setBase(16, 0);
        statsSprite.playCurrent(22);
        statsSprite.setPosition(0, 0);

        headerSprite.setBase(16, 0);
        headerSprite.playCurrent(1);
        headerSprite.setPosition(Main.halfWidth, 0);
        // Both tiles are created together, so testing one is enough.
        if (topTile == null) {
            topTile = new SpriteAnimator();
            backgroundTile = new SpriteAnimator();
        }
        topTile.setBase(16, 0);
        topTile.playCurrent(3);
        topTile.setPosition(0, 0);

        backgroundTile.setBase(16, 0);
        backgroundTile.playCurrent(26);
        backgroundTile.setPosition(0, 0);
        topTile.measure();
        topTileWidth = SpriteAnimator.bounds[4];
        topTileHeight = SpriteAnimator.bounds[5];
        backgroundTile.measure();
        backgroundTileWidth = SpriteAnimator.bounds[4];
        backgroundTileHeight = SpriteAnimator.bounds[5];

        if (overlaySprite == null) overlaySprite = new SpriteAnimator();
        overlaySprite.setBase(16, 0);
        overlaySprite.play(2, true);
        overlaySprite.setPosition(0, 0);
        highlightSprite = new SpriteAnimator();
        highlightSprite.setBase(16, 0);
        highlightSprite.play(4, true);
        highlightSprite.setPosition(0, 0);

        dividerSprite = new SpriteAnimator();
        dividerSprite.setBase(16, 0);
        dividerSprite.play(5, true);
        dividerSprite.setPosition(0, 0);
        dividerSprite.measure();
        dividerStep = SpriteAnimator.bounds[4];

        separatorSprite = new SpriteAnimator();
        separatorSprite.setBase(16, 0);
        separatorSprite.play(6, true);
        separatorSprite.setPosition(0, 0);
        separatorSprite.measure();
        separatorStep = SpriteAnimator.bounds[4];

        endCapSprite = new SpriteAnimator();
        endCapSprite.setBase(16, 0);
        endCapSprite.start(6, true, 2);
        endCapSprite.setPosition(0, 0);

        completeSprite.setBase(16, 0);
        completeSprite.playCurrent(8);
        completeSprite.setPosition(0, 0);

        partialSprite.setBase(16, 0);
        partialSprite.playCurrent(9);
        partialSprite.setPosition(0, 0);

        lockedSprite.setBase(16, 0);
        lockedSprite.playCurrent(10);
        lockedSprite.setPosition(0, 0);

        lockedSprite.measure();
        cellWidth = SpriteAnimator.bounds[4];
        cellHeight = SpriteAnimator.bounds[5];

        if (hintSprite == null) hintSprite = new SpriteAnimator();
        hintSprite.setBase(16, 0);
        hintSprite.playCurrent(11);
        // Anchored at the bottom centre, 2 px above the soft-key bar.
        hintSprite.setPosition(Main.halfWidth, Main.screenHeight - footerMargin - 2);
        hintSprite.measure();
        footerHeight = SpriteAnimator.bounds[5];

        if (footerSprite == null) footerSprite = new SpriteAnimator();
        footerSprite.setBase(16, 0);
        footerSprite.playCurrent(12);
        footerSprite.setPosition(0, 0);
        if (markerSprite == null) markerSprite = new SpriteAnimator();
        markerSprite.setBase(16, 0);
        markerSprite.playCurrent(24);
        headerSprite.measure();
        markerSprite.setPosition(0, topTileHeight);
        // Eight fresh animators are made on each call; only card 0 is measured, because its bounds
        // stand for every card.
        for (int i = 0; i < 8; i++) cardSprites[i] = new SpriteAnimator();
        cardSprites[0].setBase(16, 0);
        cardSprites[0].playCurrent(13);
        cardSprites[0].setPosition(0, 0);
        cardSprites[0].measure();
        iconOffsetX = SpriteAnimator.bounds[0];
        iconOffsetY = SpriteAnimator.bounds[1];
        slotWidth = SpriteAnimator.bounds[4];
        slotHeight = SpriteAnimator.bounds[5];

        cardSprites[1].setBase(16, 0);
        cardSprites[1].playCurrent(14);
        cardSprites[1].setPosition(0, 0);

        cardSprites[2].setBase(16, 0);
        cardSprites[2].playCurrent(15);
        cardSprites[2].setPosition(0, 0);

        cardSprites[3].setBase(16, 0);
        cardSprites[3].playCurrent(16);
        cardSprites[3].setPosition(0, 0);

        cardSprites[4].setBase(16, 0);
        cardSprites[4].playCurrent(17);
        cardSprites[4].setPosition(0, 0);

        cardSprites[5].setBase(16, 0);
        cardSprites[5].playCurrent(18);
        cardSprites[5].setPosition(0, 0);

        cardSprites[6].setBase(16, 0);
        cardSprites[6].playCurrent(19);
        cardSprites[6].setPosition(0, 0);

        cardSprites[7].setBase(16, 0);
        cardSprites[7].playCurrent(20);
        cardSprites[7].setPosition(0, 0);

        // Eight consecutive string ids, one title per card.
        for (int i = 0; i < 8; i++) slotLabels[i] = ResourceLoader.getString(570360225 + i);
        loadImages();
    }

    /**
     * Passes sprite set 16 with variants 0 and 1, the two pairs this class gives to setBase, to
     * Capability.dumpArchetypeCharacter.
     */
    public static void resetSpriteSet() {
        Capability.dumpArchetypeCharacter(16, 0);
        Capability.dumpArchetypeCharacter(16, 1);
    }

    /**
     * Loads a list menu: picks the message text and title, measures labels to size the panel and
     * button column, and chooses the first selected row. Panel geometry is not computed here;
     * showMenu calls layoutMenu afterwards.
     */
    public static void openMenu(String[] items, String title, BitmapFont font, BitmapFont headerFont) {
        itemLabels = items;
        messageText = null;
        // Screens 8 and 9 always carry a message, which makes layoutMenu and drawMenu use the
        // message layout.
        if (menuType == 8 || menuType == 9) messageText = ResourceLoader.getString(570360679);
        else if (menuType == 2 && Main.features[2] && title.equals(DemoMode.pendingPrompt)) {
            messageText = DemoMode.pendingPrompt;
            title = ResourceLoader.getString(570360690);
        }
        titleText = title;
        if (titleText != null) titleText = titleText.toUpperCase();
        // The subtitle survives between menus only in tutorial mode; menuTexts[2] is a one-shot
        // subtitle, cleared once it is taken.
        if (!GameController.tutorialMode) subtitleText = null;
        if (GameController.menuTexts[2] != null) {
            subtitleText = GameController.menuTexts[2].toUpperCase();
            GameController.menuTexts[2] = null;
        }

        itemCount = items.length;
        MenuScreen.font = font;
        MenuScreen.headerFont = headerFont;
        maxItemWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            int w = MenuScreen.font.stringWidth(itemLabels[i]);
            if (w > maxItemWidth) maxItemWidth = w;
        }
        // Both sound labels are measured because the options row switches between them, and the
        // panel must fit either one.
        if (isOptionsMenu) {
            int w0 = MenuScreen.font.stringWidth(GameController.soundToggleLabels[0]);
            if (w0 > maxItemWidth) maxItemWidth = w0;
            int w1 = MenuScreen.font.stringWidth(GameController.soundToggleLabels[1]);
            if (w1 > maxItemWidth) maxItemWidth = w1;
        }
        listColumnWidth = maxItemWidth;
        // These two confirm titles start with the second button selected; every other menu starts
        // on the first.
        if (menuType == 2 && (title.equals(ResourceLoader.getString(570360643)) || title.equals(ResourceLoader.getString(570360718))))
            selectedItemIndex = 1;
        else selectedItemIndex = 0;
        // The title can widen the panel, but listColumnWidth was copied before this step, so the
        // buttons stay at label width.
        if (titleText != null && MenuScreen.headerFont.stringWidth(titleText) > maxItemWidth)
            maxItemWidth = MenuScreen.headerFont.stringWidth(titleText);

        // Example: labels of at most 40 px and a 120 px title give maxItemWidth 120 and
        // listColumnWidth 60.
        if (listColumnWidth < maxItemWidth >> 1) listColumnWidth = maxItemWidth >> 1;
        firstVisibleItem = 0;
    }

    /**
     * Splits the height under the top bar for screens 4 and 5, using bounds[3] from the marker
     * measure as the bar's bottom edge; if markerSprite is null, the bounds left by the last
     * measure are used. Example: height 320, bounds[3] 40, slotHeight 100, footerHeight 20 and
     * footerMargin 20 give footerTop 140, slotRowY 110, freeSpace 68 and levelRowY 244. The cards
     * are centred in the free band, and the cells sit halfway between the cards and the footer.
     */
    public static void layoutFooter() {
        if (markerSprite != null) markerSprite.measure();
        int footerTop = Main.screenHeight - SpriteAnimator.bounds[3] - (slotHeight + footerHeight + footerMargin);
        slotRowY = SpriteAnimator.bounds[3] + (footerTop >> 1);
        int freeSpace = Main.screenHeight - slotRowY - slotHeight - footerHeight - footerMargin - 2;
        levelRowY = slotRowY + slotHeight + (freeSpace >> 1);
    }

    /**
     * Builds every panel and button image from packed resources, calling evictId with each id
     * right after its Sprite is created. The ids come in fixed runs: seven active frame pieces,
     * seven inactive ones, the corner, then the button caps and fills, and last the bonus icon and
     * badge.
     */
    public static void loadImages() {
        activeFrameImages = new Sprite[7];
        inactiveFrameImages = new Sprite[7];
        for (int i = 0; i < 7; i++) {
            activeFrameImages[i] = new Sprite(ResourceLoader.loadBytes(33554972 + i));
            ResourceLoader.evictId(33554972 + i);
            inactiveFrameImages[i] = new Sprite(ResourceLoader.loadBytes(33554979 + i));
            ResourceLoader.evictId(33554979 + i);
        }
        frameCornerImage = new Sprite(ResourceLoader.loadBytes(33554986));
        ResourceLoader.evictId(33554986);

        normalLeftCap = new Sprite(ResourceLoader.loadBytes(33554987));
        ResourceLoader.evictId(33554987);

        normalFill = new Sprite(ResourceLoader.loadBytes(33554988));
        ResourceLoader.evictId(33554988);

        altLeftCap = new Sprite(ResourceLoader.loadBytes(33554989));
        ResourceLoader.evictId(33554989);

        altFill = new Sprite(ResourceLoader.loadBytes(33554990));
        ResourceLoader.evictId(33554990);

        dangerLeftCap = new Sprite(ResourceLoader.loadBytes(33554991));
        ResourceLoader.evictId(33554991);

        dangerFill = new Sprite(ResourceLoader.loadBytes(33554992));
        ResourceLoader.evictId(33554992);

        neutralLeftCap = new Sprite(ResourceLoader.loadBytes(33554997));
        ResourceLoader.evictId(33554997);

        neutralFill = new Sprite(ResourceLoader.loadBytes(33554998));
        ResourceLoader.evictId(33554998);
        // Button size comes from the danger cap; font is read only when that Sprite is null, so
        // font must be set by then for the fallback to work.
        if (dangerLeftCap != null) {
            buttonCapWidth = dangerLeftCap.getWidth();
            buttonHeight = dangerLeftCap.getHeight();
        } else {
            buttonCapWidth = font.getHeight();
            buttonHeight = font.getHeight();
        }
        selectLeftCap = new Sprite(ResourceLoader.loadBytes(33554993));
        ResourceLoader.evictId(33554993);

        selectFill = new Sprite(ResourceLoader.loadBytes(33554994));
        ResourceLoader.evictId(33554994);

        bonusIcon = new Sprite(ResourceLoader.loadBytes(33554995));
        ResourceLoader.evictId(33554995);

        bonusBadgeImage = new Sprite(ResourceLoader.loadBytes(33554996));
        ResourceLoader.evictId(33554996);
    }

    /**
     * Prepares the loading screen: takes the shared game font, loads the three ornament images,
     * and puts the four figures on sprite set 21.
     */
    public static void initMenuAssets() {
        font = GameController.font;
        ornamentTopImage = new Sprite(ResourceLoader.loadBytes(587137891));
        ornamentBottomImage = new Sprite(ResourceLoader.loadBytes(587137905));
        ornamentSideImage = new Sprite(ResourceLoader.loadBytes(33555274));
        for (int i = 0; i < 4; i++) {
            if (loadingFigures[i] == null) loadingFigures[i] = new SpriteAnimator();
            loadingFigures[i].setBase(21, 0);
        }

        for (int i = 0; i < 8; i++) figureAnimationFree[i] = true;
        // Give each figure a distinct random animation from the eight available.
        for (int i = 0; i < 4; i++) {
            // Retries until an unused index comes up. The loop ends because only four of the eight
            // are ever taken, and it relies on randomRange(0, 8) staying within 0 to 7.
            int idx = 0;
            for (;; )
                if (figureAnimationFree[idx = MathUtil.randomRange(0, 8)]) {
                    figureAnimationFree[idx] = false;
                    loadingFigures[i].playCurrent(idx);
                    break;
                }
        }
    }

    /**
     * Draws the loading screen for a percent from 0 to 100: the ornament at the top, an 8 px
     * outlined bar inset by two font heights from the sides and bottom, and the four figures
     * standing on the bar. Example: width 240 and font height 12 give gap 24 and bar width 192; at
     * 50 percent the fill inside the 1 px outline is 95 px wide.
     */
    public static void drawProgressBar(int percent) {
        KeyInput.layoutSoftKeys(0);
        int cx = Main.screenWidth >> 1;
        drawOrnament(cx, 0);
        int barH = font.getHeight();
        int gap = barH << 1;
        int barY = Main.screenHeight - gap;
        int barW = Main.screenWidth - (gap << 1);
        Graphics2.setColor(16777215);
        Graphics2.drawRect(gap, barY, barW, 8);
        Graphics2.setColor(4128269);
        Graphics2.fillRect(gap + 1, barY + 1, barW * percent / 100 - 1, 7);
        loadingFigures[0].measure();
        int iconW = SpriteAnimator.bounds[4];
        int iconY = barY - SpriteAnimator.bounds[5];
        int iconStep = iconW + 10;
        // Shift binds looser than minus, so the whole leftover width is halved. With a figure
        // width of 20: (240 - 80 - 30) / 2 = 65, plus 10 gives centres at 75, 105, 135 and 165,
        // leaving 65 px on each side.
        int iconLeft = (Main.screenWidth - iconW * 4 - 30 >> 1) + (iconW >> 1);
        for (int i = 0; i < 4; i++) loadingFigures[i].drawAt(iconLeft + iconStep * i, iconY);
    }

    /**
     * Paints what sits behind a list panel. In phase 2, screens 7, 6 and 2 get a flat fill instead
     * of the game scene and return early, so no dimming overlay follows.
     */
    public static void drawBackdrop() {
        if (menuPhase == 1) {
            drawScreen(3);
            drawOverlay(1996488704, 0, 0, Main.screenWidth, Main.screenHeight);
        } else if (menuPhase == 2) {
            if (menuType == 7 || menuType == 6 || menuType == 2) {
                Graphics2.setColor(13540096);
                Graphics2.fillRect(0, 0, Main.screenWidth, Main.screenHeight);
                return;
            }
            GameSession.render();
            drawOverlay(1996488704, 0, 0, Main.screenWidth, Main.screenHeight);
        } else
            ClipStack.clear(0);
    }

    /**
     * Computes panelX, panelY, panelWidth and panelHeight for the current menu, the scroll window
     * for list menus, or the row positions for screens 4 and 5, then snaps the pointer with
     * positionCursor(false). The texts, fonts and counts must already be set by openMenu or
     * showMenu.
     */
    public static void layoutMenu() {
        int sw = Main.screenWidth;
        int sh = Main.screenHeight;
        if (messageText != null) {
            // Message panels take 80 percent of the width, a tenth as margin on each side, and
            // wrap the text 20 px narrower than the panel.
            panelX = sw / 10;
            panelWidth = sw - (panelX << 1);
            wrappedMessageLines = font.wrapLines(messageText, panelWidth - 20);
            panelHeight = headerFont.getHeight() + 6;
            panelHeight += 30;
            int itemH = altLeftCap != null ? altLeftCap.getHeight() : font.getHeight();
            // Leaves room for two button rows plus a 10 px gap, whatever itemCount is.
            panelHeight += (itemH << 1) + 10;
            panelHeight += wrappedMessageLines[2].length * font.getHeight();
            panelY = sh - panelHeight >> 1;
            positionCursor(false);
        } else if (menuType != 4 && menuType != 5) {
            int headerH = headerFont.getHeight();
            int itemH = altLeftCap != null ? altLeftCap.getHeight() : font.getHeight();
            int hPad = font.getHeight() << 1;
            int vPad = font.getHeight() << 1;
            // List width is the widest text, plus 20 px, plus a font height of padding on each
            // side, limited to the screen width.
            int desired = maxItemWidth + 20 + hPad;
            panelWidth = desired > sw ? sw : desired;
            panelX = sw - panelWidth >> 1;
            // Example: header 12, item 20, font 12 and five items give 6 + 12 + 100 + 40 + 24 =
            // 182.
            panelHeight = 6 + headerH + itemCount * itemH + (itemCount - 1) * 10 + vPad;
            if (panelHeight > sh) panelHeight = sh;
            visibleItemCount = itemCount;
            // Panels taller than 80 percent of the screen scroll. With height 200 the limit is 160
            // and baseH is 32, so (160 - 32) / 30 = 4 rows are shown and the panel is clamped to
            // 160. If the division still fits every item, all items stay visible and the earlier
            // height is kept.
            int maxH = sh - (sh * 20 / 100);
            if (panelHeight > maxH) {
                int baseH = 6 + headerH + vPad - 10;
                visibleItemCount = (maxH - baseH) / (itemH + 10);
                if (visibleItemCount < itemCount) panelHeight = maxH;
                else visibleItemCount = itemCount;
            }
            // Scrolls so that a preselected row beyond the window becomes the bottom visible row.
            if (selectedItemIndex >= visibleItemCount) firstVisibleItem = selectedItemIndex - visibleItemCount + 1;
            panelY = sh - panelHeight >> 1;
            positionCursor(false);
        } else {
            layoutFooter();
            positionCursor(false);
        }
    }

    /**
     * Restarts the slide-in from fully above the screen; outside phases 1 and 2, slideOffset is
     * left as it is.
     */
    public static void resetSlide() {
        if (menuPhase == 1 || menuPhase == 2) {
            slideTicks = 0;
            advanceSlide(0);
        }
    }

    /**
     * Eases slideOffset from -screenHeight toward 0 across 300 ms with MathUtil.easeCurve. Ticks
     * are capped at 300, so the ease ends at its final value, which drawMenu waits for before
     * drawing the pointer.
     */
    public static void advanceSlide(int dt) {
        if (menuPhase == 1 || menuPhase == 2) {
            slideTicks += dt;
            if (slideTicks > 300) slideTicks = 300;
            int raw = MathUtil.easeCurve(0, Main.screenHeight, slideTicks, 300, 5);
            slideOffset = -Main.screenHeight + raw;
        }
    }

    /**
     * Draws the list panel at the current slide offset: the frame, the title and the optional
     * subtitle. It then draws either the wrapped message lines followed by every button, or the
     * visible window of buttons centred in the panel, with scroll arrows when some rows are
     * hidden.
     */
    public static void drawMenu() {
        int cx;
        int y;
        int itemH;
        int listW;
        if (messageText != null) {
            char[] messageChars = wrappedMessageLines[0];
            char[] lineStarts = wrappedMessageLines[1];
            char[] lineLengths = wrappedMessageLines[2];
            int lineCount = lineLengths.length;
            cx = Main.screenWidth >> 1;
            int lineH = font.getHeight();
            int pad = 10;
            itemH = altLeftCap != null ? altLeftCap.getHeight() : font.getHeight();
            listW = MenuScreen.listColumnWidth;
            drawFrame(panelX, panelY + slideOffset, panelWidth, panelHeight, maxItemWidth, headerFont.getHeight(), true);
            headerFont.drawStringAnchored(titleText, cx, panelY + slideOffset + 6, Graphics.TOP | Graphics.HCENTER);
            if (subtitleText != null)
                headerFont.drawStringAnchored(subtitleText, cx, panelY + slideOffset + headerFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            // The body starts 10 px under the title; slideOffset is added per line below rather
            // than here.
            y = panelY + 6 + headerFont.getHeight() + pad;
            for (int i = 0; i < lineCount; i++) {
                font.drawChars(messageChars, lineStarts[i], lineLengths[i], cx, y + slideOffset, panelX, panelY, panelWidth, panelHeight, Graphics.TOP | Graphics.HCENTER);
                y += lineH;
            }
            y += 10;
            for (int i = 0; i < itemCount; i++) {
                drawButton(cx - (listW >> 1), y + slideOffset, listW, 1);
                // Labels are vertically centred in the button, at (itemH - lineH) / 2 below its
                // top.
                font.drawStringAnchored(itemLabels[i], cx, y + slideOffset + (itemH - lineH >> 1), Graphics.TOP | Graphics.HCENTER);
                y += itemH + 10;
            }
        } else {
            cx = Main.screenWidth >> 1;
            int fontH = font.getHeight();
            int headerH = headerFont.getHeight();
            itemH = altLeftCap != null ? altLeftCap.getHeight() : font.getHeight();
            int pad = 10;
            int totalH = 6 + headerH + visibleItemCount * itemH + (visibleItemCount - 1) * pad;
            // Centres the visible block in the panel. Example: panelHeight 160, header 12, item 20
            // and four rows give totalH 128, so the rows start 16 px lower than the tightest fit.
            int topOffset = panelHeight - totalH >> 1;
            y = panelY + 6 + headerH + topOffset + slideOffset;
            listW = MenuScreen.listColumnWidth;
            drawFrame(panelX, panelY + slideOffset, panelWidth, panelHeight, maxItemWidth, headerH, true);
            if (titleText != null) headerFont.drawStringAnchored(titleText, cx, panelY + 6 + slideOffset, Graphics.TOP | Graphics.HCENTER);
            if (subtitleText != null)
                headerFont.drawStringAnchored(subtitleText, cx, panelY + slideOffset + headerFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < visibleItemCount; i++) {
                drawButton(cx - (listW >> 1), y, listW, 1);
                font.drawStringAnchored(itemLabels[firstVisibleItem + i], cx, y + (itemH - fontH >> 1), Graphics.TOP | Graphics.HCENTER);
                y += itemH + pad;
            }
            // The arrows go just outside the panel's top and bottom edges, both centred using the
            // up image's width.
            if (visibleItemCount < itemCount) {
                ViewManager.scrollUpImage.drawAt(panelX + (panelWidth - ViewManager.scrollUpImage.getWidth() >> 1), panelY - ViewManager.scrollUpImage.getHeight() - 0);
                ViewManager.scrollDownImage.drawAt(panelX + (panelWidth - ViewManager.scrollUpImage.getWidth() >> 1), panelY + panelHeight + 0);
            }
        }
        // The pointer is drawn only after the slide has finished, so it does not float over a
        // moving panel.
        if (slideOffset == 0) PlayerMover.render();
    }

    /**
     * Advances the slide and the pointer, then moves selectedItemIndex on up or down with
     * wraparound. When the list scrolls, the window follows, and refreshSelection re-aims the
     * cursor after each move.
     */
    public static void handleListInput(int dt) {
        advanceSlide(dt);
        PlayerMover.advanceMove(dt);
        if (KeyInput.isPressed(KeyInput.KEY_UP)) {
            // Scrolling case. Example with six items, three visible, the window at 2 and row 3
            // selected: up selects row 2, which is the top visible row, so the window moves to 1
            // and row 2 shows in the middle. Up from row 0 wraps to the last row, with the window
            // on the last page.
            if (itemCount > visibleItemCount) {
                if (selectedItemIndex > 0) selectedItemIndex--;
                else {
                    selectedItemIndex = itemCount - 1;
                    firstVisibleItem = selectedItemIndex - visibleItemCount + 1;
                }
                if (firstVisibleItem > 0 && selectedItemIndex - firstVisibleItem == 0) firstVisibleItem--;
            } else if (--selectedItemIndex < 0) selectedItemIndex = itemCount - 1;
            refreshSelection();
        } else if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
            if (itemCount > visibleItemCount) {
                if (selectedItemIndex < itemCount - 1) selectedItemIndex++;
                else {
                    selectedItemIndex = 0;
                    firstVisibleItem = 0;
                }
                // Example: window at 0 with three rows visible, moving from row 2 to row 3 gives 3
                // - 0 >= 3, so the window steps to 1 and row 3 becomes the bottom row.
                if (selectedItemIndex - firstVisibleItem >= visibleItemCount) firstVisibleItem++;
            } else if (++selectedItemIndex >= itemCount) selectedItemIndex = 0;
            refreshSelection();
        }
    }

    /**
     * Puts an index into the field the current screen uses. For list screens, layoutMenu runs
     * first so that visibleItemCount is current before the window moves to show the row. Every
     * case ends with a layout that snaps the pointer.
     */
    public static void setSelectedIndex(int idx) {
        switch (menuType) {
            case 1:
            case 2:
            case 6:
            case 7:
                selectedItemIndex = idx;
                layoutMenu();
                if (selectedItemIndex >= firstVisibleItem + visibleItemCount)
                    firstVisibleItem = selectedItemIndex - visibleItemCount + 1;
                break;
            case 3:
                menuIndex = idx;
                break;
            case 5:
                card = idx;
                break;
            case 4:
                card = idx;
                break;
        }
        layoutMenu();
    }

    /**
     * Mirrors setSelectedIndex; types not listed here, including 8 and 9, return 0.
     */
    public static int getSelectedIndex() {
        int idx = 0;
        switch (menuType) {
            case 1:
            case 2:
            case 6:
            case 7:
                idx = selectedItemIndex;
                break;
            case 3:
                idx = menuIndex;
                break;
            case 4:
                idx = card;
                break;
            case 5:
                idx = card;
                break;
        }
        return idx;
    }

    /**
     * Label of the current choice on list and carousel screens; null on the level screens.
     */
    public static String getSelectedText() {
        String text = null;
        switch (menuType) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                text = itemLabels[selectedItemIndex];
                break;
            case 3:
                text = menuItems[menuIndex];
                break;
        }
        return text;
    }

    /**
     * Counts the levels on the cards before the given one, which is also the cell index of that
     * card's first level. Example: card 3 gives 3 + 3 + 4 = 10, so its first level is 11. Valid
     * for 0 to 8; card 8 gives 35.
     */
    public static int sumLevelSlots(int card) {
        int sum = 0;
        for (int i = 0; i < card; i++) sum += levelSlotCounts[i];
        return sum;
    }

    /**
     * Raises qualifying cells to at least 1 from GameSession progress; setCellLevel takes 1-based
     * numbers, hence cellIndex + 1, and never lowers a cell. Normal cells open below
     * progressNormal, so a progress of 12 opens cells 0-11. The eight screen 4 bonus cells open
     * together, and only when progressNormal is exactly 43. Screen 5 cells open below hard
     * progress while feature 2 is off; a hard progress of 44 opens cell 43 alone.
     */
    public static void unlockLevels() {
        for (int cellIndex = 0; cellIndex < 49; cellIndex++) {
            if (cellIndex < 35) {
                if (cellIndex < GameSession.getProgressNormal()) {
                    setCellLevel(cellIndex + 1, (byte) 1);
                }
            } else if (cellIndex >= 35 && cellIndex < 43) {
                if (GameSession.getProgressNormal() == 43) {
                    setCellLevel(cellIndex + 1, (byte) 1);
                }
            } else if (!Main.features[2] && cellIndex < GameSession.getProgressHard()) {
                setCellLevel(cellIndex + 1, (byte) 1);
            }
        }
    }

    /**
     * Returns the card holding a 1-based level number: the last card whose earlier levels total
     * less than that number. Example: level 7 passes sums 0, 3 and 6 and stops at 10, giving card
     * 2, which holds levels 7-10. Level 35 runs off the end and gives card 7; levels 0 and 1 give
     * card 0.
     */
    public static int findCardIndex(int levelNumber) {
        int slot = 0;
        for (int i = 0; i < 8; i++) {
            if (sumLevelSlots(i) >= levelNumber) break;
            slot = i;
        }
        return slot;
    }

    /**
     * Switches to a screen type and sets it up, returning the phase for the caller: 3 normally,
     * and 2 when a pending level selection is being shown. It resets focus, then either chooses
     * the starting card or opens the list for the type. For list screens it lays out the panel and
     * restarts the slide-in. The pending flag is cleared at the end whatever the type.
     */
    public static int showMenu(int type) {
        ViewManager.hideAll();
        int initialPhase = 3;
        menuActive = true;
        previousMenuType = menuType;
        menuType = type;
        font = GameController.font;
        headerFont = GameController.smallFont;
        focusPart = 0;
        messageText = null;
        if (hasPendingSelection) {
            // Finishing the last level of a range (35, 43 or 49) starts no automatic card advance.
            // Any other pending level sets scrollPhase 1, so updateMenu moves to the next card
            // after 3000 ms. In both cases the pointer starts on the card row.
            if (pendingSelection == 35 || pendingSelection == 43 || pendingSelection == 49) scrollPhase = 0;
            else scrollPhase = 1;
            focusPart = 1;
            initialPhase = 2;
        } else scrollPhase = 0;
        if (menuType == 4) {
            levelTickReset = 0;
            levelTicks = 0;
            visibleLevels = 0;
            unlockLevels();
            if (hasPendingSelection) {
                // A pending bonus level maps back to its card: level 38 is cell 37, the bonus cell
                // of card 2.
                if (pendingSelection > 35) card = pendingSelection - 35 - 1;
                else card = findCardIndex(pendingSelection);
            } else {
                // Without a pending level, the pointer goes to the highest level reached. Example:
                // level 12 gives card 3, whose first cell is 10, and slotIndex 12 - 10 - 1 = 1.
                // Past 35, the highest normal level decides, and a bonus level puts focus on that
                // card's bonus cell.
                int current = GameSession.getHighestLevel();
                if (current > 35) {
                    int highest = GameSession.getHighestNormal();
                    if (highest > 35) {
                        card = highest - 35 - 1;
                        focusPart = 2;
                        slotIndex = 0;
                    } else {
                        card = findCardIndex(highest);
                        slotIndex = highest - sumLevelSlots(card) - 1;
                    }
                } else {
                    card = findCardIndex(current);
                    slotIndex = current - sumLevelSlots(card) - 1;
                }
            }
            layoutMenu();
        } else if (menuType == 5) {
            levelTickReset = 0;
            layoutMenu();
            unlockLevels();
            int current = GameSession.getHighestLevel();
            if (hasPendingSelection) current = pendingSelection;
            // Screen 5 cards follow cell 43: level 46 gives card 2.
            card = current - 35 - 8 - 1;
        } else if (menuType == 3) {
            menuPhase = 1;
            menuItems = GameController.mainMenuItems;
            menuItemCount = GameController.mainMenuItems.length;
            for (int i = 0; i < menuItemCount; i++) {
                int w = GameController.font.stringWidth(menuItems[i]);
                if (w > maxMenuItemWidth) maxMenuItemWidth = w;
            }
        } else if (menuType == 6) {
            // isOptionsMenu is raised only for this call, so that openMenu measures the sound
            // labels.
            isOptionsMenu = true;
            openMenu(GameController.optionsMenuItems, ResourceLoader.getString(570360653), GameController.font, GameController.smallFont);
            isOptionsMenu = false;
        } else if (menuType == 1)
            openMenu(ResourceLoader.groupTypes, null, GameController.font, GameController.smallFont);
        else if (menuType == 2)
            openMenu(GameController.confirmLabels, GameController.menuTexts[1], GameController.font, GameController.smallFont);
        else if (menuType == 8)
            openMenu(GameController.subMenuItems, ResourceLoader.getString(570360701), GameController.font, GameController.smallFont);
        else if (menuType == 9)
            openMenu(GameController.subMenuItems, ResourceLoader.getString(570360147), GameController.font, GameController.smallFont);
        else if (menuType == 7)
            openMenu(GameController.pauseMenuItems, ResourceLoader.getString(570360710), GameController.font, GameController.smallFont);
        if (menuType == 7 || menuType == 8 || menuType == 2 || menuType == 6 || menuType == 1 || menuType == 9) {
            layoutMenu();
            // Reopening options from options keeps the panel still instead of sliding it in again.
            if (menuType != 6 || previousMenuType != menuType) resetSlide();
        }
        hasPendingSelection = false;
        return initialPhase;
    }

    /**
     * Returns the 1-based level the pointer selects, or -1 when the cell is locked or focus is on
     * the card row. Example: card 3, slot 1 is cell 11, which is level 12. The bonus cell of card
     * c is level 36 + c, and screen 5 card c is level 44 + c when it is unlocked.
     */
    public static int getSelectedLevelId() {
        if (menuType == 4) {
            if (focusPart == 0) {
                int cellIndex = sumLevelSlots(card) + slotIndex;
                if (cellLevels[cellIndex] != 0) return cellIndex + 1;
            } else if (focusPart == 2) return 35 + card + 1;
        } else if (menuType == 5) {
            if (focusPart == 0) {
                int bonusCell = 43 + card;
                if (cellLevels[bonusCell] != 0) return bonusCell + 1;
            }
        }
        return -1;
    }

    /**
     * Starts a card slide from progress 0; the immediate update sets the offsets, so the first
     * frame already shows the start position.
     */
    public static void startTransition(int direction) {
        transitionDirection = direction;
        transitionProgress = 0;
        transitionOffsetX = 0;
        updateTransition(0);
    }

    /**
     * Computes both slide offsets from a sine ramp over 500 ms: one for the text across a full
     * screen width, and one for the cards across a stride of slotWidth + 16. Direction 1 counts
     * down from +width to 0 and direction 2 counts up from -width to 0. When the text offset
     * reaches 0, the slide ends and all offsets reset.
     */
    public static void updateTransition(int dt) {
        transitionProgress += dt;
        if (transitionProgress > 500) transitionProgress = 500;
        transitionOffsetX = MathUtil.fixedToInt(MathUtil.sinRamp(transitionProgress, 500, 90, Main.screenWidth));
        int stride = slotWidth + 16;
        transitionCardOffsetX = MathUtil.fixedToInt(MathUtil.sinRamp(transitionProgress, 500, 90, stride));
        if (transitionDirection == 1) {
            transitionOffsetX = Main.screenWidth - transitionOffsetX;
            // Starting one stride to the right means the new centre card begins where it was drawn
            // as the right neighbour, so the row moves without a jump.
            transitionCardOffsetX = stride - transitionCardOffsetX;
            if (transitionOffsetX == 0) {
                transitionDirection = 0;
                transitionOffsetX = 0;
                transitionCardOffsetX = 0;
            }
        } else if (transitionDirection == 2) {
            transitionCardOffsetX = -stride + transitionCardOffsetX;
            transitionOffsetX = -Main.screenWidth + transitionOffsetX;
            if (transitionOffsetX == 0) {
                transitionDirection = 0;
                transitionOffsetX = 0;
                transitionCardOffsetX = 0;
            }
        }
    }

    /**
     * Handles left (backward) and right. On the level row of screen 4 it steps slotIndex without
     * wrapping. On the card row it wraps the card, restarts the cell reveal and starts a slide, 2
     * going back and 1 going forward; on screen 4 it also returns slotIndex to 0. Other focus rows
     * ignore the move.
     */
    public static void moveSelection(boolean backward) {
        if (backward) {
            if (menuType == 5) {
                if (focusPart == 1) {
                    card = wrapIndex(card, true);
                    levelTickReset = 0;
                    transitionDirection = 1;
                    levelTicks = 0;
                    visibleLevels = 0;
                    startTransition(2);
                }
            } else if (menuType == 4) {
                if (focusPart == 0) {
                    if (slotIndex > 0) {
                        slotIndex--;
                        refreshSelection();
                    }
                } else if (focusPart == 1) {
                    card = wrapIndex(card, true);
                    levelTickReset = 0;
                    transitionDirection = 1;
                    levelTicks = 0;
                    visibleLevels = 0;
                    startTransition(2);
                    slotIndex = 0;
                    refreshSelection();
                }
            }
        } else if (menuType == 5) {
            if (focusPart == 1) {
                card = wrapIndex(card, false);
                levelTickReset = 0;
                transitionDirection = 2;
                levelTicks = 0;
                visibleLevels = 0;
                startTransition(1);
            }
        } else if (menuType == 4) {
            if (focusPart == 0) {
                if (slotIndex < levelSlotCounts[card] - 1) {
                    slotIndex++;
                    refreshSelection();
                }
            } else if (focusPart == 1) {
                card = wrapIndex(card, false);
                levelTickReset = 0;
                transitionDirection = 2;
                levelTicks = 0;
                visibleLevels = 0;
                startTransition(1);
                slotIndex = 0;
                refreshSelection();
            }
        }
    }

    /**
     * Stores a level for a 1-based cell, ignoring numbers outside 1 to 49 and any value lower than
     * the one already held. Example: a cell at 3 set to 1 stays at 3. With feature 2 on, cells
     * above 43, and above a positive DemoMode.gameLimit, are refused.
     */
    public static void setCellLevel(int cellIndex, byte level) {
        if (Main.features[2]) {
            if (cellIndex > 43) return;
            if (DemoMode.gameLimit > 0 && cellIndex > DemoMode.gameLimit) return;
        }
        if (cellIndex > 0 && cellIndex <= 49) {
            if (level > cellLevels[cellIndex - 1])
                cellLevels[cellIndex - 1] = level;
        }
    }

    /**
     * Returns to a new game: normal progress at level 1, hard progress at level 44, the listed
     * flags cleared, lastIndex at 0, only the first cell unlocked and focus on the level row.
     */
    public static void resetProgress() {
        GameSession.progressNormal = 1;
        GameSession.highestNormal = 1;
        GameSession.progressHard = 44;
        GameSession.highestHard = 44;
        GameSession.leftoverFlagNormal = GameSession.leftoverFlagHard = GameSession.edgeHintShown = GameSession.leftoverFlagC = false;
        GameSession.lastIndex = 0;
        GameSession.finishedNormal = GameSession.finishedHard = false;
        for (int i = 0; i < 49; i++) {
            cellLevels[i] = 0;
        }
        cellLevels[0] = 1;
        focusPart = 0;
    }

    /**
     * Marks every locked cell as 1 and sets progress to the top of each range, 43 for normal and
     * 49 for hard, while setting the highest-level values to their starting points.
     */
    public static void unlockAllCells() {
        for (int i = 0; i < 49; i++) {
            if (cellLevels[i] == 0) cellLevels[i] = 1;
        }
        GameSession.progressNormal = 43;
        GameSession.highestNormal = 1;
        GameSession.progressHard = 49;
        GameSession.highestHard = 44;
    }


    /**
     * Per-frame update for the active screen, with dt in ms. List screens go to handleListInput.
     * The carousel animates its arrows, the world and the shake, and cycles entries. Level screens
     * animate, reveal cells, run slides and the automatic advance, and move focus on key presses.
     * While a slide runs, the method returns before reading keys, so input during a slide is
     * dropped.
     */
    public static void updateMenu(int dt) {
        if (!menuActive) return;
        if ((menuType == 4 || menuType == 5) && Main.cheatsEnabled && KeyInput.isPressed(KeyInput.KEY_NUM0))
            unlockAllCells();
        if (menuType == 1 || menuType == 2 || menuType == 6 || menuType == 7 || menuType == 8 || menuType == 9)
            handleListInput(dt);
        else if (menuType == 3) {
            leftArrowSprite.advance(dt);
            rightArrowSprite.advance(dt);
            GameSession.updateWorld(dt);
            if (shakeActive) {
                // Each offset is a random value modulo shakeAmplitude, so with the default of 4 it
                // stays under 4 px in magnitude.
                shakeOffsetX = MathUtil.randomRange(0, Integer.MAX_VALUE) % shakeAmplitude;
                shakeOffsetY = MathUtil.randomRange(0, Integer.MAX_VALUE) % shakeAmplitude;
                shakeElapsed += dt;
                if (shakeElapsed > shakeDuration) {
                    shakeElapsed = 0;
                    shakeActive = false;
                }
            }
            if (transitionDirection != 0) {
                updateTransition(dt);
                return;
            }
            if (KeyInput.isPressed(KeyInput.KEY_LEFT)) {
                previousMenuIndex = menuIndex;
                if (--menuIndex < 0) menuIndex = menuItemCount - 1;
            } else if (KeyInput.isPressed(KeyInput.KEY_RIGHT)) {
                previousMenuIndex = menuIndex;
                if (++menuIndex > menuItemCount - 1) menuIndex = 0;
            }
        } else if (menuType == 4 || menuType == 5) {
            if (overlaySprite != null) overlaySprite.advance(dt);
            if (highlightSprite != null) highlightSprite.advance(dt);
            if (dividerSprite != null) dividerSprite.advance(dt);
            if (separatorSprite != null) separatorSprite.advance(dt);
            if (endCapSprite != null) endCapSprite.advance(dt);
            leftArrowSprite.advance(dt);
            rightArrowSprite.advance(dt);
            PlayerMover.advanceMove(dt);
            if (menuType == 4) {
                int slotCount = levelSlotCounts[card];
                // Spreads the reveal over 300 ms: with five cells each takes 60 ms, so after 130
                // ms two cells are visible.
                int msPerLevel = 300 / slotCount;
                levelTicks += dt;
                visibleLevels = levelTicks / msPerLevel;
                if (visibleLevels > slotCount) visibleLevels = slotCount;
            }
            if (transitionDirection != 0) {
                updateTransition(dt);
                return;
            }
            if (scrollPhase == 1) {
                scrollTimer += dt;
                if (scrollTimer >= 3000) {
                    moveSelection(false);
                    scrollPhase = 2;
                    scrollTimer = 0;
                }
                // No keys are read while waiting for the automatic advance.
                return;
            } else if (scrollPhase == 2) {
                // Reached only once the slide is over, because the check above returns while it
                // runs, so this phase ends on the first idle frame.
                if (transitionDirection == 0) scrollPhase = 0;
                return;
            }
            if (KeyInput.isPressed(KeyInput.KEY_UP)) {
                if (menuType == 4) {
                    if (focusPart == 0) {
                        focusPart = 1;
                        refreshSelection();
                    } else if (focusPart == 1 && cellLevels[35 + card] != 0) {
                        focusPart = 2;
                        refreshSelection();
                    }
                } else if (focusPart == 0) {
                    focusPart = 1;
                    refreshSelection();
                }
                // Soft key layout 2 for the card row, 3 for the other rows.
                if (focusPart == 1) KeyInput.layoutSoftKeys(2);
                else KeyInput.layoutSoftKeys(3);
            } else if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
                if (menuType == 4) {
                    if (focusPart == 2) {
                        focusPart = 1;
                        refreshSelection();
                    } else if (focusPart == 1) {
                        focusPart = 0;
                        refreshSelection();
                    }
                } else if (focusPart == 1) {
                    focusPart = 0;
                    refreshSelection();
                }
                if (focusPart == 1) KeyInput.layoutSoftKeys(2);
                else KeyInput.layoutSoftKeys(3);
            } else if (KeyInput.isPressed(KeyInput.KEY_LEFT)) moveSelection(true);
            else if (KeyInput.isPressed(KeyInput.KEY_RIGHT)) moveSelection(false);
        }
    }

    public static void refreshSelection() {
        positionCursor(true);
    }

    /**
     * Works out where the pointer should go for the current screen and focus, then either starts
     * an animated move or snaps it there and marks it still. The list math repeats drawMenu's
     * layout, so the pointer lands on the lower edge of the selected button, a quarter of the
     * column width plus 20 to the right of centre.
     */
    public static void positionCursor(boolean animate) {
        int targetX;
        int targetY;
        int cx = Main.screenWidth >> 1;
        int headerH, itemH;
        int rowY;
        targetY = 0;
        targetX = 0;
        if (menuType == 4) {
            if (focusPart == 0) {
                int count = levelSlotCounts[card];
                // Cells are centred with 10 px gaps. Example: width 240 and five cells 30 px wide
                // give a total of 190 and a left edge of 25, so slot 2 is centred at 25 + 15 + 80
                // = 120.
                int totalW = count * cellWidth + (count - 1) * 10;
                int left = Main.screenWidth - totalW >> 1;
                targetX = left + (cellWidth >> 1) + slotIndex * (cellWidth + 10);
                targetY = levelRowY + (cellHeight >> 1);
            } else if (focusPart == 1) {
                // On the card row the pointer sits at the right half of the centre card, shifted
                // by the pointer size; drawScreen uses the same formula plus the card offset while
                // a slide pins the pointer.
                targetX = cx + (slotWidth >> 1) - PlayerMover.pointerWidth;
                targetY = slotRowY + slotHeight + PlayerMover.pointerHeight - 26;
            } else if (focusPart == 2) {
                targetX = cx;
                targetY = slotRowY - 10;
            }
        } else if (menuType == 5) {
            if (focusPart == 0) {
                targetX = cx;
                targetY = levelRowY + (cellHeight >> 1);
            } else {
                targetX = cx + (slotWidth >> 1) - PlayerMover.pointerWidth;
                targetY = slotRowY + slotHeight + PlayerMover.pointerHeight - 26;
            }
        } else if (messageText != null) {
            int lines = wrappedMessageLines[2].length;
            int lineH = font.getHeight();
            int itemH2 = altLeftCap != null ? altLeftCap.getHeight() : font.getHeight();
            // rowY holds a width here: the button column plus 20.
            rowY = listColumnWidth + 20;
            int yStart = panelY + 6 + headerFont.getHeight() + 10;
            for (int i = 0; i < lines; i++) yStart += lineH;
            yStart += 10;
            int cursorY = yStart + selectedItemIndex * (itemH2 + 10);
            targetX = (Main.screenWidth >> 1) + (rowY >> 2);
            targetY = cursorY + itemH2;
        } else if (menuType == 6 || menuType == 1 || menuType == 7 || menuType == 2) {
            headerH = headerFont.getHeight();
            itemH = altLeftCap != null ? altLeftCap.getHeight() : font.getHeight();
            int totalInner = visibleItemCount * itemH + (visibleItemCount - 1) * 10;
            // Same centring as drawMenu's topOffset, so the row positions match the drawn buttons.
            int leftover = panelHeight - (6 + headerH) - totalInner >> 1;
            rowY = panelY + 6 + headerH + leftover;
            int rowOffset = (selectedItemIndex - firstVisibleItem) * (itemH + 10);
            int lineW = listColumnWidth + 20;
            targetY = rowY + rowOffset + itemH;
            targetX = cx + (lineW >> 2);
        }
        if (animate) PlayerMover.startMove(targetX, targetY);
        else {
            PlayerMover.setPosition(targetX, targetY);
            PlayerMover.moving = 0;
        }
    }

    /**
     * Draws the detail for a screen 5 card: the goal money and goal appeal from the hard-level
     * tables for this card, each beside its icon. The second measure, taken after setPosition,
     * gives the positioned bounds. Values are left-aligned 1 px past bounds[2], and the caption
     * sits 2 px left of bounds[0], one font height higher.
     */
    public static void drawLevelInfo(int level, int cx, int topY) {
        int fontH = font.getHeight();
        int goalMoney = Tables.HARD_GOAL_MONEY[level];
        int goalAppeal = Tables.HARD_GOAL_APPEAL[level];
        detailSprite.measure();
        detailSprite.setPosition(cx - (slotWidth >> 1), topY + (slotHeight >> 1));
        detailSprite.draw();
        detailSprite.measure();
        String moneyText = MathUtil.formatNumber(goalMoney, true);
        font.drawStringAnchored(moneyText, SpriteAnimator.bounds[2] + 1, topY + slotHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        font.drawStringAnchored(ResourceLoader.getString(570360307), SpriteAnimator.bounds[0] + 0 - 2, topY + slotHeight / 2 - fontH + 0, Graphics.VCENTER | Graphics.LEFT);
        statsSprite.measure();
        statsSprite.setPosition(cx - (slotWidth >> 1), topY + (slotHeight >> 1));
        statsSprite.draw();
        statsSprite.measure();
        StringBuffer numBuf = new StringBuffer();
        MathUtil.appendNumber(goalAppeal, numBuf);
        // Appeal is shown with a leading plus sign, so 250 becomes +250.
        String appealText = "+" + numBuf.toString();
        font.drawStringAnchored(appealText, SpriteAnimator.bounds[2] + 1, SpriteAnimator.bounds[1] + SpriteAnimator.bounds[5] / 2, Graphics.VCENTER | Graphics.LEFT);
    }

    public static void redraw() {
        if (!menuActive) return;
        drawScreen(menuType);
    }

    public static void drawOverlay(int color, int x, int y, int w, int h) {
    }

    /**
     * Draws the title ornament centred on cx. The offset -w/2 - -2 equals -w/2 + 2, so a 100 px
     * image starts 48 px left of centre. The bottom piece overlaps the top one by 7 px, and the
     * side piece sits 19 px further left.
     */
    public static final void drawOrnament(int cx, int top) {
        int left = -ornamentTopImage.getWidth() / 2 - -2;
        top += 2;
        ornamentTopImage.drawAt(cx + left, top - 5 + 0);
        ornamentBottomImage.drawAt(cx + left + 0, top + ornamentTopImage.getHeight() - 7 + 0);
        ornamentSideImage.drawAt(cx + left - 19, top + ornamentTopImage.getHeight() - 7);
        cursorBottomY = top + ornamentTopImage.getHeight() - 7 + ornamentSideImage.getHeight() / 2;
    }

    /**
     * Draws only the top piece, always at y 0; the top argument affects cursorBottomY alone.
     */
    public static final void drawPartialOrnament(int cx, int top) {
        int left = -ornamentTopImage.getWidth() / 2 - -2;
        top += 2;
        ornamentTopImage.drawAt(cx + left, 0);
        cursorBottomY = top + ornamentTopImage.getHeight() - 7 + ornamentSideImage.getHeight() / 2;
    }

    /**
     * Steps a card index with wraparound, over 8 cards on screen 4 and 6 cards otherwise. Example:
     * on screen 5, 0 backward gives 5 and 5 forward gives 0.
     */
    public static int wrapIndex(int idx, boolean backward) {
        if (menuType == 4) {
            if (backward) {
                idx--;
                if (idx < 0) idx = 7;
            } else {
                idx++;
                if (idx >= 8) idx = 0;
            }
        } else if (backward) {
            idx--;
            if (idx < 0) idx = 5;
        } else {
            idx++;
            if (idx >= 6) idx = 0;
        }
        return idx;
    }

    /**
     * Paints the whole screen for a mode. List modes draw the backdrop and the panel. Mode 3 draws
     * the carousel. Modes 4 and 5 draw the tiled background, the card row, the titles and the
     * level cells, with the pointer last. The clip is reset to the full screen first, so earlier
     * clipping does not cut the frame.
     */
    public static void drawScreen(int mode) {
        Graphics2.setClip(0, 0, Main.screenWidth, Main.screenHeight);
        int cx = Main.screenWidth >> 1;
        int fontH = font.getHeight();
        int btnGap,
                btnLeft;
        int barW,
                barH;
        int slotTop,
                activeIndex,
                levelCount,
                levelX;
        int labelY,
                labelTop;
        if (mode == 1 || mode == 2 || mode == 6 || mode == 7 || mode == 8 || mode == 9) {
            drawBackdrop();
            drawMenu();
        } else if (mode == 3) {
            GameSession.refreshView();
            if (shakeActive) drawOrnament(cx + shakeOffsetX, 0);
            else drawOrnament(cx, 0);
            int textWidth = MenuScreen.maxMenuItemWidth;
            int textHeight = normalLeftCap != null ? normalLeftCap.getHeight() : font.getHeight();
            // The gap under the button is a third of its height.
            btnGap = 1 * textHeight / 3;
            btnLeft = Main.screenWidth - textWidth >> 1;
            if (footerSprite != null) {
                footerSprite.measure();
                footerSprite.drawAt(cx, Main.screenHeight);
            }
            // bounds[5] is the footer sprite's height when that sprite exists; otherwise whatever
            // was measured last is used.
            int btnTop = Main.screenHeight - SpriteAnimator.bounds[5] - btnGap;
            int labelPadY = textHeight - font.getHeight() >> 1;
            btnTop -= topPadding / 2;
            int textTop = btnTop + labelPadY;
            drawButton(btnLeft, btnTop, textWidth, 0);
            // This entry blinks: visible for one second, hidden for the next.
            if (menuItems[menuIndex].equals(ResourceLoader.getString(570360700))) {
                // Adds the real time between frames. The text shows while the sum is above 1000
                // ms, and the clock restarts after 2000 ms, so from its start value the entry
                // appears as soon as any time has passed after the first frame.
                if (blinkLastMs != -1L) blinkAccumMs += System.currentTimeMillis() - blinkLastMs;
                blinkLastMs = System.currentTimeMillis();
                if (blinkAccumMs > 1000L) {
                    font.drawStringAnchored(menuItems[menuIndex], cx, textTop, Graphics.TOP | Graphics.HCENTER);
                    if (blinkAccumMs > 2000L) blinkAccumMs = 0L;
                }
            } else
                font.drawStringAnchored(menuItems[menuIndex], cx, textTop, Graphics.TOP | Graphics.HCENTER);
            int leftCapW = normalLeftCap != null ? normalLeftCap.getWidth() : font.getHeight();
            // The arrows sit 30 px plus a cap width outside the button, are pulled back on screen
            // if they would fall off, and are then pushed out by Main.arrowsMenuSpace. Example:
            // width 240, button 100 and cap 10 put the left arrow at 30 and the right arrow at
            // 210.
            int leftX = btnLeft - 30 - leftCapW;
            int arrowCenterY = btnTop + (textHeight >> 1);
            leftArrowSprite.measure();
            int leftArrowW = SpriteAnimator.bounds[4];
            if (leftX < 0) leftX = leftArrowW;
            leftX -= Main.arrowsMenuSpace;
            leftArrowSprite.drawAt(leftX, arrowCenterY);
            int rightCapW = normalLeftCap != null ? normalLeftCap.getWidth() : font.getHeight();
            int rightX = Main.screenWidth - (btnLeft - 30 - rightCapW);
            arrowCenterY = btnTop + (textHeight >> 1);
            rightArrowSprite.measure();
            int rightArrowW = SpriteAnimator.bounds[4];
            if (rightX + rightArrowW > Main.screenWidth) rightX = Main.screenWidth - rightArrowW;
            rightX += Main.arrowsMenuSpace;
            rightArrowSprite.drawAt(rightX, arrowCenterY);
            rightArrowSprite.measure();
        } else if (mode == 5 || mode == 4) {
            // One extra column and row, so partly shown tiles cover the edges.
            int topColumns = Main.screenWidth / topTileWidth + 1;
            int backgroundColumns = Main.screenWidth / backgroundTileWidth + 1;
            int backgroundRows = Main.screenHeight / backgroundTileHeight + 1;
            for (int i = 0; i < topColumns; i++)
                topTile.drawAt(i * topTileWidth, 0);
            for (int i = 0; i < backgroundColumns; i++)
                for (int j = 0; j < backgroundRows; j++)
                    backgroundTile.drawAt(i * backgroundTileWidth, topTileHeight + j * backgroundTileHeight);
            if (overlaySprite != null) overlaySprite.drawAt(cx, 0);
            drawPartialOrnament(cx, 0);
            if (markerSprite != null) markerSprite.measure();
            barW = SpriteAnimator.bounds[4];
            barH = SpriteAnimator.bounds[5];
            int columns = Main.screenWidth / barW + 1;
            if (markerSprite != null) {
                for (int i = 0; i < columns; i++)
                    markerSprite.drawAt(i * barW, 0);
            }
            if (markerSprite != null) {
                font.drawStringAnchored(ResourceLoader.getString(mode == 4 ? 570360146 : 570360147), Main.halfWidth,
                        markerSprite.positionY + barH / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else font.drawStringAnchored(ResourceLoader.getString(mode == 4 ? 570360146 : 570360147), Main.halfWidth, 10 + barH / 2, Graphics.VCENTER | Graphics.HCENTER);
            int centerCardX = cx + transitionCardOffsetX;
            slotTop = slotRowY;
            int slotStride = slotWidth + 16;
            // During a slide the pointer is pinned to the moving centre card and marked still;
            // otherwise it is placed again only when no move is in progress.
            if (focusPart == 1) {
                if (transitionDirection != 0) {
                    PlayerMover.setPosition(Main.halfWidth + transitionCardOffsetX + (slotWidth >> 1) - PlayerMover.pointerWidth, slotRowY + slotHeight + PlayerMover.pointerHeight - 26);
                    PlayerMover.moving = 0;
                } else if (PlayerMover.moving == 0)
                    PlayerMover.setPosition(Main.halfWidth + (slotWidth >> 1) - PlayerMover.pointerWidth, slotRowY + slotHeight + PlayerMover.pointerHeight - 26);
            }
            // Two neighbours on each side; the centre card is drawn last so that it overlaps them.
            int innerLeft = wrapIndex(card, true);
            int outerLeft = wrapIndex(innerLeft, true);
            int innerRight = wrapIndex(card, false);
            int outerRight = wrapIndex(innerRight, false);
            drawCard(outerLeft, centerCardX - slotStride * 2, slotTop);
            drawCard(innerLeft, centerCardX - slotStride, slotTop);
            drawCard(innerRight, centerCardX + slotStride, slotTop);
            drawCard(outerRight, centerCardX + slotStride * 2, slotTop);
            drawCard(card, centerCardX, slotTop);
            // The focused centre card gets the label in variant 1, drawn over the variant 0 label
            // that drawCard drew; the arrows appear only while the row is still.
            if (focusPart == 1) {
                labelSprite.setBase(16, 1);
                labelSprite.playCurrent(25);
                labelSprite.drawAt(centerCardX, slotTop);
                if (transitionDirection == 0) {
                    leftArrowSprite.measure();
                    leftArrowSprite.drawAt(centerCardX - slotWidth / 2 - SpriteAnimator.bounds[4] / 2, slotTop + slotHeight / 2);
                    rightArrowSprite.drawAt(centerCardX + slotWidth / 2 + SpriteAnimator.bounds[4] / 2, slotTop + slotHeight / 2);
                }
            }
            // The bonus cell is drawn only on screen 4, and is hidden during a slide.
            if (mode == 4 && transitionDirection == 0) drawBonusCell(card, centerCardX, slotTop);
            labelY = Main.screenHeight - footerMargin - 2 - (footerHeight >> 1);
            labelTop = labelY - (fontH >> 1);
            if (hintSprite != null) hintSprite.draw();
            if (transitionDirection == 0) {
                // Labels follow the card sprite indexing, card + 2 on screen 5. During a slide,
                // the old card's label is drawn a screen width away, on the side it is leaving
                // toward.
                activeIndex = menuType == 5 ? card + 2 : card;
                font.drawStringAnchored(slotLabels[activeIndex], cx, labelTop, Graphics.TOP | Graphics.HCENTER);
            } else if (transitionDirection == 1) {
                activeIndex = menuType == 5 ? card + 2 : card;
                font.drawStringAnchored(slotLabels[activeIndex], cx + transitionOffsetX, labelTop, Graphics.TOP | Graphics.HCENTER);
                outerLeft = menuType == 5 ? innerLeft + 2 : innerLeft;
                font.drawStringAnchored(slotLabels[outerLeft], cx + transitionOffsetX - Main.screenWidth, labelTop, Graphics.TOP | Graphics.HCENTER);
            } else if (transitionDirection == 2) {
                activeIndex = menuType == 5 ? card + 2 : card;
                font.drawStringAnchored(slotLabels[activeIndex], cx + transitionOffsetX, labelTop, Graphics.TOP | Graphics.HCENTER);
                outerRight = menuType == 5 ? innerRight + 2 : innerRight;
                font.drawStringAnchored(slotLabels[outerRight], cx + transitionOffsetX + Main.screenWidth, labelTop, Graphics.TOP | Graphics.HCENTER);
            }
            int firstCell = sumLevelSlots(card);
            if (mode == 4) {
                levelCount = levelSlotCounts[card];
                levelX = (Main.screenWidth - levelCount * cellWidth - (levelCount - 1) * 10 >> 1) + (cellWidth >> 1);
                // Draws only the cells already revealed by visibleLevels, each with its level
                // number; the highlight shows on the selected unlocked cell once the pointer has
                // stopped.
                for (int slot = 0; slot < levelCount && slot < visibleLevels; slot++) {
                    if (cellLevels[firstCell + slot] == 0) lockedSprite.drawAt(levelX, levelRowY);
                    else if (cellLevels[firstCell + slot] == 1 || cellLevels[firstCell + slot] == 2) {
                        partialSprite.drawAt(levelX, levelRowY);
                    } else if (cellLevels[firstCell + slot] == 3) {
                        completeSprite.drawAt(levelX, levelRowY);
                    }
                    font.drawStringAnchored(firstCell + slot + 1 + "", levelX, levelRowY - (fontH >> 1), Graphics.TOP | Graphics.HCENTER);
                    if (focusPart == 0 && slot == slotIndex && cellLevels[firstCell + slot] != 0 && PlayerMover.moving == 0) {
                        if (highlightSprite != null) highlightSprite.drawAt(levelX, levelRowY);
                    }
                    levelX += 10 + cellWidth;
                }
            } else if (mode == 5) {
                // Screen 5 has one button per card: neutral style when locked, danger style when
                // unlocked, with the track under it while it has focus.
                int cellLevel = cellLevels[43 + card];
                String label = ResourceLoader.getString(570360746);
                int labelWidth = font.stringWidth(label);
                int labelHeight = dangerFill != null ? dangerFill.getHeight() : font.getHeight();
                if (cellLevel == 0) drawButton(cx - (labelWidth >> 1), levelRowY - (labelHeight >> 1), labelWidth, 4);
                else drawButton(cx - (labelWidth >> 1), levelRowY - (labelHeight >> 1), labelWidth, 2);
                font.drawStringAnchored(label, cx, levelRowY, Graphics.VCENTER | Graphics.HCENTER);
                if (focusPart == 0 && cellLevel != 0) drawTrack(cx - (labelWidth >> 1), levelRowY, labelWidth);
            }
            PlayerMover.render();
        }
    }

    /**
     * Draws the bonus button of a screen 4 card 10 px above the card row, and draws nothing while
     * it is locked. Values 1 and 2 use style 2, and value 3 uses style 3 with the bonus icon.
     * Values 2 and 3 add the badge, ending at the button's left edge, and the track is drawn when
     * focus is on the bonus row.
     */
    public static void drawBonusCell(int card, int cx, int top) {
        int cellLevel = cellLevels[35 + card];
        if (cellLevel == 0) return;
        String text = ResourceLoader.getString(570360709);
        int textW = font.stringWidth(text) + 0;
        int cellX = cx;
        int cellY = top - 10 - buttonHeight;
        int cellH = dangerFill != null ? dangerFill.getHeight() : font.getHeight();
        if (cellLevel == 1 || cellLevel == 2)
            drawButton(cellX - (textW >> 1), cellY, textW, 2);
        else {
            drawButton(cellX - (textW >> 1), cellY, textW, 3);
            if (bonusIcon != null)
                bonusIcon.drawFrame(cellX, cellY + (cellH >> 1), Graphics.VCENTER | Graphics.HCENTER, 0);
        }
        if (cellLevel == 3 || cellLevel == 2) {
            if (bonusBadgeImage != null)
                bonusBadgeImage.drawFrame(cellX - (textW >> 1) + 0, cellY + (buttonHeight >> 1), Graphics.VCENTER | Graphics.RIGHT, 0);
        }
        font.drawStringAnchored(text, cellX, cellY + (cellH >> 1) - 1, Graphics.VCENTER | Graphics.HCENTER);
        if (focusPart == 2)
            drawTrack(cellX - (textW >> 1), cellY + (buttonHeight >> 1), textW);
    }

    /**
     * Draws one card at a centre x: its sprite, the variant 0 label, the overlay and, on screen 5,
     * the goal details. Any exception from drawOverlay is caught, so the rest of the card is still
     * drawn.
     */
    public static void drawCard(int slot, int cx, int top) {
        int resolved = menuType == 5 ? slot + 2 : slot;
        cardSprites[resolved].drawAt(cx, top);
        labelSprite.setBase(16, 0);
        labelSprite.playCurrent(25);
        labelSprite.drawAt(cx, top);
        try {
            drawOverlay(855638016, cx + iconOffsetX, top + iconOffsetY, slotWidth, slotHeight);
        } catch (Exception ignored) {
        }
        if (menuType == 5) drawLevelInfo(slot, cx, top);
    }

    /**
     * Draws the animated track under a selection: the separator at the left end, divider tiles
     * across the width and the end cap at the right. The clip limits the tiles to the width, and
     * pushClip and popClip restore the caller's clip.
     */
    public static void drawTrack(int left, int top, int width) {
        if (separatorSprite != null)
            separatorSprite.drawAt(left, top);
        ClipStack.pushClip();
        Graphics2.setClip(left, 0, width, Main.screenHeight);
        if (dividerSprite != null) {
            for (int offset = 0; offset < width; offset += dividerStep)
                dividerSprite.drawAt(left + offset, top);
        }
        ClipStack.popClip();
        if (endCapSprite != null)
            endCapSprite.drawAt(left + width, top);
    }

    /**
     * Draws a button of the given style across left to left + width. With images, the cap is
     * right-anchored at left so it sits outside the span, fills are tiled from left, and one more
     * fill right-anchored at the end closes any gap before the cap is drawn again at the right
     * end. Example: width 50 with 16 px fills draws fills at 0, 16 and 32, then one ending at 50.
     * Without a cap, it draws a bordered rectangle 4 px wider on each side and font height + 2
     * tall.
     */
    public static void drawButton(int left, int top, int width, int style) {
        Sprite cap = null;
        Sprite fill = null;
        boolean fallback = false;
        int borderColor = 0;
        int fillColor = 0;
        switch (style) {
            case 0:
                cap = normalLeftCap;
                fill = normalFill;
                if (normalLeftCap == null) {
                    fallback = true;
                    borderColor = 0;
                    fillColor = 442653;
                }
                break;
            case 1:
                cap = altLeftCap;
                fill = altFill;
                if (altLeftCap == null) {
                    fallback = true;
                    borderColor = 5146805;
                    fillColor = 7714530;
                }
                break;
            case 2:
                cap = dangerLeftCap;
                fill = dangerFill;
                if (dangerLeftCap == null) {
                    fallback = true;
                    borderColor = 5024595;
                    fillColor = 7987323;
                }
                break;
            case 3:
                cap = selectLeftCap;
                fill = selectFill;
                if (selectLeftCap == null) {
                    fallback = true;
                    borderColor = 9018424;
                    fillColor = 15126629;
                }
                break;
            case 4:
                cap = neutralLeftCap;
                fill = neutralFill;
                if (neutralLeftCap == null) {
                    fallback = true;
                    borderColor = 6710886;
                    fillColor = 9276813;
                }
                break;
        }
        if (cap != null) {
            int capWidth = cap.getWidth();
            int fillWidth = fill.getWidth();
            cap.drawFrame(left, top, Graphics.TOP | Graphics.RIGHT, 0);
            int offset = 0;
            for (; offset < width - fillWidth; offset += fillWidth)
                fill.drawAt(left + offset, top);
            fill.drawFrame(left + width, top, Graphics.TOP | Graphics.RIGHT, 0);
            cap.drawFrame(left + width, top, Graphics.TOP | Graphics.LEFT, 2);
        }
        if (fallback) {
            left -= 4;
            width += 8;
            Graphics2.setColor(borderColor);
            Graphics2.fillRect(left, top, width, font.getHeight() + 2);
            Graphics2.setColor(fillColor);
            Graphics2.fillRect(left + 1, top + 1, width - 2, font.getHeight());
        }
    }

    /**
     * Draws a panel from the seven frame images: top corners and fill, a solid body with tiled
     * sides, bottom corners and fill, an optional corner decoration, and a strip under the title
     * wide enough for maxItemW. The active and inactive looks each have their own image set and
     * fill colour. The top needs height above the corner height, and the body and bottom need room
     * left after the top and bottom pieces.
     */
    public static void drawFrame(int x, int y, int width, int height, int maxItemW, int headerH, boolean active) {
        Sprite[] sprites = null;
        boolean fallback = false;
        int fillColor = 0;
        if (active) fillColor = 15650649;
        else fillColor = 8367058;
        if (active) sprites = activeFrameImages;
        else sprites = inactiveFrameImages;
        int cornerWidth = sprites[0].getWidth();
        int headerHeight = sprites[0].getHeight();
        int topFillWidth = sprites[1].getWidth();
        int sideWidth = sprites[2].getWidth();
        int sideHeight = sprites[2].getHeight();
        int bottomCornerWidth = sprites[3].getWidth();
        int bottomHeight = sprites[3].getHeight();
        int bottomFillWidth = sprites[4].getWidth();
        int offset;
        if (height > headerHeight) {
            sprites[0].drawAt(x, y);
            offset = cornerWidth;
            // The top fill is tiled from the corner, and one last piece right-anchored before the
            // right corner closes the gap.
            for (; offset < width - cornerWidth - topFillWidth; offset += topFillWidth)
                sprites[1].drawAt(x + offset, y);
            sprites[1].drawFrame(x + width - cornerWidth, y, Graphics.TOP | Graphics.RIGHT, 2);
            sprites[0].drawFrame(x + width, y, Graphics.TOP | Graphics.RIGHT, 2);
        }
        if (height - headerHeight - bottomHeight > 0) {
            Graphics2.setColor(fillColor);
            Graphics2.fillRect(x + cornerWidth, y + headerHeight, width - (cornerWidth + bottomCornerWidth), height - (headerHeight + bottomHeight));
            for (offset = headerHeight; offset < height - headerHeight - bottomHeight; offset += sideHeight) {
                sprites[2].drawFrame(x, y + offset, Graphics.TOP | Graphics.LEFT, 0);
                sprites[2].drawFrame(x + width, y + offset, Graphics.TOP | Graphics.RIGHT, 2);
            }
            sprites[2].drawFrame(x, y + height - bottomHeight, Graphics.BOTTOM | Graphics.LEFT, 0);
            sprites[2].drawFrame(x + width, y + height - bottomHeight, Graphics.BOTTOM | Graphics.RIGHT, 2);
        }
        if (height - headerHeight - bottomHeight > 0) {
            sprites[3].drawFrame(x, y + height, Graphics.BOTTOM | Graphics.LEFT, 0);
            for (offset = bottomCornerWidth; offset < width - bottomCornerWidth - bottomFillWidth; offset += bottomFillWidth)
                sprites[4].drawFrame(x + offset, y + height, Graphics.BOTTOM | Graphics.LEFT, 0);
            sprites[4].drawFrame(x + width - bottomCornerWidth, y + height, Graphics.BOTTOM | Graphics.RIGHT, 0);
            sprites[3].drawFrame(x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT, 2);
        }
        // The corner decoration is drawn only on active panels that have at least its height plus
        // 10 px spare below the title.
        int extra = height - headerHeight - sideHeight - bottomHeight - headerH;
        if (extra > 0 && active && extra > frameCornerImage.getHeight() + 10)
            frameCornerImage.drawFrame(x + width - 10, y + height - 10, Graphics.BOTTOM | Graphics.RIGHT, 0);
        if (maxItemW != 0 && headerH != 0 && height > headerH * 2) {
            int leftFillWidth = sprites[5].getWidth();
            int innerFillWidth = sprites[6].getWidth();
            // The strip is at least two caps wide and is centred in the panel; with a subtitle it
            // moves down by headerH - 6.
            if (maxItemW < leftFillWidth << 1) maxItemW = leftFillWidth << 1;
            int boxX = width - maxItemW >> 1;
            int boxY = 6 + headerH;
            if (subtitleText != null) boxY += headerH - 6;
            sprites[5].drawAt(x + boxX, y + boxY);
            for (offset = leftFillWidth; offset < maxItemW - leftFillWidth; offset += innerFillWidth)
                sprites[6].drawAt(x + boxX + offset, y + boxY);
            sprites[5].drawFrame(x + boxX + maxItemW, y + boxY, Graphics.TOP | Graphics.RIGHT, 2);
        }
    }

    static {
        // Starting values; with blinkAccumMs at 1000 and blinkLastMs at -1, the blinking entry's
        // timer begins at the edge of its visible half.
        isOptionsMenu = false;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        topPadding = 0;
        cursorBottomY = 0;
        blinkAccumMs = 1000L;
        blinkLastMs = -1L;
    }
}
