/*
 * Holds shared sprite metadata and loads or releases archetype and character image sets on demand.
 * init reads, from one resource stream, the pack sizes, 498 image sprites (an image index plus
 * transform flags), 4 rectangle sprites and 2 coordinate maps, then allocates empty per-archetype
 * tables. loadArchetypeCharacterScaled first loads an archetype's layers, frames, animations and
 * per-character sprite bitmasks, then fetches the images that the character's bitmask selects,
 * grouping raw resource loads into one batch. dumpArchetypeCharacter releases a character, unloads
 * every image no other loaded character still uses, and drops the archetype once none of its
 * characters remain loaded. Sprite ids below 498 are images; ids from 498 up index the rectangle
 * tables.
 */
import java.io.DataInputStream;

public class Capability{

	static short[] packSizes; // Numbers of files in individual packs: 29
	
	static Sprite[] images; // Dim = 415
	static byte[] spriteFlags; //flag, indicating the actual transform used to represent a sprite instance
	static short[] spriteImageIds;//Contains image index, not the resource id
	
	/**
	 * The rect tables are indexed by spriteId - 498.
	 */
	static int[] rectColors;
	static short[] rectWidths;
	static short[] rectHeights;
	
	static short[] mapSizes; // size of each map
	static short[][] mapXs; //x coord for each entry on each map
	static short[][] mapYs; //y coord for each entry on each map, corresponding to mapX
	
	/**
	 * Also serves as the init marker: a non-null array means init got at least this far.
	 */
	static boolean[] archetypeLoaded; //Dim = 22
	
	// ARCHETYPE partial descriptor
	static int[][][] characterScales;
	                 
	static short[] layerCounts; //amount of archetype layers used for each archetype
	static byte[][] layerPartCounts;
	static short[][][] layerSpriteIds;
	/**
	 * Each entry packs x into the high 16 bits and y into the low 16 bits.
	 */
	static int[][][] layerOffsets;

	static short[] frameCounts;
	static byte[][] frameLayerCounts;
	static short[][][] frameSpriteIds;
	static int[][][] frameOffsets;

	static short[] animationCounts;
	static short[][] animationFrameCounts;
	static short[][][] animationSpriteIds;
	/**
	 * Each stored value is 10 times the short read from the stream, so a stored 5 becomes 50.
	 */
	static int[][][] animationDurations;

	static byte[] characterCounts;
	static boolean[][] characterLoaded;

	/**
	 * One bit per sprite id (0..497) that the character uses; this drives both loading and dumping
	 * of images.
	 */
	static byte[][][] characterSpriteMasks;
	static byte[][] characterFlags;

	private static int unusedCounterA = 0;
	private static int unusedCounterB = 0;

	public static boolean isInitialized()
	{
		return archetypeLoaded != null;
	}
	
