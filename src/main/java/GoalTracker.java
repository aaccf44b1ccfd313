/**
 * Holds a level's goal list and decides whether each goal is met by reading counters from
 * CityManager. setup sizes the arrays and setGoal fills each goal's three ints. evaluateGoal tests
 * one goal and records the result in goalDone; checkComplete, allGoalsMet and reset run it over
 * the goals. buildGoalText builds the current level's goal text from localized tags filled with
 * targets and remaining counts, one paragraph per goal with blank lines between them. paintGoals
 * finds where each paragraph starts in MessagePanel's wrapped text and draws a met or unmet marker
 * beside the visible ones, so that text must keep the same blank-line layout for markers to line
 * up with goals.
 */
public class GoalTracker {
    /**
     * Number of goals, set by setup and used as the loop bound throughout, so goalData must hold
     * at least goalCount * 3 ints and goalDone at least goalCount flags.
     */
    public static int goalCount;
    /**
     * Set true by checkComplete when every goal is met but cities in state 1 or 2 remain. It is
     * cleared by setup and on checkComplete's return-true path.
     */
    public static boolean levelComplete;
    // three entries per goal: kind, target value, extra parameter
    public static int[] goalData;
    /**
     * Outcome of the latest evaluateGoal for each goal, read by paintGoals to pick the marker
     * frame.
     */
    public static boolean[] goalDone;
    /**
     * Marker sprite shared across levels. It is created once in setup and dropped only by release.
     */
    public static SpriteAnimator goalPainter;
    /**
     * Horizontal offset of the marker from the panel's left edge, taken from
     * SpriteAnimator.bounds[4] after measure.
     */
    public static int goalPaintX;

    /**
     * Call before setGoal. Both arrays are replaced with fresh ones sized for count goals, so
     * earlier goals are lost. New goal data is all zeros, which evaluateGoal reads as kind 0 and
     * its default case counts as met.
     */
    public static void setup(int count) {
        goalCount = count;
        levelComplete = false;
        goalData = null;
        goalDone = null;
        goalData = new int[goalCount * 3];
        goalDone = new boolean[goalCount];
        // The painter is built only on the first setup; later setups reuse it and its measured
        // offset.
        if (goalPainter == null) {
            goalPainter = new SpriteAnimator(20, 0);
            // Frame 1 is measured to get the marker's x offset; paintGoals later switches between
            // frames 0 and 1 with seek.
            goalPainter.playCurrent(17);
            goalPainter.seek(1);
            goalPainter.measure();
            goalPaintX = SpriteAnimator.bounds[4];
        }
    }

    /**
     * After release, setup must run again before anything other than allGoalsMet, since the other
     * methods index goalData and goalDone directly.
     */
    public static void release() {
        goalData = null;
        goalDone = null;
        goalPainter = null;
    }

    /**
     * Every flag is cleared and then each goal is re-evaluated, so afterwards goalDone reflects
     * the current CityManager state rather than staying all false.
     */
    public static void reset() {
        for (int i = 0; i < goalDone.length; i++) {
            goalDone[i] = false;
        }
        for (int i = 0; i < goalCount; i++) {
            evaluateGoal(i);
        }
    }

    /**
     * Goal i occupies goalData[i * 3] to goalData[i * 3 + 2]; for example, goal 2 uses indices 6,
     * 7 and 8. What value and param mean depends on kind, as read in evaluateGoal.
     */
    public static void setGoal(int i, int kind, int value, int param) {
        goalData[i * 3 + 0] = kind;
        goalData[i * 3 + 1] = value;
        goalData[i * 3 + 2] = param;
    }

    /**
     * Evaluates every goal, which also refreshes goalDone, and counts the unmet ones in left. When
     * none are left it returns false while any city is in state 5, and returns true only when no
     * city is in state 1 or 2. Otherwise it sets levelComplete and returns false. Example: with 3
     * goals of which 2 are met, left ends at 1 and the method returns false without touching
     * levelComplete.
     */
    public static boolean checkComplete(int dt) {
        int left = goalCount;
        for (int i = 0; i < goalCount; i++) {
            if (evaluateGoal(i)) {
                left--;
            }
        }
        if (left <= 0) {
            if (CityManager.countCitiesByState(5) != 0) {
                return false;
            }
            if ((CityManager.countCitiesByState(1) + CityManager.countCitiesByState(2)) == 0) {
                GoalTracker.levelComplete = false;
                return true;
            }
            GoalTracker.levelComplete = true;
        }
        return false;
    }

