/*
 * Draws a scrolling tile map made of up to eight layers, each a row-major grid of packed cell
 * values. init allocates the per-layer arrays, and setViewport must run before addLayer because
 * addLayer uses the view size to count how many rows and columns fit. setSprites supplies the
 * images the cells refer to. paint then draws each enabled layer at the current origin, cell by
 * cell, inside a clip that is restored afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
    int originX;
    int originY;
    int viewWidth;
    int viewHeight;
    byte[] visibleRows;
    byte[] visibleCols;
    byte layerCount;         // number of layers
    byte skipIndex;
    byte[] flags;
    short[] ids;
    byte[] cellW;
    byte[] cellH;
    short[] layerWidths;
    short[] layerHeights;
    short[] rows;
    short[] cols;
    short[][] cells;    // sprite index in the low 12 bits, transform in bits 12-14
    boolean[] visible;
    short[] extra;
    short[][] cellFlags;
    Sprite[] sprites;
    Image image;
    Graphics graphics;
    int lastX;
    int lastY;
    byte lastIndex;

    /**
     * Every per-layer array gets eight slots, and no layer is skipped until skipIndex is changed
     * from -1.
     */
    void init() {
        layerCount = 0;
        skipIndex = -1;
        flags = new byte[8];
        ids = new short[8];
        cellW = new byte[8];
        cellH = new byte[8];
        layerWidths = new short[8];
        layerHeights = new short[8];
        rows = new short[8];
        cols = new short[8];
        cells = new short[8][];
        visible = new boolean[8];
        extra = new short[8];
        cellFlags = new short[8][];
        originX = 0;
        originY = 0;
        viewWidth = 0;
        viewHeight = 0;
        visibleRows = new byte[8];
        visibleCols = new byte[8];
        lastX = Integer.MIN_VALUE;
        lastY = Integer.MIN_VALUE;
        lastIndex = -1;
    }

    /**
     * Drops the arrays, image and graphics but keeps sprites and the scalar fields, so init must
     * run again before adding layers.
     */
    void release() {
        this.flags = null;
        this.ids = null;
        this.cellW = null;
        this.cellH = null;
        this.layerWidths = null;
        this.layerHeights = null;
        this.rows = null;
        this.cols = null;
        this.cells = null;
        this.visible = null;
        this.extra = null;
        this.cellFlags = null;
        this.visibleRows = null;
        this.visibleCols = null;
        this.image = null;
        this.graphics = null;
    }

    void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    void addLayer(int width, int height, int cellWidth, int cellHeight, int rowCount, int colCount, short[] tiles) {
        this.flags[layerCount] = (byte) 0;
        this.layerWidths[layerCount] = (short) width;
        this.layerHeights[layerCount] = (short) height;
        this.cellW[layerCount] = (byte) cellWidth;
        this.cellH[layerCount] = (byte) cellHeight;
        this.rows[layerCount] = (short) rowCount;
        this.cols[layerCount] = (short) colCount;
        this.cells[layerCount] = tiles;
        // One extra row and column cover partly shown cells at both edges; view height 100 with
        // 16-pixel cells gives (100+15)/16 = 7, plus 1 = 8.
        this.visibleRows[layerCount] = (byte) (((viewHeight + cellHeight) - 1) / cellHeight + 1);
        this.visibleCols[layerCount] = (byte) (((viewWidth + cellWidth) - 1) / cellWidth + 1);
        layerCount = (byte) (layerCount + 1);
    }

    void setViewport(int originX, int originY, int w, int h) {
        this.originX = originX;
        this.originY = originY;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    void paint(int destX, int destY) {
        ClipStack.pushClip();
        Graphics2.setClip(destX, destY, this.viewWidth, this.viewHeight);
        Graphics2.setColor(0);
        
        for (int i = 0; i < layerCount; i++) {
            // A layer is drawn only when the low four bits of its flags are zero and it is not
            // skipIndex; addLayer sets flags to 0, so new layers draw by default.
            if ((flags[i] & 0x0F) == 0 && i != skipIndex) {
                byte cw = cellW[i];
                byte ch = cellH[i];
                int startRow = originY / ch;
                int startCol = originX / cw;
                int endRow = startRow + visibleRows[i];
                int endCol = startCol + visibleCols[i];
                
                // Shifting by the origin's remainder scrolls by pixels rather than whole cells;
                // originX 37 with 16-wide cells starts at column 2, drawn 5 pixels left of destX.
                int drawX = destX - (originX % cw);
                int drawY = destY - (originY % ch);
                
                for (int row = startRow; row < endRow; row++) {
                    int cellDrawX = drawX;
                    for (int col = startCol; col < endCol; col++) {
                        paintCell(cellDrawX, drawY, i, row, col);
                        cellDrawX += cw;
                    }
                    drawY += ch;
                }
            }
        }
        
        ClipStack.popClip();
    }

    void paintCell(int x, int y, int layer, int row, int col) {
        boolean outOfBounds = false;
        int layerIndex = layer;
        if (col < 0 || row < 0 || col >= cols[layer] || row >= rows[layer]) {
            outOfBounds = true;
        }
        // Row-major index: row times the layer's column count plus col.
        int index = row * cols[layer] + col;
        if (outOfBounds) {
            // cells outside the map repeat the second-to-last row of the first layer
            layerIndex = 0;
            index = col + (rows[layerIndex] - 2) * cols[layerIndex];
        }
        // A value of -1 leaves the cell empty; for example 0x2005 draws sprite 5 with transform 2.
        if (cells[layerIndex][index] != -1) {
            int spriteId = cells[layerIndex][index] & 0xFFF;
            int transform = (cells[layerIndex][index] >> 12) & 0x7;
            sprites[spriteId].drawWithTransform(x, y, transform);
        }
    }
}
