import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import net.rim.device.api.compress.ZLibInputStream;

/**
 * Loads resources from loose files or aggregate groups and caches them.
 */
public class ResourceLoader {

    // --- static fields ---

    public static Hashtable resourceCache = new Hashtable(); // cache of loaded resources
    public static int currentGroupId = 0x0; // id of the currently loaded table of contents group.
    public static String[] groupNames; // group names referenced in game code
    public static String[] groupTypes; // group types
    public static int[] groupIds; // ids for group names
    public static int[] indirectIds; // indirect ids used to reference resources
    public static int currentGroupIndex; // index of the active group, -1 for "multi"

    /**
     * Sorted after loading so isCompressed can binary search it.
     */
    private static int[] compressedIds; // ids of compressed resources - if any id of a resource is in this list it will be decompressed on the fly

    public static int loadTotal; // total number of resources queued for loading
    public static int loadIndex; // index of the resource currently being loaded
    public static boolean loadPaused = false; // true if loading process is paused - idles as long as this is true

    public static int pendingLength; // length of the resource data in lastBytes, -1 if none
    public static boolean cacheDisabled = false; // if this is true resources are not cached

    // current stream from resource table of contents
    public static DataInputStream currentStream;
    public static int filePos; // used to track current position when reading through a resource table of contents file
    public static int[] tocOffsets; // offsets of resources within file stream (from table of contents)
    public static int[] tocIds; // ids of resources within file stream (from table of contents)

    private static void logError(Exception e, String logInfo, int id) {
    }

    /**
     * Initializes reading of resources.
     */
    public static void init() {
        // Compressed ids are loaded first because opening loose files checks isCompressed.
        try {
            // load compressed ids
            loadCompressedIds();

            // get stream to init data
            DataInputStream dis = openRawStream(539362110);

            // get indirect ids
            indirectIds = new int[dis.readInt()];
            for (int i = 0; i < indirectIds.length; i++) {
                indirectIds[i] = dis.readInt();
            }

            // get groups
            int numGroups = dis.readUnsignedByte();
            groupNames = new String[numGroups];
            groupTypes = new String[numGroups];
            groupIds = new int[numGroups];
            for (int i = 0; i < numGroups; i++) {
                groupNames[i] = dis.readUTF();
                groupTypes[i] = dis.readUTF();
                groupIds[i] = dis.readInt();
            }

            closeStream(dis);
        } catch (IOException e) {
            logError(e, "Cannot read INIT_DATA", 539362110);
        }
    }

    /**
     * Sets the active resource group.
     */
    public static void setGroup(String groupName) {
        if ("multi".equals(groupName)) {
            currentGroupIndex = -1;
        } else {
            // Searches from the end and stops at index 0 without comparing, so an unknown name
            // falls back to group 0.
            for (currentGroupIndex = groupNames.length; --currentGroupIndex > 0 && !groupNames[currentGroupIndex].equals(groupName); ) {
                // do nothing here
            }
        }
        // Cache keys are only the low 15 bits and collide across groups, so the cache is cleared
        // on every switch.
        clearCache();
    }

    /**
     * Loads and returns data for resource with given id from currently
     * active resource group. The data is cached so it is only loaded once.
     */
    public static byte[] loadBytes(int id) {
        byte bytes[] = null;
        // Ids with type 0x6 in bits 24-28 are indirect, and their low 15 bits index indirectIds.
        // For example, 0x06000003 becomes indirectIds[3].
        if ((id & 0x1f000000) == 0x6000000) {
            id = indirectIds[id & 0x7fff];
        }
        Object o = getCached(id);
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        DataInputStream dis = openRawStream(id);
        if (dis != null) {
            try {
                // A non-null lastBytes means the aggregate data is already in memory, so the bytes
                // are used as they are.
                if (lastBytes != null) {
                    bytes = lastBytes;
                    closeStream(dis);
                } else if (pendingLength >= 0) {
                    bytes = StreamUtil.readBytes(dis, pendingLength);
                } else {
                    // For loose files the length is unknown, because zlib data may be inflated, so
                    // they are read in 128-byte chunks.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int read;
                    while ((read = dis.read(copyBuffer)) != -1) {
                        baos.write(copyBuffer, 0, read);
                    }
                    bytes = baos.toByteArray();
                    baos.close();
                    closeStream(dis);
                }
                putCached(id, bytes);
            } catch (IOException e) {
                logError(e, "Cannot get resource", id);
            }
        }
        return bytes;
    }

