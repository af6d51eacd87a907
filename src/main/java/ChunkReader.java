/*
 * Reads one frame of a reply from in, never pulling more than remaining bytes from it, so the
 * next frame on a shared socket stays unread. buffer holds exactly the bytes of the last fill and
 * position the next unread one; remaining counts what is still in the stream.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class ChunkReader {

  InputStream in;
  long remaining = 0;
  int position = 0;
  byte[] buffer = new byte[0];
  boolean secure = false;
  // cleared by resetPage to stop a running parse
  boolean active = true;

  ChunkReader(InputStream in) {
    this.in = in;
  }

  void init() {
    buffer = new byte[0];
    position = 0;
  }

  /**
   * Refills the buffer with at most 1024 bytes of the frame. At the end of the frame or the
   * stream, and once the reader is inactive, it throws.
   */
  private void fill() throws IOException {
    if (!active) {
      throw new IOException("reader stopped");
    }
    if (remaining <= 0) {
      throw new EOFException();
    }
    byte[] tmp = new byte[(int) Math.min(1024, remaining)];
    int n = in.read(tmp);
    if (n < 0) {
      throw new EOFException();
    }
    remaining -= n;
    buffer = new byte[n];
    System.arraycopy(tmp, 0, buffer, 0, n);
    position = 0;
  }

  int readByte() throws IOException {
    while (position >= buffer.length) {
      fill();
    }
    return buffer[position++] & 0xff;
  }

  void readFully(byte[] data) throws IOException {
    int done = 0;
    while (done < data.length) {
      if (position >= buffer.length) {
        fill();
      }
      int n = Math.min(data.length - done, buffer.length - position);
      System.arraycopy(buffer, position, data, done, n);
      position += n;
      done += n;
    }
  }

  /**
   * Skips n bytes, buffered ones first; it stops early at the end of the frame or the stream.
   */
  void skip(long n) throws IOException {
    int buffered = (int) Math.min(n, buffer.length - position);
    position += buffered;
    n -= buffered;
    byte[] tmp = new byte[1024];
    while (n > 0 && remaining > 0) {
      int r = in.read(tmp, 0, (int) Math.min(tmp.length, Math.min(n, remaining)));
      if (r < 0) {
        return;
      }
      remaining -= r;
      n -= r;
    }
  }
}
