/*
 * Test helper: the real program, started once in-process in the emulator, and a scripted gateway
 * on 127.0.0.1:1080 that records each request frame and answers it through script.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class App {

  static final int TIME = 0x01020304;

  /** One request: its header fields, its body decrypted as text, and what followed Length. */
  static class Frame {
    String[] header;
    String text;
    byte[] after;
  }

  /** Answers a request: writes the reply frames to out, or nothing. */
  interface Script {
    void answer(Frame f, OutputStream out) throws IOException;
  }

  static final BlockingQueue<Frame> requests = new LinkedBlockingQueue<>();
  static volatile Script script = App::echo;
  static Frame first;
  static volatile int lastSize;
  static ServerSocket server;

  static synchronized void start() throws Exception {
    if (first != null) {
      return;
    }
    server = new ServerSocket(1080, 50, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(App::accept);
    t.setDaemon(true);
    t.start();
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
        "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "browser.jad", "THJava"});
    first = next();
    waitFor(() -> PageRequest.fetchDone && !Flags.busy[0]);
  }

  static Frame next() throws InterruptedException {
    Frame f = requests.poll(20, TimeUnit.SECONDS);
    if (f == null) {
      throw new AssertionError("no request reached the gateway");
    }
    return f;
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(Condition c) throws InterruptedException {
    for (int i = 0; i < 200 && !c.holds(); i++) {
      Thread.sleep(50);
    }
    if (!c.holds()) {
      throw new AssertionError("timed out");
    }
  }

  /** Sends a page request as the Go command does and returns the frame the gateway got. */
  static Frame open(String url) throws Exception {
    requests.clear();
    THJava.sendRequest(THJava.currentPage, PageRequest.wrapUrlTag(url)).join(20000);
    return requests.poll(1, TimeUnit.SECONDS);
  }

  /** Closes the shared socket, so the next request opens a new one. */
  static void closeSocket() throws IOException {
    if (PageRequest.streamConnection != null) {
      PageRequest.streamConnection.close();
      PageRequest.streamConnection = null;
    }
  }

  static String lines() {
    return String.valueOf(PageState.pages[0].content);
  }

  private static void accept() {
    while (true) {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String line;
        while ((line = readLine(in)) != null) {
          Frame f = new Frame();
          f.header = line.split(",");
          byte[] body = new byte[Integer.parseInt(readLine(in).substring(7))];
          in.readFully(body);
          if (f.header[0].equals("03") && !f.header[2].equals("00000")) {
            for (int i = 0; i < body.length; i++) {
              body[i] ^= (byte) (TIME >>> (24 - 8 * (i % 4)));
            }
          }
          f.text = new String(body, StandardCharsets.ISO_8859_1);
          ByteArrayOutputStream after = new ByteArrayOutputStream();
          while (!f.text.endsWith(">\r\n") && !ends(after.toString("ISO-8859-1"))) {
            after.write(in.readUnsignedByte());
          }
          f.after = after.toByteArray();
          requests.add(f);
          script.answer(f, s.getOutputStream());
        }
      } catch (IOException e) {
        // the client closed the socket; wait for the next one
      }
    }
  }

  private static boolean ends(String s) {
    return s.endsWith(">\r\n<BW>\r\n") || s.endsWith(">\r\n\0\1\2\3\4\5\6\7");
  }

  /** The default script: a page with one line per tag; first contact also gets id and time. */
  static void echo(Frame f, OutputStream out) throws IOException {
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(page);
    if (f.header[2].equals("00000")) {
      d.writeByte('U');
      d.writeUTF("12345");
      d.writeByte('K');
      d.writeInt(TIME);
    }
    for (String tag : f.text.split("\r\n")) {
      d.writeByte('T');
      d.writeUTF(tag);
    }
    reply(out, f.header[3], page.toByteArray());
  }

  static void reply(OutputStream out, String token, byte[] page) throws IOException {
    lastSize = page.length;
    String size = page.length + ",0," + token;
    out.write(("BOLTDATALEN:" + size + " ".repeat(52 - size.length())).getBytes());
    out.write(page);
    out.flush();
  }

  static String readLine(DataInputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    int c;
    while ((c = in.read()) != '\n') {
      if (c < 0) {
        return null;
      }
      if (c != '\r') {
        b.append((char) c);
      }
    }
    return b.toString();
  }
}