    /**
     * Opens a stream for the resource with the given id from the currently
     * active resource group, reading from the cache if the data is there.
     */
    public static DataInputStream openStream(int id) {
        if ((id & 0x1f000000) == 0x6000000) {
            id = indirectIds[id & 0x7fff];
        }
        Object o = getCached(id);
        if (o instanceof byte[]) {
            // The cached path sets lastBytes and pendingLength just as the aggregate path does.
            lastBytes = (byte[]) o;
            pendingLength = lastBytes.length;
            return new DataInputStream(new ByteArrayInputStream(lastBytes));
        } else {
            return openRawStream(id);
        }
    }

    /**
     * Bytes of the last resource read fully into memory, or null.
     */
    public static byte[] lastBytes;

    /**
     * Opens stream for a resource id on the currently active resource group.
     */
    private static DataInputStream openRawStream(int id) {
        pendingLength = -1;
        lastBytes = null;
        try {
            // Bit 0x20000000 marks an aggregate id: bits 16-23 pick the table of contents and the
            // low 15 bits pick the entry. TOC 0xff means the current group, which needs a named
            // group; the index -1 from "multi" is out of range.
            if ((id & 0x20000000) != 0) {
                int tocId = (id & 0xff0000) >>> 16;
                int resId = id & 0x7fff;
                if (tocId == 0xff) {
                    tocId = groupIds[currentGroupIndex] & 0x7fff;
                }
                if (tocId != currentGroupId) {
                    loadTOC(tocId);
                }
                int index;
                // Linear search on the low 15 bits. An id that is not present leaves index -1, and
                // the next line then throws.
                for (index = tocIds.length; --index >= 0 && (tocIds[index] & 0x7fff) != resId; ) {
                }
                int offset = tocOffsets[index];
                // The extra end entry in tocOffsets gives the length of the last entry too.
                int length = tocOffsets[index + 1] - offset;
                // The stream only moves forward, so an earlier offset reopens the table of
                // contents to restart from its beginning.
                if (offset < filePos) {
                    loadTOC(tocId);
                }
                // skip may skip fewer bytes than asked, so it is repeated until the offset is
                // reached.
                for (int toSkip = offset - filePos; toSkip > 0; toSkip -= currentStream.skip(toSkip)) {
                }
                if (length == 0) {
                    // A zero-length entry becomes a single zero byte, which getString reads as an
                    // empty string.
                    lastBytes = new byte[1];
                } else {
                    lastBytes = StreamUtil.readBytes(currentStream, length);
                }
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lastBytes));
                // Records the stream position, now at the end of this entry.
                filePos = tocOffsets[index + 1];
                return dis;
            } else {
                // Loose files are named by the lowercase hex of the low 15 bits. For example, id
                // 0x1a2 is read from "/1a2".
                String fname = "/" + Integer.toHexString(id & 0x7fff);
                InputStream resourceInputStream = fname.getClass().getResourceAsStream(fname);
                if (isCompressed(id & 0x7fff)) {
                    // skip header (8 bytes)
                    resourceInputStream.skip(8);
                    // wrap the inputstream in a decompression inputstream
                    resourceInputStream = new ZLibInputStream(resourceInputStream);
                }

                return resourceInputStream == null ? null : new DataInputStream(resourceInputStream);
            }
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError e) {
            // A second attempt runs with an empty cache, so a repeated OutOfMemoryError is
            // rethrown rather than retried again.
            if (resourceCache.size() > 0) {
                clearCache();
                return openRawStream(id);
            } else {
                throw e;
            }
        }
    }

    /**
     * Close a stream.
     */
    public static void closeStream(DataInputStream dis) throws IOException {
        dis.close();
    }

    private static byte copyBuffer[] = new byte[128];

    /**
     * Loads the table of contents of the resource group with the given id.
     */
    public static void loadTOC(int tocId) {
        // ---- Format ----
        // unsigned short flags: 0x8000 compression flag, 0x4000 offset32flag
        // unsigned short tocEntryCount
        // if compression flag true:
        //   unsigned short lowestTargetId // the ids follow in pure series starting at lowestTargetId
        // for tocEntryCount:
        //   if compressionFlag false: unsigned short targetId
        //   if offset32flag == true: int offset
        //   else: unsigned short offset
        // int end of resource data

        try {
            if (currentStream != null) {
                currentStream.close();
            }
            currentGroupId = tocId & 0x7fff;
            currentStream = openStream(currentGroupId);
            int header = currentStream.readUnsignedShort();
            boolean compressionFlag = (header & 0x8000) != 0;
            boolean offset32Flag = (header & 0x4000) != 0;
            int tocEntryCount = currentStream.readUnsignedShort();
            tocIds = new int[tocEntryCount];
            tocOffsets = new int[tocEntryCount + 1];

            // set approximate position in regards to how much is read
            filePos = 4 + 2 * tocEntryCount + 4;
            if (offset32Flag) {
                filePos += 2 * tocEntryCount;
            }

            int lowestTargetId = 0;
            if (compressionFlag) {
                lowestTargetId = currentStream.readUnsignedShort();
                filePos += 2;
            }

            for (int i = 0; i < tocEntryCount; i++) {
                if (compressionFlag) {
                    tocIds[i] = lowestTargetId + i;
                } else {
                    tocIds[i] = currentStream.readUnsignedShort();
                    filePos += 2;
                }
                // Stored as full aggregate ids with the group in bits 16-23. The lookup in
                // openRawStream compares only the low 15 bits.
                tocIds[i] |= (currentGroupId << 16) | 0x20000000;
                tocOffsets[i] = offset32Flag ? currentStream.readInt() : currentStream.readUnsignedShort();
            }
            tocOffsets[tocEntryCount] = currentStream.readInt();
        } catch (IOException e) {
            logError(e, "Aggregate TOC seems corrupt", tocId);
        }
    }

    /**
     * When this is true, ids of the active aggregate group (0xff) are
     * returned by getString as their decimal value.
     */
    public static boolean stringIdsInline = false;

    /**
     * Returns the string referenced by the given id from the current active
     * resource group.
     */
    public static String getString(int id) {
        // Applies only to aggregate ids of the current group (TOC 0xff).
        if (stringIdsInline && (id & 0x20000000) != 0 && (id & 0xff0000) >>> 16 == 0xff) {
            return String.valueOf(id);
        }

        // 0 and 0x7fff are special indicator values and have no value as strings
        if (id == 0 || id == 0x7fff) {
            return null;
        }

        try {
            Object o = getCached(id);
            if (o instanceof String) {
                return (String) o;
            } else {
                // A null from loadBytes fails on bs.length, which is caught below and returns
                // null.
                byte[] bs = (o instanceof byte[]) ? (byte[]) o : loadBytes(id);
                String str;
                // A single zero byte stands for the empty string, matching zero-length aggregate
                // entries.
                if (bs.length == 1 && bs[0] == 0) {
                    str = "";
                } else {
                    str = new String(bs, "UTF-8");
                }
                putCached(id, str);
                return str;
            }
        } catch (Exception e) {
            logError(e, "Cannot read String", id);
        }

        return null;
    }

    /**
     * Loads a keyset by resource id. An indirect set (0x5) is read as an int
     * array from its resource, a table of contents id (0x8) yields all ids
     * of that table, any other id is returned on its own.
     */
    public static int[] loadKeySet(int id) {
        // try loading indirect set
        if ((id & 0x1f000000) == 0x5000000) {
            try {
                DataInputStream dis = openStream(id);
                int[] result = StreamUtil.readIntArray(dis);
                closeStream(dis);
                return result;
            } catch (Exception e) {
                logError(e, "Cannot load keyset", id);
            }
        }

        // try loading keys from table of contents
        if ((id & 0x1f000000) == 0x8000000) {
            // Reloading the table of contents moves currentStream and filePos. The copy keeps
            // callers independent of later loads.
            loadTOC(id);
            int[] result = new int[tocIds.length];
            System.arraycopy(tocIds, 0, result, 0, tocIds.length);
            return result;
        }

        // return single value
        return new int[] { id };
    }

    /**
     * Loads a batch of ids. Progress counters are updated and loading
     * waits while loadPaused is set.
     */
    public static byte[][] loadBatch(int[] ids) {
        byte[][] ret = new byte[ids.length][];
        loadTotal = ids.length;
        // loadIndex and loadTotal are public so progress can be shown. A pause is polled every 100
        // ms, and the thread yields every fifth resource.
        for (loadIndex = 0; loadIndex < ids.length; loadIndex++) {
            while (loadPaused) {
                MathUtil.sleep(100);
            }
            ret[loadIndex] = loadBytes(ids[loadIndex]);
            if ((loadIndex % 5) == 0) {
                Thread.yield();
            }
        }
        return ret;
    }

    /**
     * Removes a set of ids from cache.
     */
    public static void evictIds(int ids[]) {
        for (int i = 0; i < ids.length; i++) {
            // Ids with bit 0x40000000 set stay cached.
            if ((ids[i] & 0x40000000) == 0) {
                evictId(ids[i]);
            }
        }
    }

    /**
     * Removes an id from cache.
     */
    public static void evictId(int id) {
        resourceCache.remove(new Integer(id & 0x7fff));
    }

    /**
     * Clears the resource cache.
     */
    public static void clearCache() {
        ResourceLoader.resourceCache.clear();
    }

    private static Object getCached(int id) {
        Integer key = new Integer(id & 0x7fff);
        Object obj = ResourceLoader.resourceCache.get(key);
        // With caching disabled, an entry left over from before is returned once and then dropped.
        if (obj != null && cacheDisabled) {
            ResourceLoader.resourceCache.remove(key);
        }
        return obj;
    }

    private static void putCached(int id, Object obj) {
        if (!cacheDisabled && obj != null) {
            ResourceLoader.resourceCache.put(new Integer(id & 0x7fff), obj);
        }
    }

    private static void loadCompressedIds() {
        String name  = "/ffff";
        DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
        try {
            compressedIds = StreamUtil.readIntArray(dis);
            dis.close();
        } catch (Exception e) {
            logError(e, "Cannot read RESMGR__COMPRESSED_IDS data", 0);
        }
        MathUtil.sortRange(compressedIds, 0, compressedIds.length - 1, 0x7FFF);
    }

    /**
     * Returns true if resource is compressed.
     */
    private static boolean isCompressed(int id) {
        return MathUtil.binarySearch(compressedIds, id & 0x7FFF, 0x7FFF, -1) >= 0;
    }

    public ResourceLoader() {}

    public static byte[] applyPatch(byte[] data, byte[] patch) {
        if (patch == null) {
            return data;
        }

        return Cipher.overlay(data, patch);
    }

    public static byte[] getResource(int resId) {
        // 100663296 is 0x6000000, an indirect id. When bits 16-23 are zero, entries index and
        // index+2 name the data and the patch.
        if ((resId & 0x1f000000) == 100663296) {
            int index = resId & 0x7fff;
            if ((resId & 0xff0000) == 0) {
                return loadCombined(ResourceLoader.indirectIds[index],
                                    ResourceLoader.indirectIds[index + 2]);
            }
        }

        return ResourceLoader.loadBytes(resId);
    }

    public static byte[] loadCombined(int dataId, int patchId) {
        return applyPatch(getResource(dataId), ResourceLoader.loadBytes(patchId));
    }
}