	public static void init(){

		// Makes repeated calls a no-op once the tables exist.
		if(isInitialized())
		{
			return;
		}
		
		try
		{
			logDebug("init() begin");
			DataInputStream stream;

			logStep("init() acquiring data input stream");
			// The resource is evicted right after opening, and all reading then comes from the
			// stream.
			stream = ResourceLoader.openStream(50332590);
			ResourceLoader.evictId(50332590);

			logStep("init() reading pack info");

			// The section counts here are fixed constants, not read from the stream, so the stream
			// layout must match them exactly.
			int packCount = 29;
			logStep("init() packCount == 29");

			packSizes = new short[packCount]; 
			for(int i = 0; i < packCount; ++i)
			{
				packSizes[i] = stream.readShort();
			}

			logStep("init() reading spriteimage info");

			int imageCount = 415;
			logStep("init() imageCount == 415");

			images = new Sprite[imageCount];

			logStep("init() reading imagesprites");

			int imagespriteCount = 498;
			logStep("init() imagespriteCount == 498");

			spriteImageIds = new short[imagespriteCount]; //allocate memory for each sprite
			spriteFlags = new byte[imagespriteCount]; //transform flag for sprite i
			
			// Each sprite record is 3 bytes: a short image index followed by a byte of transform
			// flags.
			for (int i = 0; i < imagespriteCount; i++)
			{
				spriteImageIds[i] = stream.readShort(); 
		        spriteFlags[i] = stream.readByte(); //the transform flags for each image in the list of distinct sprites
			}
			
			logStep("init() reading rectsprites");

			int rectspriteCount = 4;
			logStep("init() rectspriteCount == 4");

			rectColors = new int[rectspriteCount]; //init arrays for 4 rectangles
			rectWidths = new short[rectspriteCount]; 
			rectHeights = new short[rectspriteCount]; 
			
			// Each rect record is 8 bytes: an int color, a short width and a short height.
			for (int i = 0; i < rectspriteCount; i++)
			{
				rectColors[i] = stream.readInt(); 
				rectWidths[i] = stream.readShort();
				rectHeights[i] = stream.readShort();
			}


			// 498 image sprites plus 4 rect sprites give 502 sprite ids.
			logStep("init() spriteCount == 502");
			
			logStep("init() reading spritemaps");

			short mapCount = 2;
			logStep("init() spritemapCount == 2");

			mapSizes = new short[mapCount]; // size of each map
			mapXs = new short[mapCount][];
			mapYs = new short[mapCount][];
			
			for (short i = 0; i < mapCount; i++)
			{
				// Unlike the other sections, each map's entry count comes from the stream,
				// followed by that many x,y short pairs.
				short mapSize = stream.readShort(); // number of entries in that map
				mapSizes[i] = mapSize;

				mapXs[i] = new short[mapSize];
				mapYs[i] = new short[mapSize];
				
				for (int m = 0; m < mapSize; m++)
				{
					mapXs[i][m] = stream.readShort();
					mapYs[i][m] = stream.readShort(); 
				}
			}

			logStep("init() loading archetypes shell");

			int archetypeCount = 22;
			logStep("init() archetypeCount == 22");

			// Only the outer per-archetype arrays are allocated here; loadArchetype fills each row
			// when it is needed.
			archetypeLoaded = new boolean[archetypeCount];
			characterScales = new int[archetypeCount][][];
			
			layerCounts = new short[archetypeCount]; //amount of archetype layers used for each archetype
			layerPartCounts = new byte[archetypeCount][]; 
			layerSpriteIds = new short[archetypeCount][][];
			layerOffsets= new int[archetypeCount][][];

			frameCounts = new short[archetypeCount];
			frameLayerCounts = new byte[archetypeCount][];
			frameSpriteIds = new short[archetypeCount][][];
			frameOffsets = new int[archetypeCount][][];

			animationCounts = new short[archetypeCount];
			animationFrameCounts = new short[archetypeCount][];
			animationSpriteIds = new short[archetypeCount][][];
			animationDurations = new int[archetypeCount][][];

			characterCounts = new byte[archetypeCount];
			characterLoaded = new boolean[archetypeCount][];

			characterSpriteMasks = new byte[archetypeCount][][];
			characterFlags = new byte[archetypeCount][];

			logStep("init() closing data input stream");

			stream.close();

			logReturn("init() return");
		}
		catch(Exception e)
		{
			// Any exception is swallowed, and logError has an empty body. A failure before
			// archetypeLoaded is allocated leaves isInitialized false, so a later init reads
			// everything again.
			logError(e, "in SG_Home.init()");
		}
	}



	public static boolean isCharacterLoaded(int archetype, int character){
		ensureArchetype(archetype);
		// Returns false for an unloaded archetype without touching characterLoaded, whose row is
		// null in that state.
		if(archetypeLoaded[archetype])
		{
			ensureCharacter(archetype, character);
			return characterLoaded[archetype][character];
		}
		return false;
	}

	public static void loadArchetypeCharacter(int archetype, int character){
		loadArchetypeCharacterScaled(archetype,character, null);
	}

