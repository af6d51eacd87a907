/*
 * Tests the upload, the record payload and the record-list code against shared static state. The
 * cache's record and key vectors are emptied before each test, and App.script is put back to echo
 * after each one. An upload is checked through the frame it produces and the progress values seen
 * before each read. A type 6 request sends the cached records, and the list returned is merged
 * into the cache and stored. readRecords and writeRecords are also called directly on hand-built
 * lists.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Uploads, record payloads and record lists. */
public class RecordsTest {

  @Before
  public void start() throws Exception {
    App.start();
    // Emptied so that records from an earlier test never count towards the sizes asserted here.
    StreamManager.cache.records = new Vector();
    StreamManager.cache.keys = new Vector();
  }

  @After
  public void reset() {
    // Some tests install a reply-building lambda; restoring echo keeps later tests from inheriting
    // it.
    App.script = App::echo;
  }

  /**
   * The fixed time of 1000 is what the reconnect check formats with Timing.format.
   */
  static CacheRecord record(int type, String title, String key, String viewKey) {
    CacheRecord r = new CacheRecord();
    r.type = type;
    r.time = 1000;
    r.title = title;
    r.key = key;
    r.viewKey = viewKey;
    return r;
  }

  /** A record list as the gateway sends it: opcode 9, version, count, records. */
  static byte[] list(int version, CacheRecord... records) throws IOException {
    // Layout is opcode, version, a 2-byte count, then each encoded record behind its own 2-byte
    // length; one 20-byte record gives 4 + 2 + 20 = 26 bytes.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(9);
    d.writeByte(version);
    d.writeShort(records.length);
    for (CacheRecord r : records) {
      byte[] data = RecordCodec.encode(r);
      d.writeShort(data.length);
      d.write(data);
    }
    return b.toByteArray();
  }

  @Test
  public void uploadSendsTheAttachmentInChunksWithProgressUpToSixty() throws Exception {
    // 100 bytes fit in one read, while 3000 needs three reads of at most 1024 bytes each.
    for (int size : new int[] {100, 3000}) {
      List<Integer> seen = new ArrayList<>();
      InputStream data = new ByteArrayInputStream(new byte[size]) {
        public synchronized int read(byte[] b, int off, int len) {
          // Progress is sampled before every read, so 3000 bytes give 0, 20 and 40.
          seen.add(THJava.midlet.progressState.progress[0]);
          assertTrue(len <= 1024);
          return super.read(b, off, len);
        }
      };
      PageRequest upload = new PageRequest(new DataInputStream(data), "<UP,a.txt,".getBytes(), size);
      App.requests.clear();
      PageState.flags[0] |= 0x10;
      upload.run();
      App.Frame f = App.next();
      assertTrue(f.text.contains("<UP,a.txt,"));
      // The 10 characters of "<UP,a.txt," are followed only by the attachment, so the rest must be
      // exactly size long.
      assertEquals(size, f.text.length() - f.text.indexOf("<UP,a.txt,") - 10);
      // The 11-byte trailer is ">\r\n" followed by bytes 0 to 7.
      assertArrayEquals(">\r\n\0\1\2\3\4\5\6\7".getBytes("ISO-8859-1"), f.after);
      assertTrue(App.lines().contains("<UP,a.txt,"));
      assertEquals(size == 100 ? Arrays.asList(0) : Arrays.asList(0, 20, 40), seen);
    }
    // with a remote view the fetch thread is already running while the upload is written
    THJava.canvas.remoteView = new Object();
    PageRequest upload = new PageRequest(new DataInputStream(new ByteArrayInputStream(new byte[10])),
        "<UP,b.txt,".getBytes(), 10);
    PageState.flags[0] |= 0x10;
    upload.run();
    THJava.canvas.remoteView = null;
    assertTrue(App.lines().contains("<UP,b.txt,"));
  }

