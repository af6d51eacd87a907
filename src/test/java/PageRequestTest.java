/*
 * Tests page requests over the socket after first contact against App's echo gateway, each test
 * checking the request frame and the page it leads to. Scripts send a reply with a stale token, a
 * reply with no marker, or a delayed answer. Other tests cover pending fragments, queued
 * follow-ups chosen by Settings.state, traffic counters and the quit request. reset() puts back
 * the echo script, the state and the pending command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Page requests over the socket after first contact: urls, replies, follow-ups and quit. */
public class PageRequestTest {

  @Before
  public void start() throws Exception {
    App.start();
  }

  @After
  public void reset() {
    App.script = App::echo;
    Settings.state = 0;
    PageRequest.pendingCommand = null;
  }

  @Test
  public void twoUrlsInARowEachShowTheirOwnPage() throws Exception {
    // A request after first contact has type "03", the user id 12345 in its header, and a body
    // that opens with the UI tag and ends with the url tag.
    App.Frame f = App.open("http://one.example/");
    assertEquals("03", f.header[0]);
    assertEquals("03", f.header[1]);
    assertEquals("12345", f.header[2]);
    assertTrue(f.text, f.text.startsWith("<UI 12345>\r\n"));
    assertTrue(f.text, f.text.endsWith("<url,http://one.example/>\r\n"));
    assertTrue(App.lines().contains("<url,http://one.example/>"));
    App.open("https://two.example/");
    assertTrue(App.lines().contains("<url,https://two.example/>"));
    assertFalse(App.lines().contains("one.example"));
    assertTrue((PageState.flags[0] & 0x800) != 0);
  }

  @Test
  public void aReplyForAnOlderTokenIsSkippedWhole() throws Exception {
    App.script = (f, out) -> {
      // A reply for token "1" comes before the real one, with a T record of length 5. Its token
      // does not match, so all of it is read past.
      App.reply(out, "1", "T\0\5STALE".getBytes());
      App.echo(f, out);
    };
    App.open("http://fresh.example/");
    assertTrue(App.lines().contains("fresh.example"));
    assertFalse(App.lines().contains("STALE"));
  }

  @Test
  public void aReplyWithoutTheMarkerIsDrainedAndTheNextRequestWorks() throws Exception {
    String before = App.lines();
    App.script = (f, out) -> {
      // Writing 300 zero bytes with no BOLTDATALEN marker and then closing marks resync as
      // pending, and the page stays as it was.
      out.write(new byte[300]);
      throw new IOException("closed");
    };
    App.open("http://lost.example/");
    Field resync = PageRequest.class.getDeclaredField("resyncPending");
    resync.setAccessible(true);
    assertTrue((Boolean) resync.get(null));
    assertEquals(before, App.lines());
    App.closeSocket();
    App.script = App::echo;
    App.open("http://found.example/");
    assertTrue(App.lines().contains("found.example"));
    // with the socket left open, the drain goes on until a newer request takes the page
    App.script = (f, out) -> out.write(new byte[64]);
    Thread lost = THJava.sendRequest(0, PageRequest.wrapUrlTag("http://lost.example/"));
    App.next();
    Thread.sleep(500);
    // The newer request's script writes one byte and then waits for the lost thread, so its echo
    // comes only once the newer request has ended the drain.
    App.script = (f, out) -> {
      out.write(0);
      out.flush();
      try {
        lost.join(5000);
      } catch (InterruptedException e) {
        return;
      }
      App.echo(f, out);
    };
    assertNotNull(App.open("http://taken.example/"));
    assertFalse(lost.isAlive());
    App.script = App::echo;
    App.open("http://next.example/");
    assertTrue(App.lines().contains("next.example"));
  }

  @Test
  public void pendingFragmentsRideAlongUntilAnswered() throws Exception {
    PageRequest.appendPending("<A 1>\r\n<B 2>\r\n<A 3>\r\n");
    // Removing the "<A" section drops both A fragments and leaves "<B 2>" pending.
    PageRequest.removeSection("<A");
    // a fragment added while the reply is awaited (after send() took its snapshot) keeps all
    // fragments for the next request
    App.script = (f, out) -> {
      Timing.sleep(300);
      PageRequest.appendPending("<C 4>\r\n");
      App.echo(f, out);
    };
    App.Frame f = App.open("http://a.example/");
    assertTrue(f.text.contains("<TI 0 0>\r\n<B 2>\r\n<url,"));
    App.script = App::echo;
    f = App.open("http://b.example/");
    assertTrue(f.text, f.text.contains("<TI 0 0>\r\n<B 2>\r\n<C 4>\r\n<url,"));
    f = App.open("http://c.example/");
    assertTrue(f.text.contains("<TI 0 0>\r\n<url,"));
  }

  @Test
  public void finishSendsTheQueuedFollowUps() throws Exception {
    // State bit 8 queues "<KS 0>" after the page and is then cleared. Bits 4 and 2 each send
    // pendingCommand as a follow-up request, which is null once the page is no longer busy.
    Settings.state = 8;
    App.open("http://a.example/");
    assertTrue(App.next().text.endsWith("<KS 0>\r\n"));
    assertEquals(0, Settings.state & 8);
    Settings.state = 4;
    PageRequest.pendingCommand = "<KS 1>\r\n";
    App.open("http://b.example/");
    assertTrue(App.next().text.endsWith("<KS 1>\r\n"));
    Settings.state = 2;
    PageRequest.pendingCommand = "<XY>\r\n";
    App.open("http://c.example/");
    assertTrue(App.next().text.endsWith("<XY>\r\n"));
    App.waitFor(() -> !Flags.busy[0]);
    assertNull(PageRequest.pendingCommand);
  }

  @Test
  public void trafficCountersGrowByEachReply() throws Exception {
    THJava.trackTraffic = true;
    long total = PageRequest.totalBytes;
    long session = PageRequest.sessionBytes;
    App.open("http://count.example/");
    THJava.trackTraffic = false;
    // lastSize counts only the page records, not the 64-byte header, and page size, total and
    // session bytes each grow by it.
    long size = App.lastSize;
    assertEquals(size, PageRequest.pageSizes[0]);
    assertEquals(total + size, PageRequest.totalBytes);
    assertEquals(session + size, PageRequest.sessionBytes);
  }

  @Test
  public void quitSendsQtAndReadsNoReply() throws Exception {
    App.requests.clear();
    // The quit request ends its thread without reading a reply, closes the shared socket and
    // leaves the page not busy.
    Thread quit = THJava.sendRequest(0, "<QT>\r\n");
    quit.join(5000);
    assertFalse(quit.isAlive());
    assertTrue(App.next().text.endsWith("<QT>\r\n"));
    assertNull(PageRequest.streamConnection);
    assertFalse(Flags.busy[0]);
  }
}
