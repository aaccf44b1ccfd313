/*
 * Keeps byte records in the MIDP record store, with one store per slot named from a fixed prefix
 * plus an underscore and the slot number. Each public call opens the store, does one operation and
 * closes it through closeStore, so no handle is kept between calls. Exceptions are caught and
 * passed to logError, and a missing store is treated as empty without being logged.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SaveStore {
    private static int[] slotBuffer = new int[5];

    /**
     * For example, slot 2 gives the name buildlot2_2.
     */
    private static String recordName(int slot) {
        return new StringBuffer().append(String.valueOf("buildlot2")).append("_").append(String.valueOf(slot)).toString();
    }

    public static void deleteData(int slot) {
        try {
            RecordStore.deleteRecordStore(recordName(slot));
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "deleteRecordStore", slot, -1);
            }
        }
    }

    /**
     * If the store is missing or opening fails, count stays 0, so the result is false.
     */
    public static boolean hasData(int slot) {
        RecordStore store = null;
        int count = 0;
        try {
            store = RecordStore.openRecordStore(recordName(slot), false);
            count = store.getNumRecords();
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "hasSavedData", slot, -1);
            }
        }
        closeStore(store);
        return count != 0;
    }

    /**
     * Returns null when the store or the record is missing or the read fails.
     */
    public static byte[] getData(int slot, int record) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordName(slot), false);
            data = store.getRecord(record);
        } catch (Exception e) {
            if (!(e instanceof RecordStoreNotFoundException)) {
                logError(e, "getData", slot, record);
            }
        }
        closeStore(store);
        return data;
    }

    /**
     * Opens the store, creating it if the plain open throws, then overwrites the given record id.
     * If that id does not exist, the data is added as a new record, which takes the next id the
     * store assigns rather than the requested one.
     */
    public static boolean putData(int slot, int record, byte[] data) {
        boolean ok = false;
        RecordStore store = null;
        String name = recordName(slot);
        try {
            try {
                try {
                    store = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    closeStore(store);
                    store = RecordStore.openRecordStore(name, true);
                }
                store.setRecord(record, data, 0, data.length);
                ok = true;
            } catch (InvalidRecordIDException e) {
                // record does not exist yet
                store.addRecord(data, 0, data.length);
                ok = true;
            }
        } catch (Exception e) {
            logError(e, "putData", slot, record);
        }
        closeStore(store);
        return ok;
    }

    /**
     * A null store is ignored, so callers can pass a store that failed to open.
     */
    public static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                logError(e, "closeRMS", 0, 0);
            }
        }
    }

    private static void logError(Exception e, String op, int slot, int record) {
    }
}
