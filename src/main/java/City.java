public class City extends Actor
{
    public Actor self;

    public City(int var1, int var2, int var3) {
        super(var1, var2, var3);
        this.self = this;
    }

    public void update(int var1) {
        super.update(var1);
        if (this.getState() == 0 || this.getState() == 3) {
            this.timer += var1;
        }

        this.cooldown = CityManager.eventWindowB;
        if (!GameSession.hardMode && GoalTracker.allGoalsMet()) {
            this.cooldown += 30000;
        }

        if (this.getState() == 1) {
            this.exp = 1;
        }

        if (this.tickCooldown(var1)) {
            this.applyPower();
        }

    }

    public void applyPower() {
        int var1 = this.getPower();
        int var2 = 0;
        int var3 = 0;
        int var4 = 0;
        switch(var1) {
            case 1:
                this.exp = 0;
                ++CityManager.spareScoreG;
                this.savedPower = 0;
                break;
            case 2:
                ++this.level;
                ++CityManager.spareScoreD;
                this.savedPower = 0;
                this.shadow.playCurrent(0);
                break;
            case 3:
                int var14 = this.getMode();
                var2 = this.getAction();
                this.start(this.id, var2, var14);
                int[] var6 = new int[3];
                this.loadCostFor(var2, var6);
                int var7 = var6[0];
                int var8 = var6[1];
                int var9 = var6[2];
                ++CityManager.spareScoreA;
                this.savedPower = 0;
                this.fxAnim.playCurrent(3);
                break;
            case 4:
                int[] var5 = new int[3];
                this.loadBuildCost(var5);
                var3 = var5[2];
                if (CityManager.countCitiesByKindAndLevel(0, 19) > 0) {
                    var3 *= 3;
                }

                CityManager.food += var3;
                this.savedPower = 0;
                ++CityManager.pendingCount;
                this.start(this.getId(), 0, this.getMode());
                break;
            case 5:
            default:
                break;
            case 6:
                this.dirty = true;
                ++CityManager.pendingBonus;
                this.savedPower = 0;
                break;
            case 7:
                if (!this.visible) {
                    this.visible = true;
                    this.savedPower = 0;
                }
                break;
            case 8:
                this.showFx = true;
                this.savedPower = 0;
        }

        this.resetFields();
        CityManager.pendingUpkeep = CityManager.recalcAll();
        this.setState(0);
        if (GameController.state == 101) {
            if (Game.getTarget() == this) {
                Game.onTargetSelected(this);
            }

            if (Game.getTarget() == this) {
                Game.needsRefresh = true;
            }
        }

    }

    public int checkBuild() {
        int[] var1 = new int[3];
        this.loadBuildCost(var1);
        if (var1[0] > CityManager.getFreeCapacity()) {
            return 2;
        } else {
            return 0;
        }
    }

    public boolean loadUpkeepCost(int[] var1) {
        int[] var2 = getFrames(this.getActionId());
        var1[0] = var2[40];
        var1[1] = var2[41];
        var1[2] = var2[42];
        return true;
    }

    public int checkDevelop() {
        if (this.self.hasFx()) {
            return 13;
        } else {
            int[] var1 = new int[3];
            boolean var2 = this.loadRepairCost(var1);
            if (var1[0] > CityManager.getFreeCapacity()) {
                return 2;
            } else {
                return !var2 ? 12 : 0;
            }
        }
    }

    public int checkPurchase() {
        if (this.isBlocked()) {
            return 19;
        } else if (this.isNeutral()) {
            return 11;
        } else {
            int[] var1 = new int[3];
            this.loadUpkeepCost(var1);
            if (var1[0] > CityManager.getFreeCapacity()) {
                return 2;
            } else {
                return var1[2] > CityManager.getFood() ? 4 : 0;
            }
        }
    }

    public int checkSell() {
        if (this.getMode() == 1) {
            return 19;
        } else if (!this.isCasting()) {
            return 16;
        } else {
            return CityManager.getGold() < this.self.getTemp() ? 1 : 0;
        }
    }

    public boolean loadRepairCost(int[] var1) {
        int[] var2 = getFrames(this.self().getActionId());
        var1[0] = var2[43];
        var1[1] = var2[44];
        var1[2] = var2[45];
        return CityManager.countCitiesOfKind(20) > 0;
    }

    public void loadBuildCost(int[] var1) {
        int[] var2 = getFrames(this.getActionId());
        var1[0] = var2[31];
        var1[1] = var2[32];
        var1[2] = var2[33];
    }

    public boolean loadCostFor(int var1, int[] var2) {
        int[] var3 = getFrames(var1);
        if (var3 == null) {
            return false;
        } else {
            var2[0] = var3[34];
            var2[1] = var3[35];
            var2[2] = var3[36];
            if (CityManager.countCitiesByKindAndLevel(0, 8) > 0) {
                var2[1] = MathUtil.percent(var2[1], 80);
            }

            if (CityManager.isEarlyGame()) {
                var2[1] = 7;
            }

            return true;
        }
    }

    public int checkHire(int var1) {
        if (this.isBlocked()) {
            return 19;
        } else if (this.getMode() != 1) {
            return 19;
        } else if (!this.isNeutral()) {
            return 19;
        } else {
            int[] var2 = new int[3];
            if (!this.loadCostFor(var1, var2)) {
                return 19;
            } else {
                int var3 = var2[0];
                int var4 = var2[2];
                if (var3 > CityManager.getFreeCapacity()) {
                    return 2;
                } else if (var4 > CityManager.getFood()) {
                    return 4;
                } else {
                    return var1 >= 13 && var1 < 18 ? 19 : 0;
                }
            }
        }
    }

    public void resetTo(int var1) {
        this.self().setMode(var1);
        this.setState(0);
        this.timer = 0;
    }

    public void payUpkeep() {
        CityManager.gold -= this.self.getTemp();
        this.deathAnim.playCurrent(9);
        this.body.playCurrent(0);
        if (this.getCategory() == 1) {
            ++CityManager.pendingScore;
        }

        this.resetTo(1);
    }

    public void beginTrade() {
        int[] var1 = new int[3];
        this.loadUpkeepCost(var1);
        int var2 = var1[0];
        int var3 = var1[1];
        int var4 = var1[2];
        this.baseAction = var2;
        this.configure(this.getId(), 7, 0, var3 * 1000, var2, CityManager.eventFlag);
        this.extraCount = var4;
        CityManager.trySpendFood(var4);
        this.setState(11);
        CityManager.spawnJobs(var2, this);
    }

    public boolean tickCooldown(int var1) {
        if (!this.hasAura) {
            return false;
        } else {
            this.cycleLength -= var1;
            return this.cycleLength <= 0;
        }
    }

    public void beginSale() {
        int[] var1 = new int[3];
        this.loadRepairCost(var1);
        int var2 = var1[0];
        int var3 = var1[1];
        int var4 = var1[2];
        this.baseAction = var2;
        this.configure(this.getId(), 8, 0, var3 * 1000, var2, CityManager.eventFlag);
        this.setState(12);
        CityManager.spawnJobs(var2, this);
    }

    public boolean tryHire(int var1) {
        return this.tryHire(var1, false);
    }

    public boolean tryHire(int var1, boolean var2) {
        if (this.getMode() != 1) {
            return false;
        } else {
            int[] var3 = new int[3];
            if (!this.loadCostFor(var1, var3)) {
                return false;
            } else {
                int var4 = var3[0];
                int var5 = var3[1];
                int var6 = var3[2];
                if (var2) {
                    var4 = 1;
                }

                if (!var2) {
                    if (var4 > CityManager.getFreeCapacity()) {
                        return false;
                    }

                    if (var6 > CityManager.getFood()) {
                        return false;
                    }
                }

                if (!this.configure(this.getId(), 3, var1, var5 * 1000, var4, CityManager.eventFlag)) {
                    return false;
                } else {
                    this.extraCount = var6;
                    CityManager.trySpendFood(var6);
                    this.setState(6);
                    this.commitAction();
                    return true;
                }
            }
        }
    }

    public boolean loadLevelCost(int var1, int[] var2) {
        if (var1 >= 0 && var1 < 2) {
            int[] var3 = getFrames(this.self().getActionId());
            if (var3 == null) {
                return false;
            } else {
                if (var1 == 0) {
                    var2[0] = var3[25];
                    var2[1] = var3[26];
                    var2[2] = var3[27];
                } else {
                    var2[0] = var3[28];
                    var2[1] = var3[29];
                    var2[2] = var3[30];
                }

                if (CityManager.countCitiesByKindAndLevel(0, 8) > 0) {
                    var2[1] = MathUtil.percent(var2[1], 80);
                }

                if (CityManager.isEarlyGame()) {
                    var2[1] = 7;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public int checkTransfer() {
        if (!this.self.isMoving()) {
            return 14;
        } else {
            int[] var1 = new int[3];
            this.loadLevelCost(this.self().moveIndex, var1);
            if (var1[0] > CityManager.getFreeCapacity()) {
                return 2;
            } else {
                return var1[2] > CityManager.getFood() ? 4 : 0;
            }
        }
    }

    public void beginTransfer() {
        City var1 = Game.getTarget();
        int var2 = this.self().moveCount;
        int var3 = this.self().moveIndex;
        int[] var4 = new int[3];
        var1.loadLevelCost(var3, var4);
        int var5 = var4[0];
        int var6 = var4[1];
        int var7 = var4[2];
        this.baseAction = var5;
        this.configure(this.getId(), 1, var2, var6 * 1000, var5, CityManager.eventFlag);
        this.extraCount = var7;
        CityManager.trySpendFood(var7);
        this.setState(2);
        CityManager.spawnJobs(var5, this);
    }

    public int checkUpgrade() {
        if (this.self().getLevel() >= 3) {
            return 6;
        } else {
            int[] var1 = new int[3];
            this.loadTierCostAt(this.self().getLevel(), var1);
            if (var1[0] > CityManager.getFreeCapacity()) {
                return 2;
            } else {
                return var1[2] > CityManager.getFood() ? 4 : 0;
            }
        }
    }

    public void beginUpgrade() {
        int[] var1 = new int[3];
        this.loadTierCostAt(this.level, var1);
        int var2 = var1[0];
        int var3 = var1[1];
        int var4 = var1[2];
        this.configure(this.getId(), 2, 0, var3 * 1000, var2, CityManager.eventFlag);
        this.extraCount = var4;
        CityManager.trySpendFood(var4);
        this.setState(4);
        this.self.clearDirty();
        this.commitAction();
    }

    boolean loadTierCostAt(int var1, int[] var2) {
        if (var1 >= 0 && var1 < 3) {
            int[] var3 = getFrames(this.self().getActionId());
            var2[0] = var3[13 + var1 * 3];
            var2[1] = var3[14 + var1 * 3];
            var2[2] = var3[15 + var1 * 3];
            if (CityManager.countCitiesByKindAndLevel(0, 8) > 0) {
                var2[1] = MathUtil.percent(var2[1], 80);
            }

            if (CityManager.isEarlyGame()) {
                var2[1] = 7;
            }

            return true;
        } else {
            return false;
        }
    }

    public int checkRepair() {
        if (this.self.isDirty()) {
            return 9;
        } else {
            int[] var1 = new int[3];
            boolean var2 = this.loadUpgradeCost(var1);
            if (var1[0] > CityManager.getFreeCapacity()) {
                return 2;
            } else {
                return !var2 ? 8 : 0;
            }
        }
    }

    public void beginRepair() {
        int[] var1 = new int[3];
        this.loadUpgradeCost(var1);
        int var2 = var1[0];
        int var3 = var1[1];
        this.baseAction = var2;
        this.configure(this.getId(), 6, 0, var3 * 1000, var2, CityManager.eventFlag);
        this.setState(10);
        CityManager.spawnJobs(var2, this);
    }

    public boolean loadUpgradeCost(int[] var1) {
        int[] var2 = getFrames(this.self().getActionId());
        var1[0] = var2[37];
        var1[1] = var2[38];
        var1[2] = var2[39];
        return CityManager.countCitiesByKindAndLevel(0, 8) > 0;
    }

    public void startProduction(boolean var1) {
        int[] var2 = new int[3];
        this.loadBuildCost(var2);
        int var3 = var2[0];
        int var4 = var2[1];
        if (var1) {
            var3 = 1;
            var4 /= 2;
        }

        this.marked = false;
        CityManager.eventFlag = CityManager.countFullCities() > 0;
        this.configure(this.getId(), 4, 0, var4 * 1000, var3, CityManager.eventFlag);
        this.setState(5);
        this.commitAction();
    }

    public boolean isBusy() {
        return this.attack != 0;
    }

    public boolean isBlocked() {
        return this.attack != 0;
    }

    public int getAction() {
        return this.action;
    }

    public int computeRevenue() {
        if (this.self.getCategory() == 2) {
            return this.self.getStat();
        } else if (this.self.getCategory() == 3) {
            return this.self.getStat();
        } else if (this.self.getCategory() == 4) {
            return this.self.getStat();
        } else {
            int var1 = this.sumNeighborBonus();
            switch(this.attack) {
                case 2:
                    return this.self.getStatNext(var1);
                case 3:
                    int var4 = this.self.getTempBonus() + var1;
                    int var3 = FrameTable.lookup(this, this.action, var4);
                    return var3;
                case 4:
                    return 0;
                case 7:
                    return this.self.getStatAt(5 + var1);
                case 8:
                    return this.self.getStatAt(5 + var1);
                default:
                    return this.self.getStatAt(var1);
            }
        }
    }

    public void activate() {
        if (!this.hasAura()) {
            this.hasAura = true;
            switch(this.getPower()) {
                case 4:
                    this.level = 0;
                    this.dirty = false;
                    this.visible = false;
                    this.showFx = false;
                    this.marked = false;
                    break;
                default:
                    break;
            }
        }

    }

    public void drawOverlay(int var1, int var2) {
        this.effect.drawAt(var1, var2);
        if (CityManager.jobCursor < 8) {
            this.halo.seek(2);
            this.halo.drawAt(var1, var2);
        }

        int var3 = 55;
        if (this.glow == null) {
            return;
        }

        if (var3 > 0) {
            this.glow.setPosition(var1, var2);
            this.glow.seek(0);
            this.glow.draw();
            this.glow.measure();
            int var4 = SpriteAnimator.bounds[2];
            int var5 = SpriteAnimator.bounds[3];
            GameSession.screenA.drawStringAnchored("+" + var3, var4, var5, 36);
        }

        GameSession.selectionMarker.measure();
        GameSession.selectionMarker.drawAt(var1 + 32, var2 + 32 - SpriteAnimator.bounds[5] / 2);
        GameSession.screenA.drawStringAnchored("x9", var1 + 32, var2 + 32, 36);
    }

    public void paint(int var1, int var2) {
        super.paint(var1, var2);
        if (this.hasAura()) {
            switch(this.getPower()) {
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
                    this.effect.drawAt(var1, var2);
            }

            if (GameController.state == 101) {
                GameSession.drawBar(var1, var2 - 32, this.cycleLength, this.cycleMax);
            }
        }

        if (this.level > 0) {
            this.halo.seek(this.level - 1);
            this.halo.drawAt(var1, var2);
        }

        this.paintDamage(var1, var2);
        if (GameSession.screenA != null && this.savedPower > 0 && GameController.state != 18 && GameController.state != 53 && GameController.state != 51) {
            GameSession.selectionMarker.seek(this.halved ? 1 : 0);
            GameSession.selectionMarker.measure();
            GameSession.selectionMarker.drawAt(var1 + 32, var2 + 32 - SpriteAnimator.bounds[5] / 2);
            GameSession.screenA.drawStringAnchored("x" + this.savedPower, var1 + 32, var2 + 32, 36);
        }

        switch(this.getState()) {
            case 1:
                if (this.attackAnim != null) {
                    this.attackAnim.drawAt(var1, var2);
                }
                break;
            case 2:
            case 4:
            case 6:
            default:
                break;
            case 3:
                this.walkAnim.setPosition(0, 0);
                this.walkAnim.drawAt(var1, var2);
                break;
            case 5:
                if (!this.auraAnim.isFinished() && this.hasAura) {
                    this.auraAnim.drawAt(var1, var2);
                }
                break;
            case 7:
                this.idleAnim.drawAt(var1, var2);
        }

        if (!this.shadow.isFinished()) {
            this.shadow.setPosition(var1, var2);
            this.shadow.draw();
        }

        if (this.deathAnim != null && !this.deathAnim.isFinished()) {
            this.deathAnim.drawAt(var1, var2);
        }

        if (this.fxAnim != null && !this.fxAnim.isFinished()) {
            this.fxAnim.drawAt(var1, var2);
        }

        if (this.hitAnim != null && !this.hitAnim.isFinished()) {
            this.hitAnim.drawAt(var1, var2);
        }

        if (CityManager.jobCursor > 0) {
            this.drawOverlay(var1, var2);
        }

    }

    public int getStateTime() {
        return this.stateTime;
    }

    public int getCooldownLeft() {
        return this.timer < this.cooldown ? 0 : this.timer - this.cooldown;
    }

    public boolean commitAction() {
        CityManager.spawnJobs(this.baseAction, this);
        return true;
    }

    public int getBaseAction() {
        return this.baseAction;
    }

    public void resetFields() {
        this.attack = this.action = this.baseAction = this.extraCount = this.cycleMax = this.cycleLength = 0;
        this.marked = this.halved = this.hasAura = false;
    }

    public void playShadowIdle() {
        if (this.shadow.isFinished()) {
            this.shadow.playCurrent(1);
        }

    }

    public void collect() {
        ++CityManager.spareScoreF;
        CityManager.gold += this.progress;
        this.resetTo(0);
        this.deathAnim.playCurrent(8);
        this.refreshAction();
        this.timer = 0;
        Game.deactivate();
    }

    public int sumNeighborBonus() {
        if (CityManager.countNonEmptyCities() <= 0) {
            return 0;
        } else {
            City[] var1 = new City[24];
            int var2 = CityManager.findNeighbors(this, var1, 170);
            if (var2 <= 0) {
                return 0;
            } else {
                int var5 = 0;

                for(int var3 = 0; var3 < var2; ++var3) {
                    City var4 = var1[var3];
                    if (var4 != null) {
                        var5 += neighborValue(var4);
                    }
                }

                return var5;
            }
        }
    }

    public static int neighborValue(City var0) {
        if (var0 == null) {
            return 0;
        } else if (!var0.isBusy()) {
            return 0;
        } else {
            switch(var0.getPower()) {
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
                    return CityManager.getBonusForKind(var0.getAction());
                case 4:
                    return -CityManager.getBonusForKind(var0.getKind());
                case 11:
                    return -var0.getOffset();
            }
        }
    }
}
