/*
 * Runs the bottom command panel of a city-management screen: a row of resource tabs (money,
 * workers, materials, and a target slot) above a row of selectable item icons, with text rows
 * between them describing the highlighted tab or item. The static field `mode` selects the panel
 * content. `layoutItems` rebuilds `itemIds`/`itemTypes` and positions the icons for that mode,
 * `paint` and `drawDetail` render it, `handleInput` moves a cursor between the tab row
 * (`listMode`) and the item row, and `handleAction`/`handleItemUse` carry out or explain the
 * highlighted item. All state is static and shared: `init` must run before any drawing or layout,
 * because it allocates every sprite, while `release` drops them. Changes made from outside, such
 * as a finished delivery, set `needsRefresh`, and `tick` applies it later.
 */
import javax.microedition.lcdui.Graphics;

public class Game {
    /**
     * Highlighted tab: 0 money, 1 workers, 2 materials, 3 the target city; `deactivate` sets it to
     * -1, and a Down press in a target mode also leaves it at -1.
     */
    public static int selection;
    /**
     * Stores the tab that was highlighted before each Left or Right press in the tab row; nothing
     * in this class reads it back.
     */
    public static int lastSelection;
    /**
     * Position in `itemIds`/`itemTypes` of the highlighted item. The value -1 means no item is
     * highlighted, which is the case whenever the cursor sits on the tab row.
     */
    public static int itemIndex;
    /**
     * Scratch buffer shared by the number-formatting helpers. `MathUtil.appendNumber` writes into
     * it, so each helper turns it into a String before the next helper reuses it.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Set by `activate` when the panel opens on a target city; `setActive` clears it.
     */
    public static boolean pendingActivate;
    /**
     * True while the panel has input focus. `handleInput` ignores keys when this is false,
     * `drawSelection` draws nothing, and `tick` keeps `scrollOffset` at 0.
     */
    public static boolean active;
    /**
     * True while the cursor is on the tab row and false while it is on the item row. Left and
     * Right use this to decide whether they switch tabs or cycle items.
     */
    public static boolean listMode;
    public static BitmapFont font;
    /**
     * City described by the target panel; it is null for the three resource tabs and after
     * `deactivate`.
     */
    public static City target;
    /**
     * Panel content code, read by `layoutItems`, `drawDetail`, `layoutLabels`, `paint` and
     * `drawSelection`. The values used here are 1, 2, 3, 6, 7, 9, 10, 12, 13, 15, 16, 18, 19, 21
     * and 26.
     */
    public static int mode;
    /**
     * One sprite per item id (0 to 40), indexed by id rather than by on-screen position, so an id
     * can appear in the row only once.
     */
    public static SpriteAnimator[] itemSprites;
    /**
     * Item ids in the order they appear on screen. The array holds 7 slots and only the first
     * `itemCount` are meaningful.
     */
    public static int[] itemIds;
    public static int itemCount;
    /**
     * Parallel to `itemIds`: 0 means enabled, 1 means disabled (a check failed), 2 means locked by
     * level; `addItem` sets the sprite variant from this value.
     */
    public static int[] itemTypes;
    /**
     * Top bound of the default item frame, taken in `init` and reused by `onResize` to place the
     * text area.
     */
    public static int topMargin;
    public static int footerHeight;
    /**
     * Y coordinate at which every item icon is positioned: 2 pixels plus the footer height above
     * the bottom of the screen.
     */
    public static int bottomY;
    public static int screenCenterX;
    public static SpriteAnimator[] labelSprites;
    /**
     * Top of the text area, three font lines plus 3 pixels above the item row; `computeRowPos`
     * places row 1 at this value plus 3.
     */
    public static int labelBaseY;
    /**
     * Per tab, the right bound of the label sprite minus 5. The tab's number is right-aligned
     * against this x.
     */
    public static int[] labelX;
    /**
     * Background overlays for the tabs, indexed by the same 0 to 3 used in `layoutLabels` to mark
     * which tab the current mode belongs to.
     */
    public static SpriteAnimator[] labelBgSprites;
    public static SpriteAnimator moneyIcon;
    public static SpriteAnimator workersIcon;
    public static SpriteAnimator materialsIcon;
    public static SpriteAnimator hpIcon;
    public static SpriteAnimator mpIcon;
    /**
     * Width of the cost icons plus 1, measured from `mpIcon`; `drawLineAt` indents cost text by
     * this amount plus 3 so the text clears the icon.
     */
    public static int iconWidth;
    public static SpriteAnimator gaugeBar;
    public static SpriteAnimator gaugeIcon;
    /**
     * Grows by each `tick` delta while the panel is active and drops back to 0 when it is
     * inactive.
     */
    public static int scrollOffset;
    public static boolean initialized;
    public static Object[] windows;
    /**
     * Deferred rebuild request handled by `tick`. While it is set, `drawSelection` routes its hint
     * to a dialog instead of the HUD overlay.
     */
    public static boolean needsRefresh;
    /**
     * Last argument passed to `openPanel`, recorded even when it is negative.
     */
    public static int lastMenuId = 0;
    public static int[] savedPos = new int[2];


