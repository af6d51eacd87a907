/*
 * Time, the request key and the timed jobs. A timed job is a FetchThread that ticks a page's
 * progress while its reply is awaited; stop() ends them all.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

final class Timing {

  /**
   * 16 bytes made from the time the gateway gave, or null before the first answer.
   */
  static byte[] key = null;
  static String platform = System.getProperty("microedition.platform");

  private static final Vector jobs = new Vector();

  /**
   * Big-endian. For example, 300 at offset 0 gives 0, 0, 1, 44.
   */
  static void putInt(int value, byte[] buffer, int offset) {
    buffer[offset] = (byte) (value >>> 24);
    buffer[offset + 1] = (byte) (value >> 16);
    buffer[offset + 2] = (byte) (value >> 8);
    buffer[offset + 3] = (byte) value;
  }

  /**
   * XOR with key, repeated over the data; the same call decrypts. With no key the bytes are
   * returned unchanged.
   */
  static byte[] encrypt(byte[] data) {
    if (key == null || key.length == 0) {
      return data;
    }
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      out[i] = (byte) (data[i] ^ key[i % key.length]);
    }
    return out;
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
    }
  }

  static void add(FetchThread job) {
    jobs.addElement(job);
  }

  static void remove(FetchThread job) {
    jobs.removeElement(job);
  }

  /**
   * Cancels every timed job.
   */
  static void stop() {
    synchronized (jobs) {
      for (int i = 0; i < jobs.size(); i++) {
        ((FetchThread) jobs.elementAt(i)).cancelled = true;
      }
      jobs.removeAllElements();
    }
  }

  /**
   * Timed jobs not yet cancelled.
   */
  static int pendingCount() {
    int count = 0;
    synchronized (jobs) {
      for (int i = 0; i < jobs.size(); i++) {
        if (!((FetchThread) jobs.elementAt(i)).cancelled) {
          count++;
        }
      }
    }
    return count;
  }

  static long now() {
    return System.currentTimeMillis();
  }

  /**
   * The time on the device's clock in its own time zone, in milliseconds.
   */
  static long localTime() {
    return now() + TimeZone.getDefault().getRawOffset();
  }

  /**
   * Style 0 gives "YYYY-MM-DD HH:MM", any other style "HH:MM".
   */
  static String format(long time, int style) {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(time));
    String hm = two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
    if (style != 0) {
      return hm;
    }
    return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" +
        two(c.get(Calendar.DAY_OF_MONTH)) + " " + hm;
  }

  private static String two(int n) {
    return (n < 10 ? "0" : "") + n;
  }
}
