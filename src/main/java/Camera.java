/*
 * Keeps a single static scrolling viewport over a tile map. loadImages builds the per-level tile
 * sprites and hands them to the TileLayer, and setPosition clamps and applies the view origin.
 * panTo records a start and a clamped target and sets cameraState to 1. update then eases the
 * origin toward the target over 400 ms, snaps to it and drops back to idle. init calls reset,
 * which initialises the tile layer and sizes its viewport to the screen.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Camera{

	/**
	 * Only 0 (idle) and 1 (panning) are set in this class.
	 */
	public static int cameraState;
	public static int elapsedTime;
	public static Sprite[] scrollImages;
	public static TileLayer tileMap = new TileLayer();
	public static int startX;
	public static int startY;
	public static int targetX;
	public static int targetY;
	
	public static short[] mapData;

	public static void init(){
		cameraState = 0;
		elapsedTime = 0;
		reset();
	}
	//loads the scroll images and frees the raw resources afterwards
	public static void loadImages(){
		int[] keys = ResourceLoader.loadKeySet(623248139 + CityManager.currentLevel);
		// The key set is evicted as soon as it has been read; only the keys array is kept.
		ResourceLoader.evictId(623248139 +  CityManager.currentLevel);

		int length = keys.length;

		scrollImages = new Sprite[length];
		
		for(int i = 0; i < length; ++i)
		{
			byte[] data = ResourceLoader.loadBytes(keys[i]);

			// A key with no bytes leaves its scrollImages slot null.
			if(data != null)
			{
				scrollImages[i] = new Sprite(data); //here goes the actual asset loading

				// Maps i's place in 0..length onto the 50..90 span of the loading progress.
				LoadingDots.progress = MathUtil.mapRange(0, length, 50, 90, i);
			}
		}

		ResourceLoader.evictIds(keys);

		tileMap.setSprites(scrollImages);
	}

	public static void readMapData(DataInputStream stream) throws IOException {
		// mapData must be allocated before this call. It is filled in triples of shorts, so a
		// length that is not a multiple of 3 leaves the tail untouched; for example, length 7
		// reads two triples and skips index 6.
		for(int i = 0; i < mapData.length / 3; ++i) {
			mapData[i * 3] = stream.readShort();
			mapData[i * 3 + 1] = stream.readShort();
			mapData[i * 3 + 2] = stream.readShort();
		}
	}

	public static void unload(){
		

		tileMap.release();

		if(scrollImages != null)
		{
			for(int i = 0; i < scrollImages.length; ++i)
			{
				scrollImages[i] = null;
			}

			scrollImages = null;
		}
	}

	public static void reset(){
		
		tileMap.init();
		tileMap.setViewport(0, 0, Main.screenWidth, Main.screenHeight);
	}

	public static void update(int elapsedTimeMillis){
		if(cameraState == 1)
		{
			elapsedTime += elapsedTimeMillis;

			// sinRamp returns a fixed-point fraction of the full delta at elapsedTime out of 400
			// ms, which is converted back to an int offset from the start.
			int newX = startX + MathUtil.fixedToInt(MathUtil.sinRamp(elapsedTime, 400, 90, targetX - startX));
			int newY = startY + MathUtil.fixedToInt(MathUtil.sinRamp(elapsedTime, 400, 90, targetY - startY));

			// Past 400 ms the position snaps exactly to the target, which hides rounding in the
			// ramp, and all pan state is cleared so the next panTo starts from zero.
			if(elapsedTime >= 400)
			{
				elapsedTime = 0;

				newX = targetX;
				newY = targetY;

				targetX = startX = 0;
				targetY = startY = 0;

				cameraState = 0;
			}

			setPosition(newX, newY);
		}
	}

	public static void setPosition(int x, int y)
	{
		// Clamps the right edge first, then the left edge, so a map narrower than the view ends at
		// x = 0. For example, with maxX 1000, viewWidth 240 and x 900, x becomes 760. y is only
		// clamped at 0.
		if(x + tileMap.viewWidth >= getMaxX())
		{
			x = getMaxX() - tileMap.viewWidth;
		}
		
		if(x < 0)
		{
			x = 0;
		}
		
		if(y < 0)
		{
			y = 0;
		}

		tileMap.setOrigin(x, y);
	}

	public static void paint()
	{
		tileMap.paint(0, 0);
		
		GameSession.drawWalkingWorkers();
	}

	public static int getMaxX()
	{
		return tileMap.layerWidths[0];
	}

	public static int getMaxY()
	{
		return tileMap.layerHeights[0];
	}

	public static int getX()
	{
		// Falls back to 0 when no tile layer exists.
		if(tileMap == null)
		{
			return 0;
		}

		return tileMap.originX; //x is the upper left corner of the viewport
	}

	public static int getY()
	{
		if(tileMap == null)
		{
			return 0;
		}

		return tileMap.originY - 0;
	}

	public static boolean isIdle()
	{
		return cameraState == 0;
	}

	/**
	 * The offset is relative to the current origin. The target is clamped to the left, top and
	 * right edges, but y has no lower-edge clamp.
	 */
	public static void panTo(int relX, int relY)
	{
		startX = getX();
		startY = getY();

		targetX = startX + relX;
		targetY = startY + relY;

		if(targetX < 0)
		{
			targetX = 0;
		}
		
		if(targetY < 0)
		{
			targetY = 0;
		}

		if(targetX + tileMap.viewWidth > getMaxX())
		{
			targetX = getMaxX() - tileMap.viewWidth;
		}

		

		cameraState = 1;
	}

	/**
	 * Cancels a pan and leaves the view wherever the last update put it.
	 */
	public static void stopPan()
	{
		cameraState = 0;
		targetX = targetY = startX = startY = 0;
	}
}