  @Test
  public void recordPayloadGoesOutAndTheListThatComesBackJoinsTheCache() throws Exception {
    StreamManager.cache.records.addElement(record(3, "Mine", "m", ""));
    StreamManager.cache.records.addElement(record(2, "Skipped", "s", ""));
    // Saved now, so the stored list loaded after the request already holds both local records and
    // Theirs lands at index 2.
    StreamManager.cache.save();
    App.script = (f, out) -> {
      byte[] back = list(1, record(3, "Mine", "m", ""), record(3, "Theirs", "t", ""));
      App.reply(out, f.header[3], back);
    };
    PageRequest request = new PageRequest("<RL ");
    request.requestType = 6;
    App.requests.clear();
    // Read before the run and compared as the last byte of the 4-byte length, so the test assumes
    // a length under 256.
    byte length = (byte) StreamManager.cache.dataLength;
    request.run();
    byte[] after = App.next().after;
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(new byte[] {6, 0, 0, 0, length});
    // The sent payload is opcode 9 followed by the list's count and records, with no version byte;
    // the type 2 record is left out.
    byte[] mine = list(1, record(3, "Mine", "m", ""));
    expected.write(9);
    expected.write(mine, 2, mine.length - 2);
    expected.write(">\r\n<BW>\r\n".getBytes());
    assertArrayEquals(expected.toByteArray(), after);
    // Mine comes back as a duplicate, so only Theirs joins Mine and Skipped.
    assertEquals(3, StreamManager.cache.records.size());
    Vector stored = ListUtil.load(Strings.get(104).toString(), 10);
    assertEquals("Theirs", ((CacheRecord) stored.elementAt(2)).title);
    // first contact lists the stored records, newest first
    App.requests.clear();
    PageRequest.fetchDone = false;
    THJava.reconnect();
    assertTrue(App.next().text.contains("<LR (" + Timing.format(1000, 0) + ")Theirs ("));
    // Waits for the fetch thread so it cannot touch shared state during the next test.
    App.waitFor(() -> PageRequest.fetchDone && !Flags.busy[0]);
  }

  @Test
  public void readRecordsKeepsOutDuplicatesAndUnknownVersions() throws Exception {
    byte[] twice = list(1, record(1, "Tab", "k", "v"), record(1, "Tab", "k", "v"),
        record(3, "A", "a", "x"), record(3, "A", "a", "x"), record(1, "NoView", "n", ""));
    // Starting at offset 1 skips the opcode, and remaining counts only the bytes after it.
    ChunkReader rdr = new ChunkReader(new ByteArrayInputStream(twice, 1, twice.length));
    rdr.remaining = twice.length - 1;
    assertTrue(PageRequest.readRecords(rdr));
    // Each duplicate is stored once and NoView, with its empty view key, is not stored; only the
    // type 1 view key v reaches keys.
    assertEquals(2, StreamManager.cache.records.size());
    assertEquals(Arrays.asList("v"), StreamManager.cache.keys);
    byte[] newer = list(2, record(3, "B", "b", ""));
    rdr = new ChunkReader(new ByteArrayInputStream(newer, 1, newer.length));
    rdr.remaining = newer.length - 1;
    // A version 2 list adds nothing and leaves Settings.recordVersion unchanged.
    PageRequest.readRecords(rdr);
    assertEquals(2, StreamManager.cache.records.size());
    assertEquals(RecordCodec.VERSION, Settings.recordVersion);
  }

  @Test
  public void writeRecordsBatchesAroundTheBufferAndCountsWithoutAStream() throws Exception {
    // Titles of 270, 770 and 1500 characters make the encoded records cross the write buffer's
    // boundaries.
    CacheRecord[] records = {record(3, "x".repeat(270), "a", ""), record(3, "y".repeat(770), "b", ""),
        record(3, "z".repeat(1500), "c", ""), record(3, "w", "d", "")};
    for (CacheRecord r : records) {
      StreamManager.cache.records.addElement(r);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int size = PageRequest.writeRecords(out);
    assertArrayEquals(list(1, records), concat(new byte[] {9, 1}, out.toByteArray()));
    assertEquals(out.size(), size);
    // With a null stream the method still returns the same byte count.
    assertEquals(size, PageRequest.writeRecords(null));
  }

  /** The list written has no version byte; put it after the opcode to compare. */
  private static byte[] concat(byte[] head, byte[] written) {
    // The result is the two head bytes followed by the written bytes after their opcode, one byte
    // longer than written.
    byte[] all = new byte[written.length + 1];
    all[0] = head[0];
    all[1] = head[1];
    System.arraycopy(written, 1, all, 2, written.length - 1);
    return all;
  }
}