	public static void loadArchetypeCharacterScaled(int archetype, int character, int[] scales)
	{
		ensureReady();
		
		logDebug("loadArchetypeCharacter() begin");
		logPair("loadArchetypeCharacter() loading (if necessary) archetype,character", archetype, character);
		
		// setCharacterScales sorts in place and may keep the array, so a copy stops the caller's
		// array from being reordered or shared.
		int[] scalesCopy = null;

		if(scales != null)
		{
			scalesCopy = new int[scales.length];

			for(int i = 0; i < scales.length; ++i)
			{
				scalesCopy[i] = scales[i];
			}
		}

		// The archetype must load first, because loadCharacter reads that archetype's
		// characterLoaded row and sprite masks.
		loadArchetype(archetype);
		loadCharacter(archetype, character, scalesCopy);

		logReturn("loadArchetypeCharacter() return");
	}

	public static void dumpArchetypeCharacter(int archetype, int character){
		ensureReady();

		logDebug("dumpArchetypeCharacter() begin");
		logPair("dumpArchetypeCharacter() dumping (if necessary) archetype,character", archetype, character);
		
		// The archetype check short-circuits before dumpCharacter touches its null rows. The
		// archetype-wide scan runs only when a character was actually dumped.
		if(archetypeLoaded[archetype] && dumpCharacter(archetype,character))
		{
			boolean characterIsLoadedToo; // Is at least one character from this archetype being used? If so: keep
			
			characterIsLoadedToo = false;

			int i = 0;

			while(i < characterCounts[archetype])
			{
				if(characterLoaded[archetype][i])
				{
					characterIsLoadedToo = true;
					break; // break if at least one is loaded
				}

				++i;
			}

			if(!characterIsLoadedToo)
			{
				dumpArchetype(archetype);
			}
			else
			{
				logWithText("dumpArchetypeCharacter() leaving intact enclosing archetype", archetype, "");
			}
		}
		logReturn("dumpArchetypeCharacter() return");
	}

	/**
	 * Returns width in the high 16 bits and height in the low 16. Flag bit 4 swaps the image's
	 * dimensions, so a 20x30 image with that bit set yields (30 << 16) | 20 = 1966100.
	 */
	static int getSpriteSize(int spriteId)
	{
		int width;
		int height;
		
		if(isImageSprite(spriteId))
		{
			Sprite image = getImage(spriteId, false);

			if((getSpriteFlags(spriteId) & 4) == 0)
			{
				width = image.getWidth();
				height = image.getHeight();
			}
			else
			{
				width = image.getHeight();
				height = image.getWidth();
			}
		}
		else
		{
			// For example, sprite 499 reads rect entry 1.
			int rectId = spriteId - 498;
			width = rectWidths[rectId];
			height = rectHeights[rectId];
		}

		return (width << 16) | (height);
	}

	static boolean isImageSprite(int spriteId){
		return (spriteId < 498);
	}

