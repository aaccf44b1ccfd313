import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
    int originX;
    int originY;
    int viewWidth;
    int viewHeight;
    byte[] spanCols;
    byte[] spanRows;
    byte count;         // number of layers
    byte skipIndex;
    byte[] flags;
    short[] ids;
    byte[] cellW;
    byte[] cellH;
    short[] xs;
    short[] ys;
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

    void init() {
        count = 0;
        skipIndex = -1;
        flags = new byte[8];
        ids = new short[8];
        cellW = new byte[8];
        cellH = new byte[8];
        xs = new short[8];
        ys = new short[8];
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
        spanCols = new byte[8];
        spanRows = new byte[8];
        lastX = Integer.MIN_VALUE;
        lastY = Integer.MIN_VALUE;
        lastIndex = -1;
    }

    void release() {
        this.flags = null;
        this.ids = null;
        this.cellW = null;
        this.cellH = null;
        this.xs = null;
        this.ys = null;
        this.rows = null;
        this.cols = null;
        this.cells = null;
        this.visible = null;
        this.extra = null;
        this.cellFlags = null;
        this.spanCols = null;
        this.spanRows = null;
        this.image = null;
        this.graphics = null;
    }

    void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    void addTile(int x, int y, int cellWidth, int cellHeight, int rowCount, int colCount, short[] tiles) {
        this.flags[count] = (byte) 0;
        this.xs[count] = (short) x;
        this.ys[count] = (short) y;
        this.cellW[count] = (byte) cellWidth;
        this.cellH[count] = (byte) cellHeight;
        this.rows[count] = (short) rowCount;
        this.cols[count] = (short) colCount;
        this.cells[count] = tiles;
        this.spanCols[count] = (byte) (((viewHeight + cellHeight) - 1) / cellHeight + 1);
        this.spanRows[count] = (byte) (((viewWidth + cellWidth) - 1) / cellWidth + 1);
        count = (byte) (count + 1);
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
        
        for (int i = 0; i < count; i++) {
            if ((flags[i] & 0x0F) == 0 && i != skipIndex) {
                byte cw = cellW[i];
                byte ch = cellH[i];
                int startRow = originY / ch;
                int startCol = originX / cw;
                int endRow = startRow + spanCols[i];
                int endCol = startCol + spanRows[i];
                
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
        int index = row * cols[layer] + col;
        if (outOfBounds) {
            // cells outside the map repeat the second-to-last row of the first layer
            layerIndex = 0;
            index = col + (rows[layerIndex] - 2) * cols[layerIndex];
        }
        if (cells[layerIndex][index] != -1) {
            int spriteId = cells[layerIndex][index] & 0xFFF;
            int frame = (cells[layerIndex][index] >> 12) & 0x7;
            sprites[spriteId].drawWithTransform(x, y, frame);
        }
    }
}
