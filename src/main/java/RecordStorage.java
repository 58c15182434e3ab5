/*
 * Persists a few values in an RMS record store, one value per record, stored as text. The
 * constructor opens or creates the store, seeds it if it holds fewer than six records, then reads
 * the two textSlots and the four intFields in record order. setText and setInt change the cached
 * value and set a dirty flag; flush writes back only the flagged records and then clears every
 * flag. Numbers are written as decimal text and read back through parseInt.
 */
import javax.microedition.rms.RecordStore;

public class RecordStorage {
    public String[] charSlots;
    public int[] intSlots;
    private String[] textSlots;
    public int[] intFields;
    public static final int FIELD_CHAR_ARR = 0;
    /**
     * These act as flag offsets: setText uses 0 plus the slot, setInt uses 2 plus the field, and
     * flush writes flag n to record n + 1.
     */
    public static final int FIELD_STR_ARR  = FIELD_CHAR_ARR + 2;
    public static final int FIELD_INT_ARR  = FIELD_STR_ARR + 2;
    private boolean[] dirtyFlags;

    private RecordStore store = null;
    private static final String STORE_NAME = "mightswo";
    private static final int RECORD_COUNT = 6;

    public RecordStorage() {
      charSlots = new String[0];
      intSlots  = new int[0];
      textSlots = new String[2];
      intFields = new int[4];

        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // Seeding adds seven one-byte '0' records, so every record read afterwards exists and
            // holds a 0.
            if (store.getNumRecords() < RECORD_COUNT) {
              byte[] initData = {'0'};
              for (int i = 0; i <= RECORD_COUNT; i++) {
                store.addRecord(initData, 0, 1);
              }
              for (int i = 0; i < 0; i++) {
                writeRecord(FIELD_CHAR_ARR + i + 1, "AAA");
              }
            }
        } catch (Exception ex) { /* ignore */ }

        // record ids start at 1
        int fi = 1;
        // With charSlots and intSlots empty, fi puts the text slots at records 1 and 2 and
        // intFields at records 3 to 6.
        for (int i = 0; i < charSlots.length; i++) {
          charSlots[i] = readRecord(fi++);
        }

        for (int i = 0; i < intSlots.length; i++) {
          intSlots[i] = readInt(fi++);
        }

        for (int i = 0; i < 2; i++) {
          textSlots[i] = readRecord(fi++);
        }

        for (int i = 0; i < 4; i++) {
          intFields[i] = readInt(fi++);
        }
        // Six flags, one for each of the two text slots and the four int fields.
        dirtyFlags = new boolean[RECORD_COUNT];
        for (int i = 0; i < RECORD_COUNT; i++) dirtyFlags[i] = false;
    }

    public void setInt(int i,int v) {
        intFields[i] = v;
	dirtyFlags[FIELD_STR_ARR + i] = true;
    }

    public void setText(int i,String str) {
        textSlots[i] = str;
	dirtyFlags[FIELD_CHAR_ARR + i] = true;
    }

      private void writeRecord(int recordId,String value) {
          byte[] data = value.getBytes();
          try {
            store.setRecord(recordId, data, 0, data.length);
          } catch (Exception ex) { /* ignore */ }
      }

      private String readRecord(int recordId) {
        try {
          String result = "";
          byte[] data = store.getRecord(recordId);
          // An empty record reads as "0". Any exception, for example when the store failed to
          // open, yields null, which parseInt turns into 0.
          if (data == null) return "0";
          for (int i = 0; i < data.length; i++) {
             // Each byte becomes one char, so only single-byte text round-trips.
             char ch = (char) data[i];
             result += String.valueOf(ch);
          }
          return result;
        } catch (Exception ex) { /* ignore */ }
        return null;
      }


    int readInt(int recordId) {
      return parseInt(readRecord(recordId));
    }

    /**
     * Plain decimal: "42" gives 4*10+2 = 42 and "" gives 0. Characters are not checked to be
     * digits.
     */
    private int parseInt(String str) {
      if (str == null) return 0;
      int value = 0;
      for (int i = 0; i < str.length(); i++) {
        char ch = str.charAt(i);
        value *= 10;
        value += ch - '0';
      }
      return value;
    }

    public void flush() {
          int idx = 0;
          for (int i = 0; i < charSlots.length; i++) {
            // idx is increased before writeRecord, so flag 2 (intFields[0]) writes record 3,
            // matching the read order.
            if (dirtyFlags[idx++]) {
              writeRecord(idx, charSlots[i]);
            }
          }
          for (int i = 0; i < intSlots.length; i++) {
                if (dirtyFlags[idx++]) {
                  writeRecord(idx, "" + intSlots[i]);
                }
          }
          for (int i = 0; i < 2; i++) {
                if (dirtyFlags[idx++]) {
                  writeRecord(idx, textSlots[i]);
                }
          }
          for (int i = 0; i < 4; i++) {
                if (dirtyFlags[idx++]) {
                  writeRecord(idx, "" + intFields[i]);
                }
          }
      // Flags clear even when a write failed, since writeRecord swallows errors.
      for (int j = 0; j < RECORD_COUNT; j++) dirtyFlags[j] = false;
    }

    public void close() {
        // Pending values are written before the store closes.
        flush();
        if (store == null)
            return;
        try {
            store.closeRecordStore();
            store = null;
            System.gc();
        } catch (Exception ex) { /* ignore */ }
    }

    public static void deleteStore(String storeToDel)
    {
        try {
              RecordStore.deleteRecordStore(storeToDel);
        } catch(Exception _e)
        {}
    }

}
