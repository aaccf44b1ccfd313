/*
 * Holds one map unit: its position, kind, mode, level, appeal, job timers and a set of
 * SpriteAnimator overlays drawn over its body sprite. The constructor builds the overlays once,
 * start wipes the unit with clear and picks the body frame group for its kind, and update is then
 * called every tick to advance animations and run timed state changes. setState resets stateTime
 * and primes the animation for the new state. Rent and value come from the kind's data table by
 * level, scaled by appeal. save and load must handle the same fields in the same order, and load
 * expects the same overlays to exist as when save ran.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Game unit with its animations and saved state
public class Actor {
    /**
     * Set to -1 by clear; start overwrites it with the given city id.
     */
    public int id;
    public int x;
    public int y;
    /**
     * Copied from SpriteAnimator.bounds[4] and [5] after start measures the body; labelY likewise
     * from slot 5.
     */
    public int labelX;
    public int labelY;
    public byte level;
    public int damaged;
    /**
     * Survives a move from state 3 back to 0, minus 10000 when above 10000; zeroed on any other
     * entry into state 0.
     */
    public int idleTime;
    public int troubleDelay;
    /**
     * Together with jobDuration this drives the body frame in states 5 and 6, the decor frame in
     * state 12 and the fence clip width in state 11.
     */
    public int jobTimeLeft;
    public int jobDuration;
    public boolean protectedFromTrouble;
    public boolean visited;
    public boolean landscaped;
    public boolean redecorated;
    public boolean invested;
    /**
     * Normally changed through setState; load assigns it directly.
     */
    public int state;
    /**
     * Time accumulated since the last setState; it is saved and restored so the timed transitions
     * in update carry on after a load.
     */
    public int stateTime;
    public int moveCount;
    public int troubleKind;
    /**
     * Percentage applied to rent and value, held in -95..95 by setAppeal; getRentAt and getValueAt
     * clamp again after adding their extra argument.
     */
    public int appeal;
    public int lotAppeal;
    public int currentJob;
    public int buildKind;
    public int jobWorkers;
    public int materialsUsed;
    public boolean working;
    /**
     * Set by configure; when true, jobDuration holds half the requested duration.
     */
    public boolean halved;
    public int offer;
    public SpriteAnimator body;
    public SpriteAnimator troubleAnim;
    public SpriteAnimator saleSignAnim;
    public SpriteAnimator offerAnim;
    public SpriteAnimator demolishDustAnim;
    public SpriteAnimator jobFxAnim;
    public SpriteAnimator rentAnim;
    public SpriteAnimator dealAnim;
    public SpriteAnimator builtAnim;
    public SpriteAnimator fenceAnim;
    public SpriteAnimator decorAnim;
    public SpriteAnimator appealBadge;
    public SpriteAnimator levelStars;
    public SpriteAnimator investedMark;
    public int score;
    public int pathLength;
    public int pathPointCount;
    /**
     * Flat x,y pairs appended by addPathPoint, so 40 ints hold 20 points.
     */
    public int[] path = new int[40];
    /**
     * Not saved; load rebuilds it from jobWorkers.
     */
    public int workersArrived;
    public boolean hinted;
    public int kind;
    public int mode;

    /**
     * Builds every overlay animator up front, so later code only switches their sequences. The
     * appeal badge, invested mark and level stars exist only if character 20 is loaded, and the
     * trouble, offer, sale, rent and deal animators only if character 14 is loaded, so those
     * fields can stay null. That is why paintAppeal and the save and load paths test for null.
     */
    public Actor(int id, int x, int y) {
        this.id = id;
        this.x = x;
        this.y = y;
        // Create default body sprite
        this.body = new SpriteAnimator();
        this.fenceAnim = new SpriteAnimator(0, 0);
        this.fenceAnim.playCurrent(0);
        this.decorAnim = new SpriteAnimator(19, 0);
        this.decorAnim.playCurrent(0);
        
        if (Capability.isCharacterLoaded(20, 0)) {
            this.appealBadge = new SpriteAnimator(20, 0);
            this.appealBadge.playCurrent(0);
            this.investedMark = new SpriteAnimator(20, 0);
            this.investedMark.playCurrent(15);
            this.levelStars = new SpriteAnimator(20, 0);
            this.levelStars.playCurrent(6);
        }
        
        // Create additional animations
        if (Capability.isCharacterLoaded(14, 0)) {
            this.troubleAnim = new SpriteAnimator(14, 0);
            this.troubleAnim.play(2, true);
            this.offerAnim = new SpriteAnimator(14, 0);
            this.offerAnim.playCurrent(5);
            this.saleSignAnim = new SpriteAnimator(14, 0);
            this.saleSignAnim.playCurrent(3);
            this.rentAnim = new SpriteAnimator(14, 0);
            this.rentAnim.playCurrent(7);
            this.rentAnim.playReverse();
            this.dealAnim = new SpriteAnimator(14, 0);
            this.dealAnim.playCurrent(9);
            this.dealAnim.playReverse();
        }
        
        this.jobFxAnim = new SpriteAnimator(15, 0);
        this.jobFxAnim.playCurrent(0);
        this.jobFxAnim.playReverse();
        this.demolishDustAnim = new SpriteAnimator(15, 0);
        this.demolishDustAnim.playCurrent(2);
        this.builtAnim = new SpriteAnimator(15, 0);
        this.builtAnim.playCurrent(3);
        this.builtAnim.playReverse();
    }

    /**
     * Reinitialises the unit for a new kind and mode, with clear wiping the old values first.
     * Kinds 1..6 outside mode 1 play body sequence 2, and everything else plays sequence 0, with
     * kind 26 set to loop. measure has to run after the sequence is chosen because it fills
     * SpriteAnimator.bounds, from which the label anchor is copied.
     */
    public void start(int cityId, int kind, int mode) {
        clear();
        this.id = cityId;
        this.kind = kind;
        this.mode = mode;
        this.moveCount = 0;
        this.troubleKind = 0;
        this.troubleKind = 1;
        setFrameGroup(kind);
        if (mode != 1 && kind <= 6) {
            this.body.playCurrent(2);
        } else {
            this.body.playCurrent(0);
            if (kind == 26) {
                this.body.setLooping(true);
            }
        }
        this.body.measure();
        this.labelX = SpriteAnimator.bounds[4];
        this.labelY = SpriteAnimator.bounds[5];
    }

    /**
     * Marks the unit unused with id -1 and drops kind, mode, level, appeal and improvement flags;
     * state, timers, position and animations are left as they were.
     */
    public void clear() {
        this.id = -1;
        this.kind = 0;
        this.mode = 0;
        this.moveCount = 0;
        this.troubleKind = 0;
        this.protectedFromTrouble = false;
        this.invested = false;
        this.level = 0;
        this.appeal = 0;
        this.lotAppeal = 0;
        this.landscaped = false;
        this.redecorated = false;
    }

    /**
     * Maps a kind to a body frame group: 0 uses group 0, 1..6 use groups 1..6, 8 uses 7, 19 uses
     * 8, 20 uses 9 and 23..26 use 10..13. Kinds 1..6 also point the fence animator at the same
     * group (sequence 3) and play decor sequence kind-1, so kind 4 gives group 4 and decor
     * sequence 3. Any other kind leaves the body's group unchanged.
     */
    public void setFrameGroup(int kind) {
        switch (kind) {
            case 0:
                this.body.setBase(0, 0);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.body.setBase(1 + (kind - 1), 0);
                this.fenceAnim.setBase(1 + (kind - 1), 0);
                this.fenceAnim.playCurrent(3);
                this.decorAnim.playCurrent(0 + (kind - 1));
                break;
            case 8:
                this.body.setBase(7, 0);
                break;
            case 19:
                this.body.setBase(8, 0);
                break;
            case 20:
                this.body.setBase(9, 0);
                break;
            case 23:
            case 24:
            case 25:
            case 26:
                this.body.setBase(10 + (kind - 23), 0);
                break;
        }
    }

    // Advances the animations by the elapsed time and handles timed state changes
    public void update(int deltaTime) {
        body.advance(deltaTime);
        stateTime += deltaTime;
        
        // Only the overlay belonging to the current state advances here; the other state overlays
        // stay frozen.
        switch(getState()) {
            case 1:
                troubleAnim.advance(deltaTime);
                break;
                
            case 3:
                saleSignAnim.advance(deltaTime);
                // A for-sale unit in mode 0 reverts to state 0 after 40000 of stateTime, or after
                // 60000 once visited; while CityManager.currentLevel is 2 it never reverts here.
                if (getMode() == 0 && CityManager.currentLevel != 2) {
                    if (!visited) {
                        if (stateTime > 40000) {
                            setState(0);
                        }
                    } else if (stateTime > 60000) {
                        setState(0);
                    }
                }
                break;
                
            case 5:
                int frameCount = body.getFrameCount();
                // The seek overrides the advance done above, so in this state the body frame
                // follows jobTimeLeft against jobDuration rather than elapsed animation time.
                body.seek(MathUtil.interpolate(frameCount - 1, 0, jobTimeLeft, jobDuration));
                // The dust overlay moves only while working is set.
                if (working) {
                    demolishDustAnim.advance(deltaTime);
                }
                break;
                
            case 6:
                int buildFrames = body.getFrameCount();
                body.seek(MathUtil.interpolate(buildFrames - 1, 0, jobTimeLeft, jobDuration));
                break;
                
            case 7:
                // Outside hard mode, and only on levels above 3, a unit left in state 7 for over
                // 25000 goes back to state 3. If it is the game's current target, onTargetSelected
                // is rerun with the session's selection so the target reflects the new state.
                if (stateTime > 25000 && !GameSession.hardMode) {
                    if (CityManager.currentLevel > 3) {
                        setState(3);
                        if (Game.getTarget() == this) {
                            Game.onTargetSelected(GameSession.getSelected());
                        }
                        break;
                    }
                }
                // Once the non-looping sequence 5 started by setState finishes, sequence 6 takes
                // over through play(6, true).
                if (offerAnim.animIndex == 5 && offerAnim.isFinished()) {
                    offerAnim.play(6, true);
                }
                offerAnim.advance(deltaTime);
                break;
                
            case 12:
                // As with the body in states 5 and 6, the seek after advance picks the decor frame
                // from job progress.
                decorAnim.advance(deltaTime);
                int decorFrames = decorAnim.getFrameCount();
                decorAnim.seek(MathUtil.interpolate(decorFrames - 1, 0, jobTimeLeft, jobDuration));
                break;
        }
        
        // These overlays run in every state. The deal, built and rent overlays stop advancing once
        // finished, and dealAnim and rentAnim are null when character 14 was not loaded.
        jobFxAnim.advance(deltaTime);
        if (this.dealAnim != null && !this.dealAnim.isFinished()) {
            this.dealAnim.advance(deltaTime);
        }
        if (this.builtAnim != null && !this.builtAnim.isFinished()) {
            this.builtAnim.advance(deltaTime);
        }
        if (this.rentAnim != null && !this.rentAnim.isFinished()) {
            this.rentAnim.advance(deltaTime);
        }
    }

    // Change the state of this actor
    public void setState(int newState) {
        int oldState = state;
        // Going from for sale back to state 0 keeps idle time but takes 10000 off when it exceeds
        // 10000: 25000 becomes 15000, while 8000 stays 8000.
        if (oldState == 3 && newState == 0 && idleTime > 10000) {
            idleTime -= 10000;
        }
        this.state = newState;
        this.stateTime = 0;
        if (this.state == 0 && oldState != 3) {
            this.idleTime = 0;
        }
        if (this.state == 3) {
            // Mode 0 shows sale sequence 3; any other mode shows sequence 4.
            saleSignAnim.playCurrent(getMode() == 0 ? 3 : 4);
        }
        if (this.state == 7) {
            this.offerAnim.playCurrent(5);
            this.offerAnim.setLooping(false);
            // The sound plays only while the controller is in state 101 and no dialog is open.
            if (GameController.state == 101 && GameSession.dialogDepth <= 0) {
                GameController.playSound(184549650, false);
            }
        }
        // Every state change flags the game for a refresh, even when the new state equals the old
        // one.
        Game.needsRefresh = true;
    }

    /**
     * Records a job and restarts its countdown at the full, possibly halved, duration. A duration
     * of 9000 with halve set gives 4500, and 9001 also gives 4500 because of integer division.
     * Returns true in every case.
     */
    public boolean configure(int cityId, int jobType, int kind, int duration, int workers, boolean halve) {
        this.currentJob = jobType;
        this.buildKind = kind;
        this.jobWorkers = workers;
        this.jobDuration = duration;
        this.jobTimeLeft = 0;
        this.halved = halve;
        if (this.halved) {
            this.jobDuration /= 2;
        }
        this.jobTimeLeft = this.jobDuration;
        return true;
    }

    /**
     * Kinds above 6 show body sequence 0 and kinds 6 and below show sequence 2, without the mode
     * test that start applies.
     */
    public void refreshAction() {
        if (getActionId() > 6) {
            body.playCurrent(0);
        } else {
            body.playCurrent(2);
        }
    }

    public int getActionId() {
        return this.kind;
    }

    public int getKind() {
        return getActionId();
    }

    public Actor self() {
        return this;
    }

    public int getState() {
        return this.state;
    }

    public int getAppeal() {
        return this.appeal;
    }

    public int getCategoryRaw() {
        return getCategory();
    }

    public int getOffset() {
        return getAppeal();
    }

    // Groups the kind into a category; 0 if it belongs to none
    public int getCategory() {
        // Kinds 1..6 give 1, 7..22 give 2, 23..26 give 4 and 27..30 give 3. Kind 0, negatives and
        // anything above 30 give 0, which isEmptyLot treats as an empty lot.
        int kind = getActionId();
        if (kind >= 1 && kind <= 6) {
            return 1;
        }
        if (kind >= 7 && kind <= 22) {
            return 2;
        }
        if (kind >= 23 && kind <= 26) {
            return 4;
        }
        if (kind >= 27 && kind <= 30) {
            return 3;
        }
        return 0;
    }

    public boolean isWorking() {
        return this.working;
    }

    public int getJob() {
        return this.currentJob;
    }
    
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        // Switching to a different mode drops trouble protection; setting the same mode again
        // keeps it.
        if (this.mode != mode)
            this.protectedFromTrouble = false;
        this.mode = mode;
    }

    public int getRent() {
        return getRentWith(0);
    }

    public int getRentWith(int extraAppeal) {
        return getRentAt(extraAppeal, getLevel());
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Rent for a level is read from slot 7 + levelIndex of the kind's table. appeal plus
     * extraAppeal is clamped to -95..95, and a non-zero boost scales the base through
     * MathUtil.percent with 100 + boost. For example, appeal 20 with extra 0 calls percent(base,
     * 120, 25), while appeal 90 with extra 30 is clamped to 95 and calls percent(base, 195, 25).
     */
    public int getRentAt(int extraAppeal, int levelIndex) {
        int[] table = getKindData(getActionId());
        int base = table[7 + levelIndex];
        int boost = this.appeal + extraAppeal;
        if (boost < -95) boost = -95;
        if (boost > 95) boost = 95;
        if (boost != 0) {
            base = MathUtil.percent(base, 100 + boost, 25);
        }
        return base;
    }

    public boolean isLevelHigh() {
        // Level 3 is the top level; addLevel caps there.
        return this.level >= 3;
    }

    // Cheat: raises the level by n, up to the highest level
    public void addLevel(int n) {
        this.level = (byte) Math.min(this.level + n, 3);
    }

    public int getNextRent(int extraAppeal) {
        // At the top level the current rent is returned, and extraAppeal is ignored; below it, the
        // next level's rent includes extraAppeal.
        if (isLevelHigh())
            return getRent();
        return getRentAt(extraAppeal, getLevel() + 1);
    }

    public int getNextValue() {
        // Next level's value with no extra appeal, or the current value at the top level.
        if (isLevelHigh())
            return getValue();
        return getValueAt(0, getLevel() + 1);
    }

    public int getValue() {
        return getValueWith(0);
    }

    public int getValueWith(int extraAppeal) {
        return getValueAt(extraAppeal, getLevel());
    }

    public int getId() {
        return this.id;
    }

    /**
     * Same clamping and scaling as getRentAt, but reads slot 2 + levelIndex of the kind's table.
     */
    public int getValueAt(int extraAppeal, int levelIndex) {
        int[] table = getKindData(getActionId());
        int base = table[2 + levelIndex];
        int boost = this.appeal + extraAppeal;
        if (boost < -95) boost = -95;
        if (boost > 95) boost = 95;
        // Appeal scales value only for category 1 kinds (1..6); all other kinds keep the table
        // value whatever their appeal.
        if (getCategory() != 1) {
            boost = 0;
        }
        if (boost != 0) {
            base = MathUtil.percent(base, 100 + boost, 25);
        }
        return base;
    }

    public void addPathPoint(int x, int y) {
        // Point n occupies path[2n] and path[2n+1], so the third point (count 2) lands in path[4]
        // and path[5].
        this.path[this.pathPointCount * 2 + 0] = x;
        this.path[this.pathPointCount * 2 + 1] = y;
        this.pathPointCount++;
    }

    // Starts the animation and sound for the current state
    public void onWorkersArrived() {
        switch(getState()) {
            case 5:
                // Demolition moves the body to frame group 15, the character the dust and job
                // effects also use, and restarts the dust at sequence 2.
                this.body.setBase(15, 0);
                this.body.playCurrent(4);
                this.demolishDustAnim.playCurrent(2);
                if (GameController.state == 101 && GameSession.dialogDepth <= 0) {
                    GameController.playSound(184549649, false);
                }
                break;
                
            case 6:
                if (GameController.state == 101 && GameSession.dialogDepth <= 0) {
                    GameController.playSound(184549647, false);
                }
                setFrameGroup(buildKind); // Use the frame group of the kind being built
                // Sequence 1 of the new kind's group, whose frame update then seeks by job
                // progress.
                body.playCurrent(1);
                break;
                
            default:
                // Unlike the two cases above, this sound ignores GameController.state.
                if (GameSession.dialogDepth <= 0) {
                    GameController.playSound(184549647, false);
                }
                break;
        }
    }

    // Save this actor's state to a stream
    public void save(DataOutputStream out) throws IOException {
        // The field order here must match load exactly, so a new field has to be written and read
        // at the same position in both.
        out.writeInt(this.id);
        out.writeInt(this.x);
        out.writeInt(this.y);
        out.writeByte(this.level);
        out.writeInt(this.damaged);
        out.writeInt(this.stateTime);
        out.writeInt(this.jobTimeLeft);
        out.writeInt(this.jobDuration);
        out.writeBoolean(this.protectedFromTrouble);
        out.writeBoolean(this.landscaped);
        out.writeBoolean(this.redecorated);
        out.writeBoolean(this.invested);
        out.writeInt(this.state);
        out.writeInt(this.idleTime);
        out.writeInt(this.troubleDelay);
        out.writeInt(this.moveCount);
        out.writeInt(this.troubleKind);
        out.writeInt(this.appeal);
        out.writeInt(this.lotAppeal);
        out.writeInt(this.currentJob);
        out.writeInt(this.buildKind);
        out.writeInt(this.jobWorkers);
        out.writeBoolean(this.working);
        out.writeBoolean(this.halved);
        out.writeBoolean(this.visited);
        out.writeInt(this.offer);
        out.writeInt(this.score);
        out.writeInt(this.kind);
        out.writeInt(this.mode);
        // The three animators that always exist come first. The rest are written only when
        // non-null, so the record length depends on which characters were loaded.
        saveSprite(out, this.body);
        saveSprite(out, this.fenceAnim);
        saveSprite(out, this.decorAnim);
        if (this.saleSignAnim != null) {
            saveSprite(out, this.saleSignAnim);
        }
        if (this.demolishDustAnim != null) {
            saveSprite(out, this.demolishDustAnim);
        }
        if (this.jobFxAnim != null) {
            saveSprite(out, this.jobFxAnim);
        }
        if (this.rentAnim != null) {
            saveSprite(out, this.rentAnim);
        }
        if (this.dealAnim != null) {
            saveSprite(out, this.dealAnim);
        }
        if (this.builtAnim != null) {
            saveSprite(out, this.builtAnim);
        }
    }

    // Helper to save a sprite animation
    public void saveSprite(DataOutputStream out, SpriteAnimator sprite) throws IOException {
        // Save which sequence is playing
        out.writeByte(sprite.animIndex);
        // Save which base sequence
        out.writeByte(sprite.sequenceId);
        // Save which variant
        out.writeByte(sprite.variant);
        // Save current frame
        out.writeInt(sprite.getCurrentFrame());
    }

    // Helper to load a sprite animation
    public void loadSprite(DataInputStream in, SpriteAnimator sprite) throws IOException {
        // Reads the three bytes and one int in the order saveSprite writes them.
        byte anim = in.readByte();
        byte seq = in.readByte();
        byte variant = in.readByte();
        int frame = in.readInt();
        // The base is set first so the sequence and frame are applied within it; play direction
        // and looping are not part of the record.
        sprite.setBase(seq, variant);
        sprite.playCurrent(anim);
        sprite.seek(frame);
    }

    // Load this actor's state from a stream
    public void load(DataInputStream in) throws IOException {
        this.id = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.level = in.readByte();
        this.damaged = in.readInt();
        this.stateTime = in.readInt();
        this.jobTimeLeft = in.readInt();
        this.jobDuration = in.readInt();
        this.protectedFromTrouble = in.readBoolean();
        this.landscaped = in.readBoolean();
        this.redecorated = in.readBoolean();
        this.invested = in.readBoolean();
        // Assigned directly rather than through setState, so the stateTime read above is kept and
        // the idle, sale-sign and offer setup is not rerun.
        this.state = in.readInt();
        this.idleTime = in.readInt();
        this.troubleDelay = in.readInt();
        this.moveCount = in.readInt();
        this.troubleKind = in.readInt();
        this.appeal = in.readInt();
        this.lotAppeal = in.readInt();
        this.currentJob = in.readInt();
        this.buildKind = in.readInt();
        this.jobWorkers = in.readInt();
        this.working = in.readBoolean();
        this.halved = in.readBoolean();
        this.visited = in.readBoolean();
        this.offer = in.readInt();
        this.score = in.readInt();
        this.kind = in.readInt();
        this.mode = in.readInt();
        // workersArrived is not in the stream; it is rebuilt from jobWorkers.
        this.workersArrived = this.jobWorkers;
        loadSprite(in, this.body);
        
        // Body sequence 13 playing sequence 0 is kind 26's group (10 + 26 - 23), which start sets
        // looping; loadSprite does not restore looping, so it is set again here.
        if (this.body.sequenceId == 13 && this.body.animIndex == 0) {
            this.body.setLooping(true);
        }
        
        loadSprite(in, this.fenceAnim);
        loadSprite(in, this.decorAnim);
        if (this.saleSignAnim != null) {
            loadSprite(in, this.saleSignAnim);
        }
        if (this.demolishDustAnim != null) {
            loadSprite(in, this.demolishDustAnim);
        }
        if (this.jobFxAnim != null) {
            loadSprite(in, this.jobFxAnim);
        }
        if (this.rentAnim != null) {
            loadSprite(in, this.rentAnim);
        }
        if (this.dealAnim != null) {
            loadSprite(in, this.dealAnim);
        }
        if (this.builtAnim != null) {
            loadSprite(in, this.builtAnim);
        }
        
        // loadSprite does not restore play direction, so the four animators the constructor
        // reverses are reversed again after their sequences are reloaded.
        if (this.rentAnim != null) {
            this.rentAnim.playReverse();
        }
        if (this.dealAnim != null) {
            this.dealAnim.playReverse();
        }
        if (this.builtAnim != null) {
            this.builtAnim.playReverse();
        }
        if (this.jobFxAnim != null) {
            this.jobFxAnim.playReverse();
        }
    }

    // Draws this actor at (x, y)
    public void paint(int x, int y) {
        // Draw the main character body sprite
        this.body.setPosition(x, y);
        this.body.draw();
        
        // In state 11 the fence overlay is drawn clipped to a width of bounds[2] minus
        // MathUtil.interpolate(0, width, jobTimeLeft, jobDuration), so the visible part tracks job
        // progress. The clip is pushed and popped around it so later drawing is unaffected.
        if (getState() == 11) {
            int[] bounds = getBoundsAt(x, y);
            // the world is drawn translated: restore the clip it had, not the untranslated screen
            ClipStack.pushClip();
            Graphics2.setClip(bounds[0], bounds[1], bounds[2] - MathUtil.interpolate(0, bounds[2], this.jobTimeLeft, this.jobDuration), bounds[3]);
            this.fenceAnim.drawAt(x, y);
            ClipStack.popClip();
        }
        
        // In mode 1 a landscaped unit shows the fence overlay unclipped.
        if (getMode() == 1 && this.landscaped) {
            this.fenceAnim.drawAt(x, y);
        }
        
        // Draw the redecoration if done
        if (this.redecorated) {
            this.decorAnim.drawAt(x, y);
        }
        
        // Draw the mark of an invested business
        if (isInvested() && getActionId() == 8) {
            this.investedMark.drawAt(x, y);
        }
    }

    // Draws the appeal value next to its badge
    public void paintAppeal(int x, int y) {
        // With no badge (character 20 not loaded) nothing is drawn, and zero appeal draws nothing
        // either.
        if (appealBadge == null) return;
        if (appeal > 0) {
            appealBadge.setPosition(x, y);
            appealBadge.seek(0); // Positive number graphic
            appealBadge.draw();
            // measure fills SpriteAnimator.bounds; slots 2 and 3 give the point where the number
            // is anchored by its bottom-left corner.
            appealBadge.measure();
            int textX = SpriteAnimator.bounds[2];
            int textY = SpriteAnimator.bounds[3];
            int textAnchor = Graphics.BOTTOM | Graphics.LEFT;
            GameSession.smallFont.drawStringAnchored("+" + this.appeal, textX, textY, textAnchor);
        }
        if (appeal < 0) {
            appealBadge.setPosition(x, y);
            appealBadge.seek(1); // Negative number graphic
            appealBadge.draw();
            appealBadge.measure();
            int textX = SpriteAnimator.bounds[2];
            int textY = SpriteAnimator.bounds[3];
            int textAnchor = Graphics.BOTTOM | Graphics.LEFT;
            // Negative values already carry their minus sign from Integer.toString, whereas
            // positives get an explicit plus above.
            GameSession.smallFont.drawStringAnchored(Integer.toString(this.appeal), textX, textY, textAnchor);
        }
    }

    // Get collision box for this actor at given position
    // Uses default width/height
    public int[] getBounds() {
        // A fixed 64x64 box centred on the stored position, as {left, top, width, height}; x=100,
        // y=50 gives {68, 18, 64, 64}.
        int width = 64;
        int height = 64;
        int[] bounds = new int[4];
        bounds[0] = this.x - width / 2;
        bounds[1] = this.y - height / 2;
        bounds[2] = width;
        bounds[3] = height;
        return bounds;
    }

    // Get collision box for this actor at custom position
    public int[] getBoundsAt(int x, int y) {
        // Same box centred on the given point instead of the stored one; paint uses it with the
        // draw position.
        int width = 64;
        int height = 64;
        int[] bounds = new int[4];
        bounds[0] = x - width / 2;
        bounds[1] = y - height / 2;
        bounds[2] = width;
        bounds[3] = height;
        return bounds;
    }

    // Check if this actor overlaps with given rectangle
    public boolean overlaps(int[] rect) {
        // Tests the stored-position box against a rect in the same {left, top, width, height}
        // layout.
        return MathUtil.intersects(getBounds(), rect);
    }

    // Wider box around the actor
    public int[] getNeighborhood() {
        // Three times as wide (192) but the same 64 height, centred on the unit; x=100 gives a
        // left edge of 4.
        int width = 192;
        int height = 64;
        int[] bounds = new int[4];
        bounds[2] = width;
        bounds[3] = height;
        bounds[0] = this.x - width / 2;
        bounds[1] = this.y - height / 2;
        return bounds;
    }

    public boolean isLandscaped() {
        return this.landscaped;
    }

    public boolean isRedecorated() {
        return this.redecorated;
    }

    public boolean needsRepair() {
        return getState() == 1;
    }

    public boolean isInvested() {
        return this.invested;
    }

    public void invest() {
        this.invested = true;
    }

    public boolean isProtected() {
        return this.protectedFromTrouble;
    }

    public void clearProtection() {
        this.protectedFromTrouble = false;
    }

    public int getLotAppeal() {
        return this.lotAppeal;
    }

    public void setLotAppeal(int percent) {
        // Clamped to -95..95: 120 becomes 95 and -200 becomes -95.
        this.lotAppeal = percent;
        if (this.lotAppeal < -95) {
            this.lotAppeal = -95;
        }
        if (this.lotAppeal > 95) {
            this.lotAppeal = 95;
        }
    }

    public void setAppeal(int percent) {
        // Same -95..95 clamp as lot appeal, which keeps 100 + appeal at least 5 in the rent and
        // value formulas.
        this.appeal = percent;
        if (this.appeal < -95) {
            this.appeal = -95;
        }
        if (this.appeal > 95) {
            this.appeal = 95;
        }
    }

    public void putUpForSale() {
        // Counts the listing in CityManager before entering state 3, which also sets the sale sign
        // sequence.
        CityManager.housesPutUpForSale++;
        setState(3);
    }

    public void reset() {
        setState(0);
    }

    public boolean isEmptyLot() { 
        return getCategory() == 0; 
    }

    public boolean isForSale() {
        // State 7, the state that plays the offer animation, also counts as for sale.
        return getState() == 3 || getState() == 7;
    }
    
    /**
     * Only the kinds that setFrameGroup handles have a table, and any other kind gives null.
     * getValueAt reads slot 2 + level and getRentAt slot 7 + level.
     */
    public static int[] getKindData(int kind) {
        switch (kind) {
            case 0:
                return FrameTable.kind0;
            case 1:
                return FrameTable.kind1;
            case 2:
                return FrameTable.kind2;
            case 3:
                return FrameTable.kind3;
            case 4:
                return FrameTable.kind4;
            case 5:
                return FrameTable.kind5;
            case 6:
                return FrameTable.kind6;
            case 8:
                return FrameTable.kind8;
            case 19:
                return FrameTable.kind19;
            case 20:
                return FrameTable.kind20;
            case 23:
                return FrameTable.kind23;
            case 24:
                return FrameTable.kind24;
            case 25:
                return FrameTable.kind25;
            case 26:
                return FrameTable.kind26;
            default:
                return null;
        }
    }
}