    /**
     * Allocates every sprite and measures the layout, so it must run before any other method here
     * and again after `release`. Sprite `measure()` results land in the shared static
     * `SpriteAnimator.bounds`, so each read of `bounds` below relies on the measure call
     * immediately before it. Index 4 is used as a width throughout.
     */
    public static void init() {
        screenCenterX = Main.halfWidth;
        font = GameController.font;
        // Start with no item highlighted and the first tab selected.
        itemIndex = -1;
        selection = 0;
        lastSelection = 0;
        target = null;
        // Seven slots, enough for the longest row `layoutItems` builds (the owned-building menu of
        // mode 13).
        itemIds = new int[7];
        itemTypes = new int[7];
        itemCount = 0;
        int variant = 0;
        labelSprites = new SpriteAnimator[4];
        windows = new Object[4];
        labelBgSprites = new SpriteAnimator[4];
        // Each tab has a label sprite and a background sprite from sheet 18 on paired animations
        // (0/1, 2/3, 4/5); for tab 3 only the background animation 7 is set here.
        labelSprites[0] = new SpriteAnimator(18, variant);
        labelSprites[0].playCurrent(0);
        labelBgSprites[0] = new SpriteAnimator(18, variant);
        labelBgSprites[0].playCurrent(1);
        labelSprites[1] = new SpriteAnimator(18, variant);
        labelSprites[1].playCurrent(2);
        labelBgSprites[1] = new SpriteAnimator(18, variant);
        labelBgSprites[1].playCurrent(3);
        labelSprites[2] = new SpriteAnimator(18, variant);
        labelSprites[2].playCurrent(4);
        labelBgSprites[2] = new SpriteAnimator(18, variant);
        labelBgSprites[2].playCurrent(5);
        labelSprites[3] = new SpriteAnimator(18, variant);
        labelBgSprites[3] = new SpriteAnimator(18, variant);
        labelBgSprites[3].playCurrent(7);
        // Every item sprite starts on animation 22 so the measurement below has a frame. Each id
        // is then given its own animation, and the mapping is not sequential (id 3 plays 4, id 4
        // plays 3).
        itemSprites = new SpriteAnimator[41];
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i] = new SpriteAnimator(17, variant);
            itemSprites[i].playCurrent(22);
        }
        // The vertical layout comes from animation 22, because item 0 is measured before it is
        // switched to animation 0 below.
        itemSprites[0].measure();
        topMargin = SpriteAnimator.bounds[1];
        footerHeight = SpriteAnimator.bounds[3];
        // Worked example: with a 320-pixel screen and a footer height of 30, `bottomY` = 320 − 2 −
        // 30 = 288.
        bottomY = Main.screenHeight - 2 - footerHeight;
        // Continuing the example with `topMargin` −24 and a 14-pixel font: 288 − 24 − 42 − 3 =
        // 219, which leaves three text rows above the icons.
        labelBaseY = bottomY + topMargin - 3 * font.getHeight() - 3;
        itemSprites[0].playCurrent(0);
        itemSprites[1].playCurrent(1);
        itemSprites[2].playCurrent(2);
        itemSprites[3].playCurrent(4);
        itemSprites[4].playCurrent(3);
        itemSprites[5].playCurrent(5);
        itemSprites[6].playCurrent(11);
        itemSprites[7].playCurrent(12);
        itemSprites[8].playCurrent(13);
        itemSprites[9].playCurrent(14);
        itemSprites[10].playCurrent(15);
        itemSprites[11].playCurrent(16);
        itemSprites[12].playCurrent(17);
        itemSprites[13].playCurrent(22);
        itemSprites[14].playCurrent(9);
        itemSprites[24].playCurrent(10);
        itemSprites[17].playCurrent(21);
        itemSprites[19].playCurrent(18);
        itemSprites[20].playCurrent(19);
        itemSprites[16].playCurrent(20);
        itemSprites[15].playCurrent(34);
        itemSprites[18].playCurrent(38);
        itemSprites[25].playCurrent(33);
        itemSprites[21].playCurrent(32);
        itemSprites[22].playCurrent(36);
        itemSprites[23].playCurrent(35);
        itemSprites[26].playCurrent(7);
        itemSprites[27].playCurrent(6);
        itemSprites[28].playCurrent(8);
        itemSprites[29].playCurrent(23);
        itemSprites[30].playCurrent(24);
        itemSprites[31].playCurrent(25);
        itemSprites[32].playCurrent(26);
        itemSprites[33].playCurrent(27);
        itemSprites[34].playCurrent(28);
        itemSprites[35].playCurrent(29);
        itemSprites[36].playCurrent(30);
        itemSprites[37].playCurrent(31);
        itemSprites[38].playCurrent(39);
        itemSprites[39].playCurrent(40);
        itemSprites[40].playCurrent(22);
        // The five cost icons come from sheet 20, animations 7 to 11; `drawIconAt` later picks
        // their frame to show affordable or not.
        moneyIcon = new SpriteAnimator(20, variant);
        moneyIcon.playCurrent(7);
        materialsIcon = new SpriteAnimator(20, variant);
        materialsIcon.playCurrent(8);
        workersIcon = new SpriteAnimator(20, variant);
        workersIcon.playCurrent(9);
        hpIcon = new SpriteAnimator(20, variant);
        hpIcon.playCurrent(10);
        mpIcon = new SpriteAnimator(20, variant);
        mpIcon.playCurrent(11);
        mpIcon.measure();
        iconWidth = SpriteAnimator.bounds[4] + 1;
        // The gauge icon and bar share one x, centred horizontally on the icon's measured width,
        // and one y, text row 4.
        gaugeIcon = new SpriteAnimator(18, variant);
        gaugeIcon.playCurrent(14);
        gaugeIcon.measure();
        int gaugeX = Main.halfWidth - SpriteAnimator.bounds[4] / 2;
        int[] pos = new int[2];
        computeRowPos(4, pos);
        gaugeIcon.setPosition(gaugeX, pos[1]);
        gaugeBar = new SpriteAnimator(18, variant);
        gaugeBar.playCurrent(8);
        gaugeBar.setPosition(gaugeX, pos[1]);
        // Tabs are laid left to right, each starting where the previous label's measured width
        // ends. For example, with 40-pixel labels the tabs start at x 0, 40, 80 and 120.
        int x = 0;
        labelX = new int[labelSprites.length];
        for (int i = 0; i < labelSprites.length; i++) {
            if (i > 0) {
                labelSprites[i - 1].measure();
                x += SpriteAnimator.bounds[4] + 0;
            }
            labelSprites[i].setPosition(x, labelBaseY);
            labelSprites[i].measure();
            // The label was just measured at its new position, so `bounds[2]` is its right bound;
            // the tab's number right-aligns 5 pixels inside it.
            labelX[i] = SpriteAnimator.bounds[2] - 5;
        }
        // Lets `refresh` run; it stays false until this point and again after `release`.
        initialized = true;
    }

    /**
     * Recomputes only the values that depend on screen size, reusing `topMargin` and
     * `footerHeight` cached in `init`. Label and gauge sprite positions are not moved here; item
     * icons are repositioned only when `layoutItems` next runs.
     */
    public static void onResize() {
        screenCenterX = Main.halfWidth;
        bottomY = Main.screenHeight - 2 - footerHeight;
        labelBaseY = bottomY + topMargin - 3 * font.getHeight() - 3;
    }

    /**
     * Every mode change rebuilds the item row from scratch, so the previous items and their order
     * are discarded.
     */
    public static void setMode(int mode) {
        Game.mode = mode;
        layoutItems();
    }

    /**
     * Drops the panel's sprite and array references and unloads sheets 18 and 17, variants 0 and
     * 1. Afterwards `init` must run again, because most other methods here dereference these
     * fields without checks.
     */
    public static void release() {
        target = null;
        font = null;
        moneyIcon = null;
        workersIcon = null;
        materialsIcon = null;
        hpIcon = null;
        mpIcon = null;
        gaugeBar = null;
        gaugeIcon = null;
        itemSprites = null;
        windows = null;
        labelBgSprites = null;
        labelX = null;
        labelSprites = null;
        itemTypes = null;
        itemIds = null;
        Capability.dumpArchetypeCharacter(18, 0);
        Capability.dumpArchetypeCharacter(17, 0);
        Capability.dumpArchetypeCharacter(17, 1);
        initialized = false;
    }

    /**
     * Called each frame with the elapsed delta. The deferred rebuild runs before `needsRefresh` is
     * cleared, so the `drawSelection` inside `refresh` still sees the flag set and shows its hint
     * as a dialog.
     */
    public static void tick(int delta) {
        if (active) {
            scrollOffset += delta;
        } else {
            scrollOffset = 0;
        }
        if (needsRefresh) {
            refresh();
            needsRefresh = false;
        }
    }

    /**
     * Returns true when the key was consumed by the panel. The pound key is deliberately left for
     * other handlers, and every branch re-checks `active`.
     */
    public static boolean handleInput() {
        if (!active) {
            return false;
        }
        if (KeyInput.isPressed(KeyInput.KEY_POUND)) {
            return false;
        }
        int sel = Game.selection;
        if(active){
            // Left: in the tab row it moves one tab left, stopping at 0. In the item row it wraps
            // from the first item to the last, so with 3 items index 0 becomes 2; an `itemIndex`
            // of -1 is left unchanged.
            if (KeyInput.isPressed(KeyInput.KEY_LEFT)) {
                if (listMode) {
                    lastSelection = Game.selection;
                    if (sel != 0){
                        sel--;
                    }
                    openPanel(sel);
                } else {
                    if (itemIndex > 0) {
                        --itemIndex;
                    } else if (itemIndex == 0) {
                        itemIndex = itemCount - 1;
                    }
                    drawSelection();
                }
                return true;
            }
            // Right: in the tab row it moves right only up to tab 2, so tab 3 is never reached
            // this way. In the item row it wraps the last item to 0, and an index of -1 also
            // becomes 0 because -1 < `itemCount` − 1.
            if (KeyInput.isPressed(KeyInput.KEY_RIGHT)) {
                if(active){
                    if (listMode) {
                        lastSelection = Game.selection;
                        if (sel < 2){
                            sel++;
                        }
                        // The dialog is hidden when landing on tab 0. The `sel == 3` case can only
                        // occur when the target tab was already selected, because `sel` never
                        // grows past 2 above.
                        if(sel==0){
                            GameSession.setDialogVisible(false);
                        }else if(sel==3&&target!=null&&target.getMode()==0){
                            GameSession.setDialogVisible(false);
                        }
                        openPanel(sel);
                    }else{
                        // After `release` the item arrays are null, so the key is left unconsumed.
                        if (itemIds == null) {
                            return false;
                        }
                        if (itemIndex < itemCount - 1) {
                            ++itemIndex;
                        }else{
                            itemIndex = 0;
                        }
                        drawSelection();
                    }
                    return true;
                }
            }
            if(active){
                // Up: from the item row it returns to the tab row on the current tab, or on tab 0
                // when the target tab or no tab is selected; from the tab row it closes the panel.
                if (KeyInput.isPressed(KeyInput.KEY_UP)) {
                    if(active){
                        if (!listMode) {
                            if(Game.selection==3||Game.selection<0){
                                openPanel(0);
                            }else{
                                openPanel(Game.selection);
                            }

                        }else if(active&&listMode){
                            deactivate();
                        }
                        return true;
                    }
                }
                // Down drops from the tab row into the item row, but only if the row has items.
                // `selectFirst` sets `selection` again only for modes 1 to 3, so in target modes
                // it stays -1.
                if (KeyInput.isPressed(KeyInput.KEY_DOWN)) {
                    if(active){
                        if (itemCount > 0) {
                            if (listMode){
                                Game.selection = -1;
                                selectFirst();
                            }
                        }
                        return true;
                    }
                }
                if(active){
                    // Key code 16 triggers the highlighted entry. In the tab row, tabs 0 to 2
                    // enter their item lists; when a delivery is under way, the waiting mode 6 or
                    // 7 is shown and no item is selected.
                    if (KeyInput.isPressed(16)) {
                        if (listMode) {
                            switch (Game.selection) {
                                case 0: {
                                    switchMode(1);
                                    selectFirst();
                                    break;
                                }
                                case 1: {
                                    if (CityManager.areWorkersOnTheWay()) {
                                        switchMode(6);
                                    } else {
                                        switchMode(2);
                                        selectFirst();
                                    }
                                    break;
                                }
                                case 2:
                                    if (CityManager.areMaterialsOnTheWay()) {
                                        switchMode(7);
                                    } else {
                                        switchMode(3);
                                        selectFirst();
                                    }
                                    break;
                            }
                            // `target` is cleared for any tab-row press, including tab 3, which
                            // has no case of its own.
                            Game.target = null;
                            return true;
                        }
                        // In the item row, enabled items run, locked items show message 7, and
                        // disabled items (or a -1 type when nothing is highlighted) go to
                        // `handleItemUse`, which reports why the item cannot run.
                        if (getSelectedType() == 0) {
                            handleAction(getSelectedItem());
                        } else if (getSelectedType() == 2) {
                            GameSession.showMessage(7);
                        } else {
                            handleItemUse(getSelectedItem());
                        }
                        return true;
                    }
                }
            }
            // Star closes the panel from either row.
            if (KeyInput.isPressed(KeyInput.KEY_STAR)) {
                deactivate();
                return true;
            }
        }
        return false;
    }

    /**
     * Draw order matters: tabs first, then the text rows of `drawDetail`, then the mode's lower
     * content, so icons overlay the text area. Both branches of the `active` test do the same
     * thing.
     */
    public static void paint() {
        if (active) {
            layoutLabels();
        } else {
            layoutLabels();
        }
        drawDetail();
        int[] pos = new int[2];
        switch (mode) {
            // Waiting modes show a status line on row 3 and a progress gauge in place of the item
            // row. The time left and the total duration come from `CityManager`.
            case 6: {
                computeRowPos(3, pos);
                String text;
                if (CityManager.workersOption == 0) {
                    text = ResourceLoader.getString(570360201);
                } else {
                    text = ResourceLoader.getString(570360202);
                }
                font.drawStringAnchored(text, Main.halfWidth, pos[1], Graphics.TOP | Graphics.HCENTER);
                drawGauge(14, CityManager.workersWaitLeft, CityManager.workersWait);
                break;
            }
            case 7: {
                computeRowPos(3, pos);
                font.drawStringAnchored(ResourceLoader.getString(570360200),
                        Main.halfWidth, pos[1], Graphics.TOP | Graphics.HCENTER);
                drawGauge(13, CityManager.materialsWaitLeft, CityManager.materialsWait);
                break;
            }
            // Item icons are drawn in row order. Locked items (type 2) get the sprite of item 38
            // drawn on top at the same position.
            default: {
                if (itemIds != null) {
                    for (int i = 0; i < itemCount; i++) {
                        int id = itemIds[i];
                        itemSprites[id].draw();
                        if (itemTypes[i] == 2) {
                            SpriteAnimator lockOverlay = itemSprites[38];
                            int spX = itemSprites[id].positionX;
                            int spY = itemSprites[id].positionY;
                            lockOverlay.drawAt(spX, spY);
                        }
                        // Item 39 is a text button built from a fresh sheet-17 animator. Frame 0
                        // is drawn as the left cap, frame 1 is tiled under the text, and frame 2
                        // is drawn as the right cap.
                        if (id == 39) {
                            int x = itemSprites[39].positionX;
                            int y = itemSprites[39].positionY;
                            String str = ResourceLoader.getString(570360242);
                            SpriteAnimator imgSheet = new SpriteAnimator(17, 0);
                            imgSheet.playCurrent(40);
                            int idx = 0;
                            imgSheet.seek(idx);
                            imgSheet.drawAt(x, y);
                            idx = 1;
                            imgSheet.seek(idx);
                            imgSheet.measure();
                            int imgWidth = SpriteAnimator.bounds[4];
                            int strWidth = font.stringWidth(str);
                            // tile the middle frame under the text
                            for (int j = 0; j < strWidth / imgWidth; j++) {
                                imgSheet.drawAt(x + j * imgWidth, y);
                            }
                            // One extra middle tile is drawn flush with the text end, to cover any
                            // remainder left by the integer division. For example, with text 50
                            // wide and tiles 16 wide, 3 tiles land at x+0, x+16 and x+32, then one
                            // more at x+34 reaches x+50, where the right cap starts.
                            imgSheet.drawAt(x + strWidth - imgWidth, y);
                            idx = 2;
                            imgSheet.seek(idx);
                            imgSheet.drawAt(x + strWidth, y);
                            font.drawStringAnchored(str, x, y, Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * `y` is a vertical offset: 0 draws the tab raised (selected) and 3 draws it lowered. The
     * number moves with it, right-aligned at `labelX[0]` with its bottom at `labelBaseY` − 3 +
     * `y`.
     */
    public static void drawMoney(int y) {
        labelSprites[0].drawAt(0, y);
        int baseY = labelBaseY - 3;
        int anchor = Graphics.BOTTOM | Graphics.RIGHT;
        String money = MathUtil.formatNumber(CityManager.money, false);
        font.drawStringAnchored(money, labelX[0], baseY + y, anchor);
    }

    public static void drawMaterials(int y) {
        labelSprites[2].drawAt(0, y);
        int baseY = labelBaseY - 3;
        int anchor = Graphics.BOTTOM | Graphics.RIGHT;
        MathUtil.appendNumber(CityManager.materials, textBuffer);
        String materials = MathUtil.formatNumber(CityManager.materials, false);
        font.drawStringAnchored(materials, labelX[2], baseY + y, anchor);
    }

    /**
     * Shows the total worker count with the free count in brackets, e.g. "12(5)".
     */
    public static void drawWorkers(int y) {
        labelSprites[1].drawAt(0, y);
        int baseY = labelBaseY - 3;
        int anchor = Graphics.BOTTOM | Graphics.RIGHT;
        String workers = new StringBuffer()
                .append(CityManager.getWorkers()).append("(")
                .append(CityManager.getFreeWorkers()).append(")").toString();
        font.drawStringAnchored(workers, labelX[1], baseY + y, anchor);
    }

    /**
     * In a resource mode, the tab that mode belongs to is drawn last, raised, after its background
     * overlay, so it sits on top; the other two tabs are raised only if `selection` points at
     * them. In any other mode all three tabs are drawn and overlay 3 is added. For example, in
     * mode 9 with `selection` −1 every tab is lowered.
     */
    public static void layoutLabels() {
        int x = 0;
        int y = 0;
        int labelY = Game.labelBaseY;
        switch (mode) {
            case 1: {
                drawWorkers(selection == 1 ? 0 : 3);
                drawMaterials(selection == 2 ? 0 : 3);
                labelBgSprites[0].drawAt(x, labelY);
                drawMoney(0);
                break;
            }
            case 2:
            case 6: {
                drawMoney(selection == 0 ? 0 : 3);
                drawMaterials(selection == 2 ? 0 : 3);
                labelBgSprites[1].drawAt(x, labelY);
                drawWorkers(0);
                break;
            }
            case 3:
            case 7: {
                drawMoney(selection == 0 ? 0 : 3);
                drawWorkers(selection == 1 ? 0 : 3);
                labelBgSprites[2].drawAt(x, labelY);
                drawMaterials(0);
                break;
            }
            default: {
                drawMoney(selection == 0 ? 0 : 3);
                drawWorkers(selection == 1 ? 0 : 3);
                drawMaterials(selection == 2 ? 0 : 3);
                labelBgSprites[3].drawAt(x, labelY);
                break;
            }
        }
    }

    /**
     * Money overview: the title line shows current money, and rows 2 and 3 show total income and
     * total owned value, right-aligned.
     */
    public static void drawStatsHeader() {
        drawTitleLine(formatWithBuffer(ResourceLoader.getString(570360158), CityManager.getMoney()));
        drawLineAligned(2, formatWithBuffer(ResourceLoader.getString(570360156), CityManager.sumIncome()), Graphics.RIGHT);
        drawLineAligned(3, formatWithBuffer(ResourceLoader.getString(570360157), CityManager.sumOwnedValue()), Graphics.RIGHT);
    }

    /**
     * With an item highlighted, row 2 shows the hire price and the title shows the worker count
     * for that option. Otherwise the template is filled with the total worker count and the result
     * is filled again with the free count.
     */
    public static void drawWorkersInfo() {
        String label = ResourceLoader.getString(570360161);
        String text;
        if (itemIndex >= 0) {
            drawMoneyCost(2, CityManager.workersPrice(itemIndex));
            text = MathUtil.fillTemplate(ResourceLoader.getString(itemIndex == 0 ? 570360163 : 570360164),
                    Integer.toString(CityManager.WORKER_COUNTS[itemIndex]));
        } else {
            // A different label string is used when exactly one worker is free.
            if(CityManager.getFreeWorkers() == 1){
                label = ResourceLoader.getString(570360162);
            }
            text = formatWithBuffer(
                    formatWithBuffer(label, CityManager.getWorkers()),
                    CityManager.getFreeWorkers());
        }
        drawTitleLine(text);
    }

    /**
     * With an item highlighted, row 2 shows the purchase price and the title shows that option's
     * material amount; otherwise the title shows current materials.
     */
    public static void drawMaterialsInfo() {
        String text;
        if (itemIndex >= 0) {
            String label = ResourceLoader.getString(570360165);
            drawMoneyCost(2, CityManager.materialsPrice(itemIndex));
            text = MathUtil.fillTemplate(label, MathUtil.formatNumber(CityManager.MATERIAL_AMOUNTS[itemIndex], false));
        } else {
            text = MathUtil.fillTemplate(ResourceLoader.getString(570360160),
                    MathUtil.formatNumber(CityManager.getMaterials(), false));
        }
        drawTitleLine(text);
    }

    /**
     * Left-aligned text at an explicit position, with the number formatted through the shared
     * buffer.
     */
    public static void drawFormattedText(int x, int y, int id, int value) {
        MathUtil.appendNumber(value, textBuffer);
        String text = MathUtil.fillTemplate(ResourceLoader.getString(id), textBuffer.toString());
        font.drawString(text, x, y);
    }

    /**
     * Reads worker and material costs from the target's kind data and draws them on rows 2 and 3,
     * each icon marked affordable or not. Upgrade costs are stored per level with a stride of 3:
     * at level 1 the workers cost is at index 16 and the materials cost at index 18. Any other
     * `id` leaves both costs at 0. `target` must be non-null.
     */
    public static void drawRequirements(int id) {
        int[] frames = Actor.getKindData(target.getActionId());
        int workersCost = 0;
        int materialsCost = 0;
        byte level = target.level;
        switch (id) {
            case 15:
                workersCost = frames[13 + (level * 3)];
                materialsCost = frames[15 + (level * 3)];
                break;
            case 16:
                workersCost = frames[28];
                materialsCost = frames[30];
                break;
            case 19:
                workersCost = frames[40];
                materialsCost = frames[42];
                break;
            default:
                break;
        }
        boolean lacksWorkers = false;
        boolean lacksMaterials = false;
        if (CityManager.getFreeWorkers() < workersCost) {
            lacksWorkers = true;
        }
        if (CityManager.getMaterials() < materialsCost) {
            lacksMaterials = true;
        }
        drawWorkersCost(2, workersCost, !lacksWorkers);
        drawMaterialsCost(3, materialsCost, !lacksMaterials);
    }

    /**
     * Generic title view: header 99 plus the target actor's value on row 2. It draws nothing
     * without a target.
     */
    public static void drawTitle() {
        if (getTarget() == null) {
            return;
        }
        drawHeader(99);
        drawValueLine(2, 570360326, getTargetData().getValue());
    }

    /**
     * Detail text for the building menu of mode 13, driven by the highlighted item; with no item
     * highlighted it shows current revenue and value.
     */
    public static void drawItemDetail() {
        City city = getTarget();
        if (city == null) {
            return;
        }
        int owned = city.getMode() == 1 ? 1 : 0;
        boolean dirty = city.isProtected();
        boolean lacksMaterials = false;
        boolean lacksWorkers = false;
        int[] costs = new int[3];
        boolean requirementMet = false;
        int materialsNeeded = 0;
        if(CityManager.getMaterials() < materialsNeeded){
            lacksMaterials = true;
        }
        drawHeader(city.getActionId());
        if (getSelectedItem() == -1) {
            drawValueLine(2, 570360316, city.computeRevenue());
            drawValueLine(3, 570360317, city.getValue());
            return;
        }
        // `getSelectedItem` returned a valid id above, so `itemIndex` is in range here.
        switch (itemIds[itemIndex]) {
            case 14: {
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getValue());
                break;
            }
            case 15: {
                // Below level 3 the rows preview the next level's rent and value together with the
                // upgrade costs; at level 3 the current figures are shown instead.
                if(target.level < 3){
                    drawRequirements(15);
                    drawValueLine(2, 570360322, city.getNextRent(0));
                    drawValueRow(3, 570360323, city.getNextValue(), true);
                }else{
                    drawValueLine(2, 570360316, city.computeRevenue());
                    drawValueRow(3, 570360317, city.getValue(), true);
                }
                break;
            }
            case 16: {
                drawRequirements(16);
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getValue());
                break;
            }
            case 17: {
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getValue());
                // `loadDemolishCost` fills `costs`, and only the workers cost in slot 0 is shown.
                city.loadDemolishCost(costs);
                lacksWorkers = CityManager.getFreeWorkers() < costs[0];
                drawWorkersCost(2, costs[0], !lacksWorkers);
                break;
            }
            case 18: {
                int i = 0;
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueRow(3, 570360317, city.getValue(), true);
                requirementMet = city.loadProtectCost(costs);
                lacksWorkers = CityManager.getFreeWorkers() < costs[i];
                // Protection costs are shown only for an owned building that is not yet protected.
                // The second cost line is the HP icon, with text chosen by the boolean
                // `loadProtectCost` returned.
                if(owned != 0 && !dirty){
                    drawWorkersCost(2, costs[i], !lacksWorkers);
                    drawCostHp(3, 0, requirementMet);
                }
                break;
            }
            case 19: {
                // Preview stage 5 shows the figures after landscaping; stage 0 is used when the
                // building is already landscaped.
                int statStage = 5;
                if (city.isLandscaped()) {
                    statStage = 0;
                }
                drawValueLine(2, 570360318, city.getRentWith(statStage));
                drawValueRow(3, 570360319, city.getValueWith(statStage), true);
                drawRequirements(19);
                break;
            }
            case 20: {
                requirementMet = false;
                int statStage = 5;
                if (city.isRedecorated()) {
                    statStage = 0;
                }
                drawValueLine(2, 570360320, city.getRentWith(statStage));
                drawValueRow(3, 570360321, city.getValueWith(statStage), true);
                requirementMet = city.loadRedecorateCost(costs);
                lacksWorkers = CityManager.getFreeWorkers() < costs[0];
                if(owned != 0 ){
                    drawWorkersCost(2, costs[0], !lacksWorkers);
                    drawCostMp(3, 0, requirementMet);
                }
                break;
            }
            case 21: {
                int[] xy = new int[2];
                computeRowPos(1, xy);
                // State 3 and state 0 each choose an offer text filled with the target's value;
                // other states add no text on row 1.
                if(city.getState() == 3){
                    drawFormattedText(xy[0], xy[1], 570360220, target.getValue());
                }else if(city.getState() == 0){
                    drawFormattedText(xy[0], xy[1], 570360215, target.getValue());
                }
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getValue());
                break;
            }
            case 24: {
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getValue());
                break;
            }
            default:
                break;
        }
    }

    public static City getTarget() {
        return target;
    }

    public static Actor getTargetData() {
        if (getTarget() == null) {
            return null;
        }
        return getTarget().self();
    }

    /**
     * Returns the id of the highlighted item, or -1 when `itemIndex` is outside the filled part of
     * the row, including while the cursor is on the tabs.
     */
    public static int getSelectedItem() {
        if (itemIndex < 0 || itemIndex >= itemCount) {
            return -1;
        }
        return itemIds[itemIndex];
    }

    public static int getSelectedType() {
        if (itemIndex < 0 || itemIndex >= itemCount) {
            return -1;
        }
        return itemTypes[itemIndex];
    }

    /**
     * Preview for constructing building kind `id` on the target. Costs come back as [workers,
     * duration, materials]. The right side shows the projected rent and value from `FrameTable`;
     * the left side shows the costs with affordability icons.
     */
    public static void drawBuildingInfo(int id) {
        City city = getTarget();
        if (city == null) {
            return;
        }
        drawHeader(id);
        boolean lacksMaterials;
        boolean lacksWorkers;
        int[] costs = new int[3];
        city.loadBuildCost(id, costs);
        int workersCost = costs[0];
        int materialsCost = costs[2];
        lacksMaterials = false;
        if(CityManager.getMaterials() < materialsCost){
            lacksMaterials = true;
        }
        lacksWorkers = false;
        if (CityManager.getFreeWorkers() < workersCost) {
            lacksWorkers = true;
        }

        drawValueRow(2, 570360316, FrameTable.rentFor(city, id), true);
        drawValueRow(3, 570360317, FrameTable.valueFor(city, id), true);

        drawWorkersCost(2, workersCost, !lacksWorkers);
        drawMaterialsCost(3, materialsCost, !lacksMaterials);
    }

    /**
     * Like `drawBuildingInfo`, but for locked-level items. It returns false, having drawn at most
     * the title, when the kind has no data or `loadBuildCost` reports failure. The title string id
     * is slot 0 of the kind data. A target must be set.
     */
    public static boolean drawLockedInfo(int id) {
        City city = getTarget();
        int[] frames = Actor.getKindData(id);
        if (frames == null) {
            return false;
        }
        drawTitleLine(ResourceLoader.getString(frames[0]));
        boolean lacksWorkers;
        boolean lacksMaterials;
        int[] costs = new int[3];
        if (!city.loadBuildCost(id, costs)) {
            return false;
        }
        int workersCost = costs[0];
        int duration = costs[1];
        int materialsCost = costs[2];
        lacksMaterials = false;
        if (CityManager.getMaterials() < materialsCost) {
            lacksMaterials = true;
        }
        lacksWorkers = false;
        if (CityManager.getFreeWorkers() < workersCost) {
            lacksWorkers = true;
        }

        drawValueLine(2, 570360325, FrameTable.valueFor(city, id));
        drawWorkersCost(2, workersCost, !lacksWorkers);
        drawMaterialsCost(3, materialsCost, !lacksMaterials);
        return true;
    }

    /**
     * Costs for these kinds are read straight from kind-data slots 34 (workers) and 36 (materials)
     * rather than from `loadBuildCost`; the method returns false only when the kind has no data.
     */
    public static boolean drawStatusInfo(int id) {
        City city = getTarget();
        int[] frames = Actor.getKindData(id);
        if (frames == null) {
            return false;
        }
        drawTitleLine(ResourceLoader.getString(frames[0]));
        boolean lacksWorkers;
        boolean lacksMaterials;
        int workersCost = frames[34];
        int materialsCost = frames[36];
        lacksWorkers = false;
        if (CityManager.getFreeWorkers() < workersCost) {
            lacksWorkers = true;
        }
        if (CityManager.getFreeWorkers() < workersCost) {
            lacksWorkers = true;
        }
        lacksMaterials = false;
        if (CityManager.materials < materialsCost) {
            lacksMaterials = true;
        }
        drawValueLine(2, 570360324, FrameTable.valueFor(city, id));
        drawWorkersCost(2, workersCost, !lacksWorkers);
        drawMaterialsCost(3, materialsCost, !lacksMaterials);
        return true;
    }

    /**
     * Fills the text rows above the item row for the current mode. Most target modes describe the
     * highlighted item, and the `itemIds[itemIndex]` lookups are guarded by a -1 check on
     * `getSelectedItem` first.
     */
    public static void drawDetail() {
        City city = getTarget();
        Actor actor = getTargetData();
        int[] costs = new int[3];
        int[] pos = new int[2];
        switch (mode) {
            case 1: {
                drawStatsHeader();
                // the time to the next rent (CityManager.payIncome: every 15 seconds)
                int time = CityManager.rentTimer;
                // With nothing owned in category 1 the gauge is given its full duration instead of
                // the running timer.
                if (CityManager.countOwnedInCategory(1) == 0) {
                    time = 15000;
                }
                drawGauge(12, time, 15000);
                break;
            }
            case 2:
                drawWorkersInfo();
                break;
            case 3:
                drawMaterialsInfo();
                break;
            case 9:
                drawTitle();
                break;
            // Items 0 to 5 preview building kinds 1 to 6. Item 13 leads back to the title view and
            // shows that view's text.
            case 10:
                switch (getSelectedItem()) {
                    case 0:
                        drawBuildingInfo(1);
                        break;
                    case 1:
                        drawBuildingInfo(2);
                        break;
                    case 2:
                        drawBuildingInfo(3);
                        break;
                    case 3:
                        drawBuildingInfo(4);
                        break;
                    case 4:
                        drawBuildingInfo(5);
                        break;
                    case 5:
                        drawBuildingInfo(6);
                        break;
                    case 13:
                        drawTitle();
                        break;
                    default:
                        break;
                }
                break;
            // Items 6, 7 and 8 describe kinds 8, 19 and 20, matching the kinds `handleAction`
            // builds for those items.
            case 12:
                if (getSelectedItem() == -1) {
                    break;
                }
                switch (itemIds[itemIndex]) {
                    case 6: {
                        drawStatusInfo(8);
                        break;
                    }
                    case 7: {
                        drawStatusInfo(19);
                        break;
                    }
                    case 8: {
                        drawStatusInfo(20);
                        break;
                    }
                    case 13:
                        drawTitle();
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                drawItemDetail();
                break;
            // Modes 15 and 26 share this view and differ only in the value label. Item 17 adds the
            // demolition workers cost, and item 25 adds the 75000 money price that `handleAction`
            // charges.
            case 15:
            case 26:
                if (city == null) {
                    return;
                }
                drawHeader(actor.getActionId());
                drawValueLine(2, mode == 15 ? 570360324 : 570360325, actor.getValue());
                if (getSelectedItem() == 17) {
                    city.loadDemolishCost(costs);
                    int workersCost = costs[0];
                    boolean lacksWorkers = false;
                    if (CityManager.getFreeWorkers() < workersCost) {
                        lacksWorkers = true;
                    }
                    drawWorkersCost(2, workersCost, !lacksWorkers);
                }
                if (getSelectedItem() == 25) {
                    drawMoneyCost(3, 75000);
                }
                break;
            // Busy building: when the job is 3 the header names the kind under construction,
            // otherwise the building's own kind. The gauge's icon is chosen by the job number.
            case 16: {
                if (city == null) {
                    return;
                }
                int kind;
                if (city.getJob() == 3) {
                    kind = city.getBuildKind();
                } else {
                    kind = city.getActionId();
                }
                drawHeader(kind);
                drawGauge(city.getJob(), city.jobTimeLeft, city.jobDuration);
                computeRowPos(1, pos);
                switch (city.getJob()) {
                    case 1:
                        font.drawString(ResourceLoader.getString(570360180), pos[0], pos[1]);
                        drawValueLine(2, 570360316, city.computeRevenue());
                        drawValueLine(3, 570360317, city.getValue());
                        break;
                    case 2:
                        font.drawString(ResourceLoader.getString(570360182), pos[0], pos[1]);
                        drawValueLine(2, 570360322, city.getNextRent(0));
                        drawValueLine(3, 570360323, city.getNextValue());
                        break;
                    case 3: {
                        int rent = FrameTable.rentFor(city, kind);
                        int value = FrameTable.valueFor(city, kind);
                        font.drawString(ResourceLoader.getString(570360198), pos[0], pos[1]);
                        // Kinds above 6 show only a value line, with no rent line.
                        if (kind > 6) {
                            drawValueLine(2, 570360324, value);
                            break;
                        }
                        drawValueLine(2, 570360316, rent);
                        drawValueLine(3, 570360317, value);
                        break;
                    }
                    case 4:
                        font.drawString(ResourceLoader.getString(570360179), pos[0], pos[1]);
                        // Only category-1 buildings get a rent line here; other categories show
                        // their value alone.
                        if (actor.getCategory() != 1) {
                            drawValueLine(2, 570360324, city.getValue());
                            break;
                        }
                        drawValueLine(2, 570360316, city.computeRevenue());
                        drawValueLine(3, 570360317, city.getValue());
                        break;
                    case 6:
                        font.drawString(ResourceLoader.getString(570360181), pos[0], pos[1]);
                        drawValueLine(2, 570360316, city.computeRevenue());
                        drawValueLine(3, 570360317, city.getValue());
                        break;
                    case 7:
                        font.drawString(ResourceLoader.getString(570360144), pos[0], pos[1]);
                        drawValueLine(2, 570360318, city.getRentWith(5));
                        drawValueLine(3, 570360319, city.getValueWith(5));
                        break;
                    case 8:
                        drawValueLine(2, 570360320, city.getRentWith(5));
                        drawValueLine(3, 570360321, city.getValueWith(5));
                        break;
                    default:
                        break;
                }
                break;
            }
            // Offer view: row 1 shows the target's offer. The city and actor are used without a
            // null check, so a target must be set in mode 18.
            case 18: {
                computeRowPos(1, pos);
                drawFormattedText(pos[0], pos[1], 570360213, target.offer);
                drawHeader(actor.getActionId());
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getValue());
                break;
            }
            case 21:
                if (getSelectedItem() == -1) {
                    break;
                }
                switch (itemIds[itemIndex]) {
                    case 9:
                        drawLockedInfo(23);
                        break;
                    case 10:
                        drawLockedInfo(24);
                        break;
                    case 11:
                        drawLockedInfo(25);
                        break;
                    case 12:
                        drawLockedInfo(26);
                        break;
                    case 13:
                        drawTitle();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Closes the panel, then forgets the target and empties the item row.
     */
    public static void reset() {
        deactivate();
        target = null;
        clearItems();
    }

    /**
     * Draws the bar, then paints a colour-0 rectangle whose width `MathUtil.interpolate` derives
     * from `value` out of `max`, ending at the bar's right bound. For example, if the fill comes
     * out as 20 on a bar whose right bound is 100, the rectangle spans x 81 to 100. Then it picks
     * an icon animation by `kind`; kinds 2 and 7 share animation 15, and unlisted kinds keep
     * whatever animation was last set.
     */
    public static void drawGauge(int kind, int value, int max) {
        gaugeBar.draw();
        gaugeBar.measure();
        // filled part of the bar, proportional to value / max
        int fill = MathUtil.interpolate(0, SpriteAnimator.bounds[4], value, max);
        int x = SpriteAnimator.bounds[2] - fill;
        int y = SpriteAnimator.bounds[1];
        int h = SpriteAnimator.bounds[5];
        Graphics2.setColor(0);
        Graphics2.fillRect(x + 1, y, fill, h);
        switch (kind) {
            case 1:
                gaugeIcon.playCurrent(16);
                break;
            case 2:
                gaugeIcon.playCurrent(15);
                break;
            case 3:
                gaugeIcon.playCurrent(9);
                break;
            case 4:
                gaugeIcon.playCurrent(10);
                break;
            case 6:
                gaugeIcon.playCurrent(11);
                break;
            case 7:
                gaugeIcon.playCurrent(15);
                break;
            case 8:
                gaugeIcon.playCurrent(12);
                break;
            case 12:
                gaugeIcon.playCurrent(14);
                break;
            case 13:
                gaugeIcon.playCurrent(13);
                break;
            case 14:
                gaugeIcon.playCurrent(17);
                break;
            default:
                break;
        }
        gaugeIcon.draw();
    }

    /**
     * Clears the delivery flag and leaves the waiting mode if it is showing. The item row is
     * rebuilt on the next `tick`, not here.
     */
    public static void endMaterialsDelivery() {
        CityManager.materialsOnTheWay = false;
        if (mode == 7) {
            switchMode(3);
        }
        needsRefresh = true;
    }

    public static void endWorkersDelivery() {
        CityManager.workersOnTheWay = false;
        if (mode == 6) {
            switchMode(2);
        }
        needsRefresh = true;
    }

    /**
     * Activates the panel on tab `menu` and picks that tab's mode. Tab 3 delegates to
     * `onTargetSelected`, which also highlights a first item. `openPanel` then puts the cursor
     * back on the tab row with no item highlighted.
     */
    public static void open(int menu) {
        selection = menu;
        active = true;
        switch (selection) {
            case 0:
                switchMode(1);
                target = null;
                break;
            case 1:
                if (CityManager.areWorkersOnTheWay()) {
                    switchMode(6);
                } else {
                    switchMode(2);
                }
                target = null;
                break;
            case 2:
                if (CityManager.areMaterialsOnTheWay()) {
                    switchMode(7);
                } else {
                    switchMode(3);
                }
                target = null;
                break;
            case 3: {
                onTargetSelected(getTarget());
                break;
            }
            default:
                break;
        }
        needsRefresh = true;
        openPanel(selection);
    }

    /**
     * Moves the on-screen pointer to a resource tab and shows that tab's hint. It always leaves
     * the cursor in the tab row with `itemIndex` -1, and it clears `PlayerMover.focusCity`.
     */
    public static void openPanel(int menuId) {
        lastMenuId = menuId;
        if (menuId < 0) {
            return;
        }
        if (menuId <= 2) {
            // The pointer's measured offset (frame 7 of sheet 15) is added to the tab label's left
            // and bottom bounds, so the pointer lands on that corner of the label.
            SpriteAnimator pointer = new SpriteAnimator(15, 0);
            pointer.playCurrent(7);
            pointer.measure();
            int x = SpriteAnimator.bounds[0];
            int y = SpriteAnimator.bounds[1];
            labelSprites[menuId].measure();
            PlayerMover.startMove(SpriteAnimator.bounds[0] + x, SpriteAnimator.bounds[3] + y);
            // The stage for the pointer move is 100 plus the tab number (100 to 102).
            PlayerMover.stage = 100 + menuId;
        }
        listMode = true;
        selection = menuId;
        itemIndex = -1;
        int msg = 0;
        switch (selection) {
            case 0:
                msg = 570360329;
                break;
            case 1:
                msg = 570360137;
                break;
            case 2:
                msg = 570360138;
                break;
            default:
                break;
        }
        if (msg != 0) {
            HudOverlay.show(msg, 0, null, 4);
        }
        PlayerMover.focusCity = null;
    }

    /**
     * Empties all 7 slots, not only the filled ones.
     */
    public static void clearItems() {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = 0;
            itemTypes[i] = 0;
        }
        itemCount = 0;
    }

    /**
     * Appends at `itemCount` without a bounds check, so a row can hold at most 7 items. Disabled
     * and locked items switch their sprite to variant 1 and enabled ones to variant 0. Adding the
     * same id twice would position and recolour one shared sprite.
     */
    public static void addItem(int id, int type) {
        itemIds[itemCount] = id;
        itemTypes[itemCount] = type;
        if (type != 1 && type != 2) {
            itemSprites[id].setVariant(0);
        } else {
            itemSprites[id].setVariant(1);
        }
        itemCount++;
    }

    /**
     * Type 1 when `disabled`, type 0 otherwise; locked items are added through `addItem` with type
     * 2 instead.
     */
    public static void addItemFlag(int id, boolean disabled) {
        addItem(id, disabled ? 1 : 0);
    }

    /**
     * Rebuilds the item row for the current mode, marking each item enabled, disabled or locked,
     * then centres the row on `bottomY`. Modes not listed here (including 6, 7 and 19) leave the
     * row empty. Modes 9 to 26 that need a target return early, with no items, when none is set.
     */
    public static void layoutItems() {
        clearItems();
        City city = getTarget();
        switch (mode) {
            // Mode 1 has only the text button 39. It is placed on row 2 at the left bound of frame
            // 3 of animation 40 and returns before the centring step, which would otherwise move
            // it.
            case 1: {
                int[] pos = new int[2];
                savedPos[0] = pos[0];
                savedPos[1] = pos[1];
                computeRowPos(2, pos);
                addItemFlag(39, false);
                SpriteAnimator spriteAnimator = new SpriteAnimator(17, 0);
                spriteAnimator.playCurrent(40);
                spriteAnimator.seek(3);
                spriteAnimator.measure();
                itemSprites[39].setPosition(SpriteAnimator.bounds[0], pos[1]);
                return;
            }
            case 2:
                // The three hire options are items 29 to 31, in option order, so `itemIndex` later
                // equals the option index used with `WORKER_COUNTS`.
                for (int j = 0; j < 3; j++) {
                    boolean disabled;
                    if (CityManager.checkCanHireWorkers(j) != 0) {
                        disabled = true;
                    } else {
                        disabled = false;
                    }
                    addItemFlag(29 + j, disabled);
                }
                break;
            case 3:
                for (int j = 0; j < 6; j++) {
                    boolean disabled;
                    if (CityManager.checkCanBuyMaterials(j) != 0) {
                        disabled = true;
                    } else {
                        disabled = false;
                    }
                    // At level 3 only the first material option stays available.
                    if (CityManager.currentLevel == 3 && j > 0) {
                        disabled = true;
                    }
                    addItemFlag(32 + j, disabled);
                }
                break;
            case 9:
            case 13:
            case 15:
            case 26: {
                if (city == null) {
                    return;
                }
                Actor actor = city.self();
                int owned = actor.getMode() == 1 ? 1 : 0;
                boolean forSale = city.isForSale();
                int idle = city.getState() == 0 ? 1 : 0;
                int moving = city.getState() == 1 ? 1 : 0;
                // Unowned buildings offer only item 21, disabled while `checkBuy` reports a
                // reason.
                if (mode == 9) {
                    if (owned == 0) {
                        addItemFlag(21, city.checkBuy() != 0);
                        break;
                    }
                    // `menuDisabled` accumulates: once item 26 is disabled, items 28 and 27 are
                    // disabled too, and in the early game both of those are disabled as well.
                    boolean menuDisabled = false;
                    if (owned == 0) {
                        menuDisabled = true;
                    }
                    if (idle == 0) {
                        menuDisabled = true;
                    }
                    addItemFlag(26, menuDisabled);
                    if (CityManager.isEarlyGame()) {
                        menuDisabled = true;
                    }
                    addItemFlag(28, menuDisabled);
                    if (CityManager.isEarlyGame()) {
                        menuDisabled = true;
                    }
                    addItemFlag(27, menuDisabled);
                    // An owned building already for sale gets item 24 in place of item 14.
                    if (owned != 0 && forSale) {
                        addItemFlag(24, false);
                        break;
                    }
                    boolean disabled = false;
                    if (owned == 0) {
                        disabled = true;
                    }
                    if (idle == 0) {
                        disabled = true;
                    }
                    if (CityManager.currentLevel == 1) {
                        disabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 3) {
                        disabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 14) {
                        disabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 17) {
                        disabled = true;
                    }
                    addItemFlag(14, disabled);
                    break;
                } else if (mode == 13) {
                    if (owned == 0) {
                        addItemFlag(21, city.checkBuy() != 0);
                        break;
                    }
                    if (owned != 0 && forSale) {
                        boolean disabled = false;
                        if (CityManager.isEarlyGame() && TutorialFlow.stage == 20) {
                            disabled = true;
                        }
                        addItemFlag(24, disabled);
                    } else {
                        boolean disabled = false;
                        if (owned == 0) {
                            disabled = true;
                        }
                        if (idle == 0) {
                            disabled = true;
                        }
                        if (CityManager.currentLevel == 1) {
                            disabled = true;
                        }
                        if (CityManager.isEarlyGame() && TutorialFlow.stage == 10) {
                            disabled = true;
                        }
                        addItemFlag(14, disabled);
                    }
                    boolean upgradeDisabled = false;
                    if (owned == 0) {
                        upgradeDisabled = true;
                    }
                    if (idle == 0) {
                        upgradeDisabled = true;
                    }
                    if (city.checkUpgrade() != 0) {
                        upgradeDisabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 19) {
                        upgradeDisabled = true;
                    }
                    addItemFlag(15, upgradeDisabled);
                    boolean transferDisabled = false;
                    if (owned == 0) {
                        transferDisabled = true;
                    }
                    // Item 16 requires state 1 as well as ownership and a passing `checkRepair`.
                    if (moving == 0) {
                        transferDisabled = true;
                    }
                    if (city.checkRepair() != 0) {
                        transferDisabled = true;
                    }
                    addItemFlag(16, transferDisabled);
                    if (CityManager.allowsLandscaping()) {
                        boolean disabled = false;
                        if (owned == 0) {
                            disabled = true;
                        }
                        if (idle == 0) {
                            disabled = true;
                        }
                        if (forSale) {
                            disabled = true;
                        }
                        if (moving != 0) {
                            disabled = true;
                        }
                        if (city.checkLandscape() != 0) {
                            disabled = true;
                        }
                        addItemFlag(19, disabled);
                    }
                    if (CityManager.allowsProtecting()) {
                        boolean disabled = false;
                        if (owned == 0) {
                            disabled = true;
                        }
                        if (idle == 0) {
                            disabled = true;
                        }
                        if (forSale) {
                            disabled = true;
                        }
                        if (moving != 0) {
                            disabled = true;
                        }
                        if (city.checkProtect() != 0) {
                            disabled = true;
                        }
                        addItemFlag(18, disabled);
                    }
                    if (CityManager.allowsRedecorating()) {
                        boolean disabled = false;
                        if (owned == 0) {
                            disabled = true;
                        }
                        if (idle == 0) {
                            disabled = true;
                        }
                        if (forSale) {
                            disabled = true;
                        }
                        if (moving != 0) {
                            disabled = true;
                        }
                        if (city.checkRedecorate() != 0) {
                            disabled = true;
                        }
                        addItemFlag(20, disabled);
                    }
                    boolean disabled = false;
                    if (owned == 0) {
                        disabled = true;
                    }
                    // Demolition is disabled only when the building is idle in neither of the two
                    // states and not for sale.
                    if (idle == 0 && moving == 0 && !forSale) {
                        disabled = true;
                    }
                    if (city.checkDemolish() != 0) {
                        disabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 10) {
                        disabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 19) {
                        disabled = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 20) {
                        disabled = true;
                    }
                    addItemFlag(17, disabled);
                    break;
                } else if (mode == 15) {
                    boolean disabled = false;
                    if (city.checkDemolish() != 0) {
                        disabled = true;
                    }
                    addItemFlag(17, disabled);
                    int markOffered = 0;
                    // Item 25 is offered only on an uninvested kind-8 building from level 3 in
                    // hard mode or level 18 otherwise, and it is disabled while money is below its
                    // 75000 price.
                    if (actor.getActionId() == 8 && !actor.isInvested()) {
                        markOffered = 1;
                        if (GameSession.hardMode) {
                            if (CityManager.currentLevel < 3) {
                                markOffered = 0;
                            }
                        } else if (CityManager.currentLevel < 18) {
                            markOffered = 0;
                        }
                    }
                    if (markOffered != 0) {
                        boolean lacksMoney = false;
                        if (CityManager.getMoney() < 75000) {
                            lacksMoney = true;
                        }
                        addItemFlag(25, lacksMoney);
                    }
                    break;
                } else if (mode == 26) {
                    boolean disabled = false;
                    if (city.checkDemolish() != 0) {
                        disabled = true;
                    }
                    addItemFlag(17, disabled);
                }
                break;
            }
            case 10:
                if (city == null) {
                    return;
                }
                // Items 0 to 5 build kinds 1 to 6. A locked item is added as type 2 whatever its
                // build check returns.
                for (int i = 0; i < 6; i++) {
                    boolean disabled;
                    if (city.checkBuild(i + 1) != 0) {
                        disabled = true;
                    } else {
                        disabled = false;
                    }
                    if (isLocked(i + 0)) {
                        addItem(i + 0, 2);
                    } else {
                        addItemFlag(i + 0, disabled);
                    }
                }
                // The back item 13 is left out during the early game.
                if (!CityManager.isEarlyGame()) {
                    addItemFlag(13, false);
                }
                break;
            case 12: {
                if (city == null) {
                    return;
                }
                // Items 6, 7 and 8 map to kinds 8, 19 and 20, and each is checked and locked on
                // its own.
                boolean disabled = false;
                if (city.checkBuild(8) != 0) {
                    disabled = true;
                } else {
                    disabled = false;
                }
                if (isLocked(6)) {
                    addItem(6, 2);
                } else {
                    addItemFlag(6, disabled);
                }
                if (city.checkBuild(19) != 0) {
                    disabled = true;
                } else {
                    disabled = false;
                }
                if (isLocked(7)) {
                    addItem(7, 2);
                } else {
                    addItemFlag(7, disabled);
                }
                if (city.checkBuild(20) != 0) {
                    disabled = true;
                } else {
                    disabled = false;
                }
                if (isLocked(8)) {
                    addItem(8, 2);
                } else {
                    addItemFlag(8, disabled);
                }
                addItemFlag(13, false);
                break;
            }
            case 16:
                addItemFlag(40, false);
                break;
            // Item 22 is always enabled because it is added before the tutorial conditions are
            // tested; only item 23 is disabled in tutorial stages 20 and 21.
            case 18: {
                boolean disabled = false;
                addItemFlag(22, disabled);
                if (CityManager.isEarlyGame() && TutorialFlow.stage == 20) {
                    disabled = true;
                }
                if (CityManager.isEarlyGame() && TutorialFlow.stage == 21) {
                    disabled = true;
                }
                addItemFlag(23, disabled);
                break;
            }
            case 21: {
                if (city == null) {
                    return;
                }
                // Items 9 to 12 map to kinds 23 to 26.
                for (int i = 0; i < 4; i++) {
                    boolean disabled;
                    if (city.checkBuild(23 + i) != 0) {
                        disabled = true;
                    } else {
                        disabled = false;
                    }
                    if (isLocked(9 + i)) {
                        addItem(9 + i, 2);
                    } else {
                        addItemFlag(9 + i, disabled);
                    }
                }
                addItemFlag(13, false);
                break;
            }
            default:
                break;
        }
        // Items are centred on `screenCenterX` with 4-pixel gaps, and each sprite is positioned at
        // its own horizontal centre. For example, three 30-pixel items span 98 pixels; with the
        // centre at 120 the row starts at 71, and the centres are 86, 120 and 154.
        int totalWidth = 0;
        int gap = 4;
        if (itemIds != null) {
            int[] widths = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                int id = itemIds[i];
                itemSprites[id].measure();
                widths[i] = SpriteAnimator.bounds[4];
                totalWidth += widths[i];
            }
            // center the row of items horizontally
            int spanWidth = totalWidth + gap * (itemCount - 1);
            int startX = screenCenterX - spanWidth / 2;
            for (int i = 0; i < itemCount; i++) {
                int id = itemIds[i];
                itemSprites[id].setPosition((startX + widths[i] / 2), bottomY);
                startX += widths[i] + gap;
            }
            // In busy mode, item 40 is pushed to the right of the gauge icon by the width of the
            // first item.
            if (mode == 16) {
                gaugeIcon.measure();
                itemSprites[40].setPosition(SpriteAnimator.bounds[2] + widths[0], bottomY);
            }
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * Rebuilds the current mode's row and re-shows the highlight. It does nothing before `init` or
     * after `release`.
     */
    public static void refresh() {
        if (!initialized) {
            return;
        }
        setMode(getMode());
        drawSelection();
    }

    /**
     * Returns the 7-slot capacity of the item arrays, not `itemCount`, and 0 after `release`.
     */
    public static int getItemCount() {
        if (itemIds == null) {
            return 0;
        }
        return itemIds.length;
    }

    /**
     * Moves the cursor into the item row and highlights the first enabled item, or index 0 when
     * every item is disabled or locked. For example, types [1, 1, 0] give index 2. An empty row
     * leaves the cursor where it was.
     */
    public static void selectFirst() {
        if (itemCount <= 0) {
            return;
        }
        listMode = false;
        switch (mode) {
            case 1:
                selection = 0;
                break;
            case 2:
                selection = 1;
                break;
            case 3:
                selection = 2;
                break;
            default:
                break;
        }
        itemIndex = 0;
        for (int i = 0; i < itemCount; i++) {
            if (itemTypes[i] == 0) {
                itemIndex = i;
                break;
            }
        }
        drawSelection();
    }

    /**
     * Moves the pointer onto the highlighted item and explains it: locked items show message 7,
     * disabled items go through `handleItemUse` for the reason, and enabled items show a hint
     * chosen by mode and item id.
     */
    public static void drawSelection() {
        if (itemCount == 0) {
            return;
        }
        if (itemIndex < 0 || itemIndex >= itemIds.length) {
            return;
        }
        if (!active) {
            return;
        }
        int id = itemIds[itemIndex];
        SpriteAnimator pointer = new SpriteAnimator(15, 0);
        pointer.playCurrent(6);
        pointer.measure();
        int x = SpriteAnimator.bounds[0];
        int y = SpriteAnimator.bounds[1];
        PlayerMover.startMove(itemSprites[id].positionX + x, itemSprites[id].positionY + y);
        if (itemTypes[itemIndex] == 2) {
            GameSession.showMessage(7);
            return;
        }
        if (itemTypes[itemIndex] == 1) {
            handleItemUse(itemIds[itemIndex]);
            return;
        }
        int msg = 0;
        int value = 0;
        switch (mode) {
            case 1:
                if (getSelectedItem() == 39) {
                    msg = 570360328;
                }
                break;
            case 2:
                if (!CityManager.workersOnTheWay) {
                    boolean single;
                    // Item positions in mode 2 equal option indexes, so `itemIndex` selects the
                    // count, and a count of 1 chooses the singular text.
                    if (CityManager.WORKER_COUNTS[itemIndex] == 1) {
                        single = true;
                    } else {
                        single = false;
                    }
                    if (single) {
                        msg = 570360163;
                    } else {
                        msg = 570360164;
                    }
                    value = CityManager.WORKER_COUNTS[itemIndex];
                }
                break;
            case 3:
                if (!CityManager.materialsOnTheWay) {
                    msg = 570360166;
                    // Without enough money for the highlighted option, a different text is shown
                    // with no amount.
                    if (CityManager.money >= CityManager.materialsPrice(itemIndex)) {
                        msg = 570360165;
                        value = CityManager.MATERIAL_AMOUNTS[itemIndex];
                    }
                }
                break;
            case 9:
                switch (getSelectedItem()) {
                    case 14:
                        msg = 570360185;
                        break;
                    case 21:
                        msg = 570360214;
                        value = target.getValue();
                        break;
                    case 24:
                        msg = 570360216;
                        break;
                    case 26:
                        msg = 570360183;
                        break;
                    case 27:
                        msg = 570360184;
                        break;
                    case 28:
                        msg = 570360136;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (getSelectedItem()) {
                    case 0:
                        msg = 570360189;
                        break;
                    case 1:
                        msg = 570360190;
                        break;
                    case 2:
                        msg = 570360191;
                        break;
                    case 3:
                        msg = 570360192;
                        break;
                    case 4:
                        msg = 570360193;
                        break;
                    case 5:
                        msg = 570360194;
                        break;
                    case 13:
                        msg = 570360188;
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (getSelectedItem()) {
                    case 6:
                        msg = 570360195;
                        break;
                    case 7:
                        msg = 570360196;
                        break;
                    case 8:
                        msg = 570360197;
                        break;
                    case 13:
                        msg = 570360188;
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (getSelectedItem()) {
                    case 14:
                        msg = 570360172;
                        break;
                    case 15:
                        msg = 570360174;
                        break;
                    case 16:
                        msg = 570360177;
                        break;
                    case 17:
                        msg = 570360175;
                        break;
                    case 18:
                        msg = 570360178;
                        break;
                    case 19:
                        msg = 570360144;
                        break;
                    case 20:
                        msg = 570360143;
                        break;
                    case 21:
                        msg = 570360214;
                        value = target.getValue();
                        break;
                    case 24:
                        msg = 570360173;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (getSelectedItem() == 17) {
                    msg = 570360176;
                }
                if (getSelectedItem() == 25) {
                    msg = 570360330;
                }
                break;
            case 18:
                if (getSelectedItem() == 22) {
                    msg = 570360208;
                    value = getTarget().offer;
                }
                if (getSelectedItem() == 23) {
                    msg = 570360209;
                    value = getTarget().offer;
                }
                break;
            case 21:
                switch (getSelectedItem()) {
                    case 9:
                        msg = 570360148;
                        break;
                    case 10:
                        msg = 570360149;
                        break;
                    case 11:
                        msg = 570360150;
                        break;
                    case 12:
                        msg = 570360151;
                        break;
                    case 13:
                        msg = 570360188;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // `value` defaults to 0, so the template is filled with 0 when a case sets no value. The
        // hint goes to a dialog during a deferred refresh and to the HUD overlay otherwise.
        if (msg != 0) {
            StringBuffer stringBuffer = new StringBuffer();
            textBuffer.delete(0, textBuffer.length());
            String text = ResourceLoader.getString(msg);
            if (value != -1) {
                MathUtil.appendFormatted(value, stringBuffer, false);
                textBuffer.append(MathUtil.fillTemplate(text, stringBuffer.toString()));
            } else {
                textBuffer.append(text);
            }
            if (needsRefresh) {
                GameSession.showDialogDefault(true, 0, 0, textBuffer.toString(), 4);
            } else {
                HudOverlay.show(0, 0, textBuffer.toString(), 4);
            }
        }
    }

    /**
     * Opening with a target saves the camera and aims it so the target sits at the horizontal
     * centre and 32 pixels above the vertical centre. For example, on a 240×320 screen a target at
     * (500, 400) gives a camera target of (380, 272). Without a target the panel opens on the
     * money tab.
     */
    public static void activate() {
        active = true;
        PlayerMover.focusCity = null;
        if (target != null) {
            pendingActivate = true;
            if (active) {
                GameSession.savedCameraX = Camera.getX();
                GameSession.savedCameraY = Camera.getY();
                GameSession.targetCameraX = target.x - (Main.screenWidth >> 1);
                GameSession.targetCameraY = target.y - ((Main.screenHeight >> 1) - 32);
            }
            open(3);
        } else {
            target = null;
            open(0);
        }
    }

    /**
     * Closes the panel and clears the cursor and target. Outside the early game, or in any
     * tutorial stage other than 6 and 0, it returns to mode 1. It then refocuses on the selected
     * city, else the mover's focus city, else city 0, except in session phase 1.
     */
    public static void deactivate() {
        if (HudOverlay.active) {
            GameSession.setDialogVisible(false);
        }
        itemIndex = -1;
        selection = -1;
        active = false;
        listMode = false;
        target = null;
        if (!CityManager.isEarlyGame() || TutorialFlow.stage != 6 && TutorialFlow.stage != 0) {
            switchMode(1);
        }
        City city = GameSession.getSelected();
        if (city == null) {
            city = PlayerMover.focusCity;
        }
        if (city == null) {
            city = CityManager.getCity(0);
        }
        if (GameSession.phase != 1) {
            GameSession.focusOn(city);
            GameSession.selectFocusedCity();
        }
    }

    /**
     * `activate` sets `active` again and `deactivate` clears it, so the assignment here is
     * overridden either way.
     */
    public static void setActive(boolean value) {
        Game.active = value;
        pendingActivate = false;
        if (value) {
            activate();
        } else {
            deactivate();
        }
    }

    /**
     * Draws the cost number indented past the icon, then the workers icon in its affordable or
     * unaffordable frame; the method always returns true.
     */
    public static boolean drawWorkersCost(int row, int value, boolean enabled) {
        drawLineAt(row, Integer.toString(value), false);
        drawIconAt(row, workersIcon, enabled);
        return true;
    }

    /**
     * Writes one of two fixed texts depending on `enabled`, then the HP icon; the second parameter
     * is not read.
     */
    public static void drawCostHp(int row, int unused, boolean enabled){
        String text;
        if (enabled) {
            text = ResourceLoader.getString(570360170);
        } else {
            text = ResourceLoader.getString(570360171);
        }
        drawLine(row, text);
        drawIconAt(row, hpIcon, enabled);
    }
    public static void drawCostMp(int row, int unused, boolean enabled){
        String text;
        if (enabled) {
            text = ResourceLoader.getString(570360170);
        } else {
            text = ResourceLoader.getString(570360171);
        }
        drawLine(row, text);
        drawIconAt(row, mpIcon, enabled);
    }

    public static boolean drawMaterialsCost(int row, int value, boolean enabled) {
        MathUtil.appendNumber(value, textBuffer);
        drawLine(row, textBuffer.toString());
        drawIconAt(row, materialsIcon, enabled);
        return true;
    }

    /**
     * Affordability for money is checked here against current money, not passed in by the caller.
     */
    public static boolean drawMoneyCost(int row, int value) {
        drawLine(row, formatCost(value));
        drawIconAt(row, moneyIcon, CityManager.money >= value);
        return true;
    }

    /**
     * Frame 2 marks unaffordable and frame 1 affordable; the icon is drawn at the row's left edge.
     * It returns false only for a null icon.
     */
    public static boolean drawIconAt(int row, SpriteAnimator icon, boolean enabled) {
        if (icon == null) {
            return false;
        }
        icon.seek(2);
        if (enabled) {
            icon.seek(1);
        }
        int[] pos = new int[2];
        computeRowPos(row, pos);
        icon.drawAt(pos[0], pos[1]);
        return true;
    }

    /**
     * Row 1 is at `labelBaseY` + 3 and each later row is one font height lower. With `labelBaseY`
     * 219 and a 14-pixel font, row 3 is at y 250. The x is always 1, and the method always returns
     * true.
     */
    public static boolean computeRowPos(int row, int[] pos) {
        pos[0] = 1;
        pos[1] = labelBaseY + 3 + (row - 1) * font.getHeight();
        return true;
    }

    public static void drawLine(int row, String text) {
        drawLineAt(row, text, false);
    }

    /**
     * Only `Graphics.RIGHT` right-aligns, with no vertical anchor bit set; any other value falls
     * back to the indented left layout.
     */
    public static void drawLineAligned(int row, String text, int align) {
        if (align == Graphics.RIGHT) {
            int[] pos = new int[2];
            computeRowPos(row, pos);
            font.drawStringAnchored(text, Main.screenWidth - pos[0],
                    pos[1], Graphics.RIGHT);
        } else {
            drawLineAt(row, text, false);
        }
    }

    public static void drawLineAt(int row, String text, boolean flushLeft) {
        int[] pos = new int[2];
        computeRowPos(row, pos);
        if (!flushLeft) {
            pos[0] += iconWidth + 3;
        }
        font.drawString(text, pos[0], pos[1]);
    }

    /**
     * Id 99 is a special header with a fixed string; other ids go through `GoalTracker.goalLabel`.
     */
    public static void drawHeader(int id) {
        if (id == 99) {
            drawHeaderText(570360276);
            return;
        }
        drawTitleLine(GoalTracker.goalLabel(id, false));
    }

    public static void drawHeaderText(int id) {
        drawTitleLine(ResourceLoader.getString(id));
    }

    /**
     * Row 1, right-aligned 1 pixel from the screen edge.
     */
    public static void drawTitleLine(String text) {
        int[] pos = new int[2];
        computeRowPos(1, pos);
        font.drawStringAnchored(text, Main.screenWidth - pos[0], pos[1], Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawValueLine(int row, int label, int value) {
        drawValueRow(row, label, value, false);
    }

    /**
     * `withDollar` formats the number directly through `formatNumber(value, true)`; otherwise the
     * number goes through the `formatCost` template.
     */
    public static void drawValueRow(int row, int label, int value, boolean withDollar) {
        int[] pos = new int[2];
        computeRowPos(row, pos);
        String text = ResourceLoader.getString(label);
        if (withDollar) {
            text = new StringBuffer().append(text).append(MathUtil.formatNumber(value, true)).toString();
        } else {
            text = new StringBuffer().append(text).append(formatCost(value)).toString();
        }
        font.drawStringAnchored(text, Main.screenWidth - 1, pos[1], Graphics.TOP | Graphics.RIGHT);
    }

    public static String formatCost(int value) {
        return formatWithBuffer(ResourceLoader.getString(570360212), value);
    }

    /**
     * Result depends on the shared `textBuffer`, so it must be used before another helper writes
     * to the buffer.
     */
    public static String formatWithBuffer(String template, int value) {
        MathUtil.appendNumber(value, textBuffer);
        return MathUtil.fillTemplate(template, textBuffer.toString());
    }

    /**
     * Carries out an enabled item, then calls `drawSelection` to refresh the hint. After any
     * branch that closed the panel, that call returns at once because `active` is false. Building
     * branches use `city` without a null check, so they rely on `layoutItems` adding them only
     * when a target exists.
     */
    public static void handleAction(int id) {
        City city = getTarget();
        int kind = 0;
        int hintId = 0;
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:{
                if (city == null) {
                    break;
                }
                // Items 0 to 5 become building kinds 1 to 6. In tutorial stage 3 of the early game
                // the panel stays open after building.
                id = (id - 0) + 1;
                city.tryBuild(id);
                switchMode(16);
                if(CityManager.isEarlyGame()&&(TutorialFlow.stage==3)){

                }else{
                    deactivate();
                }
                break;
            }
            case 6:
            case 7:
            case 8: {
                if (id == 6) {
                    kind = 8;
                } else if (id == 7) {
                    kind = 19;
                } else {
                    kind = 20;
                }
                city.tryBuild(kind);
                switchMode(16);
                deactivate();
                break;
            }

            case 9:
            case 10:
            case 11:
            case 12: {
                city.tryBuild(23 + (id - 9));
                switchMode(16);
                deactivate();
                break;
            }
            case 13:
                switchMode(9);
                itemIndex = 0;
                break;
            case 14:
                // Selling does nothing in tutorial stages 9 and 10.
                if(TutorialFlow.stage == 9||TutorialFlow.stage == 10){

                }else{
                    HudOverlay.show(getTarget().getMode() == 1 ? 570360204 : 570360206, 0, null, 0x02);
                    getTarget().putUpForSale();
                    deactivate();
                }
                break;
            // Each job start switches the panel to the target's busy view through
            // `onTargetSelected`, then closes the panel.
            case 15:{
                city.beginUpgrade();
                onTargetSelected(city);
                setActive(false);
                break;
            }
            case 16:
                city.beginRepair();
                onTargetSelected(city);
                setActive(false);
                break;
            case 17:
                city.beginDemolish(false);
                onTargetSelected(city);
                setActive(false);
                break;

            case 18:
                city.beginProtect();
                onTargetSelected(city);
                setActive(false);
                break;
            case 19:
                city.beginLandscape();
                onTargetSelected(city);
                setActive(false);
                break;
            case 20:
                city.beginRedecorate();
                onTargetSelected(city);
                setActive(false);
                break;

            // The confirmation text depends on the mode the target has after buying; the panel
            // stays open on the refreshed target view.
            case 21:
                city.buy();
                switch (target.getMode()) {
                    case 0:
                        HudOverlay.show(570360218, 0, null, 0x02);
                        break;
                    case 1:
                        HudOverlay.show(570360219, 0, null, 0x02);
                        break;
                    default:
                        break;
                }
                onTargetSelected(city);
                break;

            case 22: {
                if (city == null) {
                    return;
                }
                city.acceptOffer();
                onTargetSelected(city);
                HudOverlay.show(570360210, 0, null, 0x02);
                deactivate();
                break;
            }
            case 23: {
                HudOverlay.show(570360211, 0, null, 0x02);
                getTarget().putUpForSale();
                itemIndex = 0;
                onTargetSelected(city);
                break;
            }
            case 24: {
                getTarget().reset();
                if (target.getMode() == 0) {
                    HudOverlay.show(570360207, 0, null, 0x02);
                } else {
                    HudOverlay.show(570360205, 0, null, 0x02);
                }
                itemIndex = 0;
                break;
            }
            // Charges 75000, marks the actor invested and sets `fastWork`; the rebuild is deferred
            // to `tick`.
            case 25: {
                CityManager.trySpendMoney(75000);
                city.self().invest();
                CityManager.fastWork = true;
                onTargetSelected(city);
                needsRefresh = true;
                break;
            }
            case 26:
                switchMode(10);
                itemIndex = 0;
                break;
            // Items 26, 27 and 28 open the submenus of modes 10, 12 and 21 with the first item
            // highlighted.
            case 27:
                switchMode(12);
                itemIndex = 0;
                break;
            case 28:
                switchMode(21);
                itemIndex = 0;
                break;
            case 29:
            case 30:
            case 31: {
                // Hiring is ignored while workers are on the way or the cursor is in the tab row.
                // Reopening tab 1 afterwards shows the waiting mode 6, because a delivery is now
                // under way.
                if (CityManager.workersOnTheWay) {
                    break;
                } else if (listMode) {
                    break;
                }
                GameSession.hireWorkers(id - 29);
                // The hint text depends on whether the chosen option hires more than one worker.
                if (CityManager.WORKER_COUNTS[CityManager.workersOption] > 1) {
                    hintId = 570360202;
                } else {
                    hintId = 570360201;
                }
                HudOverlay.show(hintId, 0, null, 0x02);
                itemIndex = -1;
                open(1);
                break;
            }
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                if (listMode) {
                    break;
                } else if (CityManager.materialsOnTheWay) {
                    break;
                }
                GameSession.orderMaterials(id - 32);
                hintId = 570360200;
                HudOverlay.show(570360200, 0, null, 0x02);
                itemIndex = -1;
                open(2);
                break;
            }
            case 39: {
                GameSession.queueGoalList(GameSession.commandQueue, false);
                break;
            }
            case 40: {
                deactivate();
                break;

            }
            default: {
                break;
            }
        }
        drawSelection();
    }

    /**
     * Explains why a disabled item cannot run by showing the failing check's message. In the early
     * game with the HUD overlay showing, it only dismisses the overlay. `hintId` stays 0, so the
     * overlay call at the end never runs.
     */
    public static void handleItemUse(int item) {
        City city;
        Actor actor;
        int msg = 0;
        int hintId = 0;
        if (CityManager.isEarlyGame() && HudOverlay.active == true) {
            HudOverlay.setActive(false);
        } else {
            switch (item) {
                case 29:
                case 30:
                case 31: {

                    int id = CityManager.checkCanHireWorkers(item - 29);
                    if (id != 0) {
                        GameSession.showMessage(id);
                    }
                    return;
                }
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37: {
                    int id = CityManager.checkCanBuyMaterials(item - 32);
                    if (id != 0) {
                        GameSession.showMessage(id);
                    }
                    return;
                }
                default: {
                    city = getTarget();
                    actor = getTargetData();
                    if (city == null) {
                        return;
                    } else if (actor == null) {
                        return;
                    }
                    boolean owned = actor.getMode() == 1;
                    boolean moving = actor.needsRepair();
                    actor.isLevelHigh();
                    boolean forSale = city.isForSale();
                    // For buildings the player does not own, only the buy item explains itself:
                    // the buy check's message if the building is for sale, otherwise message 16.
                    if (!owned) {
                        if (item == 21) {
                            if (forSale) {
                                msg = city.checkBuy();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                            } else {
                                GameSession.showMessage(16);
                            }
                        }
                        return;
                    } else {
                        // An owned building that is for sale reports message 18 for every item.
                        // One that needs repair reports message 17 for everything except repair
                        // (16) and demolish (17).
                        if (forSale) {
                            GameSession.showMessage(18);
                            return;
                        } else if (moving) {
                            if (item == 16 || item == 17) {
                            } else {
                                GameSession.showMessage(17);
                                return;
                            }
                        }
                        switch (item) {

                            // Item 0 also increments `housesRepaired` before falling through to
                            // the build check shared by items 0 to 5.
                            case 0: {
                                CityManager.housesRepaired++;
                            }
                            // no break
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                // Item ids 0 to 5 become building kinds 1 to 6, the same mapping
                                // `handleAction` uses.
                                if (city != null) {
                                    item -= 0;
                                    item += 1;
                                    msg = city.checkBuild(item);
                                    if (msg != 0) {
                                        GameSession.showMessage(msg);
                                    }
                                }
                                break;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                int kind;
                                if (item == 6) {
                                    kind = 8;
                                } else if (item == 7) {
                                    kind = 19;
                                } else {
                                    kind = 20;
                                }
                                msg = city.checkBuild(kind);
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 9:
                            case 10:
                            case 11:
                            case 12: {
                                item -= 9;
                                item += 23;
                                msg = city.checkBuild(item);
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 15: {
                                msg = city.checkUpgrade();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 16: {
                                // In the early game the repair check's message is not shown.
                                if (!CityManager.isEarlyGame()) {
                                    msg = city.checkRepair();
                                    if (msg != 0) {
                                        GameSession.showMessage(msg);
                                    }
                                }
                                break;
                            }
                            case 17: {
                                msg = city.checkDemolish();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 18: {
                                msg = city.checkProtect();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 19: {
                                msg = city.checkLandscape();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 20: {
                                msg = city.checkRedecorate();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 21: {
                                msg = city.checkBuy();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }

                            case 25: {
                                GameSession.showMessage(1);
                                break;
                            }
                            default:
                                break;
                        }
                        if (hintId != 0) {
                            HudOverlay.show(hintId, 0, null, 0x03);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Always returns true after changing mode, which also rebuilds the item row.
     */
    public static boolean switchMode(int modeIndex) {
        setMode(modeIndex);
        return true;
    }

    /**
     * Picks the target view from the actor's category. Any busy building goes to mode 16; state 7
     * goes to the offer view (mode 18), and state 8 in category 1 goes to mode 19, which
     * `layoutItems` leaves without items. Otherwise category 0 uses mode 9, category 1 mode 13,
     * category 2 mode 15 and category 4 mode 26. Other categories keep the current mode. The
     * method then highlights the first item and always returns false, except for a null city.
     */
    public static boolean onTargetSelected(City city) {
        if (city == null) {
            return false;
        }
        Actor actor = city.self();
        switch (actor.getCategory()) {
            default: {
                break;
            }
            case 0: {
                if (city.isBusy()) {
                    switchMode(16);
                } else {
                    if (city.getState() == 7) {
                        switchMode(18);
                    } else {
                        switchMode(9);
                    }
                }
                break;
            }
            case 1: {
                if (city.isBusy()) {
                    switchMode(16);
                } else {
                    if (city.getState() == 7) {
                        switchMode(18);
                    } else if (city.getState() == 8) {
                        switchMode(19);
                    } else {
                        switchMode(13);
                    }

                }
                break;
            }
            case 2: {
                if (city.isBusy()) {
                    switchMode(16);
                } else {
                    switchMode(15);
                }
                break;
            }
            case 4: {
                if (city.isBusy()) {
                    switchMode(16);
                } else {
                    switchMode(26);
                }
                break;
            }
        }
        selectFirst();
        return false;
    }

    /**
     * Hard mode locks nothing. Otherwise an item is locked until `currentLevel` reaches its
     * threshold: item 4 is locked at level 20 and unlocked at 21. Item ids without a threshold,
     * such as 0 and 13, are never locked.
     */
    public static boolean isLocked(int item) {
        if (GameSession.hardMode) {
            return false;
        } else {
            // level required before the item becomes available
            int threshold;
            switch (item) {
                case 1:
                    threshold = 4;
                    break;
                case 2:
                    threshold = 7;
                    break;
                case 3:
                    threshold = 12;
                    break;
                case 4:
                    threshold = 21;
                    break;
                case 5:
                    threshold = 31;
                    break;
                case 6:
                    threshold = 9;
                    break;
                case 7:
                    threshold = 11;
                    break;
                case 8:
                    threshold = 16;
                    break;
                case 9:
                    threshold = 6;
                    break;
                case 10:
                    threshold = 15;
                    break;
                case 11:
                    threshold = 29;
                    break;
                case 12:
                    threshold = 33;
                    break;
                default:
                    return false;
            }
            return CityManager.currentLevel < threshold;
        }
    }

}
