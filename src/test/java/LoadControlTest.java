/*
 * Tests stopping, resetting and timing out page loads against App's scripted gateway. Scripts
 * hold, drop or silence replies to drive each case, and reset() puts the echo script back and
 * clears any alert. Other cases call PageRequest directly: loading a page from a byte stream,
 * saving a resumable reply to a file, choosing the status message, and closing an idle socket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Stop, reset, pages from a stream, status messages and the socket watchdog. */
public class LoadControlTest {

  @Before
  public void start() throws Exception {
    App.start();
  }

  @After
  public void reset() {
    App.script = App::echo;
    Alerts.pending = null;
    THJava.midlet.display.setCurrent(THJava.canvas);
  }

  @Test
  public void stopDuringALoadKeepsThePageThatWasThere() throws Exception {
    App.open("http://before.example/");
    CountDownLatch reply = new CountDownLatch(1);
    // The reply is held on the latch, so the stop below happens while the load is still waiting
    // for it.
    App.script = (f, out) -> {
      try {
        reply.await();
      } catch (InterruptedException e) {
        return;
      }
      App.echo(f, out);
    };
    Thread load = THJava.sendRequest(0, PageRequest.wrapUrlTag("http://slow.example/"));
    App.next();
    PageRequest.finished = false;
    // Finishing page 0 with true while the reply is held shows "Stopped", clears busy and sets
    // finished.
    PageRequest.finishRequest(0, true);
    assertEquals("Stopped", Alerts.statusBar.message.toString());
    assertFalse(Flags.busy[0]);
    assertTrue(PageRequest.finished);
    // The held reply is then released, and the asserts show that it does not replace the page that
    // was already shown.
    reply.countDown();
    load.join(5000);
    assertTrue(App.lines().contains("before.example"));
    assertFalse(App.lines().contains("slow.example"));
    PageRequest cancelled = new PageRequest("");
    // Cancelling a request that was never sent still leaves status code 6 for page 0.
    cancelled.cancel();
    assertEquals(6, THJava.midlet.progressState.statusCodes[0]);
  }

  @Test
  public void resetSendsRstWithThePageTokenAndStopsTheReader() throws Exception {
    App.open("http://a.example/");
    App.requests.clear();
    PageRequest.resetPage(0);
    App.Frame f = App.next();
    assertEquals("00", f.header[0]);
    assertEquals("00", f.header[1]);
    // The token field is zero-padded, so leading zeros are stripped before it is compared with
    // activeToken.
    assertEquals(Long.toString(StreamManager.activeToken), f.header[3].replaceFirst("^0+", ""));
    assertTrue(f.text.endsWith("<TI 0 0>\r\n<RST>\r\n"));
    assertFalse(StreamManager.current().active);
    App.open("http://after.example/");
    assertTrue(App.lines().contains("after.example"));
  }

  @Test
  public void aPageFromAStreamIsShownWithFullProgress() throws Exception {
    // The record is a T, a two-byte big-endian length of 5, and the bytes of "saved", the same
    // shape that echo writes with writeUTF.
    byte[] page = {'T', 0, 5, 's', 'a', 'v', 'e', 'd'};
    // Flag 0x10 and a progress of 30 are set first, so the asserts show that a stream load clears
    // the flag and fills progress to 100.
    PageState.flags[0] |= 0x10;
    THJava.midlet.progressState.progress[0] = 30;
    PageRequest.loadPageStream(new ByteArrayInputStream(page), page.length, 0, false);
    assertEquals("[saved]", App.lines());
    assertEquals(100, THJava.midlet.progressState.progress[0]);
    assertEquals("Done", Alerts.statusBar.message.toString());
    assertEquals(0, PageState.flags[0] & 0x10);
  }

  @Test
  public void aResumableReplyIsSavedToAFileAndShownFromIt() throws Exception {
    THJava.cacheEnabled = true;
    PageRequest request = new PageRequest(PageRequest.wrapUrlTag("http://saved.example/"));
    request.resumable = true;
    PageState.flags[0] |= 0x10;
    // run() is called on the test thread with the cache on. The reply is shown, and a file ending
    // in .blt appears in FileSaver.directory().
    request.run();
    THJava.cacheEnabled = false;
    assertTrue(App.lines().contains("saved.example"));
    FileConnection dir = (FileConnection) Connector.open(FileSaver.directory());
    boolean saved = false;
    for (Enumeration e = dir.list(); e.hasMoreElements(); ) {
      saved |= ((String) e.nextElement()).endsWith(".blt");
    }
    assertTrue(saved);
  }

  @Test
  public void startPageChoosesTheStatusMessage() {
    // Each step changes one input and checks the message it leads to: busy page, offline mode,
    // pending alert, flag 0x1, neither of these, and then THJava.busy. Every value is put back
    // afterwards.
    Flags.busy[0] = true;
    PageRequest.startPage(0);
    assertEquals("Loading...", Alerts.statusBar.message.toString());
    assertFalse(THJava.busy);
    Flags.busy[0] = false;
    THJava.offlineMode = 1;
    PageRequest.startPage(0);
    assertEquals("Please wait...", Alerts.statusBar.message.toString());
    THJava.offlineMode = 0;
    Alerts.pending = new javax.microedition.lcdui.Alert("x");
    PageRequest.startPage(0);
    assertEquals("Message waiting", Alerts.statusBar.message.toString());
    Alerts.pending = null;
    int flags = PageState.flags[0];
    PageState.flags[0] = flags | 0x1;
    PageRequest.startPage(0);
    assertEquals("Stopped", Alerts.statusBar.message.toString());
    PageState.flags[0] = flags & ~0x1;
    PageRequest.startPage(0);
    assertEquals("Done", Alerts.statusBar.message.toString());
    THJava.busy = true;
    PageRequest.startPage(0);
    assertEquals("Ready", Alerts.statusBar.message.toString());
    THJava.busy = false;
    PageState.flags[0] = flags;
  }

  @Test
  public void aSilentGatewayTripsTheWatchdogAndTheNextRequestReopens() throws Exception {
    App.open("http://a.example/");
    // The script writes nothing back, so the load waits until the watchdog trips after at least
    // 10000 ms. That drops the socket and raises an alert.
    App.script = (f, out) -> { };
    long start = System.currentTimeMillis();
    App.open("http://silent.example/");
    assertTrue(System.currentTimeMillis() - start >= 10000);
    assertNull(PageRequest.streamConnection);
    assertNotNull(Alerts.pending);
    App.script = App::echo;
    App.open("http://back.example/");
    assertTrue(App.lines().contains("back.example"));
  }

  @Test
  public void touchPageClosesASocketIdleForTheLimit() throws Exception {
    App.open("http://a.example/");
    Field field = PageRequest.class.getDeclaredField("pageTokens");
    field.setAccessible(true);
    long[] tokens = (long[]) field.get(null);
    // The private pageTokens slot is set to three minutes ago. That alone keeps the socket, but
    // with shortIdleTimeout on, touchPage closes it.
    tokens[0] = System.currentTimeMillis() - 3 * 60000;
    PageRequest.touchPage(0);
    assertNotNull(PageRequest.streamConnection);
    tokens[0] = System.currentTimeMillis() - 3 * 60000;
    THJava.shortIdleTimeout = true;
    PageRequest.touchPage(0);
    THJava.shortIdleTimeout = false;
    assertNull(PageRequest.streamConnection);
  }
}
