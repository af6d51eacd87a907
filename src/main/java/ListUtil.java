/*
 * Record lists: the list view shown on the canvas (active), its filter and selection, and the
 * look-ups over stored records.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class ListUtil {

  static ListUtil active = null;
  static String filter = "";
  static int selected = 0;
  // set when the active list must be read from its store again
  static boolean refresh = false;

  // 1 while the list is shown
  int state = 0;
  String store;
  Vector items = new Vector();

  static CacheRecord find(Vector records, String key, String viewKey) {
    for (int i = 0; i < records.size(); i++) {
      CacheRecord record = (CacheRecord) records.elementAt(i);
      if (key.equals(record.key) &&
          (viewKey == null ? record.viewKey == null : viewKey.equals(record.viewKey))) {
        return record;
      }
    }
    return null;
  }

  /**
   * At most max records from the named RecordStore, in store order; none when it does not exist.
   */
  static Vector load(String name, int max) {
    Vector records = new Vector();
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        for (int id = 1; id < store.getNextRecordID() && records.size() < max; id++) {
          try {
            CacheRecord record = RecordCodec.decode(store.getRecord(id), false);
            if (record != null) {
              records.addElement(record);
            }
          }
          catch (Exception e) {
            // a deleted record
          }
        }
      }
      finally {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
    return records;
  }

  /**
   * Reads the active list from its store again when refresh is set.
   */
  static void rebuild() {
    if (active != null && refresh) {
      active.items = load(active.store, Integer.MAX_VALUE);
      refresh = false;
    }
  }
}
