import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HTTP mode and the failures of first contact. */
public class ConnectionTest {

  /**
   * Each answered exchange, queued after its reply is written, with its decrypted body stored
   * under the attribute "text".
   */
  static final BlockingQueue<HttpExchange> posts = new LinkedBlockingQueue<>();
  /**
   * The HTTP code that answer() sends, so a test can make every POST fail, for example with 500.
   */
  static volatile int status = 200;
  static HttpServer http;

  @Before
  public void start() throws Exception {
    App.start();
    // The server is static and made only once, then shared by every test in the run, so posts is
    // cleared to let each test see only its own requests.
    if (http == null) {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 10);
      http.createContext("/", ConnectionTest::answer);
      http.start();
    }
    posts.clear();
  }

  @After
  public void reset() {
    Settings.connectionType = 0;
    Settings.options = 1;
    Settings.serverHost = "127.0.0.1";
    status = 200;
    Alerts.pending = null;
    THJava.midlet.display.setCurrent(THJava.canvas);
  }

  /** Decrypts the POST with the time in x-cookie and answers like App.echo, with a cookie. */
  static void answer(HttpExchange x) throws java.io.IOException {
    byte[] body = x.getRequestBody().readAllBytes();
    // A first-contact POST is marked by BOLTINFO=0300000 and is sent plain. Any other body is
    // XORed with the four bytes of App.TIME, most significant first and repeated, so XOR again
    // restores it. Byte 5, for example, has i % 4 = 1, a shift of 16 and key byte 0x02.
    if (!x.getRequestHeaders().getFirst("x-cookie").endsWith("BOLTINFO=0300000")) {
      for (int i = 0; i < body.length; i++) {
        body[i] ^= (byte) (App.TIME >>> (24 - 8 * (i % 4)));
      }
    }
    App.Frame f = new App.Frame();
    f.text = new String(body, StandardCharsets.ISO_8859_1);
    // With no socket header line, header[2] comes from the body: a "<UI " tag means a known user,
    // and that keeps echo from adding the U and K first-contact records. The token field is left
    // empty.
    f.header = new String[] {"", "", f.text.contains("<UI ") ? "12345" : "00000", ""};
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    App.echo(f, page);
    // App.reply writes "BOLTDATALEN:" (12 characters) and a size field padded to 52, which makes
    // 64 bytes in all. Copying from offset 64 leaves only the page records for the HTTP body.
    byte[] reply = java.util.Arrays.copyOfRange(page.toByteArray(), 64, page.size());
    x.getResponseHeaders().add("set-cookie", "sid=abc; Path=/");
    x.sendResponseHeaders(status, reply.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(reply);
    }
    // The text is attached before the exchange is queued, so post() always gets it together with
    // its body.
    x.setAttribute("text", f.text);
    posts.add(x);
  }

  static HttpExchange post() throws InterruptedException {
    HttpExchange x = posts.poll(20, TimeUnit.SECONDS);
    assertNotNull("no POST arrived", x);
    return x;
  }

  /** Presses the alert's command with this label, as the user would; false if it has none. */
  static boolean press(String label) throws Exception {
    Alert alert = Alerts.pending;
    // Both methods are reached by reflection with setAccessible, and the command Vector is scanned
    // by label.
    Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
    Method listener = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    for (Object c : (Vector) commands.invoke(alert)) {
      if (((Command) c).getLabel().equals(label)) {
        ((CommandListener) listener.invoke(alert)).commandAction((Command) c, alert);
        return true;
      }
    }
    return false;
  }

  @Test
  public void httpModePostsTheBodyAndSendsTheCookieBack() throws Exception {
    Settings.connectionType = 1;
    PageRequest.fetchDone = false;
    // With fetchDone false, reconnect makes a first contact, and over HTTP it arrives as a POST.
    THJava.reconnect();
    HttpExchange x = post();
    assertEquals("POST", x.getRequestMethod());
    assertEquals("/cgi-bin/thdoorkeeper?8%20", x.getRequestURI().getRawPath() + "?" + x.getRequestURI().getRawQuery());
    assertEquals("application/xml", x.getRequestHeaders().getFirst("Content-Type"));
    assertEquals(Strings.get(99).toString(), x.getRequestHeaders().getFirst("User-Agent"));
    assertTrue(x.getRequestHeaders().getFirst("x-cookie").endsWith("BOLTINFO=0300000"));
    App.waitFor(() -> PageRequest.fetchDone && !Flags.busy[0]);
    assertTrue(App.lines().contains("<PN,176,176>"));
    THJava.sendRequest(0, PageRequest.wrapUrlTag("http://h.example/")).join(20000);
    x = post();
    String cookie = x.getRequestHeaders().getFirst("x-cookie");
    // The later request sends the sid cookie from set-cookie, then "&BOLTINFO=03" and App.TIME in
    // decimal, which is 16909060.
    assertTrue(cookie, cookie.startsWith("sid=abc") && cookie.endsWith("&BOLTINFO=03" + App.TIME));
    assertTrue(((String) x.getAttribute("text")).contains("<url,http://h.example/>"));
    assertTrue(App.lines().contains("http://h.example/"));
  }

  @Test
  public void aReplyThatIsNot200ShowsNotice55() throws Exception {
    PageRequest.fetchDone = true;
    Settings.connectionType = 1;
    status = 500;
    THJava.sendRequest(0, PageRequest.wrapUrlTag("http://h.example/")).join(20000);
    assertEquals("Server error: ", Alerts.pending.getString());
    Alert retry = Alerts.pending;
    // With options at 5, the second failure puts up a new alert that carries no Retry command.
    Settings.options = 5;
    THJava.sendRequest(0, PageRequest.wrapUrlTag("http://h.example/")).join(20000);
    assertEquals("Server error: ", Alerts.pending.getString());
    assertTrue(retry != Alerts.pending && !press("Retry"));
    // The first alert is put back and the mode switched to the socket, so its Retry resend reaches
    // App's gateway, which next() confirms.
    Alerts.pending = retry;
    Settings.connectionType = 0;
    App.requests.clear();
    assertTrue(press("Retry"));
    App.next();
    App.waitFor(() -> !Flags.busy[0]);
  }

  @Test
  public void failedFirstContactTriesThePreviousHostFirst() throws Exception {
    App.closeSocket();
    Settings.serverHost = "127.0.0.2";
    Settings.previousHost = "127.0.0.1";
    PageRequest.fetchDone = false;
    App.requests.clear();
    THJava.reconnect();
    // The fallback contact still arrives as a first contact, and afterwards the host stays on the
    // previous host.
    assertEquals("00000", App.next().header[2]);
    App.waitFor(() -> PageRequest.fetchDone && !Flags.busy[0]);
    assertEquals("127.0.0.1", Settings.serverHost);
    assertEquals(0, Settings.connectionType);
  }

  @Test
  public void failedFirstContactRotatesToTheNoticeAndRetryContactsAgain() throws Exception {
    App.closeSocket();
    Settings.serverHost = "127.0.0.2";
    Settings.previousHost = "";
    PageRequest.fetchDone = false;
    // With no previous host and no user id, the failed contact rotates the host on to
    // gateway.example and ends at an alert.
    THJava.midlet.userId = null;
    THJava.reconnect();
    App.waitFor(() -> Alerts.pending != null);
    assertEquals("gateway.example", Settings.serverHost);
    assertEquals(0, Settings.connectionType);
    Settings.serverHost = "changed";
    // Reading the store back shows that gateway.example was written there and not only set in
    // memory.
    Settings.load();
    assertEquals("gateway.example", Settings.serverHost);
    // the store was last written before the rotation put connectionType back to 0
    Settings.connectionType = 0;
    Settings.serverHost = "127.0.0.1";
    App.requests.clear();
    // The alert text starts with string 52, and its Retry starts a new first contact.
    assertTrue(Alerts.pending.getString().startsWith(Strings.get(52).toString()));
    assertTrue(press("Retry"));
    assertEquals("00000", App.next().header[2]);
    App.waitFor(() -> PageRequest.fetchDone && !Flags.busy[0]);
  }
}