    /**
     * Returns false before setup or after release. Kind 16 goals are skipped, so they never block
     * the result. The loop stops at the first unmet goal, so later goalDone entries are not
     * refreshed on that call.
     */
    public static boolean allGoalsMet() {
        if (goalData == null) {
            return false;
        }
        for (int i = 0; i < goalCount; i++) {
            if (goalData[i * 3 + 0] != 16 && !evaluateGoal(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads goal i's triple, compares the matching CityManager figure with the target, stores the
     * outcome in goalDone[i] and returns it. Most kinds mean count >= value; kinds 8, 29 and 37
     * instead require a count of zero.
     */
    public static boolean evaluateGoal(int i) {
        int kind = goalData[i * 3 + 0];
        int value = goalData[i * 3 + 1];
        int param = goalData[i * 3 + 2];
        boolean met = false;
        switch (kind) {
            case 1:
                met = CityManager.housesBought >= value;
                break;
            case 2:
                met = CityManager.housesBuilt >= value;
                break;
            case 3:
                met = CityManager.countOwnedInCategory(1) >= value;
                break;
            case 4:
                met = CityManager.getDemolishedCount() >= value;
                break;
            case 5:
                met = CityManager.townAppeal >= value;
                break;
            case 6:
                // Kind 6 compares the number of empty lots minus the number counted by
                // countWithWork(3) against value.
                int excluded = CityManager.countWithWork(3);
                met = (CityManager.countEmptyLots() - excluded) >= value;
                break;
            case 8:
                // Kind 8 is met only when there are no empty lots and countWithWork(4) reports
                // nothing.
                met = CityManager.countEmptyLots() == 0;
                if (CityManager.countWithWork(4) > 0) {
                    met = false;
                    break;
                }
                break;
            case 9:
                // Kind 9 swaps the roles: value selects the city kind passed to countCitiesOfKind,
                // and param is the required count.
                met = CityManager.countCitiesOfKind(value) >= param;
                break;
            case 10:
                met = CityManager.getProtectedCount() >= value;
                break;
            case 11:
                met = CityManager.money >= value;
                break;
            case 12:
                met = CityManager.countLandscaped(param) >= value;
                break;
            case 13:
                met = CityManager.countRedecorated(param) >= value;
                break;
            case 16:
                met = CityManager.sumIncome() >= value;
                break;
            case 17:
                met = CityManager.spareScoreB >= value;
                break;
            case 18:
                met = CityManager.housesSold >= value;
                break;
            case 20:
                met = CityManager.workers >= value;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                // Kinds 22 to 25 pass levels 1 to 4 as the second argument; kind 24 gives (24 -
                // 22) + 1 = 3, so it calls countAtLevel(param, 3).
                met = CityManager.countAtLevel(param, (kind - 22) + 1) >= value;
                break;
            case 28:
                met = CityManager.countOwnedInCategory(param) >= value;
                break;
            case 29:
                met = CityManager.countUnappealing(false) == 0;
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // Kinds 30 to 36 pass kind - 30, that is 0 to 6, as the first argument to
                // countWithAppeal, with param as the second.
                met = CityManager.countWithAppeal(kind - 30, param) >= value;
                break;
            case 37:
                // Kind 37 uses value as the threshold for countBelowAppeal and is met only when
                // nothing falls below it.
                met = CityManager.countBelowAppeal(value, false) == 0;
                break;
            default:
                // Kinds with no case, including 0 and 21, count as met.
                met = true;
                break;
        }
        // Storing the outcome here keeps goalDone current for paintGoals, whichever caller
        // triggered the evaluation.
        goalDone[i] = met;
        return met;
    }

    /**
     * Picks the tag strings for CityManager.currentLevel, lets buildGoalLines fill them, and
     * appends the result to buf. Tag i of each array is paired with goal i, so the array order
     * must match the order in which the level's goals were set. Returns the paint style from
     * buildGoalLines, which is 0 unless a kind 17 goal set it.
     */
    public static int buildGoalText(StringBuffer buf, boolean bold) {
        int idx = 0;
        // Text is built in tmp first; for an unknown level an empty buffer is appended and 0 is
        // returned.
        StringBuffer tmp = new StringBuffer("");
        switch (CityManager.currentLevel) {
            case 1:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360088)});
                break;
            case 2:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360087), ResourceLoader.getString(570360131)});
                break;
            case 3:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360088), ResourceLoader.getString(570360132), ResourceLoader.getString(570360085)});
                break;
            case 4:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360101), ResourceLoader.getString(570360100), ResourceLoader.getString(570360131)});
                break;
            case 5:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360101), ResourceLoader.getString(570360113), ResourceLoader.getString(570360097), ResourceLoader.getString(570360131)});
                break;
            case 6:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360100), ResourceLoader.getString(570360121), ResourceLoader.getString(570360097), ResourceLoader.getString(570360085)});
                break;
            case 7:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360113), ResourceLoader.getString(570360125), ResourceLoader.getString(570360105), ResourceLoader.getString(570360131)});
                break;
            case 8:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360112), ResourceLoader.getString(570360085), ResourceLoader.getString(570360131), ResourceLoader.getString(570360102)});
                break;
            case 9:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360128), ResourceLoader.getString(570360090), ResourceLoader.getString(570360131), ResourceLoader.getString(570360097)});
                break;
            case 10:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360089), ResourceLoader.getString(570360128), ResourceLoader.getString(570360097), ResourceLoader.getString(570360085)});
                break;
            case 11:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360123), ResourceLoader.getString(570360126), ResourceLoader.getString(570360097), ResourceLoader.getString(570360122)});
                break;
            case 12:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360133), ResourceLoader.getString(570360106), ResourceLoader.getString(570360131), ResourceLoader.getString(570360085)});
                break;
            case 13:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360128), ResourceLoader.getString(570360091), ResourceLoader.getString(570360131), ResourceLoader.getString(570360097)});
                break;
            case 14:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360110), ResourceLoader.getString(570360084), ResourceLoader.getString(570360097), ResourceLoader.getString(570360085)});
                break;
            case 15:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360120), ResourceLoader.getString(570360090), ResourceLoader.getString(570360097), ResourceLoader.getString(570360125)});
                break;
            case 16:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360103), ResourceLoader.getString(570360092), ResourceLoader.getString(570360113), ResourceLoader.getString(570360131)});
                break;
            case 17:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360102), ResourceLoader.getString(570360119), ResourceLoader.getString(570360097), ResourceLoader.getString(570360085)});
                break;
            case 18:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360128), ResourceLoader.getString(570360110), ResourceLoader.getString(570360126), ResourceLoader.getString(570360091)});
                break;
            case 19:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360092), ResourceLoader.getString(570360090), ResourceLoader.getString(570360131), ResourceLoader.getString(570360111)});
                break;
            case 20:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360112), ResourceLoader.getString(570360125), ResourceLoader.getString(570360097), ResourceLoader.getString(570360131)});
                break;
            case 21:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360127), ResourceLoader.getString(570360098), ResourceLoader.getString(570360131), ResourceLoader.getString(570360097)});
                break;
            case 22:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360110), ResourceLoader.getString(570360090), ResourceLoader.getString(570360096), ResourceLoader.getString(570360085)});
                break;
            case 23:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360093), ResourceLoader.getString(570360100), ResourceLoader.getString(570360131), ResourceLoader.getString(570360097)});
                break;
            case 24:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360127), ResourceLoader.getString(570360119), ResourceLoader.getString(570360110)});
                break;
            case 25:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360096), ResourceLoader.getString(570360097), ResourceLoader.getString(570360131), ResourceLoader.getString(570360085)});
                break;
            case 26:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360123), ResourceLoader.getString(570360128), ResourceLoader.getString(570360099), ResourceLoader.getString(570360131)});
                break;
            case 27:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360119), ResourceLoader.getString(570360103), ResourceLoader.getString(570360097), ResourceLoader.getString(570360131)});
                break;
            case 28:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360106), ResourceLoader.getString(570360092), ResourceLoader.getString(570360127), ResourceLoader.getString(570360124)});
                break;
            case 29:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360129), ResourceLoader.getString(570360134), ResourceLoader.getString(570360131), ResourceLoader.getString(570360112)});
                break;
            case 30:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360119), ResourceLoader.getString(570360090), ResourceLoader.getString(570360097), ResourceLoader.getString(570360126)});
                break;
            case 31:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360114), ResourceLoader.getString(570360131), ResourceLoader.getString(570360116), ResourceLoader.getString(570360097)});
                break;
            case 32:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360117), ResourceLoader.getString(570360085), ResourceLoader.getString(570360093), ResourceLoader.getString(570360102)});
                break;
            case 33:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360104), ResourceLoader.getString(570360097), ResourceLoader.getString(570360131), ResourceLoader.getString(570360119)});
                break;
            case 34:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360118), ResourceLoader.getString(570360127), ResourceLoader.getString(570360110), ResourceLoader.getString(570360097)});
                break;
            case 35:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360098), ResourceLoader.getString(570360086), ResourceLoader.getString(570360085), ResourceLoader.getString(570360131)});
                break;
            case 36:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360118), ResourceLoader.getString(570360103), ResourceLoader.getString(570360094), ResourceLoader.getString(570360104)});
                break;
            case 37:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360117), ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            case 38:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360094), ResourceLoader.getString(570360119), ResourceLoader.getString(570360115), ResourceLoader.getString(570360131)});
                break;
            case 39:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360084)});
                break;
            case 40:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360116), ResourceLoader.getString(570360095), ResourceLoader.getString(570360129), ResourceLoader.getString(570360085)});
                break;
            case 41:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360130), ResourceLoader.getString(570360135), ResourceLoader.getString(570360131), ResourceLoader.getString(570360084)});
                break;
            case 42:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360126), ResourceLoader.getString(570360092), ResourceLoader.getString(570360097), ResourceLoader.getString(570360115)});
                break;
            case 43:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360111), ResourceLoader.getString(570360090), ResourceLoader.getString(570360085)});
                break;
            case 44:
                // Levels 44 to 49 all use the same two tags.
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            case 45:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            case 46:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            case 47:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            case 48:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            case 49:
                idx = buildGoalLines(tmp, new String[]{ResourceLoader.getString(570360085), ResourceLoader.getString(570360097)});
                break;
            default:
                // An unmatched level only prints to standard output; idx stays 0.
                System.out.println("##### ERROR in BalGoals:BuildGoalText(..), level '" + CityManager.currentLevel + "' not found in switch-case.");
                break;
        }
        buf.append(tmp);
        return idx;
    }

    /**
     * Walks the goals in order. For each one it fills tag i's placeholder with the goal's target
     * through MathUtil.fillTemplate or Game.formatWithBuffer, and for most count goals it appends
     * a remaining-count suffix from goalSuffix. Output stops at the smaller of goalCount and
     * tags.length. Returns 570360240 if any goal is kind 17, otherwise 0.
     */
    private static final int buildGoalLines(StringBuffer out, String[] tags) {
        int paintStyle = 0;
        for (int i = 0; i < goalCount; i++) {
            String line = "";
            // A level with fewer tags than goals leaves the extra goals out of the text.
            if (i >= tags.length) {
                break;
            }
            line = line + tags[i];
            StringBuffer scratch = new StringBuffer();
            int kind = goalData[i * 3 + 0];
            int value = goalData[i * 3 + 1];
            int param = goalData[i * 3 + 2];
            int val = 0;
            switch (kind) {
                case 0:
                case 21:
                    // Kinds 0 and 21 add no text, not even the blank-line separator, because
                    // continue skips the append at the bottom of the loop.
                    continue;
                case 1:
                    // Example: a target of 5 with 2 houses bought leaves val = 5 - 2 = 3, and
                    // goalSuffix(5, 3) returns the remaining-count text for 3.
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.housesBought;
                    line = line + goalSuffix(value, val);
                    break;
                case 2:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.housesBuilt;
                    line = line + goalSuffix(value, val);
                    break;
                case 3:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.countOwnedInCategory(1);
                    line = line + goalSuffix(value, val);
                    break;
                case 4:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.getDemolishedCount();
                    line = line + goalSuffix(value, val);
                    break;
                case 5:
                    val = value;
                    line = Game.formatWithBuffer(line, val);
                    val -= CityManager.townAppeal;
                    // A negative appeal target gets the filled tag but no suffix.
                    if (value >= 0) {
                        line = line + goalSuffix(value, val);
                        break;
                    }
                    break;
                case 6:
                    val = value;
                    line = Game.formatWithBuffer(line, val);
                    // Subtracts the same net count evaluateGoal uses for kind 6: empty lots minus
                    // countWithWork(3).
                    val -= CityManager.countEmptyLots() - CityManager.countWithWork(3);
                    line = line + goalSuffix(value, val);
                    break;
                default:
                    // Only logs; the tag is still appended with its placeholder unfilled.
                    System.out.println("##### ERROR in BalGoals:setupGoals(..), level '" + CityManager.currentLevel + "', goal '" + tags[i] + "', case goal id: '" + kind + "' not found in swicth-case.");
                    break;
                case 8:
                    // Kind 8 shows how many empty lots remain, using the same string as
                    // goalSuffix, and adds nothing once none remain.
                    val = CityManager.countEmptyLots();
                    if (val > 0) {
                        line = line + Game.formatWithBuffer(ResourceLoader.getString(570360304), val);
                    }
                    break;
                case 9:
                    // As in evaluateGoal, param is the target count and value selects the city
                    // kind.
                    int target = param;
                    Actor.getKindData(value);
                    val = target;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.countCitiesOfKind(value);
                    line = line + goalSuffix(target, val);
                    break;
                case 10:
                    val = value;
                    line = Game.formatWithBuffer(line, val);
                    val -= CityManager.getProtectedCount();
                    line = line + goalSuffix(value, val);
                    break;
                case 11:
                    // Money targets show only the formatted amount, with no progress suffix.
                    line = MathUtil.fillTemplate(line, Game.formatCost(value));
                    break;
                case 12:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(value));
                    val -= CityManager.countLandscaped(param);
                    line = line + goalSuffix(value, val);
                    break;
                case 13:
                    val = value;
                    line = Game.formatWithBuffer(line, val);
                    val -= CityManager.countRedecorated(param);
                    line = line + goalSuffix(value, val);
                    break;
                case 16:
                    // Income targets, like money, show only the formatted amount.
                    line = MathUtil.fillTemplate(line, Game.formatCost(value));
                    break;
                case 17:
                    // Kind 17 shows only the formatted target and records the paint style that is
                    // returned to the caller.
                    paintStyle = 570360240;
                    MathUtil.appendFormatted(value, scratch, false);
                    line = MathUtil.fillTemplate(line, scratch.toString());
                    break;
                case 18:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(value));
                    val -= CityManager.housesSold;
                    line = line + goalSuffix(value, val);
                    break;
                case 20:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.workers;
                    line = line + goalSuffix(value, val);
                    break;
                case 22:
                case 23:
                case 24:
                case 25:
                    val = value;
                    // Uses the same kind-to-level mapping as evaluateGoal, so kind 22 gives level
                    // 1.
                    int minLevel = kind - 22 + 1;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.countAtLevel(param, minLevel);
                    line = line + goalSuffix(value, val);
                    break;
                case 28:
                    val = value;
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    val -= CityManager.countOwnedInCategory(param);
                    line = line + goalSuffix(value, val);
                    break;
                case 29:
                    val = CityManager.countUnappealing(false);
                    if (val > 0) {
                        line = line + Game.formatWithBuffer(ResourceLoader.getString(570360305), val);
                    }
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                    val = value;
                    int limitKind = kind - 30;
                    goalLabel(limitKind, val > 1);
                    // Two placeholders are filled in turn: first value through fillTemplate, then
                    // param through formatWithBuffer.
                    line = MathUtil.fillTemplate(line, Integer.toString(val));
                    line = Game.formatWithBuffer(line, param);
                    val -= CityManager.countWithAppeal(limitKind, param);
                    line = line + goalSuffix(value, val);
                    break;
                case 37:
                    val = value;
                    line = Game.formatWithBuffer(line, val);
                    // val is replaced by the count below the threshold, so the suffix shows how
                    // many still fall short rather than a difference from the target.
                    val = CityManager.countBelowAppeal(value, false);
                    if (val > 0) {
                        line = line + Game.formatWithBuffer(ResourceLoader.getString(570360306), val);
                        break;
                    }
                    break;
            }
            // Every goal but the last ends with a blank line; paintGoals searches for these to
            // find where each goal starts.
            if (i < goalCount - 1) {
                line = line + "\n\n";
            }
            out.append(line);
        }
        return paintStyle;
    }

    /**
     * Returns the singular or plural name for a kind. Kind 0 uses two fixed string ids; other
     * kinds take ids from Actor.getKindData, with index 0 for singular and index 1 for plural.
     */
    public static String goalLabel(int kind, boolean plural) {
        int id;
        if (kind == 0) {
            if (plural) {
                id = 570360275;
            } else {
                id = 570360274;
            }
        } else {
            int[] nameIds = Actor.getKindData(kind);
            if (plural) {
                id = nameIds[1];
            } else {
                id = nameIds[0];
            }
        }
        return ResourceLoader.getString(id);
    }

    /**
     * Returns text only while progress is partial. A target of 1 gets nothing, val at or below
     * zero gets nothing, and val still equal to the whole target gets nothing. Example: with
     * target 4, val 4 gives an empty string, val 2 gives the remaining-count text, and val 0 gives
     * an empty string.
     */
    public static String goalSuffix(int target, int val) {
        if (target == 1) {
            return "";
        }
        if (val <= 0) {
            return "";
        }
        if (target == val) {
            return "";
        }
        return Game.formatWithBuffer(ResourceLoader.getString(570360304), val);
    }

    /**
     * Reads MessagePanel's wrapped text: lines[0] holds the characters, and lines[1], indexed by
     * line, is compared with character offsets. A goal's marker is drawn on a visible line whose
     * value matches the goal's start offset, using frame 1 for met goals and frame 0 for unmet
     * ones.
     */
    public static void paintGoals() {
        int x = TitleScreen.panelLeft + goalPaintX;
        char[] chars = MessagePanel.lines[0];
        char[] offsets = MessagePanel.lines[1];
        int cursor = 0;
        // text offset at which each goal begins; goals are separated by blank lines
        int[] goalStarts = new int[goalCount];
        for (int i = 0; i < goalStarts.length; i++) {
            goalStarts[i] = -1;
        }
        // Goal 0 starts at offset 0, and each later goal starts just after a pair of newlines;
        // breaks beyond goalCount are ignored. Starts that are never found stay -1 and match no
        // line. Example: the text A, newline, newline, B gives starts 0 and 3.
        goalStarts[cursor++] = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n' && chars[i - 1] == '\n' && cursor < goalStarts.length) {
                goalStarts[cursor++] = i + 1;
            }
        }
        BitmapFont body = MessagePanel.bodyFont;
        // y starts half a line below the text base and moves down one line height per visible row,
        // counted from scrollIndex.
        int y = MessagePanel.textBaseY + (body.getHeight() / 2);
        for (int line = MessagePanel.scrollIndex; line < MessagePanel.scrollIndex + MessagePanel.visibleLines; line++) {
            for (int g = 0; g < goalStarts.length; g++) {
                if (goalStarts[g] == offsets[line]) {
                    goalPainter.seek(goalDone[g] ? 1 : 0);
                    goalPainter.drawAt(x, y + ((line - MessagePanel.scrollIndex) * body.getHeight()));
                }
            }
        }
    }
}
