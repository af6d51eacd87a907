/*
 * Turns a CacheRecord into bytes and back, and holds the list settings sent on first contact.
 * A record is its type, time, title, key and viewKey; Settings.recordVersion names the format.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class RecordCodec {

  // the one record format this code reads
  static final int VERSION = 1;

  // set when the cache has records not yet saved
  static boolean dirty = false;
  // the locale labels, indexed by Strings.locale
  static Vector labels = new Vector();
  static int lastPage = 0;
  static int sortOrder = 0;
  static int fontScale = 100;
  static int landmarks = 0;

  static byte[] encode(CacheRecord record) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(record.type);
      out.writeLong(record.time);
      out.writeUTF(record.title == null ? "" : record.title);
      out.writeUTF(record.key == null ? "" : record.key);
      out.writeUTF(record.viewKey == null ? "" : record.viewKey);
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e) {
      return new byte[0];
    }
  }

  /**
   * Returns null for data it can't read, and with checkVersion also when Settings.recordVersion
   * names a format other than this one.
   */
  static CacheRecord decode(byte[] data, boolean checkVersion) {
    if (checkVersion && Settings.recordVersion != VERSION) {
      return null;
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      CacheRecord record = new CacheRecord();
      record.type = in.readInt();
      record.time = in.readLong();
      record.title = in.readUTF();
      record.key = in.readUTF();
      record.viewKey = in.readUTF();
      return record;
    }
    catch (IOException e) {
      return null;
    }
  }
}
