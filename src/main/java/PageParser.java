/*
 * Reads a page body from the current ChunkReader into StreamManager.target. A body is a run of
 * items, each an opcode byte and its data:
 *   'U' 2-byte length, UTF-8: the user id the gateway assigned
 *   'K' 4-byte int: the time the request key is made from
 *   'T' 2-byte length, UTF-8: one line of page text
 *   9   a record list, read by PageRequest.readRecords
 *   ',' an empty page; '$' nothing to show
 */
import java.io.IOException;
import java.util.Vector;

final class PageParser {

  // 1 while a page is being parsed
  int status = 0;
  long bytesParsed = 0;

  /**
   * Parses until the frame is used up, the reader is made inactive, the stream is cancelled or the
   * request turns stale, and returns the last opcode read (-1 for none). With no target, a new
   * PageState becomes the page's shown state. The cancel that send() raises before the parse is
   * meant for the load running before it, so the parse starts by clearing it.
   */
  int parse() throws IOException {
    ChunkReader rdr = StreamManager.current();
    int id = StreamManager.pageIndex;
    int op = -1;
    if (StreamManager.target == null) {
      StreamManager.target = new PageState();
      PageState.pages[id] = StreamManager.target;
    }
    PageState page = StreamManager.target;
    StreamManager.cancelled = false;
    status = 1;
    try {
      while ((rdr.remaining > 0 || rdr.position < rdr.buffer.length) && rdr.active
          && !StreamManager.cancelled && !PageRequest.isStale(id, StreamManager.activeToken)) {
        long before = rdr.remaining + rdr.buffer.length - rdr.position;
        op = rdr.readByte();
        switch (op) {
        case 'U':
          THJava.midlet.userId = readText(rdr);
          break;
        case 'K':
          THJava.midlet.boltTime = (rdr.readByte() << 24) | (rdr.readByte() << 16) |
              (rdr.readByte() << 8) | rdr.readByte();
          break;
        case 'T':
          if (page.content == null) {
            page.content = new Vector();
          }
          page.content.addElement(readText(rdr));
          break;
        case 9:
          PageRequest.readRecords(rdr);
          break;
        case ',':
        case '$':
          break;
        default:
          throw new IOException("unknown item " + op);
        }
        bytesParsed += before - (rdr.remaining + rdr.buffer.length - rdr.position);
      }
    }
    finally {
      status = 0;
    }
    return op;
  }

  private static String readText(ChunkReader rdr) throws IOException {
    byte[] data = new byte[(rdr.readByte() << 8) | rdr.readByte()];
    rdr.readFully(data);
    return new String(data, "UTF-8");
  }
}