	private static void loadArchetype(int archetype)
	{
		try
		{
			DataInputStream stream;

			// The flag is set before any reading happens.
			if(!archetypeLoaded[archetype])
			{
				archetypeLoaded[archetype] = true;

				logStep("loadArchetype() acquiring data input stream");

				// Each archetype has its own resource id at 50332591 + archetype.
				stream = ResourceLoader.openStream(50332591 + archetype); //gets layer info, frames etc.
				ResourceLoader.evictId(50332591 + archetype);

				logWithText("loadArchetype() loading archetype", archetype, "");

				logStep("loadArchetype() reading layers");

				//read in the archetype LAYERS from a given file
				//(note: their quantities matter in reading the further items)
				short layerCount = stream.readShort();
				layerCounts[archetype] = layerCount;
				layerPartCounts[archetype] = new byte[layerCount];
				layerSpriteIds[archetype] = new short[layerCount][];
				layerOffsets[archetype] = new int[layerCount][];
				
				for(int i = 0; i < layerCount; ++i)
				{
					byte entryCount = stream.readByte();

					layerPartCounts[archetype][i] = entryCount;
					layerSpriteIds[archetype][i] = new short[entryCount];
					layerOffsets[archetype][i] = new int[entryCount];

					for(int j = 0; j < entryCount; ++j)
					{
						layerSpriteIds[archetype][i][j] = stream.readShort();//reads next two bytes and returns them as short
						
						int x = stream.readShort() << 16;
						// Masking y with 0xffff keeps its sign extension out of x's high half; for
						// example, x = 3 and y = -2 pack to 0x0003FFFE.
						int y = stream.readShort() & 0xffff;
						
						layerOffsets[archetype][i][j] = x | y; //pack 2x 2bytes => 4 byte
					}
				}

				logStep("loadArchetype() reading frames");

				short frameCount = stream.readShort();
				frameCounts[archetype] = frameCount;
				frameLayerCounts[archetype] = new byte[frameCount];
				frameSpriteIds[archetype] = new short[frameCount][];
				frameOffsets[archetype] = new int[frameCount][];

				for(int i = 0; i < frameCount; ++i)
				{
					byte entryCount = stream.readByte();

					frameLayerCounts[archetype][i] = entryCount;
					frameSpriteIds[archetype][i] = new short[entryCount];
					frameOffsets[archetype][i] = new int[entryCount];

					for(int j = 0; j < entryCount; ++j)
					{
						frameSpriteIds[archetype][i][j] = stream.readShort();

						int x = stream.readShort() << 16;
						int y = stream.readShort() & 0xffff;

						frameOffsets[archetype][i][j] = x | y;
					}
				}

				logStep("loadArchetype() reading animations");

				short animationCount = stream.readShort();
				animationCounts[archetype] = animationCount;
				animationFrameCounts[archetype] = new short[animationCount];
				animationSpriteIds[archetype] = new short[animationCount][];
				animationDurations[archetype] = new int[animationCount][];

				for(int i = 0; i < animationCount; ++i)
				{
					byte entryCount = stream.readByte();

					animationFrameCounts[archetype][i] = entryCount;
					animationSpriteIds[archetype][i] = new short[entryCount];
					animationDurations[archetype][i] = new int[entryCount];

					for(int j = 0; j < entryCount; ++j)
					{
						animationSpriteIds[archetype][i][j] = stream.readShort();
						animationDurations[archetype][i][j] = 10 * stream.readShort();
					}
				}

				logStep("loadArchetype() reading characters");
				
				// Each character gets a sprite bitmask read through BitArray, followed by one flag
				// byte.
				byte characterCount = stream.readByte();
				
				characterScales[archetype] = new int[characterCount][];
				characterCounts[archetype] = characterCount;
				characterLoaded[archetype] = new boolean[characterCount];
				characterSpriteMasks[archetype] = new byte[characterCount][]; //BITFIELD for each character
				characterFlags[archetype] = new byte[characterCount];

						for(int j = 0; j < characterCount; ++j)
						{
							characterSpriteMasks[archetype][j] = BitArray.readBitArray(stream);
							characterFlags[archetype][j] = stream.readByte();
						}



				logStep("loadArchetype() closing data input stream");

				stream.close();
			}
			else
			{
				logIndex("loadArchetype() no need to load - already loaded is archetype", archetype);
			}
		}
		catch(Exception e)
		{
			logError(e, "in SG_Home.loadArchetype()");
		}
	}

	private static void dumpArchetype(int archetype)
	{
		if(archetypeLoaded[archetype])
		{
			logWithText("dumpArchetype() now dumping archetype", archetype, "");

			// Only the row arrays are nulled. layerCounts, frameCounts, animationCounts and
			// characterCounts keep their old values.
			archetypeLoaded[archetype] = false;

			characterScales[archetype] = null;

			layerPartCounts[archetype] = null;
			layerSpriteIds[archetype] = null;
			layerOffsets[archetype] = null;

			frameLayerCounts[archetype] = null;
			frameSpriteIds[archetype] = null;
			frameOffsets[archetype] = null;

			animationFrameCounts[archetype] = null;
			animationSpriteIds[archetype] = null;
			animationDurations[archetype] = null;

			characterLoaded[archetype] = null;
			characterSpriteMasks[archetype] = null;
			characterFlags[archetype] = null;
		}
		else
		{
			logIndex("dumpArchetype() no need to dump - already not loaded is archetype", archetype);
		}
	}

