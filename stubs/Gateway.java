/*
 * Stand-in for the gateway, the server that renders web pages for the phone. The real one can't
 * be had; this one computes each reply from the request it got, with no stored pages. Start it
 * with `java stubs/Gateway.java`; it listens on 127.0.0.1:1080 for framed socket requests and on
 * 127.0.0.1:80 for HTTP POSTs.
 *
 * A socket request is "B,MM,UUUUU,TOKEN\r\n", "Length=N\r\n" and N bytes of body, encrypted
 * when B is "03" by XOR with the time this stand-in gave the user, written four times. A body
 * whose last tag is left open is followed by a payload: an attachment inside Length and the
 * 11-byte trailer ">\r\n" 0..7, or a type byte, a 4-byte length, data and ">\r\n<BW>\r\n".
 * "<QT" and "<RST>" requests get no reply. Every other request gets a page: the user id and time
 * on first contact, then one text line per tag it received (a url tag gives its url), what a
 * payload held, and for a type 6 payload the records sent back with one of its own added. A
 * socket reply is "BOLTDATALEN:" and "size,0,token" padded to 52 bytes, then the page.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Gateway {

  private static final Map<String, Integer> times = new HashMap<>();
  private static int lastUser = 10000;

  public static void main(String[] args) throws IOException {
    InetAddress local = InetAddress.getByName("127.0.0.1");
    ServerSocket frames = new ServerSocket(1080, 50, local);
    ServerSocket http = new ServerSocket(80, 50, local);
    new Thread(() -> accept(http, false)).start();
    System.out.println("gateway stand-in on 127.0.0.1:1080 and :80");
    accept(frames, true);
  }

  private static void accept(ServerSocket server, boolean framed) {
    while (true) {
      try {
        Socket socket = server.accept();
        new Thread(() -> {
          try (Socket s = socket) {
            if (framed) {
              serveFrames(s);
            } else {
              serveHttp(s);
            }
          } catch (IOException e) {
            System.out.println("connection ended: " + e);
          }
        }).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void serveFrames(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream out = socket.getOutputStream();
    String header;
    while ((header = readLine(in)) != null) {
      String[] fields = header.split(",");
      int length = Integer.parseInt(readLine(in).substring("Length=".length()));
      byte[] body = new byte[length];
      in.readFully(body);
      Integer time = time(fields[2]);
      String text = text(body, "03".equals(fields[0]) ? time : null);
      System.out.println("request " + header + " " + length + " bytes");
      String payload = "";
      ByteArrayOutputStream records = null;
      if (!text.endsWith(">\r\n")) {
        int type = in.read();
        if (type == '>') {
          // an upload: the attachment ends Length, the trailer follows
          byte[] trailer = new byte[10];
          in.readFully(trailer);
          int start = text.indexOf(',', text.lastIndexOf("<UP,") + 4) + 1;
          payload = "upload " + text.substring(text.lastIndexOf("<UP,") + 4, start - 1) + " "
              + (length - text.substring(0, start).getBytes(StandardCharsets.UTF_8).length) + " bytes";
          text = text.substring(0, text.lastIndexOf("<UP,"));
        } else {
          int declared = in.readInt();
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          while (!data.toString(StandardCharsets.ISO_8859_1).endsWith(">\r\n<BW>\r\n")) {
            data.write(in.readUnsignedByte());
          }
          byte[] bytes = data.toByteArray();
          payload = "payload " + type + " " + declared + " " + (bytes.length - 9) + " bytes";
          if (type == 6) {
            records = echoRecords(bytes);
          }
        }
      }
      if (text.contains("<QT") || text.contains("<RST>")) {
        continue;
      }
      byte[] page = page(text, fields[2].equals("00000") ? newUser() : "", payload, records);
      String size = page.length + ",0," + fields[3];
      String sync = "BOLTDATALEN:" + size + " ".repeat(52 - size.length());
      out.write(sync.getBytes(StandardCharsets.US_ASCII));
      out.write(page);
      out.flush();
    }
  }

  private static void serveHttp(Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    String request = readLine(in);
    int length = 0;
    boolean chunked = false;
    String cookie = "";
    String line;
    while ((line = readLine(in)) != null && line.length() > 0) {
      String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
      String value = line.substring(line.indexOf(':') + 1).trim();
      if (name.equals("content-length")) {
        length = Integer.parseInt(value);
      } else if (name.equals("transfer-encoding")) {
        chunked = value.equalsIgnoreCase("chunked");
      } else if (name.equals("x-cookie")) {
        cookie = value;
      }
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    if (chunked) {
      int size;
      while ((size = Integer.parseInt(readLine(in).trim(), 16)) > 0) {
        body.write(in.readNBytes(size));
        readLine(in);
      }
    } else {
      body.write(in.readNBytes(length));
    }
    // x-cookie: the stored cookies, "&", then "BOLTINFO=03" and the time or "00000"
    String info = cookie.substring(cookie.indexOf("BOLTINFO=") + "BOLTINFO=".length());
    Integer time = info.startsWith("03") && !info.equals("0300000")
        ? Integer.valueOf(info.substring(2)) : null;
    String text = text(body.toByteArray(), time);
    System.out.println("http " + request + " x-cookie " + cookie);
    int ui = text.indexOf("<UI ");
    String user = ui < 0 ? newUser() : text.substring(ui + 4, text.indexOf('>', ui));
    byte[] page = page(text, ui < 0 ? user : "", "", null);
    OutputStream out = socket.getOutputStream();
    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
        + page.length + "\r\nSet-Cookie: sid=" + user + "; Path=/\r\nConnection: close\r\n\r\n")
        .getBytes(StandardCharsets.US_ASCII));
    out.write(page);
    out.flush();
  }

  private static synchronized Integer time(String user) {
    return times.get(user);
  }

  /**
   * The body as text, decrypted with the key made from time when there is one.
   */
  private static String text(byte[] body, Integer time) {
    if (time != null) {
      for (int i = 0; i < body.length; i++) {
        body[i] ^= (byte) (time >>> (24 - 8 * (i % 4)));
      }
    }
    return new String(body, StandardCharsets.UTF_8);
  }

  /**
   * A new user id, with the time its key is made from.
   */
  private static synchronized String newUser() {
    String user = String.valueOf(++lastUser);
    times.put(user, (int) (System.currentTimeMillis() / 1000));
    return user;
  }

  /**
   * The page for a request; fresh names a user assigned by it, whose id and time come first.
   */
  private static byte[] page(String text, String fresh, String payload, ByteArrayOutputStream records)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream page = new DataOutputStream(bytes);
    if (fresh.length() > 0) {
      page.writeByte('U');
      page.writeUTF(fresh);
      page.writeByte('K');
      page.writeInt(time(fresh));
    }
    for (String tag : text.split("\r\n")) {
      if (tag.startsWith("<url,")) {
        tag = tag.substring(5, tag.length() - 1);
      }
      if (tag.length() > 0) {
        page.writeByte('T');
        page.writeUTF(tag);
      }
    }
    if (payload.length() > 0) {
      page.writeByte('T');
      page.writeUTF(payload);
    }
    if (records != null) {
      page.write(records.toByteArray());
    }
    page.flush();
    return bytes.toByteArray();
  }

  /**
   * A record list (opcode 9, version 1, count, records with 2-byte lengths) holding the records
   * of a type 6 payload and one record of this stand-in's own.
   */
  private static ByteArrayOutputStream echoRecords(byte[] payload) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
    in.readUnsignedByte();
    int count = in.readUnsignedShort();
    ByteArrayOutputStream list = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(list);
    out.writeByte(9);
    out.writeByte(1);
    out.writeShort(count + 1);
    for (int i = 0; i < count; i++) {
      byte[] record = new byte[in.readUnsignedShort()];
      in.readFully(record);
      out.writeShort(record.length);
      out.write(record);
    }
    ByteArrayOutputStream own = new ByteArrayOutputStream();
    DataOutputStream record = new DataOutputStream(own);
    long now = System.currentTimeMillis();
    record.writeInt(3);
    record.writeLong(now);
    record.writeUTF("Gateway record " + count);
    record.writeUTF("gateway-" + now);
    record.writeUTF("");
    out.writeShort(own.size());
    out.write(own.toByteArray());
    return list;
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return c == -1 && line.length() == 0 ? null : line.toString();
  }
}
