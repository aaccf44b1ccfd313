/*
 * Shows a titled list of name/value pairs that the up and down keys scroll one row at a time.
 * showAt hides other views, stores the arrays and layout in static fields and works out how many
 * rows fit. update then keeps firstRow inside the valid window, and draw renders the title, the
 * scroll arrows and the visible rows. All state is static, so one list exists at a time, and
 * nothing happens until showAt has set active.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollList
{
    public static boolean active;
    
    public static int topY;
    
    public static int valueX;
    
    public static int labelX;
    
    public static int itemCount;
    
    public static int areaHeight;
    
    public static int firstRow;
    
    public static int visibleRows;
    
    public static String title;
    
    public static BitmapFont font;
    
    public static String[] itemNames;
    
    public static int[] itemValues;
    
    public static void init()
    {
    }
    
    public static void show(String[] nameList, int[] valueList, String listTitle, BitmapFont font)
    {
        showAt(nameList, valueList, listTitle, font, 0, 0, Main.screenWidth, Main.screenHeight);
    }
    
    public static void showAt(String[] nameList, int[] valueList, String listTitle, BitmapFont font, int x, int y,
            int width, int height)
    {
        ViewManager.hideAll();
        
        active = true;
        
        itemNames = nameList;
        itemValues = valueList;
        title = listTitle;
        ScrollList.font = font;
        
        labelX = x + 10;
        topY = y;
        valueX = x + width - 20;
        areaHeight = height;
        
        // draw indexes itemValues with the same indices as itemNames, so itemValues must be at
        // least as long as itemNames.
        itemCount = itemNames.length;
        
        // width is reused to hold the height left for rows. For example, height 200, font height
        // 15 and a title give 200 - 15 - 22 = 163, and 163 / 20 = 8 rows.
        width = areaHeight;
        
        if(title != null)
            width -= font.getHeight();
        
        width -= 22;
        
        visibleRows = width / (font.getHeight() + GAP_BETWEEN_LIST_ITEMS);
        // The clamp keeps a short list from being read past its end. It also makes visibleRows ==
        // itemCount the case that draw treats as every row fitting.
        visibleRows = Math.min(visibleRows, itemCount);
        
        firstRow = 0;
    }
    
    public static void update(int elapsedMillis)
    {
        if(!active)
            return;
        
        if(KeyInput.isPressed(KeyInput.KEY_UP))
        {
            firstRow--;
            firstRow = Math.max(0, firstRow);
        }
        else if(KeyInput.isPressed(KeyInput.KEY_DOWN))
        {
            firstRow++;
            // The upper bound keeps the last window full: with 12 items and 8 visible rows,
            // firstRow stops at 4.
            firstRow = Math.min(firstRow, itemCount - visibleRows);
        }
    }
    
    private static final int ANCHOR_LIST_ITEM = Graphics.TOP | Graphics.HCENTER;
    
    private static final int ANCHOR_LIST_NAME = Graphics.TOP | Graphics.LEFT;
    
    private static final int ANCHOR_LIST_VALUE = Graphics.TOP | Graphics.RIGHT;
    
    private static final int GAP_BETWEEN_LIST_ITEMS = 5;
    
    public static void draw()
    {
        if(!active)
            return;
        
        int y = topY;
        // Midpoint between the area's left edge (labelX - 10) and valueX, used for the centred
        // title and arrows. With x = 0 and width 240 this is (0 + 220) >> 1 = 110.
        int x = (labelX - 10 + valueX) >> 1;
        int lineHeight = font.getHeight() + GAP_BETWEEN_LIST_ITEMS;
        
        ClipStack.resetClip();
        ClipStack.clear(0);
        
        if(title != null)
        {
            font.drawStringAnchored(title, x, y, ANCHOR_LIST_ITEM);
            y += font.getHeight();
        }
        
        // When every row fits, centre the list vertically in the remaining space
        if(visibleRows == itemCount)
            y += (areaHeight - (title == null ? 0 : font.getHeight()) - 22 - (visibleRows - 1)
                    * lineHeight) >> 1;
        
        if(firstRow != 0)
            ViewManager.scrollUpImage.drawFrame(x, y, ANCHOR_LIST_ITEM, 0);
        // y advances past the arrow even when none is drawn, so rows don't shift as scrolling
        // starts.
        y += 11;
        
        for(int i = firstRow; i < firstRow + visibleRows; ++i)
        {
            font.drawStringAnchored(itemNames[i], labelX, y, ANCHOR_LIST_NAME);
            font.drawStringAnchored("" + itemValues[i], valueX, y, ANCHOR_LIST_VALUE);
            y += font.getHeight();
            // The gap is added only between rows, so y ends at the bottom of the last row, where
            // the down arrow goes.
            if(i != firstRow + visibleRows - 1)
                y += GAP_BETWEEN_LIST_ITEMS;
        }
        
        // The down arrow appears only when the list is longer than the window and rows remain
        // below it.
        if(visibleRows < itemCount)
            if(firstRow + visibleRows != itemCount)
                ViewManager.scrollDownImage.drawFrame(x, y, ANCHOR_LIST_ITEM, 0);
    }
    
}
