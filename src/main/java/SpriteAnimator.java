/**
 * Plays timed frame sequences from the Capability tables chosen by sequenceId and animIndex, and
 * draws each frame as a tree of parts placed by packed offsets. start() loads and sums the frame
 * durations and rewinds. advance() moves tickAccum forward or backward, crossing frame boundaries
 * and wrapping when looping, and seek(), reset() and flipDirection() reposition the same cursor.
 * draw() and measure() share drawFrame(); measure() writes the static bounds array that every
 * instance shares, so its values must be read before another measure() runs. An animIndex of -1
 * means nothing has started, and draw, measure and advance then do nothing.
 */
public class SpriteAnimator {
    int sequenceId;
    int variant;
    int animIndex;
    int transform;
    int positionX;
    int positionY;
    int[] frameDurations;
    private boolean looping;
    /**
     * Travel direction of playback, 1 for forward and -1 for backward; advance() multiplies every
     * delta by it.
     */
    private int direction;
    /**
     * Playback position in ticks, measured from the start of the sequence and moved by direction *
     * delta.
     */
    private int tickAccum;
    /**
     * Tick positions of the current frame's edges: lastFrameEnd is the edge already passed and
     * frameEnd the edge ahead in the current direction, so frameEnd is the lower edge when
     * direction is -1.
     */
    private int lastFrameEnd;
    private int frameEnd;
    private int frameCount;
    private int currentFrame;
    private int totalDuration;
    // Filled by measure(): minX, minY, maxX, maxY, width, height.
    public static int[] bounds = new int[6];
    static short[][] defaultOffsets = new short[1][3];
    static short[][] pairOffsets = new short[2][3];
    private int scalePercent;
    private boolean scaled;

    public SpriteAnimator() {
        this(0, 0);
    }

    public SpriteAnimator(int sequenceId, int variant) {
        setBase(sequenceId, variant);
        this.scalePercent = 100;
        this.scaled = false;
        this.animIndex = -1;
    }