	private static void loadCharacter(int archetype, int character, int[] scales)
	{
		if(!characterLoaded[archetype][character])
		{
			logWithText("loadCharacter() loading character", character, "");

			// The character is marked loaded before its images are fetched.
			characterLoaded[archetype][character] = true;
			
			setCharacterScales(archetype, character, scales);

			// Several sprite ids can share one image index (498 sprites map onto 415 images), so
			// marking images in a mask queues each shared image once.
			byte[] mask = BitArray.newBitArray(415); // one bit per image still to be fetched

			int[] batchIds = null;

			for(int pass = 0; pass < 2; ++pass) // pass 0 = collect the bit mask and batch-load, pass 1 = load frames and free
			{
				for(int sprite = 0; sprite < 498; ++sprite)
				{
					if(BitArray.getBit(characterSpriteMasks[archetype][character], sprite))
					{
						int imageId = getSpriteImageId(sprite);
						Sprite image = getImage(sprite, true);
						byte flags = getSpriteFlags(sprite);

						// Skips any sprite whose frame for these flags is already present in its
						// image.
						if(!image.isFrameFlagSet(flags))
						{
							if(pass == 0)
							{
								// In pass 0, an image missing its data is queued for the batch
								// when no scales are given. With scales, the scaled variants are
								// added at once from individually loaded bytes. Otherwise
								// loadFrame receives null. Pass 1 calls loadFrame with real bytes
								// for each sprite still lacking its frame, after the batch
								// request.
								if(image.isImageMissing(flags)	
								&& scales == null)
								{
									BitArray.setBit(mask, imageId, true);
								}
								else if(scales != null)
								{
									image.addScales(scales, true, ResourceLoader.loadBytes(getImageResourceId(imageId)), flags);
								}
								else
								{
									image.loadFrame(null, flags);
								}
							}
							else
							{
								image.loadFrame(ResourceLoader.loadBytes(getImageResourceId(imageId)), flags);
							}
						}
					}
				}

				if(pass == 0)
				{
					// The batch is sized from the number of set bits in the mask.
					batchIds = new int[BitArray.getCount(mask)];

					int j = 0;

					for(int imageId = 0; imageId < 415; ++imageId)
					{
						if(BitArray.getBit(mask, imageId))
						{
							batchIds[j++] = getImageResourceId(imageId);
						}
					}

					logIndex("loadCharacter() loading this number of images from ResMgr", batchIds.length);

					ResourceLoader.loadBatch(batchIds);//LOAD all of them at a time
				}
				else
				{
					logIndex("loadCharacter() freeing this number of images from ResMgr", batchIds.length);

					// The batch ids are evicted after pass 1 has consumed them.
					ResourceLoader.evictIds(batchIds);
				}
			}
		}
		else
		{
			logIndex("loadCharacter() no need to load - already loaded is character", character);
		}
	}

