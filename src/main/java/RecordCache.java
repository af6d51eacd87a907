/*
 * The records the gateway sent in record lists, kept in the RecordStore named by Strings.get(104)
 * so that they hold across a restart. keys holds the view keys of the type 1 records.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class RecordCache {

  Vector records = new Vector();
  Vector keys = new Vector();
  // the size writeRecords gives the records
  int dataLength = 3;

  /**
   * Replaces the stored records with the ones held now.
   */
  void save() {
    String name = Strings.get(104).toString();
    try {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {
    }
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      for (int i = 0; i < records.size(); i++) {
        byte[] data = RecordCodec.encode((CacheRecord) records.elementAt(i));
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
      RecordCodec.dirty = false;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    dataLength = PageRequest.writeRecords(null);
  }

  void load() {
    records = ListUtil.load(Strings.get(104).toString(), Integer.MAX_VALUE);
    keys = new Vector();
    for (int i = 0; i < records.size(); i++) {
      CacheRecord record = (CacheRecord) records.elementAt(i);
      if (record.type == 1) {
        keys.addElement(record.viewKey);
      }
    }
    dataLength = PageRequest.writeRecords(null);
  }
}
