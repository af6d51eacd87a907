/*
 * Saves a reply to a file on the device (JSR-75) and then shows the page from that file.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class FileSaver {

  // set while a reply is being saved
  static boolean saving = false;

  /**
   * The url of the device's first file root.
   */
  static String directory() {
    Enumeration roots = FileSystemRegistry.listRoots();
    return "file:///" + (roots.hasMoreElements() ? (String) roots.nextElement() : "");
  }

  /**
   * Writes size bytes of the reply to path, the bytes rdr already holds first, and then loads
   * the page from the file. rdr, when given, is kept counting what is left of the frame.
   */
  static void save(byte type, InputStream in, String path, long size, ChunkReader rdr,
      Object listener, int page, boolean secure) throws IOException {
    saving = true;
    FileConnection file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
    try {
      if (!file.exists()) {
        file.create();
      }
      OutputStream out = file.openOutputStream();
      long left = size;
      if (rdr != null) {
        int buffered = rdr.buffer.length - rdr.position;
        out.write(rdr.buffer, rdr.position, buffered);
        rdr.position = rdr.buffer.length;
        left -= buffered;
      }
      byte[] buffer = new byte[1024];
      while (left > 0) {
        int r = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (r < 0) {
          break;
        }
        out.write(buffer, 0, r);
        left -= r;
        if (rdr != null) {
          rdr.remaining -= r;
        }
      }
      out.close();
      PageRequest.loadPageStream(file.openInputStream(), size, page, secure);
    }
    finally {
      saving = false;
      file.close();
    }
  }
}