	private static boolean dumpCharacter(int archetype, int character)
	{
		int j;

		if(characterLoaded[archetype][character])
		{
			// The flag is cleared first so that the character's own mask does not count in the
			// search below.
			characterLoaded[archetype][character] = false;

			logWithText("dumpCharacter() dumping character", character, "");

			logStep("dumpCharacter() searching for and losing references to unneeded images");

			// For each image in use, scans every loaded archetype and character for another mask
			// that still includes this sprite. If none does, its frame and this character's scales
			// are removed, and the shared image slot is cleared once no frame flags remain.
			for(int sprite = 0; sprite < 498; ++sprite)
			{
				Sprite image = getImage(sprite, false);

				if(image != null)
				{
					boolean isLoadedToo = false;

					int i = 0;

					while(i < 22 && !isLoadedToo)
					{
						if(archetypeLoaded[i]) //is this archetype loaded?
						{
							j = 0;
							
							while(j < characterCounts[i])
							{
								if(characterLoaded[i][j]
								&& BitArray.getBit(characterSpriteMasks[i][j], sprite))
								{
									isLoadedToo = true;
									break; // STOP at the first match
								}

								++j;
							}

						}

						++i;
					} //cycling through all 22 AND their bitmasks each

					if(!isLoadedToo)
					{
						image.unloadFrame(getSpriteFlags(sprite));

						if(getCharacterScales(archetype,character) != null
						&& image.scaleKeys != null)
						{
							image.removeScales(getCharacterScales(archetype,character), getSpriteFlags(sprite));
						}
						
						if(!image.hasFrameFlags())
						{
							setImage(sprite, null);
						}
					}
				}
			}

			
			// The scales are cleared only after the loop, because removeScales reads them.
			characterScales[archetype][character] = null;

			return true;
		}

		logIndex("dumpCharacter() no need to dump - already not loaded is character", character);

		return false;
	}

	static void setImage(int sprite, Sprite image){
		// Slots are indexed by image index, not sprite id, so sprites that share an image share
		// one Sprite object.
		images[spriteImageIds[sprite]] = image;
	}

	static Sprite getImage(int sprite, boolean create){
		Sprite image = images[spriteImageIds[sprite]];
		
		// With create set, an empty Sprite is made and stored so that loadCharacter always has an
		// object to fill.
		if(create && image == null)
		{
			image = new Sprite();
			setImage(sprite, image);
		}
		
		return image;
	}

	static int getSpriteImageId(int sprite){
		return spriteImageIds[sprite];
	}

	static byte getSpriteFlags(int sprite){
		return spriteFlags[sprite];
	}

	static int getImageResourceId(int imageId){
		int packId = 0;
		int remaining = imageId;
		
		// Walks the pack sizes to find the pack that holds imageId. With packSizes starting [10,
		// 20], imageId 15 gives packId 1 and a result of 571016133 + 65536 + 15 = 571081684.
		while(remaining >= packSizes[packId])
		{
			remaining -= packSizes[packId++]; //number of images in pack
		}
		
		return 571016133 + (packId << 16) + imageId;
	}

	static void setCharacterScales(int archetype, int character, int[] scales)
	{
		if(scales == null)
		{
			return;
		}
		
		// The scales are sorted even when the character already has some. In that case the
		// existing array stays and the new one is ignored.
		sortDescending(scales);

		if(characterScales[archetype][character] == null)
		{
			characterScales[archetype][character] = scales;
		}
	}

	static int[] getCharacterScales(int archetype,int character){
		return characterScales[archetype][character];
	}

	/**
	 * Bubble sort: each outer pass moves the smallest remaining value to the end. For example,
	 * [1,3,2] becomes [3,1,2] and then [3,2,1]. An empty array returns at once.
	 */
	static void sortDescending(int[] scales){
		int length = scales.length;
		int i;
		
		while(length > 0)
		{
			--length;
			i = 0;
			
			while(i < length)
			{
				if(scales[i] < scales[i + 1])
				{
					int temp = scales[i + 1];
					
					scales[i + 1] = scales[i];
					scales[i] = temp;
				}

				++i;
			}
		}
	}

	

	/**
	 * Every logging helper here has an empty body, so all log calls in this class do nothing.
	 */
	private static void logDebug(String message){
	}

	private static void logStep(String step){
	}

	private static void logPair(String title, int value1, int value2){
	}

	private static void logIndex(String message, int indexValue){
	}

	private static void logWithText(String message, int indexValue, String text){
	}

	private static void logReturn(String message){
	}

	private static void logError(Exception e, String errorMessage){
	}

	/**
	 * The ensure helpers also have empty bodies, so callers get no bounds or load checks from
	 * them.
	 */
	static void ensureReady(){
	}

	static void ensureArchetype(int archetype){
	}

	static void ensureCharacter(int archetype,int character){
	}

	static void ensureSprite(int archetype, int character){
	}

}
