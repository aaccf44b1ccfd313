/*
 * Models one lot of the town as an Actor that checks player actions, runs timed jobs on it and
 * applies their results. Each check method returns 0 when the action is allowed, or a nonzero
 * reason code. The matching begin or try method loads the same three-slot cost array (workers,
 * seconds, materials) from the kind table and configures the job with seconds times 1000. It then
 * sets a state and sends workers, and some of these methods also spend materials. update counts
 * the job timer down once activate has set working, and calls finishJob when it runs out.
 * finishJob applies the outcome, clears the job, recalculates town appeal and returns the lot to
 * state 0.
 */
import javax.microedition.lcdui.Graphics;

public class City extends Actor
{
    /**
     * Always refers to this same object, assigned in the constructor; some methods read lot data
     * through it and others read it directly.
     */
    public Actor self;

    public City(int cityId, int lotX, int lotY) {
        super(cityId, lotX, lotY);
        this.self = this;
    }

    /**
     * deltaTime is in the same units as the job timer, which configure receives as seconds times
     * 1000.
     */
    public void update(int deltaTime) {
        super.update(deltaTime);
        // Idle time grows only in states 0 and 3; getTroubleOverdue measures it against
        // troubleDelay.
        if (this.getState() == 0 || this.getState() == 3) {
            this.idleTime += deltaTime;
        }

        // Recomputed on every tick, so a change to the grace time or to goal status takes effect
        // at once; on normal difficulty with all goals met, 30000 is added to the delay.
        this.troubleDelay = CityManager.troubleGraceTime;
        if (!GameSession.hardMode && GoalTracker.allGoalsMet()) {
            this.troubleDelay += 30000;
        }

        // State 1 is the state whose paint draws troubleAnim, and it marks the lot as damaged.
        if (this.getState() == 1) {
            this.damaged = 1;
        }

        // finishJob clears the job, and tickJob then returns false, so the outcome is applied only
        // once per job.
        if (this.tickJob(deltaTime)) {
            this.finishJob();
        }

    }

    /**
     * Dispatches on the current job code. Every branch except 5, 7 on an already landscaped lot,
     * and unknown codes also zeroes workersArrived. The shared reset then runs for every code.
     */
    public void finishJob() {
        int job = this.getJob();
        int kind = 0;
        int materials = 0;
        switch(job) {
            case 1:
                this.damaged = 0;
                ++CityManager.housesRepaired;
                this.workersArrived = 0;
                break;
            case 2:
                ++this.level;
                ++CityManager.housesUpgraded;
                this.workersArrived = 0;
                this.jobFxAnim.playCurrent(0);
                break;
            // start reinitialises the actor as the stored build kind and keeps the current mode.
            case 3:
                int currentMode = this.getMode();
                kind = this.getBuildKind();
                this.start(this.id, kind, currentMode);
                int[] costs = new int[3];
                this.loadBuildCost(kind, costs);
                ++CityManager.housesBuilt;
                this.workersArrived = 0;
                this.builtAnim.playCurrent(3);
                break;
            // The refund is the materials slot of the demolish cost, tripled when
            // countByStateAndKind(0, 19) is positive; for example a slot of 10 adds 30. The lot
            // then restarts as kind 0.
            case 4:
                int[] demolishCosts = new int[3];
                this.loadDemolishCost(demolishCosts);
                materials = demolishCosts[2];
                if (CityManager.countByStateAndKind(0, 19) > 0) {
                    materials *= 3;
                }

                CityManager.materials += materials;
                this.workersArrived = 0;
                ++CityManager.buildingsDemolished;
                this.start(this.getId(), 0, this.getMode());
                break;
            case 5:
            default:
                break;
            case 6:
                this.protectedFromTrouble = true;
                ++CityManager.housesProtected;
                this.workersArrived = 0;
                break;
            case 7:
                // A second landscaping job on an already landscaped lot changes no field in this
                // branch.
                if (!this.landscaped) {
                    this.landscaped = true;
                    this.workersArrived = 0;
                }
                break;
            case 8:
                this.redecorated = true;
                this.workersArrived = 0;
        }

        // After this, currentJob is 0, so isBusy and isBlocked report false from here on.
        this.clearJob();
        CityManager.townAppeal = CityManager.recalcAll();
        this.setState(0);
        // In controller state 101 the selection view is refreshed if this lot is the target; the
        // second check re-reads the target after onTargetSelected has run.
        if (GameController.state == 101) {
            if (Game.getTarget() == this) {
                Game.onTargetSelected(this);
            }

            if (Game.getTarget() == this) {
                Game.needsRefresh = true;
            }
        }

    }

