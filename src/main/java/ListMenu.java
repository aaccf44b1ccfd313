/*
 * Drives a single static, wrap-around vertical menu. open stores the items and geometry and
 * computes how many rows fit. update eases scrollOffset back to zero at 100 pixels per second and
 * moves the selection on up and down keys. draw renders the title, the scroll arrows, the rows,
 * the highlight and an optional loading box. setSelectedIndex wraps the index and shifts
 * firstVisible when the selection leaves the visible window.
 */
import javax.microedition.lcdui.Graphics;

public class ListMenu
{
	public static boolean active;

	public static String[] items;
	public static String title;
	public static BitmapFont font;

	public static int x;
	public static int y;
	public static int width;
	public static int height;

	public static int visibleCount;
	public static int firstVisible;
	public static int itemCount;
	public static int selectedIndex;
	public static int scrollOffset;

	public static String loadingText = "";

	public static void init()
	{
		
	}

	public static void show(String[] items, String title, BitmapFont font)
	{
		open(items, title, font, 0, 0, Main.screenWidth, Main.screenHeight);
	}

	public static void open(String[] items, String title, BitmapFont font, int x, int y, int width, int height)
	{
		// Other views are hidden before the menu becomes active.
		ViewManager.hideAll();

		ListMenu.active = true;
		ListMenu.items = items;
		ListMenu.title = title;
		ListMenu.font = font;

		ListMenu.x = x;
		ListMenu.y = y;
		ListMenu.width = width;
		ListMenu.height = height;

		itemCount = items.length;

		int contentHeight = height;

		if(title != null)
		{
			contentHeight -= font.getHeight();
		}

		// Each row costs fontHeight + 5, after a title row and a fixed 22 are taken away. With
		// height 320, font height 15 and a title, 283 / 20 gives 14 rows, capped at itemCount.
		contentHeight -= 22;
		
		visibleCount = contentHeight / (font.getHeight() + 5);
		visibleCount = Math.min(visibleCount, itemCount);
		
		firstVisible = 0;
		selectedIndex = 0;
		scrollOffset = 0;
	}

	public static void update(int elapsedMillis)
	{
		if(!active) // Abort no menu requested
		{
			return;
		}

		if(scrollOffset != 0)
		{
			if(scrollOffset < 0)
			{
				// This uses integer math, so a 16 ms frame moves 1 pixel and frames under 10 ms
				// move nothing.
				scrollOffset += 100 * elapsedMillis / 1000;
				scrollOffset = Math.min(scrollOffset, 0);
			}
			else
			{
				scrollOffset -= 100 * elapsedMillis / 1000;
				scrollOffset = Math.max(scrollOffset, 0);
			}
		}

		if(KeyInput.isPressed(KeyInput.KEY_UP))
		{
			setSelectedIndex(selectedIndex - 1, true);
		}
		else if(KeyInput.isPressed(KeyInput.KEY_DOWN))
		{
			setSelectedIndex(selectedIndex + 1, true);
		}
	}

