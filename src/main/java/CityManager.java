/*
 * Runs one level's simulation as shared static state. loadData reads tile layers, cities and map
 * data for currentLevel from a resource stream. reset then seeds money, materials, workers, goals
 * and event timers from Tables. tick advances the level each frame while both phase flags are 0:
 * it recomputes town appeal from neighbor bonuses, runs timed events that set city states 1, 3 and
 * 7, pays rent every 15000 ms and moves worker jobs along city paths using a fixed pool of 50
 * PathMover slots. Cities must be loaded before reset, because reset sizes and shuffles the roll
 * order by cityCount.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class CityManager {
	/**
	 * Six rows of five costs each; nothing in this class reads the table.
	 */
	public static final int[][] UPGRADE_COSTS = {
		{750, 900, 1200, 1650, 2250},
		{1500, 1800, 2400, 3300, 4500},
		{3000, 3600, 4800, 6600, 9000},
		{6000, 7200, 9600, 13200, 18000},
		{12000, 14400, 19200, 26400, 36000},
		{25000, 30000, 40000, 50000, 60000},
	};
	/**
	 * WORKER_PRICES, WORKER_WAITS and WORKER_COUNTS are parallel arrays indexed by the same option
	 * 0 to 2, as used by workersPrice and checkCanHireWorkers.
	 */
	public static final int[] WORKER_PRICES = {50000, 90000, 120000};
	public static final int[] WORKER_WAITS = {5000, 7000, 10000};
	/**
	 * MATERIAL_AMOUNTS, MATERIAL_PRICES and MATERIAL_WAITS are parallel arrays indexed by one
	 * option 0 to 5.
	 */
	public static final short[] MATERIAL_AMOUNTS = {100, 250, 500, 1000, 2500, 5000};
	public static final int[] MATERIAL_PRICES = {10000, 22500, 40000, 75000, 150000, 250000};
	public static final int[] WORKER_COUNTS = {1, 2, 3};
	public static final int[] MATERIAL_WAITS = {4000, 5000, 6000, 7000, 8000, 9000};
	/**
	 * The eight entries add up to 35, the same top level that initDefaults passes to
	 * MathUtil.mapRange.
	 */
	public static final int[] LEVELS_PER_CARD = {3, 3, 4, 5, 5, 5, 5, 5};
	public static int currentLevel;
	public static int cityCount = 0;
	public static int phase = 0;
	public static City[] cities;
	public static byte[] rollOrder;
	/**
	 * Counts down in milliseconds to the next rent payment; checkEvents also reads it to keep
	 * events out of the last 4000 ms before rent.
	 */
	public static int rentTimer = 0;
	/**
	 * Stays constant in hard mode, because tick subtracts dt and then adds it back.
	 */
	public static int remainingTime = 0;
	public static int timeLimit = 0;
	public static int parTimeSeconds = 0;
	public static int money = 0;
	public static int workers = 0;
	public static int activeJobs = 0;
	public static int materials = 0;
	public static int materialsWaitLeft = 0;
	public static int materialsWait = 0;
	public static int workersWaitLeft = 0;
	public static int workersWait = 0;
	public static boolean workersOnTheWay = false;
	public static boolean materialsOnTheWay = false;
	public static int workersOption = 0;
	public static int materialsOption = 0;
	public static int elapsedTime = 0;
	public static int troubleInterval = 0;
	public static int troubleGraceTime = 0;
	public static int offerInterval = 0;
	public static int forSaleInterval = 0;
	public static int forSaleStartTime = 0;
	public static int troubleStartTime = 0;
	public static int troubleTimer = 0;
	public static int offerTimer = 0;
	public static int forSaleTimer = 0;
	public static int rollIndex = 0;
	public static int housesBought = 0;
	public static int housesBuilt = 0;
	public static int buildingsDemolished = 0;
	public static int housesProtected = 0;
	public static int spareScoreB = 0;
	public static int housesPutUpForSale = 0;
	public static int housesUpgraded = 0;
	public static int goalListsShown = 0;
	public static int housesSold = 0;
	public static int housesRepaired = 0;
	public static int townAppeal = 0;
	public static boolean fastWork = false;
	/**
	 * Fixed pool of 50 job slots; activeJobs must equal the number of slots whose active flag is
	 * set, or updateProgress will walk past the last active slot.
	 */
	public static PathMover[] jobs = new PathMover[50];
	public static boolean goalsMetShown = false;
	public static boolean lastMinuteWarned = false;
	public static int cheatKindIndex = 0;
	public static int[] cheatKinds;

	/**
	 * Must run before reset, because resetJobSlots dereferences every slot this method fills;
	 * cheatKinds is created only once and kept across calls.
	 */
	public static void initJobPool() {
		if (CityManager.cheatKinds == null) {
			CityManager.cheatKinds = new int[] {0, 0, 1, 2, 3, 4, 5, 6, 8, 19, 20, 23, 24, 25, 26};
		}
		for (int ci = 0; ci < CityManager.jobs.length; ci++) {
			CityManager.jobs[ci] = new PathMover();
		}
	}

	/**
	 * Zeroes every counter and interval, so initDefaults recomputes the level-derived intervals
	 * instead of keeping the previous level's values. It then loads the per-level start values and
	 * goals, and copies each interval into its countdown timer. cityCount must already hold the
	 * loaded city count.
	 */
	public static void reset() {
		CityManager.phase = 0;
		CityManager.rentTimer = 0;
		CityManager.remainingTime = 0;
		CityManager.timeLimit = 0;
		CityManager.money = 0;
		CityManager.workers = 0;
		CityManager.activeJobs = 0;
		CityManager.materials = 0;
		CityManager.materialsWaitLeft = 0;
		CityManager.workersWaitLeft = 0;
		CityManager.workersOnTheWay = false;
		CityManager.materialsOnTheWay = false;
		CityManager.workersOption = 0;
		CityManager.materialsOption = 0;
		CityManager.elapsedTime = 0;
		CityManager.troubleInterval = 0;
		CityManager.troubleGraceTime = 0;
		CityManager.offerInterval = 0;
		CityManager.forSaleInterval = 0;
		CityManager.forSaleStartTime = 0;
		CityManager.troubleStartTime = 0;
		CityManager.troubleTimer = 0;
		CityManager.offerTimer = 0;
		CityManager.forSaleTimer = 0;
		CityManager.rollIndex = 0;
		CityManager.housesBought = 0;
		CityManager.housesBuilt = 0;
		CityManager.buildingsDemolished = 0;
		CityManager.housesProtected = 0;
		CityManager.spareScoreB = 0;
		CityManager.housesPutUpForSale = 0;
		CityManager.housesUpgraded = 0;
		CityManager.goalListsShown = 0;
		CityManager.housesSold = 0;
		CityManager.townAppeal = 0;
		CityManager.fastWork = false;
		CityManager.housesRepaired = 0;
		CityManager.goalsMetShown = false;
		CityManager.lastMinuteWarned = false;
		// The level is copied before initDefaults, so the hard-mode offset below changes only the
		// table index and not currentLevel. For example, level 46 reads index 2 of the HARD_
		// tables.
		int li = CityManager.currentLevel;
		CityManager.initDefaults();
		if (GameSession.hardMode) {
			// hard-mode level numbers start at 44
			li -= 44;
			// A time limit of -1 goes with tick never decreasing remainingTime in hard mode. Only
			// two goals are set here, against four in normal mode.
			CityManager.timeLimit = -1;
			CityManager.money = Tables.HARD_MONEY[li];
			CityManager.materials = Tables.HARD_MATERIALS[li];
			CityManager.workers = Tables.HARD_WORKERS[li];
			GoalTracker.setGoal(0, 11, Tables.HARD_GOAL_MONEY[li], 0);
			GoalTracker.setGoal(1, 5, Tables.HARD_GOAL_APPEAL[li], 0);
		} else {
			// The level tables hold seconds, and the timers run in milliseconds.
			CityManager.timeLimit = Tables.levelTimeLimits[li] * 1000;
			CityManager.parTimeSeconds = Tables.levelParTimes[li];
			CityManager.money = Tables.levelMoney[li];
			CityManager.materials = Tables.levelMaterials[li];
			CityManager.workers = Tables.levelWorkers[li];
			GoalTracker.setGoal(0, Tables.goal0Types[li], Tables.goal0Targets[li], Tables.goal0Params[li]);
			GoalTracker.setGoal(1, Tables.goal1Types[li], Tables.goal1Targets[li], Tables.goal1Params[li]);
			GoalTracker.setGoal(2, Tables.goal2Types[li], Tables.goal2Targets[li], Tables.goal2Params[li]);
			GoalTracker.setGoal(3, Tables.goal3Types[li], Tables.goal3Targets[li], Tables.goal3Params[li]);
		}
		GoalTracker.reset();
		// Each timer starts at its full interval, so the first event of each kind cannot fire
		// before one whole interval has passed.
		CityManager.troubleTimer = CityManager.troubleInterval;
		CityManager.offerTimer = CityManager.offerInterval;
		CityManager.forSaleTimer = CityManager.forSaleInterval;
		CityManager.remainingTime = CityManager.timeLimit;
		CityManager.elapsedTime = 0;
		// Needs a fresh array each reset because cityCount can differ between levels.
		CityManager.rollOrder = new byte[CityManager.cityCount];
		CityManager.shuffleRollOrder();
		CityManager.resetJobSlots();
	}

	/**
	 * Each record is x, y, kind, an owned flag (only the value 1 counts as owned), a path point
	 * count, then that many x/y pairs. The first path point is always the city itself offset 16
	 * down, which is why pathLength ends one larger than the stored count. An IOException skips
	 * the rest of that city and moves on to the next index with the same stream.
	 */
	public static void loadCities(DataInputStream dis) {
		CityManager.cities = new City[CityManager.cityCount];
		for (int ci = 0; ci < CityManager.cityCount; ci++) {
			try {
				short x = dis.readShort();
				short y = dis.readShort();
				short kind = dis.readShort();
				// Any stored value other than 1, including 2 or -1, becomes 0.
				int owned = dis.readShort() == 1 ? 1 : 0;
				CityManager.cities[ci] = new City(ci, x, y);
				CityManager.cities[ci].start(ci, kind, owned != 0 ? 1 : 0);
				CityManager.cities[ci].pathLength = dis.readShort();
				CityManager.cities[ci].addPathPoint(x, y + 16);
				for (int i = 0; i < CityManager.cities[ci].pathLength; i++) {
					short ax = dis.readShort();
					short ay = dis.readShort();
					CityManager.cities[ci].addPathPoint(ax, ay);
				}
				CityManager.cities[ci].pathLength += 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void clearCities() {
		if (CityManager.cities != null) {
			for (int i = 0; i < CityManager.cities.length; i++) {
				CityManager.cities[i] = null;
			}
			CityManager.cities = null;
		}
		if (CityManager.rollOrder != null) {
			CityManager.rollOrder = null;
		}
	}

	/**
	 * Does nothing unless both this class's phase and GameSession.phase are 0. Phase 2 is set on
	 * timeout and phase 1 on goal completion. Because the goal check runs last, completing the
	 * goals in the tick where time runs out leaves phase at 1.
	 */
	public static void tick(int dt) {
		if (CityManager.phase != 0) {
			return;
		}
		if (GameSession.phase != 0) {
			return;
		}
		CityManager.elapsedTime += dt;
		CityManager.remainingTime -= dt;
		if (GameSession.hardMode) {
			CityManager.remainingTime += dt;
		} else if (CityManager.remainingTime <= 0 && CityManager.currentLevel > 3) {
			CityManager.phase = 2;
			if (SoundPlayer.playbackEnabled) {
				SoundPlayer.stopAll();
				SoundPlayer.sync(500);
			} else {
				GameController.playSound(184549643, false);
			}
		}
		// Appeal is refreshed before events and income, so event choices in this tick already see
		// the current neighbor bonuses.
		CityManager.townAppeal = CityManager.recalcAll();
		CityManager.checkEvents(dt);
		CityManager.payIncome(dt);
		CityManager.updateProgress(dt);
		if (GoalTracker.checkComplete(dt)) {
			CityManager.phase = 1;
		}
	}

	/**
	 * Pays the whole owned rent once every 15000 ms. After paying, every event timer is pushed to
	 * at least 3000 ms, so no trouble, sale or offer lands right on top of a payout.
	 */
	public static void payIncome(int dt) {
		CityManager.rentTimer -= dt;
		if (CityManager.rentTimer > 0) {
			return;
		}
		int income = CityManager.sumIncome();
		CityManager.money += income;
		CityManager.rentTimer = 15000;
		for (int i = 0; i < CityManager.cityCount; i++) {
			// Plays the rent animation only on owned category-1 cities in state 0; sumIncome also
			// pays state-9 cities, but those get no animation.
			if (CityManager.cities[i].getMode() == 1 && CityManager.cities[i].getCategory() == 1 && CityManager.cities[i]
					.getState() == 0) {
				CityManager.cities[i].rentAnim.reset();
				CityManager.cities[i].rentAnim.playCurrent(7);
			}
		}
		CityManager.setMinTimers(3000);
		Game.needsRefresh = true;
		// The sound plays only with no dialog open and at least one owned category-1 city, even
		// when the income is 0.
		if (GameSession.dialogDepth <= 0 && CityManager.countOwnedInCategory(1) > 0) {
			GameController.playSound(184549644, false);
		}
	}

	/**
	 * Halves the price with a right shift while any city in state 0 has action id 8. For example,
	 * option 1 costs 90000 >> 1 = 45000.
	 */
	public static int workersPrice(int option) {
		int price = CityManager.WORKER_PRICES[option];
		if (CityManager.countByStateAndKind(0, 8) > 0) {
			price >>= 1;
		}
		return price;
	}

	/**
	 * Same halving rule as workersPrice, keyed on action id 19; option 5 drops from 250000 to
	 * 125000.
	 */
	public static int materialsPrice(int option) {
		int price = CityManager.MATERIAL_PRICES[option];
		if (CityManager.countByStateAndKind(0, 19) > 0) {
			price >>= 1;
		}
		return price;
	}

	/**
	 * Counts owned (mode 1) cities by action id, not by getKind.
	 */
	public static int countCitiesOfKind(int kind) {
		int count = 0;
		int mode = 1;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() == mode && CityManager.cities[i].self().getActionId() == kind) {
				count++;
			}
		}
		return count;
	}

	public static int countOwnedInCategory(int category) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() == 1 && CityManager.cities[i].getCategory() == category) {
				count++;
			}
		}
		return count;
	}

	public static int countInvested() {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].self().isInvested()) {
				count++;
			}
		}
		return count;
	}

	public static int getProtectedCount() {
		return CityManager.housesProtected;
	}

	/**
	 * Counts owned cities of one kind whose level is at least minLevel.
	 */
	public static int countAtLevel(int kind, int minLevel) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() == 1 && CityManager.cities[i].getKind() == kind && CityManager.cities[i
					].self().getLevel() >= minLevel) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Starts at 100 percent, minus 10 points for each other same-action city in state 3 and 5
	 * points for each other state-3 city of a different action, with a floor of 60. For example,
	 * with 2 same-action and 4 total state-3 cities: count 1, otherCount 3, diff 2, percent 100 -
	 * (10 + 10) = 80.
	 */
	public static int computeSaleValue(City city) {
		int count = CityManager.countByStateAndKind(3, city.self().getActionId());
		// The decrements remove the city being priced from both counts, assuming it is in state 3
		// itself.
		if (count > 0) {
			count--;
		}
		int otherCount = CityManager.countCitiesByState(3);
		if (otherCount > 0) {
			otherCount--;
		}
		int diff = otherCount - count;
		if (diff < 0) {
			diff = 0;
		}
		int percent = 100 - (count * 10 + diff * 5);
		if (percent < 60) {
			percent = 60;
		}
		return MathUtil.percent(city.getValue(), percent, 500);
	}

	/**
	 * Events are blocked while 4000 ms or less remain until rent. A success in any try raises all
	 * three timers to at least 3000 ms, so a later try in the same call can fire only if dt is
	 * 3000 or more.
	 */
	public static void checkEvents(int dt) {
		if (CityManager.rentTimer <= 4000) {
			return;
		}
		if (CityManager.tryTrouble(dt)) {
			CityManager.setMinTimers(3000);
		}
		if (CityManager.tryHouseForSale(dt)) {
			CityManager.setMinTimers(3000);
		}
		if (CityManager.tryBuyerOffer(dt)) {
			CityManager.setMinTimers(3000);
		}
	}

	/**
	 * Hard mode allows trouble from level 1, normal mode from level 7. The timer keeps counting
	 * down before troubleStartTime, so the first trouble can fire as soon as the start time
	 * passes. When no target is found, the timer is left at or below 0 and every later tick tries
	 * again.
	 */
	public static boolean tryTrouble(int dt) {
		if (GameSession.hardMode) {
			if (CityManager.currentLevel < 1) {
				return false;
			}
		} else if (CityManager.currentLevel < 7) {
			return false;
		}
		CityManager.troubleTimer -= dt;
		if (CityManager.elapsedTime < CityManager.troubleStartTime) {
			return false;
		}
		if (CityManager.troubleTimer <= 0) {
			City city = CityManager.findTroubleTarget();
			if (city == null) {
				return false;
			}
			// State 1 is set here; when that city is the current target, Game is told again so its
			// view matches the new state.
			city.setState(1);
			if (Game.getTarget() == city) {
				Game.onTargetSelected(city);
			}
			CityManager.troubleTimer = CityManager.troubleInterval;
			if (GameController.state == 101 && GameSession.dialogDepth <= 0) {
				GameController.playSound(184549648, false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Turns the state-3 city that has waited longest into state 7 with a computed offer, but only
	 * after it has waited past a threshold: 25000 ms on level 2, 6000 ms on level 3 and 5000 ms
	 * otherwise. Level 3 waits for tutorial stage 20. Every outcome except "timer not yet due"
	 * restarts the full offerInterval.
	 */
	public static boolean tryBuyerOffer(int dt) {
		if (CityManager.currentLevel < 2 && !GameSession.hardMode) {
			return false;
		}
		if (CityManager.currentLevel == 3 && !GameSession.hardMode && TutorialFlow.stage < 20) {
			return false;
		}
		CityManager.offerTimer -= dt;
		if (CityManager.offerTimer <= 0) {
			City city = CityManager.findLongestForSale();
			if (city == null) {
				CityManager.offerTimer = CityManager.offerInterval;
				return false;
			}
			int threshold = 5000;
			if (CityManager.currentLevel == 2) {
				threshold = 25000;
			}
			if (CityManager.currentLevel == 3) {
				threshold = 6000;
			}
			if (city.stateTime <= threshold) {
				CityManager.offerTimer = CityManager.offerInterval;
				return false;
			}
			// The offer is fixed when the state changes, so later changes to other sale counts do
			// not reprice it.
			city.offer = CityManager.computeSaleValue(city);
			city.setState(7);
			if (city == Game.getTarget()) {
				Game.switchMode(18);
				Game.itemIndex = 0;
				Game.needsRefresh = true;
			}
			CityManager.offerTimer = CityManager.offerInterval;
			return true;
		}
		return false;
	}

	/**
	 * Makes up to cityCount attempts with no minimum wait. Outside the early game, each attempt
	 * consumes one roll-order entry, so one call can step through the whole shuffled order.
	 * Setting i to 0 ends the loop on the first hit.
	 */
	public static void putHouseForSale() {
		Actor city = null;
		int i = CityManager.cityCount;
		while (i > 0) {
			i--;
			city = CityManager.findCandidate(0);
			if (city != null) {
				i = 0;
			}
		}
		if (city == null) {
			return;
		}
		city.setState(3);
		if (city == Game.getTarget()) {
			Game.needsRefresh = true;
		}
	}

	/**
	 * When the timer is due but no city qualifies, the retry comes after 3025 ms instead of the
	 * full 15000 ms interval, so a candidate is found soon after one becomes eligible. Candidates
	 * must have waited 15000 ms in their current state.
	 */
	public static boolean tryHouseForSale(int dt) {
		if (CityManager.currentLevel < 3 && !GameSession.hardMode) {
			return false;
		}
		if (!GameSession.hardMode && CityManager.currentLevel == 3 && TutorialFlow.stage <= 21) {
			return false;
		}
		CityManager.forSaleTimer -= dt;
		if (CityManager.elapsedTime <= CityManager.forSaleStartTime) {
			return false;
		}
		if (CityManager.forSaleTimer <= 0) {
			Actor city = CityManager.findCandidate(15000);
			if (city == null) {
				CityManager.forSaleTimer = 3025;
				return false;
			}
			city.setState(3);
			if (city == Game.getTarget()) {
				Game.needsRefresh = true;
			}
			CityManager.forSaleTimer = CityManager.forSaleInterval;
			if (GameController.state == 101 && GameSession.dialogDepth <= 0) {
				GameController.playSound(184549646, false);
			}
			return true;
		}
		return false;
	}

	/**
	 * Scans owned, unprotected category-1 cities in state 0 and picks the one with the largest
	 * positive overdue time. Ties go to the higher action id. Cities with an overdue time of 0 or
	 * less never qualify, so the result can be null.
	 */
	public static City findTroubleTarget() {
		City best = null;
		int bestTime = 0;
		int bestKind = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getState() != 0) {
				continue;
			}
			if (CityManager.cities[i].getMode() != 1) {
				continue;
			}
			if (CityManager.cities[i].self().getCategory() != 1) {
				continue;
			}
			if (CityManager.cities[i].self().isProtected()) {
				continue;
			}
			boolean better = false;
			int time = CityManager.cities[i].getTroubleOverdue();
			if (time <= 0) {
				continue;
			}
			if (time > bestTime) {
				better = true;
			}
			if (time == bestTime && CityManager.cities[i].self()
					.getActionId() > bestKind) {
				better = true;
			}
			if (!better) {
				continue;
			}
			best = CityManager.cities[i];
			bestTime = time;
			bestKind = CityManager.cities[i].self().getActionId();
		}
		return best;
	}

	/**
	 * Because the skip uses a strict less-than, a tie on state time goes to the city with the
	 * higher index.
	 */
	public static City findLongestForSale() {
		City best = null;
		int bestTime = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getState() != 3) {
				continue;
			}
			if (CityManager.cities[i].getMode() != 1) {
				continue;
			}
			if (CityManager.cities[i].getStateTime() < bestTime) {
				continue;
			}
			best = CityManager.cities[i];
			bestTime = CityManager.cities[i].getStateTime();
		}
		return best;
	}

	public static int countByStateAndKind(int state, int kind) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getState() == state && CityManager.cities[i].self().getActionId() == kind) {
				count++;
			}
		}
		return count;
	}

	public static int countCitiesByState(int state) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getState() == state) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Fills only fields that are still 0; since reset zeroes them first, each reset derives the
	 * trouble and for-sale timings from currentLevel. rentTimer and forSaleInterval are always
	 * overwritten with 15000.
	 */
	public static void initDefaults() {
		if (CityManager.forSaleStartTime == 0) {
			CityManager.forSaleStartTime = MathUtil.mapRange(1, 35, 45000, 30000,
					CityManager.currentLevel);
		}
		if (CityManager.troubleStartTime == 0) {
			CityManager.troubleStartTime = MathUtil.mapRange(1, 35, 100000, 45000,
					CityManager.currentLevel);
		}
		if (CityManager.troubleInterval == 0) {
			CityManager.troubleInterval = MathUtil.mapRange(1, 35, 60000, 30000,
					CityManager.currentLevel);
		}
		if (CityManager.troubleGraceTime == 0) {
			CityManager.troubleGraceTime = MathUtil.mapRange(1, 35, 75000, 55000,
					CityManager.currentLevel);
		}
		if (CityManager.offerInterval == 0) {
			CityManager.offerInterval = 1000;
		}
		CityManager.rentTimer = 15000;
		CityManager.forSaleInterval = 15000;
	}

	/**
	 * Only raises timers, never lowers them; a timer already above minTime keeps its value.
	 */
	public static void setMinTimers(int minTime) {
		if (CityManager.troubleTimer < minTime) {
			CityManager.troubleTimer = minTime;
		}
		if (CityManager.forSaleTimer < minTime) {
			CityManager.forSaleTimer = minTime;
		}
		if (CityManager.offerTimer < minTime) {
			CityManager.offerTimer = minTime;
		}
	}

	/**
	 * Walks the shuffled order cyclically, wrapping to 0 after the last city. rollOrder must hold
	 * cityCount entries, which reset guarantees.
	 */
	public static int nextFromRollOrder() {
		int result = CityManager.rollOrder[CityManager.rollIndex];
		CityManager.rollIndex += 1;
		if (CityManager.rollIndex >= CityManager.cityCount) {
			CityManager.rollIndex = 0;
		}
		return result;
	}

	/**
	 * A city qualifies only when it is in mode 0, not for sale, in state 0, has no positive score,
	 * no other mode-0 city of its kind is in state 3, and it has been in its state for at least
	 * minTime. For example, a city worth 100000 also needs money below 80000 and a total value no
	 * larger than about 303030.
	 */
	public static boolean canHost(City city, int minTime) {
		if (city.self().getMode() != 0) {
			return false;
		}
		if (city.isForSale()) {
			return false;
		}
		if (city.getState() != 0) {
			return false;
		}
		if (city.score > 0) {
			return false;
		}
		if (CityManager.countForSaleOfKind(city.getKind()) > 0) {
			return false;
		}
		if (city.getStateTime() < minTime) {
			return false;
		}
		// only when the player can't afford it and it is worth at least a third of the total value
		boolean ok = true;
		if (CityManager.getMoney() >= MathUtil.percent(city.getValue(), 80, 0)) {
			ok = false;
		}
		if (MathUtil.percent(CityManager
				.computeTotalValue(), 33, 0) > city.getValue()) {
			ok = false;
		}
		if (!ok) {
			return false;
		}
		return true;
	}

	public static int countForSaleOfKind(int kind) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() == 0) {
				if (CityManager.cities[i].getKind() == kind && CityManager.cities[i]
						.getState() == 3) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Money plus the value of owned category-1 cities in state 0 or 9, the same states sumIncome
	 * pays rent for.
	 */
	public static int computeTotalValue() {
		int total = CityManager.getMoney();
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() != 1) {
				continue;
			}
			if (CityManager.cities[i].getCategoryRaw() != 1) {
				continue;
			}
			int state = CityManager.cities[i].getState();
			if (state != 0) {
				if (state != 9) {
					continue;
				}
			}
			total += CityManager.cities[i].getValue();
		}
		return total;
	}

	/**
	 * In levels 0 to 3 this picks a random mode-0, kind-1 city in state 0 and skips canHost and
	 * minTime entirely. Later levels test one roll-order city per call and return null if it
	 * fails.
	 */
	public static City findCandidate(int minTime) {
		City city = null;
		if (CityManager.isEarlyGame()) {
			return CityManager.findRandomCity(0, 0, 1);
		}
		city = CityManager.cities[CityManager.nextFromRollOrder()];
		if (!CityManager.canHost(city, minTime)) {
			return null;
		}
		return city;
	}

	/**
	 * Loops activeJobs times, each time resuming the scan just past the slot found last, so each
	 * active job advances once per tick. Only the first arrival at a city triggers its arrival
	 * callbacks; later arrivals only raise workersArrived. activeJobs drops by the number of jobs
	 * that reported completion.
	 */
	public static void updateProgress(int dt) {
		PathMover job = null;
		int slot = 0;
		int finished = 0;
		for (int k = 0; k < CityManager.activeJobs; k++) {
			job = CityManager.findActiveJobFrom(slot);
			if (job.advance(dt)) {
				finished += 1;
				CityManager.cities[job.targetCityId].workersArrived += 1;
				if (CityManager.cities[job.targetCityId].workersArrived == 1) {
					CityManager.cities[job.targetCityId].onWorkersArrived();
					CityManager.cities[job.targetCityId].playArrivalFx();
					CityManager.cities[job.targetCityId].activate();
					if (CityManager.cities[job.targetCityId].getState() == 5) {
						MenuScreen.shakeActive = true;
					}
				}
			}
			// slotIndex is set by resetJobSlots and is what lets the scan continue from the right
			// place.
			slot = job.slotIndex + 1;
		}
		CityManager.activeJobs -= finished;
	}

	public static PathMover findActiveJobFrom(int start) {
		for (int i = start; i < 50; i++) {
			if (CityManager.jobs[i].active) {
				return CityManager.jobs[i];
			}
		}
		return null;
	}

	public static PathMover findFreeJobSlot() {
		for (int i = 0; i < 50; i++) {
			if (!CityManager.jobs[i].active) {
				return CityManager.jobs[i];
			}
		}
		return null;
	}

	/**
	 * Each job starts from the source city's path with a fourth argument that grows by 300 per
	 * job. The caller must make sure count free slots exist, because a full pool returns null
	 * here.
	 */
	public static void spawnJobs(int count, City source) {
		PathMover job = null;
		for (int idx = 0; idx < count; idx++) {
			job = CityManager.findFreeJobSlot();
			job.start(source.id, source.pathLength, source.path, idx * 300);
			job.fast = CityManager.fastWork;
			CityManager.activeJobs += 1;
		}
	}

	/**
	 * Marks every entry -1, then places each city index at a random empty position, retrying on
	 * collisions, so the result is a permutation. The byte storage limits indices to 0 to 127.
	 */
	public static void shuffleRollOrder() {
		for (int i = 0; i < CityManager.rollOrder.length; i++) {
			CityManager.rollOrder[i] = -1;
		}
		for (int i = 0; i < CityManager.cityCount; i++) {
			int pos = MathUtil.randomRange(0, CityManager.cityCount);
			while (CityManager.rollOrder[pos] != -1) {
				pos = MathUtil.randomRange(0, CityManager.cityCount);
			}
			CityManager.rollOrder[pos] = (byte) i;
		}
	}

	/**
	 * Assigns each slot its permanent index, which updateProgress relies on to resume scanning.
	 */
	public static void resetJobSlots() {
		for (int i = 0; i < 50; i++) {
			CityManager.jobs[i].reset();
			CityManager.jobs[i].slotIndex = i;
		}
	}

	/**
	 * The stream starts with a block count, and each block begins with an id byte. Id 0 is a tile
	 * layer of 32-pixel tiles, id 1 is the city list, and id 2 is map data with three shorts per
	 * entry. Other ids read nothing more. Any exception ends loading silently.
	 */
	public static void loadData() {
		Camera.reset();
		DataInputStream dis = ResourceLoader.openStream(ResourceLoader.loadKeySet(623248137)[CityManager
				.currentLevel]);
		try {
			byte count = dis.readByte();
			for (int n = 0; n < count; n++) {
				byte id = dis.readByte();
				if (id == 0) {
					// The two shorts, plus the texture and flag bytes below, are read to keep the
					// stream aligned; nothing else in this method uses them.
					dis.readShort();
					dis.readShort();
					int texId = dis.readByte() & 0xff;
					int flags = dis.readByte() & 0xff;
					int tileW = 32;
					int tileH = 32;
					int cols = dis.readByte() & 0xff;
					int rows = dis.readByte() & 0xff;
					int totalW = tileW * rows;
					int totalH = tileH * cols;
					int tileCount = cols * rows;
					short[] tiles = new short[tileCount];
					for (int i = 0; i < tileCount; i++) {
						tiles[i] = dis.readShort();
					}
					Camera.tileMap.addLayer(totalW, totalH, tileW, tileH, cols, rows, tiles);
				} else if (id == 1) {
					CityManager.cityCount = dis.readShort();
					CityManager.loadCities(dis);
				} else if (id == 2) {
					Camera.mapData = new short[dis.readShort() * 3];
					Camera.readMapData(dis);
				}
			}
			ResourceLoader.closeStream(dis);
		} catch (Exception e) {
		}
	}

	public static int getMaterials() {
		return CityManager.materials;
	}

	public static boolean isEarlyGame() {
		return CityManager.currentLevel <= 3;
	}

	/**
	 * Returns null for an out-of-range index instead of throwing, which recalcAll and
	 * findNeighbors rely on.
	 */
	public static City getCity(int idx) {
		if (idx >= 0 && idx < CityManager.cities.length) {
			return CityManager.cities[idx];
		}
		return null;
	}

	/**
	 * Returns the town appeal total. A city whose job is 4 and is working gets appeal 0 and adds
	 * nothing. Categories 0 and 1 score 5 for redecorating, 5 for landscaping, and the
	 * computeValue of every overlapping neighbor; only category 1 adds to the total. Any other
	 * category scores its own computeValue and adds it. For example, a redecorated house next to
	 * kinds 23 and 9 scores 5 + 5 - 10 = 0.
	 */
	public static int recalcAll() {
		int total = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			City city = CityManager.getCity(i);
			if (city == null) {
				continue;
			}
			Actor entity = city;
			if (entity == null) {
				continue;
			}
			if (city.getJob() == 4 && city.isWorking()) {
				entity.setAppeal(0);
			} else if (entity.getCategory() == 1 || entity.getCategory() == 0) {
				int bonus = 0;
				if (entity.isRedecorated()) {
					bonus += 5;
				}
				if (entity.isLandscaped()) {
					bonus += 5;
				}
				// findNeighbors writes into this buffer without a bound, so at most 24 overlapping
				// cities can be held.
				City[] neighbors = new City[24];
				int count = CityManager.findNeighbors(city, neighbors, 170);
				for (int k = 0; k < count; k++) {
					City neighbor = neighbors[k];
					if (neighbor != null) {
						bonus += CityManager.computeValue(neighbor);
					}
				}
				if (entity.getCategory() == 0) {
					entity.setLotAppeal(bonus);
				} else {
					entity.setAppeal(bonus);
				}
				if (entity.getCategory() == 1) {
					total += bonus;
				}
			} else {
				int value = CityManager.computeValue(city);
				entity.setAppeal(value);
				total += value;
			}
		}
		return total;
	}

	/**
	 * Starts from the kind's bonus. States 14 and 15 flip its sign, and states 13 and 16 replace
	 * it with -5 regardless of kind. For example, kind 25 in state 14 gives -15.
	 */
	public static int computeValue(Actor entity) {
		int amount = 0;
		if (entity == null) {
			return 0;
		}
		amount = CityManager.getBonusForKind(entity.getKind());
		int state = entity.getState();
		if (state == 14 || state == 15) {
			amount *= -1;
		}
		if (state == 13 || state == 16) {
			amount = -5;
		}
		return amount;
	}

	/**
	 * Kinds not listed, such as 1, give 0.
	 */
	public static int getBonusForKind(int kind) {
		int bonus = 0;
		switch (kind) {
			case 7: bonus = -5; break;
			case 8: bonus = -5; break;
			case 9: bonus = -10; break;
			case 19: bonus = -5; break;
			case 20: bonus = -10; break;
			case 21: bonus = -20; break;
			case 22: bonus = -15; break;
			case 23: bonus = 5; break;
			case 24: bonus = 10; break;
			case 25: bonus = 15; break;
			case 26: bonus = 20; break;
			case 27: bonus = 0; break;
			case 28: bonus = 0; break;
			case 29: bonus = 0; break;
			case 30: bonus = 0; break;
			default: break;
		}
		return bonus;
	}

	/**
	 * Collects every other city that overlaps this city's neighborhood and returns how many were
	 * written into neighbors.
	 */
	public static int findNeighbors(City city, City[] neighbors, int range) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			City other = CityManager.getCity(i);
			if (other == null) {
				continue;
			}
			if (other == city) {
				continue;
			}
			if (!other.overlaps(city.getNeighborhood())) {
				continue;
			}
			neighbors[count] = other;
			count += 1;
		}
		return count;
	}

	public static int getParTime() {
		return CityManager.parTimeSeconds * 1000;
	}

	public static int getTimeLimit() {
		return CityManager.timeLimit;
	}

	/**
	 * A kind of 0 counts every landscaped owned city regardless of kind.
	 */
	public static int countLandscaped(int kind) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() != 1) {
				continue;
			}
			if (!CityManager.cities[i].self().isLandscaped()) {
				continue;
			}
			if (kind == 0) {
				count++;
			} else if (CityManager.cities[i].getKind() == kind) {
				count++;
			}
		}
		return count;
	}

	public static int countEmptyLots() {
		int total = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].isEmptyLot()) {
				total++;
			}
		}
		return total;
	}

	public static int countWithWork(int power) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getJob() == power) {
				count++;
			}
		}
		return count;
	}

	/**
	 * ownedOnly adds the mode-1 requirement; otherwise every category-1 city with negative appeal
	 * counts.
	 */
	public static int countUnappealing(boolean ownedOnly) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getCategory() == 1 && CityManager.cities[i].getAppeal() < 0) {
				if (!ownedOnly) {
					count++;
				} else if (CityManager.cities[i].getMode() == 1) {
					count++;
				}
			}
		}
		return count;
	}

	public static int countBelowAppeal(int minAppeal, boolean ownedOnly) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getCategoryRaw() == 1 && CityManager.cities[i].getOffset() < minAppeal) {
				if (!ownedOnly) {
					count++;
				} else if (CityManager.cities[i].getMode() == 1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * A kind of 0 matches every kind; mode is not checked, so unowned cities count too.
	 */
	public static int countWithAppeal(int kind, int minAppeal) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getCategoryRaw() == 1) {
				if (kind == 0 || CityManager.cities[i].getKind() == kind) {
					if (CityManager.cities[i].getOffset() >= minAppeal) {
						count++;
					}
				}
			}
		}
		return count;
	}

	public static int getDemolishedCount() {
		return CityManager.buildingsDemolished;
	}

	/**
	 * Hard mode uses lower level thresholds than normal mode for protecting, landscaping and
	 * redecorating.
	 */
	public static boolean allowsProtecting() {
		if (!GameSession.hardMode) {
			return CityManager.currentLevel >= 13;
		}
		return CityManager.currentLevel >= 3;
	}

	public static boolean allowsLandscaping() {
		if (!GameSession.hardMode) {
			return CityManager.currentLevel >= 5;
		}
		return CityManager.currentLevel >= 1;
	}

	public static boolean allowsRedecorating() {
		if (!GameSession.hardMode) {
			return CityManager.currentLevel >= 16;
		}
		return CityManager.currentLevel >= 3;
	}

	public static boolean areWorkersOnTheWay() {
		return CityManager.workersOnTheWay;
	}

	public static boolean areMaterialsOnTheWay() {
		return CityManager.materialsOnTheWay;
	}

	public static int getMoney() {
		return CityManager.money;
	}

	public static int getWorkers() {
		return CityManager.workers;
	}

	/**
	 * Returns 0 when hiring is allowed. The checks run in a fixed order: 19 while workers are
	 * already on the way, 15 if the total would exceed 50 workers, and 1 if money is short. For
	 * example, 49 workers with option 1 (2 workers) gives 51, which returns 15 before money is
	 * checked.
	 */
	public static int checkCanHireWorkers(int option) {
		if (CityManager.areWorkersOnTheWay()) {
			return 19;
		}
		int cost = CityManager.workersPrice(option);
		int workers = CityManager.WORKER_COUNTS[option];
		if (CityManager.getWorkers() + workers > 50) {
			return 15;
		}
		if (CityManager.getMoney() < cost) {
			return 1;
		}
		return 0;
	}

	/**
	 * Same codes and order as checkCanHireWorkers, with a cap of 999999 materials.
	 */
	public static int checkCanBuyMaterials(int option) {
		if (CityManager.areMaterialsOnTheWay()) {
			return 19;
		}
		int cost = CityManager.materialsPrice(option);
		short amount = CityManager.MATERIAL_AMOUNTS[option];
		if (CityManager.getMaterials() + amount > 999999) {
			return 15;
		}
		if (CityManager.getMoney() < cost) {
			return 1;
		}
		return 0;
	}

	/**
	 * All or nothing: an amount larger than the stock leaves it unchanged and returns false.
	 */
	public static boolean trySpendMaterials(int amount) {
		if (amount > CityManager.materials) {
			return false;
		}
		CityManager.materials -= amount;
		return true;
	}

	public static boolean trySpendMoney(int amount) {
		if (amount > CityManager.money) {
			return false;
		}
		CityManager.money -= amount;
		return true;
	}

	public static int countRedecorated(int kind) {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() == 1) {
				if (kind == 0) {
					if (CityManager.cities[i].self().isRedecorated()) {
						count++;
					}
				} else if (CityManager.cities[i].getKind() == kind) {
					if (CityManager.cities[i].self().isRedecorated()) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * The result is clamped to 0 to total, so jobs that use more workers than are owned show 0
	 * free workers rather than a negative number.
	 */
	public static int getFreeWorkers() {
		int total = CityManager.getWorkers();
		int free = total - CityManager.sumUsedWorkers();
		if (free < 0) {
			free = 0;
		}
		if (free > total) {
			free = total;
		}
		return free;
	}

	public static int sumUsedWorkers() {
		int total = 0;
		for (int i = 0; i < CityManager.cityCount; i++) {
			if (CityManager.cities[i].getMode() == 1) {
				total += CityManager.cities[i].getJobWorkers();
			}
		}
		return total;
	}

	/**
	 * Only owned category-1 cities in state 0 or 9 pay rent.
	 */
	public static int sumIncome() {
		int mode = 1;
		int total = 0;
		for (int i = 0; i < CityManager.cityCount; i += 1) {
			if (!(CityManager.cities[i].getMode() != mode)) {
				if (CityManager.cities[i].self().getCategory() == 1) {
					if (CityManager.cities[i].getState() == 0 || CityManager.cities[i].getState() == 9) {
						total += CityManager.cities[i].self().getRent();
					}
				}
			}
		}
		return total;
	}

	public static int sumOwnedValue() {
		int mode = 1;
		int total = 0;
		for (int i = 0; i < CityManager.cityCount; i += 1) {
			if (!(CityManager.cities[i].getMode() != mode)) {
				total += CityManager.cities[i].getValue();
			}
		}
		return total;
	}

	public static int countBusyLots() {
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i += 1) {
			if (CityManager.cities[i].getJob() != 0) {
				count += 1;
			}
		}
		return count;
	}

	/**
	 * Collects the cities matching state, mode and kind in a 24-slot buffer and picks one of them
	 * at random, or returns null when none match.
	 */
	public static City findRandomCity(int state, int mode, int kind) {
		City[] matches = new City[24];
		int count = 0;
		for (int i = 0; i < CityManager.cityCount; i += 1) {
			if (!(CityManager.cities[i].getState() != state)) {
				if (!(CityManager.cities[i].getMode() != mode)) {
					if (!(CityManager.cities[i].getKind() != kind)) {
						matches[count] = CityManager.cities[i];
						count += 1;
					}
				}
			}
		}
		if (count <= 0) {
			return null;
		}
		return matches[MathUtil.randomRange(0, count)];
	}
}
