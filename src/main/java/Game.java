public class Game {
    public static int selection;
    public static int lastSelection;
    public static int itemIndex;
    public static StringBuffer textBuffer = new StringBuffer();
    public static boolean pendingActivate;
    public static boolean active;
    public static boolean listMode;
    public static BitmapFont font;
    public static City target;
    public static int mode;
    public static SpriteAnimator[] itemSprites;
    public static int[] itemIds;
    public static int itemCount;
    public static int[] itemTypes;
    public static int topMargin;
    public static int footerHeight;
    public static int bottomY;
    public static int screenCenterX;
    public static SpriteAnimator[] labelSprites;
    public static int labelBaseY;
    public static int[] labelX;
    public static SpriteAnimator[] labelBgSprites;
    public static SpriteAnimator goldIcon;
    public static SpriteAnimator levelIcon;
    public static SpriteAnimator priceIcon;
    public static SpriteAnimator hpIcon;
    public static SpriteAnimator mpIcon;
    public static int iconWidth;
    public static SpriteAnimator cursor;
    public static SpriteAnimator selectionCursor;
    public static int scrollOffset;
    public static boolean initialized;
    public static Object[] windows;
    public static boolean needsRefresh;
    public static int lastMenuId = 0;
    public static int[] savedPos = new int[2];


    public static void init() {
        screenCenterX = Main.halfWidth;
        font = GameController.font;
        itemIndex = -1;
        selection = 0;
        lastSelection = 0;
        target = null;
        itemIds = new int[7];
        itemTypes = new int[7];
        itemCount = 0;
        int zero = 0;
        labelSprites = new SpriteAnimator[4];
        windows = new Object[4];
        labelBgSprites = new SpriteAnimator[4];
        labelSprites[0] = new SpriteAnimator(18, zero);
        labelSprites[0].playCurrent(0);
        labelBgSprites[0] = new SpriteAnimator(18, zero);
        labelBgSprites[0].playCurrent(1);
        labelSprites[1] = new SpriteAnimator(18, zero);
        labelSprites[1].playCurrent(2);
        labelBgSprites[1] = new SpriteAnimator(18, zero);
        labelBgSprites[1].playCurrent(3);
        labelSprites[2] = new SpriteAnimator(18, zero);
        labelSprites[2].playCurrent(4);
        labelBgSprites[2] = new SpriteAnimator(18, zero);
        labelBgSprites[2].playCurrent(5);
        labelSprites[3] = new SpriteAnimator(18, zero);
        labelBgSprites[3] = new SpriteAnimator(18, zero);
        labelBgSprites[3].playCurrent(7);
        itemSprites = new SpriteAnimator[41];
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i] = new SpriteAnimator(17, zero);
            itemSprites[i].playCurrent(22);
        }
        SpriteAnimator spriteAnimator = itemSprites[0];
        spriteAnimator.measure();
        topMargin = SpriteAnimator.bounds[1];
        footerHeight = SpriteAnimator.bounds[3];
        bottomY = Main.screenHeight - 2 - footerHeight;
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
        goldIcon = new SpriteAnimator(20, zero);
        goldIcon.playCurrent(7);
        priceIcon = new SpriteAnimator(20, zero);
        priceIcon.playCurrent(8);
        levelIcon = new SpriteAnimator(20, zero);
        levelIcon.playCurrent(9);
        hpIcon = new SpriteAnimator(20, zero);
        hpIcon.playCurrent(10);
        mpIcon = new SpriteAnimator(20, zero);
        mpIcon.playCurrent(11);
        spriteAnimator = mpIcon;
        spriteAnimator.measure();
        iconWidth = SpriteAnimator.bounds[4] + 1;
        selectionCursor = new SpriteAnimator(18, zero);
        selectionCursor.playCurrent(14);
        spriteAnimator = selectionCursor;
        spriteAnimator.measure();
        int cursorX = Main.halfWidth - SpriteAnimator.bounds[4] / 2;
        int[] pos = new int[2];
        computeRowPos(4, pos);
        selectionCursor.setPosition(cursorX, pos[1]);
        cursor = new SpriteAnimator(18, zero);
        cursor.playCurrent(8);
        cursor.setPosition(cursorX, pos[1]);
        int x = 0;
        labelX = new int[labelSprites.length];
        for (int i = 0; i < labelSprites.length; i++) {
            if (i > 0) {
                labelSprites[i - 1].measure();
                x += SpriteAnimator.bounds[4] + 0;
            }
            labelSprites[i].setPosition(x, labelBaseY);
            spriteAnimator = labelSprites[i];
            spriteAnimator.measure();
            labelX[i] = SpriteAnimator.bounds[2] - 5;
        }
        initialized = true;
    }

    public static void onResize() {
        screenCenterX = Main.halfWidth;
        bottomY = Main.screenHeight - 2 - footerHeight;
        labelBaseY = bottomY + topMargin - 3 * font.getHeight() - 3;
    }

    public static void setMode(int mode) {
        Game.mode = mode;
        layoutItems();
    }

    public static void release() {
        target = null;
        font = null;
        goldIcon = null;
        levelIcon = null;
        priceIcon = null;
        hpIcon = null;
        mpIcon = null;
        cursor = null;
        selectionCursor = null;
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

    public static boolean handleInput() {
        if (!active) {
            return false;
        }
        if (KeyInput.isPressed(1024)) {
            return false;
        }
        int sel = Game.selection;
        if(active){
            if (KeyInput.isPressed(64)) {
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
            if (KeyInput.isPressed(32)) {
                if(active){
                    if (listMode) {
                        lastSelection = Game.selection;
                        if (sel < 2){
                            sel++;
                        }
                        if(sel==0){
                            GameSession.setDialogVisible(false);
                        }else if(sel==3&&target!=null&&target.getMode()==0){
                            GameSession.setDialogVisible(false);
                        }
                        openPanel(sel);
                    }else{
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
                if (KeyInput.isPressed(256)) {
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
                if (KeyInput.isPressed(128)) {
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
                    if (KeyInput.isPressed(16)) {
                        if (listMode) {
                            switch (Game.selection) {
                                case 0: {
                                    switchMode(1);
                                    selectFirst();
                                    break;
                                }
                                case 1: {
                                    if (CityManager.isInCrisis()) {
                                        switchMode(6);
                                    } else {
                                        switchMode(2);
                                        selectFirst();
                                    }
                                    break;
                                }
                                case 2:
                                    if (CityManager.isInRecession()) {
                                        switchMode(7);
                                    } else {
                                        switchMode(3);
                                        selectFirst();
                                    }
                                    break;
                            }
                            Game.target = null;
                            return true;
                        }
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
            if (KeyInput.isPressed(512)) {
                deactivate();
                return true;
            }
        }
        return false;
    }

    public static void paint() {
        if (active) {
            layoutLabels();
        } else {
            layoutLabels();
        }
        drawDetail();
        int[] pos = new int[2];
        switch (mode) {
            case 6: {
                computeRowPos(3, pos);
                String text;
                if (CityManager.lastSpend == 0) {
                    text = ResourceLoader.getString(570360201);
                } else {
                    text = ResourceLoader.getString(570360202);
                }
                font.drawStringAnchored(text, Main.halfWidth, pos[1], 17);
                drawGauge(14, CityManager.pendingFlag, CityManager.spareCounter);
                break;
            }
            case 7: {
                computeRowPos(3, pos);
                font.drawStringAnchored(ResourceLoader.getString(570360200),
                        Main.halfWidth, pos[1], 17);
                drawGauge(13, CityManager.tickCounter, CityManager.unusedCounter);
                break;
            }
            default: {
                if (itemIds != null) {
                    for (int i = 0; i < itemCount; i++) {
                        int id = itemIds[i];
                        itemSprites[id].draw();
                        if (itemTypes[i] == 2) {
                            SpriteAnimator imgCursor = itemSprites[38];
                            int spX = itemSprites[id].positionX;
                            int spY = itemSprites[id].positionY;
                            imgCursor.drawAt(spX, spY);
                        }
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
                            imgSheet.drawAt(x + strWidth - imgWidth, y);
                            idx = 2;
                            imgSheet.seek(idx);
                            imgSheet.drawAt(x + strWidth, y);
                            font.drawStringAnchored(str, x, y, 6);
                        }
                    }
                }
                break;
            }
        }
    }

    public static void drawGold(int y) {
        labelSprites[0].drawAt(0, y);
        int x = labelBaseY - 3;
        int anchor = 40;
        String gold = MathUtil.formatNumber(CityManager.gold, false);
        font.drawStringAnchored(gold, labelX[0], x + y, anchor);
    }

    public static void drawFood(int y) {
        labelSprites[2].drawAt(0, y);
        int x = labelBaseY - 3;
        int anchor = 40;
        MathUtil.appendNumber(CityManager.food, textBuffer);
        String food = MathUtil.formatNumber(CityManager.food, false);
        font.drawStringAnchored(food, labelX[2], x + y, anchor);
    }

    public static void drawCapacity(int y) {
        labelSprites[1].drawAt(0, y);
        int x = labelBaseY - 3;
        int anchor = 40;
        String capacity = new StringBuffer()
                .append(CityManager.getCapacity()).append("(")
                .append(CityManager.getFreeCapacity()).append(")").toString();
        font.drawStringAnchored(capacity, labelX[1], x + y, anchor);
    }

    public static void layoutLabels() {
        int x = 0;
        int y = 0;
        int labelY = Game.labelBaseY;
        switch (mode) {
            case 1: {
                drawCapacity(selection == 1 ? 0 : 3);
                drawFood(selection == 2 ? 0 : 3);
                labelBgSprites[0].drawAt(x, labelY);
                drawGold(0);
                break;
            }
            case 2:
            case 6: {
                drawGold(selection == 0 ? 0 : 3);
                drawFood(selection == 2 ? 0 : 3);
                labelBgSprites[1].drawAt(x, labelY);
                drawCapacity(0);
                break;
            }
            case 3:
            case 7: {
                drawGold(selection == 0 ? 0 : 3);
                drawCapacity(selection == 1 ? 0 : 3);
                labelBgSprites[2].drawAt(x, labelY);
                drawFood(0);
                break;
            }
            default: {
                drawGold(selection == 0 ? 0 : 3);
                drawCapacity(selection == 1 ? 0 : 3);
                drawFood(selection == 2 ? 0 : 3);
                labelBgSprites[3].drawAt(x, labelY);
                break;
            }
        }
    }

    public static void drawStatsHeader() {
        drawTitleLine(formatWithBuffer(ResourceLoader.getString(570360158), CityManager.getGold()));
        drawLineAligned(2, formatWithBuffer(ResourceLoader.getString(570360156), CityManager.sumIncome()), 8);
        drawLineAligned(3, formatWithBuffer(ResourceLoader.getString(570360157), CityManager.sumActivity()), 8);
    }

    public static void drawAttackInfo() {
        String label = ResourceLoader.getString(570360161);
        String text;
        if (itemIndex >= 0) {
            drawGoldCost(2, CityManager.scaledPrice(itemIndex));
            text = MathUtil.fillTemplate(ResourceLoader.getString(itemIndex == 0 ? 570360163 : 570360164),
                    Integer.toString(CityManager.SLOT_SIZES[itemIndex]));
        } else {
            if(CityManager.getFreeCapacity() == 1){
                label = ResourceLoader.getString(570360162);
            }
            text = formatWithBuffer(
                    formatWithBuffer(label, CityManager.getCapacity()),
                    CityManager.getFreeCapacity());
        }
        drawTitleLine(text);
    }

    public static void drawSpeedInfo() {
        String text;
        if (itemIndex >= 0) {
            String label = ResourceLoader.getString(570360165);
            drawGoldCost(2, CityManager.getThreshold(itemIndex));
            text = MathUtil.fillTemplate(label, MathUtil.formatNumber(CityManager.FOOD_PRICES[itemIndex], false));
        } else {
            text = MathUtil.fillTemplate(ResourceLoader.getString(570360160),
                    MathUtil.formatNumber(CityManager.getFood(), false));
        }
        drawTitleLine(text);
    }

    public static void drawFormattedText(int x, int y, int id, int value) {
        MathUtil.appendNumber(value, textBuffer);
        String text = MathUtil.fillTemplate(ResourceLoader.getString(id), textBuffer.toString());
        font.drawString(text, x, y);
    }

    public static void drawRequirements(int id) {
        int[] frames = Actor.getFrames(target.getActionId());
        int reqA = 0;
        int reqB = 0;
        byte level = target.level;
        switch (id) {
            case 15:
                reqA = frames[13 + (level * 3)];
                reqB = frames[15 + (level * 3)];
                break;
            case 16:
                reqA = frames[28];
                reqB = frames[30];
                break;
            case 19:
                reqA = frames[40];
                reqB = frames[42];
                break;
            default:
                break;
        }
        boolean failA = false;
        boolean failB = false;
        if (CityManager.getFreeCapacity() < reqA) {
            failA = true;
        }
        if (CityManager.getFood() < reqB) {
            failB = true;
        }
        drawLevelValue(2, reqA, !failA);
        drawPriceValue(3, reqB, !failB);
    }

    public static void drawTitle() {
        if (getTarget() == null) {
            return;
        }
        drawHeader(99);
        drawValueLine(2, 570360326, getTargetData().getTemp());
    }

    public static void drawItemDetail() {
        City city = getTarget();
        if (city == null) {
            return;
        }
        int flagA = city.getMode() == 1 ? 1 : 0;
        boolean done = city.isDirty();
        boolean failB = false;
        boolean failC = false;
        int[] costs = new int[3];
        boolean retry = false;
        int foodNeeded = 0;
        if(CityManager.getFood() < foodNeeded){
            failB = true;
        }
        drawHeader(city.getActionId());
        if (getSelectedItem() == -1) {
            drawValueLine(2, 570360316, city.computeRevenue());
            drawValueLine(3, 570360317, city.getTemp());
            return;
        }
        switch (itemIds[itemIndex]) {
            case 14: {
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getTemp());
                break;
            }
            case 15: {
                if(target.level < 3){
                    drawRequirements(15);
                    drawValueLine(2, 570360322, city.getStatNext(0));
                    drawValueRow(3, 570360323, city.getStatNextZero(), true);
                }else{
                    drawValueLine(2, 570360316, city.computeRevenue());
                    drawValueRow(3, 570360317, city.getTemp(), true);
                }
                break;
            }
            case 16: {
                drawRequirements(16);
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getTemp());
                break;
            }
            case 17: {
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getTemp());
                city.loadBuildCost(costs);
                failC = CityManager.getFreeCapacity() < costs[0];
                drawLevelValue(2, costs[0], !failC);
                break;
            }
            case 18: {
                int i = 0;
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueRow(3, 570360317, city.getTemp(), true);
                retry = city.loadUpgradeCost(costs);
                failC = CityManager.getFreeCapacity() < costs[i];
                if(flagA != 0 && !done){
                    drawLevelValue(2, costs[i], !failC);
                    drawCostHp(3, 0, retry);
                }
                break;
            }
            case 19: {
                int levelIndex = 5;
                if (city.isVisible()) {
                    levelIndex = 0;
                }
                drawValueLine(2, 570360318, city.getStatAt(levelIndex));
                drawValueRow(3, 570360319, city.getTempAt(levelIndex), true);
                drawRequirements(19);
                break;
            }
            case 20: {
                retry = false;
                int levelIndex = 5;
                if (city.hasFx()) {
                    levelIndex = 0;
                }
                drawValueLine(2, 570360320, city.getStatAt(levelIndex));
                drawValueRow(3, 570360321, city.getTempAt(levelIndex), true);
                retry = city.loadRepairCost(costs);
                failC = CityManager.getFreeCapacity() < costs[0];
                if(flagA != 0 ){
                    drawLevelValue(2, costs[0], !failC);
                    drawCostMp(3, 0, retry);
                }
                break;
            }
            case 21: {
                int[] xy = new int[2];
                computeRowPos(1, xy);
                if(city.getState() == 3){
                    drawFormattedText(xy[0], xy[1], 570360220, target.getTemp());
                }else if(city.getState() == 0){
                    drawFormattedText(xy[0], xy[1], 570360215, target.getTemp());
                }
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getTemp());
                break;
            }
            case 24: {
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getTemp());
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

    public static void drawBuildingInfo(int id) {
        City city = getTarget();
        if (city == null) {
            return;
        }
        drawHeader(id);
        boolean failb;
        boolean failC;
        int[] frames = new int[3];
        city.loadCostFor(id, frames);
        int costA = frames[0];
        int costB = frames[2];
        failb = false;
        if(CityManager.getFood() < costB){
            failb = true;
        }
        failC = false;
        if (CityManager.getFreeCapacity() < costA) {
            failC = true;
        }

        drawValueRow(2, 570360316, FrameTable.costFor(city, id), true);
        drawValueRow(3, 570360317, FrameTable.valueFor(city, id), true);

        drawLevelValue(2, costA, !failC);
        drawPriceValue(3, costB, !failb);
    }

    public static boolean drawLockedInfo(int id) {
        City city = getTarget();
        int[] frames = Actor.getFrames(id);
        if (frames == null) {
            return false;
        }
        drawTitleLine(ResourceLoader.getString(frames[0]));
        boolean failC;
        boolean failc;
        int[] costs = new int[3];
        if (!city.loadCostFor(id, costs)) {
            return false;
        }
        int costA = costs[0];
        int costb = costs[1];
        int costc = costs[2];
        failc = false;
        if (CityManager.getFood() < costc) {
            failc = true;
        }
        failC = false;
        if (CityManager.getFreeCapacity() < costA) {
            failC = true;
        }

        drawValueLine(2, 570360325, FrameTable.valueFor(city, id));
        drawLevelValue(2, costA, !failC);
        drawPriceValue(3, costc, !failc);
        return true;
    }

    public static boolean drawStatusInfo(int id) {
        City city = getTarget();
        int[] frames = Actor.getFrames(id);
        if (frames == null) {
            return false;
        }
        drawTitleLine(ResourceLoader.getString(frames[0]));
        boolean failA;
        boolean failB;
        int costA = frames[34];
        int costb = frames[36];
        failA = false;
        if (CityManager.getFreeCapacity() < costA) {
            failA = true;
        }
        if (CityManager.getFreeCapacity() < costA) {
            failA = true;
        }
        failB = false;
        if (CityManager.food < costb) {
            failB = true;
        }
        drawValueLine(2, 570360324, FrameTable.valueFor(city, id));
        drawLevelValue(2, costA, !failA);
        drawPriceValue(3, costb, !failB);
        return true;
    }

    public static void drawDetail() {
        City city = getTarget();
        Actor actor = getTargetData();
        int[] costs = new int[3];
        int[] pos = new int[2];
        switch (mode) {
            case 1: {
                drawStatsHeader();
                // the time to the next rent (CityManager.payIncome: every 15 seconds)
                int time = CityManager.eventTimer;
                if (CityManager.countCitiesInState(1) == 0) {
                    time = 15000;
                }
                drawGauge(12, time, 15000);
                break;
            }
            case 2:
                drawAttackInfo();
                break;
            case 3:
                drawSpeedInfo();
                break;
            case 9:
                drawTitle();
                break;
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
            case 15:
            case 26:
                if (city == null) {
                    return;
                }
                drawHeader(actor.getActionId());
                drawValueLine(2, mode == 15 ? 570360324 : 570360325, actor.getTemp());
                if (getSelectedItem() == 17) {
                    city.loadBuildCost(costs);
                    int costA = costs[0];
                    boolean failA = false;
                    if (CityManager.getFreeCapacity() < costA) {
                        failA = true;
                    }
                    drawLevelValue(2, costA, !failA);
                }
                if (getSelectedItem() == 25) {
                    drawGoldCost(3, 75000);
                }
                break;
            case 16: {
                if (city == null) {
                    return;
                }
                int actionId;
                if (city.getPower() == 3) {
                    actionId = city.getAction();
                } else {
                    actionId = city.getActionId();
                }
                drawHeader(actionId);
                drawGauge(city.getPower(), city.cycleLength, city.cycleMax);
                computeRowPos(1, pos);
                switch (city.getPower()) {
                    case 1:
                        font.drawString(ResourceLoader.getString(570360180), pos[0], pos[1]);
                        drawValueLine(2, 570360316, city.computeRevenue());
                        drawValueLine(3, 570360317, city.getTemp());
                        break;
                    case 2:
                        font.drawString(ResourceLoader.getString(570360182), pos[0], pos[1]);
                        drawValueLine(2, 570360322, city.getStatNext(0));
                        drawValueLine(3, 570360323, city.getStatNextZero());
                        break;
                    case 3: {
                        int cost = FrameTable.costFor(city, actionId);
                        int value = FrameTable.valueFor(city, actionId);
                        font.drawString(ResourceLoader.getString(570360198), pos[0], pos[1]);
                        if (actionId > 6) {
                            drawValueLine(2, 570360324, value);
                            break;
                        }
                        drawValueLine(2, 570360316, cost);
                        drawValueLine(3, 570360317, value);
                        break;
                    }
                    case 4:
                        font.drawString(ResourceLoader.getString(570360179), pos[0], pos[1]);
                        if (actor.getCategory() != 1) {
                            drawValueLine(2, 570360324, city.getTemp());
                            break;
                        }
                        drawValueLine(2, 570360316, city.computeRevenue());
                        drawValueLine(3, 570360317, city.getTemp());
                        break;
                    case 6:
                        font.drawString(ResourceLoader.getString(570360181), pos[0], pos[1]);
                        drawValueLine(2, 570360316, city.computeRevenue());
                        drawValueLine(3, 570360317, city.getTemp());
                        break;
                    case 7:
                        font.drawString(ResourceLoader.getString(570360144), pos[0], pos[1]);
                        drawValueLine(2, 570360318, city.getStatAt(5));
                        drawValueLine(3, 570360319, city.getTempAt(5));
                        break;
                    case 8:
                        drawValueLine(2, 570360320, city.getStatAt(5));
                        drawValueLine(3, 570360321, city.getTempAt(5));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 18: {
                computeRowPos(1, pos);
                drawFormattedText(pos[0], pos[1], 570360213, target.progress);
                drawHeader(actor.getActionId());
                drawValueLine(2, 570360316, city.computeRevenue());
                drawValueLine(3, 570360317, city.getTemp());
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

    public static void reset() {
        deactivate();
        target = null;
        clearItems();
    }

    public static void drawGauge(int kind, int value, int max) {
        cursor.draw();
        cursor.measure();
        // filled part of the bar, proportional to value / max
        int fill = MathUtil.interpolate(0, SpriteAnimator.bounds[4], value, max);
        int x = SpriteAnimator.bounds[2] - fill;
        int y = SpriteAnimator.bounds[1];
        int h = SpriteAnimator.bounds[5];
        Graphics2.setColor(0);
        Graphics2.fillRect(x + 1, y, fill, h);
        switch (kind) {
            case 1:
                selectionCursor.playCurrent(16);
                break;
            case 2:
                selectionCursor.playCurrent(15);
                break;
            case 3:
                selectionCursor.playCurrent(9);
                break;
            case 4:
                selectionCursor.playCurrent(10);
                break;
            case 6:
                selectionCursor.playCurrent(11);
                break;
            case 7:
                selectionCursor.playCurrent(15);
                break;
            case 8:
                selectionCursor.playCurrent(12);
                break;
            case 12:
                selectionCursor.playCurrent(14);
                break;
            case 13:
                selectionCursor.playCurrent(13);
                break;
            case 14:
                selectionCursor.playCurrent(17);
                break;
            default:
                break;
        }
        selectionCursor.draw();
    }

    public static void clearSlotFlag() {
        CityManager.inRecession = false;
        if (mode == 7) {
            switchMode(3);
        }
        needsRefresh = true;
    }

    public static void clearPotionFlag() {
        CityManager.inCrisis = false;
        if (mode == 6) {
            switchMode(2);
        }
        needsRefresh = true;
    }

    public static void open(int menu) {
        selection = menu;
        active = true;
        switch (selection) {
            case 0:
                switchMode(1);
                target = null;
                break;
            case 1:
                if (CityManager.isInCrisis()) {
                    switchMode(6);
                } else {
                    switchMode(2);
                }
                target = null;
                break;
            case 2:
                if (CityManager.isInRecession()) {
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

    public static void openPanel(int menuId) {
        lastMenuId = menuId;
        if (menuId < 0) {
            return;
        }
        if (menuId <= 2) {
            SpriteAnimator spriteAnimator = new SpriteAnimator(15, 0);
            spriteAnimator.playCurrent(7);
            spriteAnimator.measure();
            int x = SpriteAnimator.bounds[0];
            int y = SpriteAnimator.bounds[1];
            labelSprites[menuId].measure();
            PlayerMover.startMove(SpriteAnimator.bounds[0] + x, SpriteAnimator.bounds[3] + y);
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
        PlayerMover.effect = null;
    }

    public static void clearItems() {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = 0;
            itemTypes[i] = 0;
        }
        itemCount = 0;
    }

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

    public static void addItemFlag(int id, boolean flag) {
        addItem(id, flag ? 1 : 0);
    }

    public static void layoutItems() {
        clearItems();
        City city = getTarget();
        switch (mode) {
            case 1: {
                int[] frames = new int[2];
                savedPos[0] = frames[0];
                savedPos[1] = frames[1];
                computeRowPos(2, frames);
                addItemFlag(39, false);
                SpriteAnimator spriteAnimator = new SpriteAnimator(17, 0);
                spriteAnimator.playCurrent(40);
                spriteAnimator.seek(3);
                spriteAnimator.measure();
                itemSprites[39].setPosition(SpriteAnimator.bounds[0], frames[1]);
                return;
            }
            case 2:
                for (int j = 0; j < 3; j++) {
                    boolean flag;
                    if (CityManager.checkCanBuyCity(j) != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    addItemFlag(29 + j, flag);
                }
                break;
            case 3:
                for (int j = 0; j < 6; j++) {
                    boolean flag;
                    if (CityManager.checkCanBuyFood(j) != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (CityManager.currentLevel == 3 && j > 0) {
                        flag = true;
                    }
                    addItemFlag(32 + j, flag);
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
                int flagA = actor.getMode() == 1 ? 1 : 0;
                boolean full = city.isCasting();
                int flagB = city.getState() == 0 ? 1 : 0;
                int flagC = city.getState() == 1 ? 1 : 0;
                if (mode == 9) {
                    if (flagA == 0) {
                        addItemFlag(21, city.checkSell() != 0);
                        break;
                    }
                    boolean flag = false;
                    if (flagA == 0) {
                        flag = true;
                    }
                    if (flagB == 0) {
                        flag = true;
                    }
                    addItemFlag(26, flag);
                    if (CityManager.isEarlyGame()) {
                        flag = true;
                    }
                    addItemFlag(28, flag);
                    if (CityManager.isEarlyGame()) {
                        flag = true;
                    }
                    addItemFlag(27, flag);
                    if (flagA != 0 && full) {
                        addItemFlag(24, false);
                        break;
                    }
                    boolean flag3 = false;
                    if (flagA == 0) {
                        flag3 = true;
                    }
                    if (flagB == 0) {
                        flag3 = true;
                    }
                    if (CityManager.currentLevel == 1) {
                        flag3 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 3) {
                        flag3 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 14) {
                        flag3 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 17) {
                        flag3 = true;
                    }
                    addItemFlag(14, flag3);
                    break;
                } else if (mode == 13) {
                    if (flagA == 0) {
                        addItemFlag(21, city.checkSell() != 0);
                        break;
                    }
                    if (flagA != 0 && full) {
                        boolean flag = false;
                        if (CityManager.isEarlyGame() && TutorialFlow.stage == 20) {
                            flag = true;
                        }
                        addItemFlag(24, flag);
                    } else {
                        boolean flag = false;
                        if (flagA == 0) {
                            flag = true;
                        }
                        if (flagB == 0) {
                            flag = true;
                        }
                        if (CityManager.currentLevel == 1) {
                            flag = true;
                        }
                        if (CityManager.isEarlyGame() && TutorialFlow.stage == 10) {
                            flag = true;
                        }
                        addItemFlag(14, flag);
                    }
                    boolean flag1 = false;
                    if (flagA == 0) {
                        flag1 = true;
                    }
                    if (flagB == 0) {
                        flag1 = true;
                    }
                    if (city.checkUpgrade() != 0) {
                        flag1 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 19) {
                        flag1 = true;
                    }
                    addItemFlag(15, flag1);
                    boolean flag2 = false;
                    if (flagA == 0) {
                        flag2 = true;
                    }
                    if (flagC == 0) {
                        flag2 = true;
                    }
                    if (city.checkTransfer() != 0) {
                        flag2 = true;
                    }
                    addItemFlag(16, flag2);
                    if (CityManager.allowsFeatureB()) {
                        boolean flag3 = false;
                        if (flagA == 0) {
                            flag3 = true;
                        }
                        if (flagB == 0) {
                            flag3 = true;
                        }
                        if (full) {
                            flag3 = true;
                        }
                        if (flagC != 0) {
                            flag3 = true;
                        }
                        if (city.checkPurchase() != 0) {
                            flag3 = true;
                        }
                        addItemFlag(19, flag3);
                    }
                    if (CityManager.allowsFeatureA()) {
                        boolean flag3 = false;
                        if (flagA == 0) {
                            flag3 = true;
                        }
                        if (flagB == 0) {
                            flag3 = true;
                        }
                        if (full) {
                            flag3 = true;
                        }
                        if (flagC != 0) {
                            flag3 = true;
                        }
                        if (city.checkRepair() != 0) {
                            flag3 = true;
                        }
                        addItemFlag(18, flag3);
                    }
                    if (CityManager.allowsFeatureC()) {
                        boolean flag3 = false;
                        if (flagA == 0) {
                            flag3 = true;
                        }
                        if (flagB == 0) {
                            flag3 = true;
                        }
                        if (full) {
                            flag3 = true;
                        }
                        if (flagC != 0) {
                            flag3 = true;
                        }
                        if (city.checkDevelop() != 0) {
                            flag3 = true;
                        }
                        addItemFlag(20, flag3);
                    }
                    boolean flag3 = false;
                    if (flagA == 0) {
                        flag3 = true;
                    }
                    if (flagB == 0 && flagC == 0 && !full) {
                        flag3 = true;
                    }
                    if (city.checkBuild() != 0) {
                        flag3 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 10) {
                        flag3 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 19) {
                        flag3 = true;
                    }
                    if (CityManager.isEarlyGame() && TutorialFlow.stage == 20) {
                        flag3 = true;
                    }
                    addItemFlag(17, flag3);
                    break;
                } else if (mode == 15) {
                    boolean flag = false;
                    if (city.checkBuild() != 0) {
                        flag = true;
                    }
                    addItemFlag(17, flag);
                    int flagD = 0;
                    if (actor.getActionId() == 8 && !actor.isMarked()) {
                        flagD = 1;
                        if (GameSession.hardMode) {
                            if (CityManager.currentLevel < 3) {
                                flagD = 0;
                            }
                        } else if (CityManager.currentLevel < 18) {
                            flagD = 0;
                        }
                    }
                    if (flagD != 0) {
                        boolean flagE = false;
                        if (CityManager.getGold() < 75000) {
                            flagE = true;
                        }
                        addItemFlag(25, flagE);
                    }
                    break;
                } else if (mode == 26) {
                    boolean flag = false;
                    if (city.checkBuild() != 0) {
                        flag = true;
                    }
                    addItemFlag(17, flag);
                }
                break;
            }
            case 10:
                if (city == null) {
                    return;
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    boolean flag;
                    if (city.checkHire(i2 + 1) != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (isLocked(i2 + 0)) {
                        addItem(i2 + 0, 2);
                    } else {
                        addItemFlag(i2 + 0, flag);
                    }
                }
                if (!CityManager.isEarlyGame()) {
                    addItemFlag(13, false);
                }
                break;
            case 12: {
                if (city == null) {
                    return;
                }
                boolean flag = false;
                if (city.checkHire(8) != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (isLocked(6)) {
                    addItem(6, 2);
                } else {
                    addItemFlag(6, flag);
                }
                if (city.checkHire(19) != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (isLocked(7)) {
                    addItem(7, 2);
                } else {
                    addItemFlag(7, flag);
                }
                if (city.checkHire(20) != 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (isLocked(8)) {
                    addItem(8, 2);
                } else {
                    addItemFlag(8, flag);
                }
                addItemFlag(13, false);
                break;
            }
            case 16:
                addItemFlag(40, false);
                break;
            case 18: {
                boolean flag = false;
                addItemFlag(22, flag);
                if (CityManager.isEarlyGame() && TutorialFlow.stage == 20) {
                    flag = true;
                }
                if (CityManager.isEarlyGame() && TutorialFlow.stage == 21) {
                    flag = true;
                }
                addItemFlag(23, flag);
                break;
            }
            case 21: {
                if (city == null) {
                    return;
                }
                for (int i2 = 0; i2 < 4; i2++) {
                    boolean flag;
                    if (city.checkHire(23 + i2) != 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (isLocked(9 + i2)) {
                        addItem(9 + i2, 2);
                    } else {
                        addItemFlag(9 + i2, flag);
                    }
                }
                addItemFlag(13, false);
                break;
            }
            default:
                break;
        }
        int totalWidth = 0;
        int gap = 4;
        if (itemIds != null) {
            int[] widths = new int[itemCount];
            for (int i3 = 0; i3 < itemCount; i3++) {
                int id = itemIds[i3];
                itemSprites[id].measure();
                widths[i3] = SpriteAnimator.bounds[4];
                totalWidth += widths[i3];
            }
            // center the row of items horizontally
            int spanWidth = totalWidth + gap * (itemCount - 1);
            int startX = screenCenterX - spanWidth / 2;
            for (int i2 = 0; i2 < itemCount; i2++) {
                int id = itemIds[i2];
                itemSprites[id].setPosition((startX + widths[i2] / 2), bottomY);
                startX += widths[i2] + gap;
            }
            if (mode == 16) {
                selectionCursor.measure();
                itemSprites[40].setPosition(SpriteAnimator.bounds[2] + widths[0], bottomY);
            }
        }
    }

    public static int getMode() {
        return mode;
    }

    public static void refresh() {
        if (!initialized) {
            return;
        }
        setMode(getMode());
        drawSelection();
    }

    public static int getItemCount() {
        if (itemIds == null) {
            return 0;
        }
        return itemIds.length;
    }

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
        SpriteAnimator cursour = new SpriteAnimator(15, 0);
        cursour.playCurrent(6);
        cursour.measure();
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
        int item = 0;
        switch (mode) {
            case 1:
                if (getSelectedItem() == 39) {
                    msg = 570360328;
                }
                break;
            case 2:
                if (!CityManager.inCrisis) {
                    boolean flag;
                    if (CityManager.SLOT_SIZES[itemIndex] == 1) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    if (flag) {
                        msg = 570360163;
                    } else {
                        msg = 570360164;
                    }
                    item = CityManager.SLOT_SIZES[itemIndex];
                }
                break;
            case 3:
                if (!CityManager.inRecession) {
                    msg = 570360166;
                    if (CityManager.gold >= CityManager.getThreshold(itemIndex)) {
                        msg = 570360165;
                        item = CityManager.FOOD_PRICES[itemIndex];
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
                        item = target.getTemp();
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
                        item = target.getTemp();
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
                    item = getTarget().progress;
                }
                if (getSelectedItem() == 23) {
                    msg = 570360209;
                    item = getTarget().progress;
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
        if (msg != 0) {
            StringBuffer stringBuffer = new StringBuffer();
            textBuffer.delete(0, textBuffer.length());
            String text = ResourceLoader.getString(msg);
            if (item != -1) {
                MathUtil.appendFormatted(item, stringBuffer, false);
                String filledText = MathUtil.fillTemplate(text, stringBuffer.toString());
                textBuffer.append(filledText);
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

    public static void activate() {
        active = true;
        PlayerMover.effect = null;
        if (target != null) {
            pendingActivate = true;
            if (active) {
                GameSession.spawnTimerA = Camera.getX();
                GameSession.spawnTimerB = Camera.getY();
                GameSession.scratchCountA = target.x - (Main.screenWidth >> 1);
                GameSession.scratchCountB = target.y - ((Main.screenHeight >> 1) - 32);
            }
            open(3);
        } else {
            target = null;
            open(0);
        }
    }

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
            city = PlayerMover.effect;
        }
        if (city == null) {
            city = CityManager.getCity(0);
        }
        if (GameSession.phase != 1) {
            GameSession.focusOn(city);
            GameSession.restoreSelection();
        }
    }

    public static void setActive(boolean value) {
        Game.active = value;
        pendingActivate = false;
        if (value) {
            activate();
        } else {
            deactivate();
        }
    }

    public static boolean drawLevelValue(int row, int value, boolean enabled) {
        drawLineAt(row, Integer.toString(value), false);
        drawIconAt(row, levelIcon, enabled);
        return true;
    }

    public static void drawCostHp(int row, int b, boolean a){
        String text;
        if (a) {
            text = ResourceLoader.getString(570360170);
        } else {
            text = ResourceLoader.getString(570360171);
        }
        drawLine(row, text);
        drawIconAt(row, hpIcon, a);
    }
    public static void drawCostMp(int row, int b, boolean a){
        String text;
        if (a) {
            text = ResourceLoader.getString(570360170);
        } else {
            text = ResourceLoader.getString(570360171);
        }
        drawLine(row, text);
        drawIconAt(row, mpIcon, a);
    }

    public static boolean drawPriceValue(int row, int value, boolean enabled) {
        MathUtil.appendNumber(value, textBuffer);
        drawLine(row, textBuffer.toString());
        drawIconAt(row, priceIcon, enabled);
        return true;
    }

    public static boolean drawGoldCost(int row, int value) {
        drawLine(row, formatCost(value));
        drawIconAt(row, goldIcon, CityManager.gold >= value);
        return true;
    }

    public static boolean drawIconAt(int row, SpriteAnimator icon, boolean enabled) {
        if (icon == null) {
            return false;
        }
        icon.seek(2);
        if (enabled) {
            icon.seek(1);
        }
        int[] frames = new int[2];
        computeRowPos(row, frames);
        icon.drawAt(frames[0], frames[1]);
        return true;
    }

    public static boolean computeRowPos(int row, int[] pos) {
        pos[0] = 1;
        pos[1] = labelBaseY + 3 + (row - 1) * font.getHeight();
        return true;
    }

    public static void drawLine(int row, String text) {
        drawLineAt(row, text, false);
    }

    public static void drawLineAligned(int row, String text, int align) {
        if (align == 8) {
            int[] pos = new int[2];
            computeRowPos(row, pos);
            font.drawStringAnchored(text, Main.screenWidth - pos[0],
                    pos[1], 8);
        } else {
            drawLineAt(row, text, false);
        }
    }

    public static void drawLineAt(int row, String text, boolean enabled) {
        int[] pos = new int[2];
        computeRowPos(row, pos);
        if (!enabled) {
            pos[0] += iconWidth + 3;
        }
        font.drawString(text, pos[0], pos[1]);
    }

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

    public static void drawTitleLine(String text) {
        int[] pos = new int[2];
        computeRowPos(1, pos);
        font.drawStringAnchored(text, Main.screenWidth - pos[0], pos[1], 24);
    }

    public static void drawValueLine(int row, int label, int value) {
        drawValueRow(row, label, value, false);
    }

    public static void drawValueRow(int row, int label, int value, boolean enabled) {
        int[] pos = new int[2];
        computeRowPos(row, pos);
        String text = ResourceLoader.getString(label);
        if (enabled) {
            text = new StringBuffer().append(text).append(MathUtil.formatNumber(value, true)).toString();
        } else {
            text = new StringBuffer().append(text).append(formatCost(value)).toString();
        }
        font.drawStringAnchored(text, Main.screenWidth - 1, pos[1], 24);
    }

    public static String formatCost(int value) {
        return formatWithBuffer(ResourceLoader.getString(570360212), value);
    }

    public static String formatWithBuffer(String template, int value) {
        MathUtil.appendNumber(value, textBuffer);
        return MathUtil.fillTemplate(template, textBuffer.toString());
    }

    public static void handleAction(int id) {
        City city = getTarget();
        int itemId = 0;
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
                id = (id - 0) + 1;
                city.tryHire(id);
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
                    itemId = 8;
                } else if (id == 7) {
                    itemId = 19;
                } else {
                    itemId = 20;
                }
                city.tryHire(itemId);
                switchMode(16);
                deactivate();
                break;
            }

            case 9:
            case 10:
            case 11:
            case 12: {
                city.tryHire(23 + (id - 9));
                switchMode(16);
                deactivate();
                break;
            }
            case 13:
                switchMode(9);
                itemIndex = 0;
                break;
            case 14:
                if(TutorialFlow.stage == 9||TutorialFlow.stage == 10){

                }else{
                    HudOverlay.show(getTarget().getMode() == 1 ? 570360204 : 570360206, 0, null, 0x02);
                    getTarget().die();
                    deactivate();
                }
                break;
            case 15:{
                city.beginUpgrade();
                onTargetSelected(city);
                setActive(false);
                break;
            }
            case 16:
                city.beginTransfer();
                onTargetSelected(city);
                setActive(false);
                break;
            case 17:
                city.startProduction(false);
                onTargetSelected(city);
                setActive(false);
                break;

            case 18:
                city.beginRepair();
                onTargetSelected(city);
                setActive(false);
                break;
            case 19:
                city.beginTrade();
                onTargetSelected(city);
                setActive(false);
                break;
            case 20:
                city.beginSale();
                onTargetSelected(city);
                setActive(false);
                break;

            case 21:
                city.payUpkeep();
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
                city.collect();
                onTargetSelected(city);
                HudOverlay.show(570360210, 0, null, 0x02);
                deactivate();
                break;
            }
            case 23: {
                HudOverlay.show(570360211, 0, null, 0x02);
                getTarget().die();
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
            case 25: {
                CityManager.trySpendGold(75000);
                city.self().mark();
                CityManager.eventFlag = true;
                onTargetSelected(city);
                needsRefresh = true;
                break;
            }
            case 26:
                switchMode(10);
                itemIndex = 0;
                break;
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
                if (CityManager.inCrisis) {
                    break;
                } else if (listMode) {
                    break;
                }
                GameSession.startResearch(id - 29);
                if (CityManager.SLOT_SIZES[CityManager.lastSpend] > 1) {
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
                } else if (CityManager.inRecession) {
                    break;
                }
                GameSession.startBuild(id - 32);
                hintId = 570360200;
                HudOverlay.show(570360200, 0, null, 0x02);
                itemIndex = -1;
                open(2);
                break;
            }
            case 39: {
                GameSession.runTextScript(GameSession.commandQueue, false);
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

                    int id = CityManager.checkCanBuyCity(item - 29);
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
                    int id = CityManager.checkCanBuyFood(item - 32);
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
                    boolean state = actor.getMode() == 1;
                    boolean actIdleA = actor.isMoving();
                    actor.isLevelHigh();
                    boolean actIdleC = city.isCasting();
                    if (!state) {
                        if (item == 21) {
                            if (actIdleC) {
                                msg = city.checkSell();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                            } else {
                                GameSession.showMessage(16);
                            }
                        }
                        return;
                    } else {
                        if (actIdleC) {
                            GameSession.showMessage(18);
                            return;
                        } else if (actIdleA) {
                            if (item == 16 || item == 17) {
                            } else {
                                GameSession.showMessage(17);
                                return;
                            }
                        }
                        switch (item) {

                            case 0: {
                                CityManager.spareScoreG++;
                            }
                            // no break
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                if (city != null) {
                                    item -= 0;
                                    item += 1;
                                    msg = city.checkHire(item);
                                    if (msg != 0) {
                                        GameSession.showMessage(msg);
                                    }
                                }
                                break;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                int itemId;
                                if (item == 6) {
                                    itemId = 8;
                                } else if (item == 7) {
                                    itemId = 19;
                                } else {
                                    itemId = 20;
                                }
                                msg = city.checkHire(itemId);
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
                                msg = city.checkHire(item);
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
                                if (!CityManager.isEarlyGame()) {
                                    msg = city.checkTransfer();
                                    if (msg != 0) {
                                        GameSession.showMessage(msg);
                                    }
                                }
                                break;
                            }
                            case 17: {
                                msg = city.checkBuild();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 18: {
                                msg = city.checkRepair();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 19: {
                                msg = city.checkPurchase();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 20: {
                                msg = city.checkDevelop();
                                if (msg != 0) {
                                    GameSession.showMessage(msg);
                                }
                                break;
                            }
                            case 21: {
                                msg = city.checkSell();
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

    public static boolean switchMode(int modeIndex) {
        setMode(modeIndex);
        return true;
    }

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

    public static boolean isLocked(int i) {
        if (GameSession.hardMode) {
            return false;
        } else {
            // level required before the item becomes available
            int threshold;
            switch (i) {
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