    public void setBase(int sequenceId, int variant) {
        this.sequenceId = sequenceId;
        this.variant = variant;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void setPosition(int positionX, int positionY) {
        this.positionX = positionX;
        this.positionY = positionY;
    }

    public void playCurrent(int animIndex) {
        start(animIndex, this.looping, this.transform);
    }

    public void play(int anim, boolean loop) {
        start(anim, loop, this.transform);
    }

    public void start(int animIndex, boolean looping, int transform) {
        this.animIndex = animIndex;
        // The sequence needs at least one duration for this animation, because begin(1) reads
        // frameDurations[0].
        this.frameDurations = Capability.animationDurations[this.sequenceId][this.animIndex];
        this.frameCount = this.frameDurations.length;
        this.totalDuration = 0;

        // Durations {100, 50, 150} give a totalDuration of 300.
        for(int k = 0; k < this.frameCount; ++k) {
            this.totalDuration += this.frameDurations[k];
        }

        setLooping(looping);
        // This always rewinds to frame 0 going forward, whatever the previous direction was.
        begin(1);
        setTransform(transform);
    }

    public void setTransform(int transform) {
        checkReady();
        this.transform = transform;
    }

    public boolean advance(int delta) {
        if (this.animIndex == -1) {
            return false;
        } else {
            checkReady();
            // Finished non-looping playback and a zero delta leave the position untouched, so true
            // comes back only on the call that reaches the end.
            if (!isFinished() && delta != 0) {
                this.tickAccum += this.direction * delta;
                // Step through frame boundaries passed in the current direction.
                while (this.direction > 0 && this.tickAccum >= this.frameEnd || this.direction < 0 && this.tickAccum <= this.frameEnd) {
                    // With durations {100, 50, 150} going forward from 0, advance(170) crosses 100
                    // and 150 and stops in frame 2 with frameEnd 300. A further advance(200)
                    // reaches 370 at the last frame, which clamps to 300 and returns true, or when
                    // looping wraps to 70 in frame 0.
                    if (this.currentFrame == (this.direction > 0 ? this.frameCount - 1 : 0)) {
                        if (this.looping) {
                            // Wrapping subtracts one full cycle, so leftover ticks carry into the
                            // restarted sequence.
                            this.tickAccum -= this.direction * this.totalDuration;
                            initFrameRange(this.direction);
                            continue;
                        }

                        // Clamping to the very end makes tickAccum equal frameEnd, which is what
                        // isFinished() tests.
                        this.tickAccum = this.direction > 0 ? this.totalDuration : 0;
                        return true;
                    }

                    this.currentFrame += this.direction;
                    this.lastFrameEnd = this.frameEnd;
                    // The next boundary lies this frame's duration further along in the direction
                    // of travel.
                    this.frameEnd += this.direction * this.frameDurations[this.currentFrame];
                }
            }

            return false;
        }
    }

    public void draw() {
        if (this.animIndex != -1) {
            drawFrame(0);
        }
    }

    public void drawAt(int dx, int dy) {
        if (this.animIndex != -1) {
            // The offsets apply only to this draw and are undone afterwards, so the stored
            // position does not change.
            this.positionX += dx;
            this.positionY += dy;
            draw();
            this.positionX -= dx;
            this.positionY -= dy;
        }
    }

    public void measure() {
        if (this.animIndex != -1) {
            checkReady();
            // Extreme start values let the first part set each minimum and maximum.
            bounds[0] = Integer.MAX_VALUE;
            bounds[1] = Integer.MAX_VALUE;
            bounds[2] = Integer.MIN_VALUE;
            bounds[3] = Integer.MIN_VALUE;
            drawFrame(2);
            bounds[4] = bounds[2] - bounds[0];
            bounds[5] = bounds[3] - bounds[1];
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void reset() {
        checkReady();
        // Restarts at the starting end of the current direction: frame 0 when going forward, the
        // last frame when going backward.
        begin(this.direction);
    }

    public void playReverse() {
        checkReady();
        // Tracing from direction 1: begin(-1) puts the cursor at the last frame with tickAccum =
        // totalDuration. flipDirection() then makes the direction 1 again with frameEnd =
        // totalDuration, which leaves a non-looping animation finished at its end.
        begin(-1 * this.direction);
        flipDirection();
    }

    public void flipDirection() {
        checkReady();
        // Swapping the edges keeps frameEnd as the boundary ahead in the new direction while the
        // frame and tickAccum stay put, so playback turns around in place.
        int previousEnd = this.lastFrameEnd;
        this.lastFrameEnd = this.frameEnd;
        this.frameEnd = previousEnd;
        this.direction = -this.direction;
    }

    public void seek(int frame) {
        checkReady();
        begin(this.direction);
        int elapsed = 0;
        // Sums the durations of the frames between the starting end and the target, then plays
        // that many ticks. Forward with {100, 50, 150}, seek(2) advances 150. Backward, seek(0)
        // sums indices 2 and 1 to 200, and advance walks from 300 down to 100, landing in frame 0.
        int startFrame = this.direction > 0 ? 0 : this.frameCount - 1;

        for(int k = 0; k < this.direction * (frame - startFrame); ++k) {
            elapsed += this.frameDurations[this.direction * (k - startFrame)];
        }

        advance(elapsed);
    }

    public boolean isFinished() {
        checkReady();
        // True only for non-looping playback that sits exactly at the far edge of its last frame
        // in the current direction.
        return !this.looping && this.currentFrame == (this.direction > 0 ? this.frameCount - 1 : 0) && this.tickAccum == this.frameEnd;
    }

    public int getCurrentFrame() {
        checkReady();
        return this.currentFrame;
    }

    public int getFrameCount() {
        checkReady();
        return this.frameCount;
    }

    private void checkReady() {
    }

    // Mode 0 draws the current frame, mode 2 accumulates its bounds.
    private void drawFrame(int mode) {
        Capability.ensureSprite(this.sequenceId, this.variant);
        short sprite = Capability.animationSpriteIds[this.sequenceId][this.animIndex][this.currentFrame];

        // Parts are visited from the last index down, so index 0 is drawn last.
        for(int frameIndex = Capability.frameLayerCounts[this.sequenceId][sprite] - 1; frameIndex >= 0; --frameIndex) {
            short frameSprite = Capability.frameSpriteIds[this.sequenceId][sprite][frameIndex];
            // Offsets pack X in the high 16 bits and Y in the low 16, and each cast to short
            // restores the sign: 0x0005FFFE gives x 5 and y -2.
            short frameX = (short)(Capability.frameOffsets[this.sequenceId][sprite][frameIndex] >> 16);
            short frameY = (short)(Capability.frameOffsets[this.sequenceId][sprite][frameIndex] & '\uffff');

            for(int layerIndex = Capability.layerPartCounts[this.sequenceId][frameSprite] - 1; layerIndex >= 0; --layerIndex) {
                short layerSprite = Capability.layerSpriteIds[this.sequenceId][frameSprite][layerIndex];
                short[][] offsets;
                // A variant flag of -1 draws each layer sprite as it is. Otherwise the sorted
                // mapXs row is searched for the sprite, and the mapYs entry at the same index is
                // drawn in its place.
                byte mapId = Capability.characterFlags[this.sequenceId][this.variant];
                if (mapId == -1) {
                    fill(defaultOffsets[0], layerSprite, (short)0, (short)0);
                    offsets = defaultOffsets;
                } else {
                    int mapIndex = indexOf(Capability.mapXs[mapId], layerSprite);
                    if (mapIndex == -1) {
                        fill(defaultOffsets[0], layerSprite, (short)0, (short)0);
                        offsets = defaultOffsets;
                    } else {
                        int pairMode = 0;
                        short mapSprite = Capability.mapYs[mapId][mapIndex];
                        int mapOffsetX = 0;
                        int mapOffsetY = 0;
                        if (pairMode == 0) {
                            fill(defaultOffsets[0], mapSprite, (short)mapOffsetX, (short)mapOffsetY);
                            offsets = defaultOffsets;
                        } else {
                            int pick = pairMode == 1 ? 0 : 1;
                            fill(pairOffsets[pick], layerSprite, (short)0, (short)0);
                            fill(pairOffsets[1 - pick], mapSprite, (short)mapOffsetX, (short)mapOffsetY);
                            offsets = pairOffsets;
                        }
                    }
                }

                // Each offsets entry names a sprite and an extra X/Y shift, added on top of the
                // frame and layer offsets.
                for(int o = 0; o < offsets.length; ++o) {
                    short drawSprite = offsets[o][0];
                    int layerOffset = Capability.layerOffsets[this.sequenceId][frameSprite][layerIndex];
                    int x = frameX + (short)(layerOffset >> 16) + offsets[o][1];
                    int y = frameY + (short)(layerOffset & '\uffff') + offsets[o][2];
                    int size = Capability.getSpriteSize(drawSprite);
                    // Size packs the width in the high 16 bits and the height in the low 16; the
                    // unsigned shift keeps the width non-negative.
                    int w = size >>> 16;
                    int h = size & '\uffff';
                    // Transform bits: 2 mirrors horizontally, 1 vertically, 4 swaps the axes.
                    if ((this.transform & 2) != 0) {
                        // Mirroring about the origin keeps the part's extent: x 3 with width 10
                        // becomes -13, covering -13 to -3.
                        x = -(x + w);
                    }

                    if ((this.transform & 1) != 0) {
                        y = -(y + h);
                    }

                    if ((this.transform & 4) != 0) {
                        // The axis swap comes after the mirrors, so combined bits flip first and
                        // then swap, and width and height swap along with the axes.
                        int tmp = x;
                        x = y;
                        y = tmp;
                        int tmpSize = w;
                        w = h;
                        h = tmpSize;
                    }

                    if (this.scaled) {
                        x = this.scalePercent * x / 100;
                        y = this.scalePercent * y / 100;
                        w = this.scalePercent * w / 100;
                        h = this.scalePercent * h / 100;
                    }

                    // Everything above is relative to the animator's origin; positionX and
                    // positionY place it on screen last.
                    int drawX = x + this.positionX;
                    int drawY = y + this.positionY;
                    if (mode == 0) {
                        if (Capability.isImageSprite(drawSprite)) {
                            int spriteTransform = Palette.remap(this.transform, Capability.getSpriteFlags(drawSprite));
                            if (this.scalePercent == 100) {
                                Capability.getImage(drawSprite, false).drawWithTransform(drawX, drawY, spriteTransform);
                            } else {
                                Capability.getImage(drawSprite, false).drawScaled(drawX, drawY, spriteTransform, this.scalePercent);
                            }
                        } else {
                            // Sprites that are not images are solid rectangles whose colors are
                            // indexed from sprite id 498; a color of -1 draws nothing.
                            int color = Capability.rectColors[drawSprite - 498];
                            if (color != -1) {
                                Graphics2.setColor(color);
                                Graphics2.fillRect(drawX, drawY, w, h);
                            }
                        }
                    } else if (mode != 1) {
                        // Any mode other than 0 and 1 widens the shared bounds by this part's
                        // rectangle.
                        bounds[0] = drawX < bounds[0] ? drawX : bounds[0];
                        bounds[2] = drawX + w < bounds[2] ? bounds[2] : drawX + w;
                        bounds[1] = drawY < bounds[1] ? drawY : bounds[1];
                        bounds[3] = drawY + h < bounds[3] ? bounds[3] : drawY + h;
                    }
                }
            }
        }

    }

    private void begin(int direction) {
        initFrameRange(direction);

        // The cursor starts on the edge already behind it: 0 going forward, totalDuration going
        // backward.
        this.tickAccum = this.lastFrameEnd;
        this.direction = direction;
    }

    private void initFrameRange(int dir) {
        // Forward playback starts in frame 0, spanning 0 to its duration. Backward playback starts
        // in the last frame, spanning totalDuration down to totalDuration minus that frame's
        // duration.
        if (dir == 1) {
            this.currentFrame = 0;
            this.lastFrameEnd = 0;
            this.frameEnd = this.frameDurations[0];
        } else {
            this.currentFrame = this.frameCount - 1;
            this.lastFrameEnd = this.totalDuration;
            this.frameEnd = this.totalDuration - this.frameDurations[this.frameCount - 1];
        }

    }

    /**
     * Binary search over an ascending array that returns the matching index or -1. The sum is
     * shifted after adding, so mid is the halfway index.
     */
    private static int indexOf(short[] ss, int value) {
        int high = ss.length - 1;
        int low = 0;

        while(low <= high) {
            int mid = low + high >> 1;
            short s = ss[mid];
            if (s == value) {
                return mid;
            }

            if (value < s) {
                high = mid - 1;
            } else if (value > s) {
                low = mid + 1;
            }
        }

        return -1;
    }

    private static void fill(short[] dest, short sprite, short offsetX, short offsetY) {
        dest[0] = sprite;
        dest[1] = offsetX;
        dest[2] = offsetY;
    }
}