    /**
     * Checks free workers only: returns 2 when the demolish cost needs more workers than are free,
     * otherwise 0. Materials are not compared.
     */
    public int checkDemolish() {
        int[] costs = new int[3];
        this.loadDemolishCost(costs);
        if (costs[0] > CityManager.getFreeWorkers()) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Reads table slots 40 to 42 for the current action id, and always returns true.
     */
    public boolean loadLandscapeCost(int[] costs) {
        int[] table = getKindData(this.getActionId());
        costs[0] = table[40];
        costs[1] = table[41];
        costs[2] = table[42];
        return true;
    }

    /**
     * Returns 13 if already redecorated, then 2 if workers are short, then 12 if no kind-20 city
     * exists, otherwise 0. The worker check comes before the kind-20 requirement.
     */
    public int checkRedecorate() {
        if (this.self.isRedecorated()) {
            return 13;
        } else {
            int[] costs = new int[3];
            boolean hasStudio = this.loadRedecorateCost(costs);
            if (costs[0] > CityManager.getFreeWorkers()) {
                return 2;
            } else {
                return !hasStudio ? 12 : 0;
            }
        }
    }

    /**
     * Returns 19 while a job is set, 11 on an empty lot, 2 for too few free workers and 4 for too
     * few materials, in that order; otherwise 0.
     */
    public int checkLandscape() {
        if (this.isBlocked()) {
            return 19;
        } else if (this.isEmptyLot()) {
            return 11;
        } else {
            int[] costs = new int[3];
            this.loadLandscapeCost(costs);
            if (costs[0] > CityManager.getFreeWorkers()) {
                return 2;
            } else {
                return costs[2] > CityManager.getMaterials() ? 4 : 0;
            }
        }
    }

    /**
     * Returns 19 in mode 1 and 16 when not for sale. With money equal to the value it returns 0,
     * since only money strictly below the value gives 1.
     */
    public int checkBuy() {
        if (this.getMode() == 1) {
            return 19;
        } else if (!this.isForSale()) {
            return 16;
        } else {
            return CityManager.getMoney() < this.self.getValue() ? 1 : 0;
        }
    }

    /**
     * Reads slots 43 to 45; the result is true when at least one kind-20 city exists, and
     * checkRedecorate requires that.
     */
    public boolean loadRedecorateCost(int[] costs) {
        int[] table = getKindData(this.self().getActionId());
        costs[0] = table[43];
        costs[1] = table[44];
        costs[2] = table[45];
        return CityManager.countCitiesOfKind(20) > 0;
    }

    /**
     * Reads slots 31 to 33 for the current action id.
     */
    public void loadDemolishCost(int[] costs) {
        int[] table = getKindData(this.getActionId());
        costs[0] = table[31];
        costs[1] = table[32];
        costs[2] = table[33];
    }

    /**
     * Returns false, leaving costs untouched, when the kind has no table. Otherwise the seconds
     * slot is passed through MathUtil.percent(…, 80) when countByStateAndKind(0, 8) is positive.
     */
    public boolean loadBuildCost(int kind, int[] costs) {
        int[] table = getKindData(kind);
        if (table == null) {
            return false;
        } else {
            costs[0] = table[34];
            costs[1] = table[35];
            costs[2] = table[36];
            if (CityManager.countByStateAndKind(0, 8) > 0) {
                costs[1] = MathUtil.percent(costs[1], 80);
            }

            // Applied last, so in the early game every build takes 7 seconds (7000 timer units)
            // whatever the table or the 80 adjustment gave.
            if (CityManager.isEarlyGame()) {
                costs[1] = 7;
            }

            return true;
        }
    }

    /**
     * Code 19 covers several refusals: a lot with a job, a lot not in mode 1, a lot that is not
     * empty, and a kind with no table. Worker and material shortages give 2 and 4.
     */
    public int checkBuild(int kind) {
        if (this.isBlocked()) {
            return 19;
        } else if (this.getMode() != 1) {
            return 19;
        } else if (!this.isEmptyLot()) {
            return 19;
        } else {
            int[] costs = new int[3];
            if (!this.loadBuildCost(kind, costs)) {
                return 19;
            } else {
                int workers = costs[0];
                int materials = costs[2];
                if (workers > CityManager.getFreeWorkers()) {
                    return 2;
                } else if (materials > CityManager.getMaterials()) {
                    return 4;
                } else {
                    // Kinds 13 through 17 pass the cost checks but are still refused with 19.
                    return kind >= 13 && kind < 18 ? 19 : 0;
                }
            }
        }
    }

    /**
     * Zeroing idleTime restarts the trouble countdown measured by getTroubleOverdue.
     */
    public void resetTo(int newMode) {
        this.self().setMode(newMode);
        this.setState(0);
        this.idleTime = 0;
    }

    /**
     * Deducts the value without comparing it to money, so callers run checkBuy first. Bought
     * category-1 lots count toward housesBought, and the lot ends in mode 1.
     */
    public void buy() {
        CityManager.money -= this.self.getValue();
        this.dealAnim.playCurrent(9);
        this.body.playCurrent(0);
        if (this.getCategory() == 1) {
            ++CityManager.housesBought;
        }

        this.resetTo(1);
    }

    /**
     * Sets up job 7 with the landscape cost, records the materials used and spends them, then
     * enters state 11 while workers are sent.
     */
    public void beginLandscape() {
        int[] costs = new int[3];
        this.loadLandscapeCost(costs);
        int workers = costs[0];
        int seconds = costs[1];
        int materials = costs[2];
        this.jobWorkers = workers;
        this.configure(this.getId(), 7, 0, seconds * 1000, workers, CityManager.fastWork);
        this.materialsUsed = materials;
        CityManager.trySpendMaterials(materials);
        this.setState(11);
        CityManager.spawnJobs(workers, this);
    }

    /**
     * Returns false until activate sets working, so time before work starts does not count. Once
     * the remaining time is zero or below it returns true on each call until clearJob resets it.
     */
    public boolean tickJob(int deltaTime) {
        if (!this.working) {
            return false;
        } else {
            this.jobTimeLeft -= deltaTime;
            return this.jobTimeLeft <= 0;
        }
    }

    /**
     * Job 8 runs in state 12 and spends no materials.
     */
    public void beginRedecorate() {
        int[] costs = new int[3];
        this.loadRedecorateCost(costs);
        int workers = costs[0];
        int seconds = costs[1];
        this.jobWorkers = workers;
        this.configure(this.getId(), 8, 0, seconds * 1000, workers, CityManager.fastWork);
        this.setState(12);
        CityManager.spawnJobs(workers, this);
    }

    /**
     * A player build, so it is subject to worker and material checks.
     */
    public boolean tryBuild(int kind) {
        return this.tryBuild(kind, false);
    }

    /**
     * An automatic build always uses one worker and skips both resource checks, but its materials
     * are still spent. It returns false without spending anything if the mode is not 1, the kind
     * has no table, or configure refuses.
     */
    public boolean tryBuild(int kind, boolean automatic) {
        if (this.getMode() != 1) {
            return false;
        } else {
            int[] costs = new int[3];
            if (!this.loadBuildCost(kind, costs)) {
                return false;
            } else {
                int workers = costs[0];
                int seconds = costs[1];
                int materials = costs[2];
                if (automatic) {
                    workers = 1;
                }

                if (!automatic) {
                    if (workers > CityManager.getFreeWorkers()) {
                        return false;
                    }

                    if (materials > CityManager.getMaterials()) {
                        return false;
                    }
                }

                if (!this.configure(this.getId(), 3, kind, seconds * 1000, workers, CityManager.fastWork)) {
                    return false;
                } else {
                    this.materialsUsed = materials;
                    CityManager.trySpendMaterials(materials);
                    this.setState(6);
                    this.sendWorkers();
                    return true;
                }
            }
        }
    }

    /**
     * Trouble 0 reads slots 25 to 27 and trouble 1 reads slots 28 to 30. Any other value returns
     * false with costs untouched. The seconds slot gets the same 80 and early-game 7 adjustments
     * as build costs.
     */
    public boolean loadTroubleCost(int trouble, int[] costs) {
        if (trouble >= 0 && trouble < 2) {
            int[] table = getKindData(this.self().getActionId());
            if (table == null) {
                return false;
            } else {
                if (trouble == 0) {
                    costs[0] = table[25];
                    costs[1] = table[26];
                    costs[2] = table[27];
                } else {
                    costs[0] = table[28];
                    costs[1] = table[29];
                    costs[2] = table[30];
                }

                if (CityManager.countByStateAndKind(0, 8) > 0) {
                    costs[1] = MathUtil.percent(costs[1], 80);
                }

                if (CityManager.isEarlyGame()) {
                    costs[1] = 7;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns 14 when no repair is needed, then 2 or 4 for shortages. If troubleKind is outside 0
     * to 1 the cost array stays all zero, so the check returns 0.
     */
    public int checkRepair() {
        if (!this.self.needsRepair()) {
            return 14;
        } else {
            int[] costs = new int[3];
            this.loadTroubleCost(this.self().troubleKind, costs);
            if (costs[0] > CityManager.getFreeWorkers()) {
                return 2;
            } else {
                return costs[2] > CityManager.getMaterials() ? 4 : 0;
            }
        }
    }

    /**
     * Costs are read through the lot returned by Game.getTarget() using this lot's trouble kind.
     * moveCount is passed as configure's third argument, and the job runs as code 1 in state 2.
     */
    public void beginRepair() {
        City target = Game.getTarget();
        int jobArg = this.self().moveCount;
        int trouble = this.self().troubleKind;
        int[] costs = new int[3];
        target.loadTroubleCost(trouble, costs);
        int workers = costs[0];
        int seconds = costs[1];
        int materials = costs[2];
        this.jobWorkers = workers;
        this.configure(this.getId(), 1, jobArg, seconds * 1000, workers, CityManager.fastWork);
        this.materialsUsed = materials;
        CityManager.trySpendMaterials(materials);
        this.setState(2);
        CityManager.spawnJobs(workers, this);
    }

    /**
     * Level 3 or above returns 6; otherwise the cost of moving up from the current level is
     * checked.
     */
    public int checkUpgrade() {
        if (this.self().getLevel() >= 3) {
            return 6;
        } else {
            int[] costs = new int[3];
            this.loadTierCostAt(this.self().getLevel(), costs);
            if (costs[0] > CityManager.getFreeWorkers()) {
                return 2;
            } else {
                return costs[2] > CityManager.getMaterials() ? 4 : 0;
            }
        }
    }

    /**
     * Starting an upgrade also clears the lot's protection before workers are sent.
     */
    public void beginUpgrade() {
        int[] costs = new int[3];
        this.loadTierCostAt(this.level, costs);
        int workers = costs[0];
        int seconds = costs[1];
        int materials = costs[2];
        this.configure(this.getId(), 2, 0, seconds * 1000, workers, CityManager.fastWork);
        this.materialsUsed = materials;
        CityManager.trySpendMaterials(materials);
        this.setState(4);
        this.self.clearProtection();
        this.sendWorkers();
    }

    /**
     * Each level has three consecutive slots starting at 13, so level 0 reads 13 to 15, level 1
     * reads 16 to 18 and level 2 reads 19 to 21. Levels outside 0 to 2 return false.
     */
    boolean loadTierCostAt(int fromLevel, int[] costs) {
        if (fromLevel >= 0 && fromLevel < 3) {
            int[] table = getKindData(this.self().getActionId());
            costs[0] = table[13 + fromLevel * 3];
            costs[1] = table[14 + fromLevel * 3];
            costs[2] = table[15 + fromLevel * 3];
            if (CityManager.countByStateAndKind(0, 8) > 0) {
                costs[1] = MathUtil.percent(costs[1], 80);
            }

            if (CityManager.isEarlyGame()) {
                costs[1] = 7;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 9 if already protected, then 2 for short workers, then 8 when no state-0 kind-8 lot
     * exists; otherwise 0.
     */
    public int checkProtect() {
        if (this.self.isProtected()) {
            return 9;
        } else {
            int[] costs = new int[3];
            boolean hasYard = this.loadProtectCost(costs);
            if (costs[0] > CityManager.getFreeWorkers()) {
                return 2;
            } else {
                return !hasYard ? 8 : 0;
            }
        }
    }

    public void beginProtect() {
        int[] costs = new int[3];
        this.loadProtectCost(costs);
        int workers = costs[0];
        int seconds = costs[1];
        this.jobWorkers = workers;
        this.configure(this.getId(), 6, 0, seconds * 1000, workers, CityManager.fastWork);
        this.setState(10);
        CityManager.spawnJobs(workers, this);
    }

    /**
     * Reads slots 37 to 39; the result is the same state-0 kind-8 test that shortens job times
     * elsewhere.
     */
    public boolean loadProtectCost(int[] costs) {
        int[] table = getKindData(this.self().getActionId());
        costs[0] = table[37];
        costs[1] = table[38];
        costs[2] = table[39];
        return CityManager.countByStateAndKind(0, 8) > 0;
    }

    /**
     * An automatic demolition uses one worker and half the seconds with integer division, for
     * example 15 becomes 7, which is 7000 timer units. invested is cleared before fastWork is
     * recomputed from countInvested, so this lot no longer counts toward it.
     */
    public void beginDemolish(boolean automatic) {
        int[] costs = new int[3];
        this.loadDemolishCost(costs);
        int workers = costs[0];
        int seconds = costs[1];
        if (automatic) {
            workers = 1;
            seconds /= 2;
        }

        this.invested = false;
        CityManager.fastWork = CityManager.countInvested() > 0;
        this.configure(this.getId(), 4, 0, seconds * 1000, workers, CityManager.fastWork);
        this.setState(5);
        this.sendWorkers();
    }

    /**
     * isBlocked reports the same condition, true whenever any job code is set.
     */
    public boolean isBusy() {
        return this.currentJob != 0;
    }

    public boolean isBlocked() {
        return this.currentJob != 0;
    }

    public int getBuildKind() {
        return this.buildKind;
    }

    /**
     * Categories 2 to 4 return their plain rent. Other lots return the rent they would earn once
     * the pending job is done, with the neighbour bonus included. Landscape and redecorate add 5
     * to it, so a bonus of 3 gives getRentWith(8). A pending demolition yields 0.
     */
    public int computeRevenue() {
        if (this.self.getCategory() == 2) {
            return this.self.getRent();
        } else if (this.self.getCategory() == 3) {
            return this.self.getRent();
        } else if (this.self.getCategory() == 4) {
            return this.self.getRent();
        } else {
            int neighborBonus = this.sumNeighborBonus();
            switch(this.currentJob) {
                case 2:
                    return this.self.getNextRent(neighborBonus);
                case 3:
                    int boost = this.self.getLotAppeal() + neighborBonus;
                    return FrameTable.rentFor(this, this.buildKind, boost);
                case 4:
                    return 0;
                case 7:
                    return this.self.getRentWith(5 + neighborBonus);
                case 8:
                    return this.self.getRentWith(5 + neighborBonus);
                default:
                    return this.self.getRentWith(neighborBonus);
            }
        }
    }

    /**
     * Runs only once per job, because it does nothing while working is already set. For
     * demolition, level and all upgrade flags are reset when work begins, not when it finishes.
     */
    public void activate() {
        if (!this.isWorking()) {
            this.working = true;
            switch(this.getJob()) {
                case 4:
                    this.level = 0;
                    this.protectedFromTrouble = false;
                    this.landscaped = false;
                    this.redecorated = false;
                    this.invested = false;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Drawn by paint when cheatKindIndex is positive; star frame 2 is shown only while the index
     * is below 8.
     */
    public void drawOverlay(int screenX, int screenY) {
        this.decorAnim.drawAt(screenX, screenY);
        if (CityManager.cheatKindIndex < 8) {
            this.levelStars.seek(2);
            this.levelStars.drawAt(screenX, screenY);
        }

        // If appealBadge is null the method returns here and the worker label below is not drawn
        // either.
        int shownAppeal = 55;
        if (this.appealBadge == null) {
            return;
        }

        if (shownAppeal > 0) {
            this.appealBadge.setPosition(screenX, screenY);
            this.appealBadge.seek(0);
            this.appealBadge.draw();
            this.appealBadge.measure();
            // measure fills SpriteAnimator.bounds, and slots 2 and 3 anchor the badge text.
            int textX = SpriteAnimator.bounds[2];
            int textY = SpriteAnimator.bounds[3];
            GameSession.smallFont.drawStringAnchored("+" + shownAppeal, textX, textY, Graphics.BOTTOM | Graphics.LEFT);
        }

        GameSession.workerSprite.measure();
        GameSession.workerSprite.drawAt(screenX + 32, screenY + 32 - SpriteAnimator.bounds[5] / 2);
        GameSession.smallFont.drawStringAnchored("x9", screenX + 32, screenY + 32, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Later draws cover earlier ones, so the order below sets the layering, with one-shot effects
     * on top.
     */
    public void paint(int screenX, int screenY) {
        super.paint(screenX, screenY);
        if (this.isWorking()) {
            switch(this.getJob()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                default:
                    break;
                case 8:
                    this.decorAnim.drawAt(screenX, screenY);
            }

            // The progress bar appears only in controller state 101.
            if (GameController.state == 101) {
                GameSession.drawBar(screenX, screenY - 32, this.jobTimeLeft, this.jobDuration);
            }
        }

        // Levels 1 to 3 show star frames 0 to 2.
        if (this.level > 0) {
            this.levelStars.seek(this.level - 1);
            this.levelStars.drawAt(screenX, screenY);
        }

        this.paintAppeal(screenX, screenY);
        // The worker count is hidden until the small font is loaded, in controller states 18, 51
        // and 53, and when no workers have arrived. halved selects worker frame 1.
        if (GameSession.smallFont != null && this.workersArrived > 0 && GameController.state != 18 && GameController.state != 53 && GameController.state != 51) {
            GameSession.workerSprite.seek(this.halved ? 1 : 0);
            GameSession.workerSprite.measure();
            GameSession.workerSprite.drawAt(screenX + 32, screenY + 32 - SpriteAnimator.bounds[5] / 2);
            GameSession.smallFont.drawStringAnchored("x" + this.workersArrived, screenX + 32, screenY + 32, Graphics.BOTTOM | Graphics.LEFT);
        }

        switch(this.getState()) {
            case 1:
                if (this.troubleAnim != null) {
                    this.troubleAnim.drawAt(screenX, screenY);
                }
                break;
            case 2:
            case 4:
            case 6:
            default:
                break;
            case 3:
                this.saleSignAnim.setPosition(0, 0);
                this.saleSignAnim.drawAt(screenX, screenY);
                break;
            case 5:
                // Dust is drawn only while a demolition is actually working and its animation has
                // not finished.
                if (!this.demolishDustAnim.isFinished() && this.working) {
                    this.demolishDustAnim.drawAt(screenX, screenY);
                }
                break;
            case 7:
                this.offerAnim.drawAt(screenX, screenY);
        }

        if (!this.jobFxAnim.isFinished()) {
            this.jobFxAnim.setPosition(screenX, screenY);
            this.jobFxAnim.draw();
        }

        if (this.dealAnim != null && !this.dealAnim.isFinished()) {
            this.dealAnim.drawAt(screenX, screenY);
        }

        if (this.builtAnim != null && !this.builtAnim.isFinished()) {
            this.builtAnim.drawAt(screenX, screenY);
        }

        if (this.rentAnim != null && !this.rentAnim.isFinished()) {
            this.rentAnim.drawAt(screenX, screenY);
        }

        if (CityManager.cheatKindIndex > 0) {
            this.drawOverlay(screenX, screenY);
        }

    }

    public int getStateTime() {
        return this.stateTime;
    }

    /**
     * For example, idle 35000 against delay 30000 gives 5000; any idle time below the delay gives
     * 0.
     */
    public int getTroubleOverdue() {
        return this.idleTime < this.troubleDelay ? 0 : this.idleTime - this.troubleDelay;
    }

    public boolean sendWorkers() {
        CityManager.spawnJobs(this.jobWorkers, this);
        return true;
    }

    public int getJobWorkers() {
        return this.jobWorkers;
    }

    /**
     * Zeroes all job fields, including currentJob, so isBusy turns false and tickJob stops
     * counting.
     */
    public void clearJob() {
        this.currentJob = this.buildKind = this.jobWorkers = this.materialsUsed = this.jobDuration = this.jobTimeLeft = 0;
        this.invested = this.halved = this.working = false;
    }

    /**
     * An effect that is still playing is not restarted by another arrival.
     */
    public void playArrivalFx() {
        if (this.jobFxAnim.isFinished()) {
            this.jobFxAnim.playCurrent(1);
        }

    }

    /**
     * Adds the offer to money, returns the lot to mode 0 and deactivates the game's selection.
     */
    public void acceptOffer() {
        ++CityManager.housesSold;
        CityManager.money += this.offer;
        this.resetTo(0);
        this.dealAnim.playCurrent(8);
        this.refreshAction();
        this.idleTime = 0;
        Game.deactivate();
    }

    /**
     * Returns 0 when no lot is busy or no neighbour is found. Otherwise it fills up to 24
     * neighbours found with argument 170, and sums neighborValue over them.
     */
    public int sumNeighborBonus() {
        if (CityManager.countBusyLots() <= 0) {
            return 0;
        } else {
            City[] neighbors = new City[24];
            int count = CityManager.findNeighbors(this, neighbors, 170);
            if (count <= 0) {
                return 0;
            } else {
                int total = 0;

                for(int i = 0; i < count; ++i) {
                    City neighbor = neighbors[i];
                    if (neighbor != null) {
                        total += neighborValue(neighbor);
                    }
                }

                return total;
            }
        }
    }

    /**
     * Only busy neighbours count. A neighbour building a kind adds that kind's bonus, and one
     * being demolished subtracts the bonus of its current kind. Job 11 subtracts the neighbour's
     * offset, and every other job gives 0.
     */
    public static int neighborValue(City neighbor) {
        if (neighbor == null) {
            return 0;
        } else if (!neighbor.isBusy()) {
            return 0;
        } else {
            switch(neighbor.getJob()) {
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return 0;
                case 3:
                    return CityManager.getBonusForKind(neighbor.getBuildKind());
                case 4:
                    return -CityManager.getBonusForKind(neighbor.getKind());
                case 11:
                    return -neighbor.getOffset();
            }
        }
    }
}