	public static void draw()
	{
		if(!active)
		{
			return;
		}

		int currentY = y;
		int centerX = width >> 1; // like div 2
		int anchor = Graphics.TOP | Graphics.HCENTER;
		int fontHeight = font.getHeight();
		
		ClipStack.clear(0);

		if(title != null)
		{
			font.drawStringAnchored(title, centerX, currentY, anchor);
			
			currentY += fontHeight;
		}

		// When every item fits, the row block is centred vertically in the leftover space.
		if(visibleCount == itemCount)
		{
			currentY += (height - (title != null ? fontHeight : 0) - 22
							- (visibleCount - 1) * (fontHeight + 5) >> 1) - 5;
		}

		ViewManager.scrollUpImage.drawFrame(centerX, currentY, anchor, 0);
		
		currentY += 11;
		
		int drawHeight = visibleCount * (fontHeight + 5) - 5;
		
		Graphics2.setClip(x, currentY, width, drawHeight);
		
		int endY = currentY + drawHeight;
		int drawY = currentY - scrollOffset;
		boolean fitsPerfectly = visibleCount == itemCount;
		// When the list does not fit, one extra row is drawn above and below so that rows sliding
		// in during the scroll animation appear. The clip hides the overflow.
		int firstIndex = firstVisible - (fitsPerfectly ? 0 : 1);
		int maxIndex = firstVisible + visibleCount + (fitsPerfectly ? 0 : 1);

		drawY -= fitsPerfectly ? 0 : (fontHeight + 5);
		
		for(int i = firstIndex; i < maxIndex; ++i)
		{
			// Wrapping the index makes a firstIndex of -1 draw the last item.
			int wrappedIndex = (i + items.length) % items.length;
			
			// The highlight is drawn only once the scroll animation has settled.
			if(wrappedIndex == selectedIndex && scrollOffset == 0)
			{
				Graphics2.setColor(0xf2b700); // highlight of the selected item
				Graphics2.fillRect(x, drawY, width, fontHeight);
			}

			font.drawStringAnchored(items[wrappedIndex], centerX, drawY, anchor);

			drawY += fontHeight;
			
			if(i != maxIndex - 1)
			{
				drawY += 5;
			}
		}

		Graphics2.setClip(x, y, width, height);

		ViewManager.scrollDownImage.drawFrame(centerX, endY, anchor, 0);

		if(GameController.loadingActive)
		{
			Graphics2.setColor(0);
			Graphics2.fillRect(x + width / 4, Main.screenHeight / 2, width / 2, fontHeight);
			Graphics2.setColor(0xf2b700);
			Graphics2.drawRect(x + width / 4, Main.screenHeight / 2, width / 2, fontHeight);
			Graphics2.setColor(0xff00);

			// The loading text is fetched again on every draw while loading is active.
			loadingText = ResourceLoader.getString(570360726);
			font.drawStringAnchored(loadingText, centerX, Main.screenHeight / 2, anchor);
		}
	}

	public static int getSelectedIndex()
	{
		return selectedIndex;
	}

	public static String getSelectedItem()
	{
		if(items != null)
		{
			// This assumes selectedIndex is within items.
			return items[selectedIndex];
		}
		
		return "";
	}

	public static void setSelectedIndex(int index, boolean animate)
	{
		boolean needScroll = false;
		
		// A jump of more than one row always scrolls. A one-row step scrolls only when the list
		// overflows and the wrapped target is outside the visible window.
		if(Math.abs(selectedIndex - index) > 1)
		{
			needScroll = true;
		}
		else if(visibleCount != itemCount)
		{
			int focusIndex = (index + items.length) % items.length;

			needScroll = true;
			
			for(int i = firstVisible; i < firstVisible + visibleCount; ++i)
			{
				int testIndex = (i + items.length) % items.length;
				
				if(testIndex == focusIndex)
				{
					needScroll = false;
					break;
				}
			}
		}

		// The direction is +1 when moving up and -1 when moving down. When animating downward, for
		// example with 20-pixel rows, scrollOffset becomes -20, firstVisible grows by one, and
		// update eases the offset back to 0 over about 200 ms.
		int direction = selectedIndex - index;
		
		if(direction != 0)
		{
			direction /= Math.abs(direction);
		}

		int wrappedIndex = (index + items.length) % items.length;

		if(needScroll)
		{
			if(animate)
			{
				scrollOffset = direction * (font.getHeight() + 5);
				firstVisible -= direction;
				firstVisible = (firstVisible + items.length) % items.length;
			}
			else if(wrappedIndex >= visibleCount)
			{
				if(wrappedIndex > selectedIndex)
				{
					firstVisible = wrappedIndex - visibleCount + 1;
				}
				else
				{
					firstVisible = wrappedIndex;
				}
			}
			else if(wrappedIndex == 0)
			{
				firstVisible = 0;
			}
			else
			{
				// Otherwise the window steps up one row, never below 0.
				--firstVisible;
				firstVisible = Math.max(firstVisible, 0);
			}
		}

		selectedIndex = wrappedIndex;
	}
}
