/*
 * Wraps one MIDP Image with its width, height and per-frame loaded flags packed into one int, plus
 * optional pre-resampled copies keyed by percentage scale. The image is decoded from bytes on the
 * first `loadFrame` or `addScales`, or copied from a region of another Sprite, and is released
 * only when the last frame flag is cleared. `drawScaled` uses an exact cached scale if there is
 * one, then the nearest cached scale within 4 percent, and otherwise resamples on the fly and
 * applies the transform by hand on the pixel array. All drawing goes through `Graphics2`.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    protected Sprite(Sprite sprite, int frameXOffset, int frameYOffset, int width, int height)
    {
        // Must come before `getRGB`, because `getWidth()` serves as the scanline length and reads
        // the packed size set here.
        setSize(width, height);
        setFrameFlag(0);
        int pixels[] = new int[width * height];
        sprite.image.getRGB(pixels, 0, getWidth(), frameXOffset, frameYOffset, width, height);
        image = Image.createRGBImage(pixels, width, height, true);
    }

    protected Sprite(byte data[])
    {
        loadFrame(data, 0);
    }

    protected Sprite()
    {
    }

    /**
     * Only the first call decodes `data`; while an image is held, later calls only set the frame
     * bit and ignore `data`. The frame must be 0 to 7 so that its flag falls in bits 24 to 31.
     */
    public void loadFrame(byte data[], int frame)
    {
        checkFrame(frame);
        if(image == null)
        {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }
        setFrameFlag(frame);
    }

    public void unloadFrame(int frame)
    {
        checkFrame(frame);
        clearFrameFlag(frame);
        // For example, after loading frames 0 and 1, unloading frame 0 keeps the image and
        // unloading frame 1 then drops it; the size bits stay.
        if(!hasFrameFlags())
        {
            image = null;
        }
    }

    public boolean isImageMissing(int frame)
    {
        checkFrame(frame);
        // The frame argument does not change the answer, because every frame shares the one image.
        return image == null;
    }

    public void drawAt(int x, int y)
    {
        drawFrame(x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    public void drawWithTransform(int x, int y, int transform)
    {
        drawFrame(x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    public void drawFrame(int x, int y, int anchor, int transform)
    {
        // A nonzero transform goes through `drawRegion` over the whole image, since the origin is
        // always 0,0.
        if(transform != 0)
        {
            Graphics2.drawRegion(image, getOriginX(), getOriginY(), getWidth(), getHeight(), transform, x, y, anchor);
        } else
        {
            Graphics2.drawImage(image, x, y, anchor);
        }
    }

    public void drawRegionAt(int regionXOffset, int regionYOffset, int regionWidth, int regionHeight, int transform, int x, int y, int anchor)
    {
        prepareFrame(transform);
        Graphics2.drawRegion(image, regionXOffset, regionYOffset, regionWidth, regionHeight, transform, x, y, anchor);
    }

    /**
     * Linear search that returns the first matching index, or -1 when there is no match or no
     * table.
     */
    private int indexOfScale(int scale)
    {
        if(scaleKeys == null)
        {
            return -1;
        }
        for(int i = 0; i < scaleKeys.length; i++)
        {
            if(scaleKeys[i] == scale)
            {
                return i;
            }
        }

        return -1;
    }

    public void removeScales(int scales[], int unused)
    {
        if(scaleKeys == null)
        {
            return;
        }
        int removed = 0;
        // Each key that is found is removed by shifting later entries left, and the final copy
        // trims the tail. For example, keys [50,100] with scales [50] shift to [100,100], and the
        // trimmed result is [100].
        for(int i = 0; i < scales.length; i++)
        {
            int idx = indexOfScale(scales[i]);
            if(idx != -1)
            {
                removed++;
                for(int j = idx; j < scaleKeys.length - 1; j++)
                {
                    scaleKeys[j] = scaleKeys[j + 1];
                    scaledImages[j] = scaledImages[j + 1];
                }
            }
        }
        // Removing every entry sets both arrays back to null rather than to empty arrays, which
        // matches the null checks elsewhere.
        if(scaleKeys.length == removed)
        {
            scaleKeys = null;
            scaledImages = null;
            return;
        }
        int resizedKeys[] = new int[scaleKeys.length - removed];
        Image resizedImages[] = new Image[scaledImages.length - removed];
        System.arraycopy(scaleKeys, 0, resizedKeys, 0, resizedKeys.length);
        System.arraycopy(scaledImages, 0, resizedImages, 0, resizedImages.length);
        scaleKeys = resizedKeys;
        scaledImages = resizedImages;
    }

    public void addScales(int scales[], boolean enabled, byte data[], int unused)
    {
        // With `enabled` false nothing is decoded or cached.
        if(!enabled)
        {
            return;
        }
        if(image == null)
        {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }
        int pendingScales[] = null;
        if(scaledImages == null)
        {
            pendingScales = new int[scales.length];
            System.arraycopy(scales, 0, pendingScales, 0, pendingScales.length);
            scaleKeys = pendingScales;
            scaledImages = new Image[scales.length];
        } else
        {
            // Only scales not already cached are appended to the end of the keys, and the method
            // returns early when all of them are already present.
            int pendingCount = 0;
            int tmpScales[] = new int[scales.length];
            for(int i = 0; i < scales.length; i++)
            {
                int scale = scales[i];
                int idx = indexOfScale(scale);
                if(idx == -1)
                {
                    tmpScales[pendingCount++] = scale;
                }
            }

            if(pendingCount == 0)
            {
                return;
            }
            pendingScales = new int[pendingCount];
            System.arraycopy(tmpScales, 0, pendingScales, 0, pendingScales.length);
            int resizedKeys[] = new int[scaleKeys.length + pendingCount];
            Image resizedImages[] = new Image[scaleKeys.length + pendingCount];
            System.arraycopy(scaleKeys, 0, resizedKeys, 0, scaleKeys.length);
            System.arraycopy(tmpScales, 0, resizedKeys, scaleKeys.length, pendingCount);
            System.arraycopy(scaledImages, 0, resizedImages, 0, scaledImages.length);
            scaleKeys = resizedKeys;
            scaledImages = resizedImages;
        }
        // The source pixels are read once and reused for every new scale.
        int srcPixels[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(srcPixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for(int i = 0; i < pendingScales.length; i++)
        {
            // Looked up after the arrays have grown, so the new images fill the appended slots.
            int idx = indexOfScale(pendingScales[i]);
            // The scale is a percentage of the source size; for example, a 64x32 image at 50 gives
            // 32x16, and at 1 it gives 0x0, which is clamped to 1x1.
            int scaledWidth = (pendingScales[i] * image.getWidth()) / 100;
            int scaledHeight = (pendingScales[i] * image.getHeight()) / 100;
            if(scaledWidth == 0)
            {
                scaledWidth = 1;
            }
            if(scaledHeight == 0)
            {
                scaledHeight = 1;
            }
            int dstPixels[] = new int[scaledWidth * scaledHeight];
            resampleImage(srcPixels, image.getWidth(), image.getHeight(), dstPixels, scaledWidth, scaledHeight);
            scaledImages[idx] = Image.createRGBImage(dstPixels, scaledWidth, scaledHeight, true);
        }
    }

    // Nearest-neighbour resampling using integer error accumulation.
    private void resampleImage(int src[], int srcWidth, int srcHeight, int dst[], int dstWidth, int dstHeight)
    {
        // Each row advances `srcIndex` by exactly `srcWidth` (`colStep`*`dstWidth` plus
        // `colRemainder` carries), so `rowStep` adds the remaining whole rows. For 4x4 to 2x2, the
        // row reads 0 and 2, ends at 4, then adds 4 and lands at 8.
        int rowStep = srcHeight / dstHeight * srcWidth - srcWidth;
        int rowRemainder = srcHeight % dstHeight;
        int colStep = srcWidth / dstWidth;
        int colRemainder = srcWidth % dstWidth;
        int dstIndex = 0;
        int srcIndex = 0;
        int rowError = 0;
        int rowsLeft = dstHeight;
        while(rowsLeft > 0) 
        {
            int colError = 0;
            // Copies one pixel, steps `colStep`, and moves one more pixel whenever the carried
            // error reaches `dstWidth`. For 2 to 4 wide, this reads columns 0, 0, 1, 1.
            for(int colsLeft = dstWidth; colsLeft > 0; colsLeft--)
            {
                dst[dstIndex++] = src[srcIndex];
                srcIndex += colStep;
                colError += colRemainder;
                if(colError >= dstWidth)
                {
                    colError -= dstWidth;
                    srcIndex++;
                }
            }

            srcIndex += rowStep;
            rowError += rowRemainder;
            // The same carry on rows: one more source row is skipped each time `rowRemainder` adds
            // up to `dstHeight`.
            if(rowError >= dstHeight)
            {
                rowError -= dstHeight;
                srcIndex += srcWidth;
            }
            rowsLeft--;
        }
    }

    public void drawScaled(int x, int y, int transform, int scale)
    {
        // The size is computed before the cache lookup and clamped to at least 1 pixel on each
        // side.
        int drawWidth = (scale * getWidth()) / 100;
        int drawHeight = (scale * getHeight()) / 100;
        if(drawWidth == 0)
        {
            drawWidth = 1;
        }
        if(drawHeight == 0)
        {
            drawHeight = 1;
        }
        int idx = indexOfScale(scale);
        if(idx != -1)
        {
            Graphics2.drawRegion(scaledImages[idx], 0, 0, scaledImages[idx].getWidth(), scaledImages[idx].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(scaleKeys != null)
        {
            // Picks the key with the smallest absolute difference, and ties keep the earlier key.
            int minDist = 0x7fffffff;
            for(int i = 0; i < scaleKeys.length; i++)
            {
                int dist = Math.abs(scaleKeys[i] - scale);
                if(dist < minDist)
                {
                    minDist = dist;
                    idx = i;
                }
            }

            // The match is accepted only strictly within 5; for example, key 50 serves 46 to 54,
            // while 45 falls through to resampling.
            if(scale > scaleKeys[idx] - 5 && scale < scaleKeys[idx] + 5)
            {
                Graphics2.drawRegion(scaledImages[idx], 0, 0, scaledImages[idx].getWidth(), scaledImages[idx].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
        }
        int dstPixels[] = new int[drawWidth * drawHeight];
        if(drawWidth != cachedWidth && drawHeight != cachedHeight)
        {
            int srcPixels[] = new int[getWidth() * getHeight()];
            image.getRGB(srcPixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
            resampleImage(srcPixels, getWidth(), getHeight(), dstPixels, drawWidth, drawHeight);
        }
        if(transform != 0)
        {
            // Rotates a quarter turn clockwise: old pixel (x = row, y = H-1-col) goes to new row
            // `row`, so width and height swap.
            if(transform == 5)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int row = 0; row < drawWidth; row++)
                {
                    for(int col = 0; col < drawHeight; col++)
                    {
                        tmpPixels[row * drawHeight + col] = dstPixels[drawWidth * (drawHeight - 1 - col) + row];
                    }

                }

                dstPixels = tmpPixels;
                int tmp = drawHeight;
                drawHeight = drawWidth;
                drawWidth = tmp;
            }
            // Reversing the whole array turns the image by 180 degrees.
            if(transform == 3)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int col = 0; col < dstPixels.length; col++)
                {
                    tmpPixels[col] = dstPixels[dstPixels.length - 1 - col];
                }

                dstPixels = tmpPixels;
            }
            // Rotates a quarter turn anticlockwise, with width and height swapped.
            if(transform == 6)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int row = 0; row < drawHeight; row++)
                {
                    for(int col = 0; col < drawWidth; col++)
                    {
                        tmpPixels[col * drawHeight + row] = dstPixels[row * drawWidth + (drawWidth - 1 - col)];
                    }

                }

                dstPixels = tmpPixels;
                int tmp = drawHeight;
                drawHeight = drawWidth;
                drawWidth = tmp;
            }
            // Mirrors each row left to right.
            if(transform == 2)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int row = 0; row < drawWidth; row++)
                {
                    for(int col = 0; col < drawHeight; col++)
                    {
                        tmpPixels[col * drawWidth + row] = dstPixels[col * drawWidth + (drawWidth - 1 - row)];
                    }

                }

                dstPixels = tmpPixels;
            }
            // Reflects across the anti-diagonal: new (x, y) takes old (W-1-y, H-1-x), with the
            // sides swapped.
            if(transform == 7)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int row = 0; row < drawWidth; row++)
                {
                    for(int col = 0; col < drawHeight; col++)
                    {
                        tmpPixels[drawHeight * (drawWidth - 1 - row) + col] = dstPixels[drawWidth * (drawHeight - 1 - col) + row];
                    }

                }

                dstPixels = tmpPixels;
                int tmp = drawHeight;
                drawHeight = drawWidth;
                drawWidth = tmp;
            }
            // Flips rows top to bottom.
            if(transform == 1)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int row = 0; row < drawWidth; row++)
                {
                    for(int col = 0; col < drawHeight; col++)
                    {
                        tmpPixels[col * drawWidth + row] = dstPixels[drawWidth * (drawHeight - 1 - col) + row];
                    }

                }

                dstPixels = tmpPixels;
            }
            // Transposes: new (x, y) takes old (y, x), with the sides swapped.
            if(transform == 4)
            {
                int tmpPixels[] = new int[dstPixels.length];
                for(int row = 0; row < drawHeight; row++)
                {
                    for(int col = 0; col < drawWidth; col++)
                    {
                        tmpPixels[row + drawHeight * (drawWidth - 1 - col)] = dstPixels[drawWidth * row + (drawWidth - 1 - col)];
                    }

                }

                dstPixels = tmpPixels;
                int tmp = drawHeight;
                drawHeight = drawWidth;
                drawWidth = tmp;
            }
        }
        // The scanline length is `drawWidth` after any swap, and alpha is processed.
        Graphics2.drawRGB(dstPixels, 0, drawWidth, x, y, drawWidth, drawHeight, true);
    }

    /**
     * Empty body, so calls to it have no effect.
     */
    private void prepareFrame(int unused)
    {
    }

    /**
     * Empty body, so no frame index is range-checked anywhere.
     */
    private void checkFrame(int unused)
    {
    }
    public int getWidth()
    {
        // Low 12 bits, so widths run from 0 to 4095.
        return packedSize & 0xfff;
    }

    public int getHeight()
    {
        return (packedSize & 0xfff000) >>> 12;
    }

    public int getOriginX()
    {
        // Always 0, so `drawFrame` draws from the image's top-left corner.
        return 0;
    }

    public int getOriginY()
    {
        return 0;
    }

    private void setSize(int width, int height)
    {
        // Overwrites the whole packed int and clears any frame flags, which is why callers set
        // flags after it. Each side must fit in 12 bits.
        packedSize = width | height << 12;
    }

    private void setFrameFlag(int frame)
    {
        checkFrame(frame);
        // For example, frame 2 sets bit 26, 0x04000000.
        packedSize |= 1 << frame + 24;
    }

    private void clearFrameFlag(int frame)
    {
        checkFrame(frame);
        packedSize &= ~(1 << frame + 24);
    }

    public boolean isFrameFlagSet(int frame)
    {
        checkFrame(frame);
        return (packedSize & 1 << frame + 24) != 0;
    }

    public boolean hasFrameFlags()
    {
        // True if any bit from 24 to 31 is set, including the sign bit used by frame 7.
        return (packedSize & ~0xffffff) != 0;
    }

    public Image image;
    /**
     * Parallel to `scaleKeys`: same length, and both null or both set, as `addScales` and
     * `removeScales` keep them.
     */
    public Image scaledImages[];
    public int scaleKeys[];
    public int cachedWidth;
    public int cachedHeight;
    // Width in bits 0-11, height in bits 12-23, loaded-frame flags from bit 24 up.
    private int packedSize;
}
