/*
 * The reply streams and what they load into: the current ChunkReader, the target PageState and
 * the token of the load, the pages' urls, and the record cache.
 */
import java.io.InputStream;

final class StreamManager {

  static boolean cancelled = false;
  static int pageIndex = 0;
  static PageState target = null;
  static int offset = 0;
  static long activeToken = 0;
  static String offlineUrl = "";
  static String[] urls = new String[THJava.pageCount];
  static int version = 1;
  // 0 holds the first-contact sections back in THJava.deferredSections
  static int autoPageMode = 1;
  static Transfer transfer = new Transfer();
  static RecordCache cache = new RecordCache();

  private static ChunkReader reader = null;

  static ChunkReader current() {
    return reader;
  }

  /**
   * A new reader over in becomes the current one.
   */
  static ChunkReader open(InputStream in) {
    reader = new ChunkReader(in);
    return reader;
  }

  static void release(ChunkReader previous) {
    reader = previous;
  }

  /**
   * Shows the page's stored state again, laid out anew.
   */
  static void restore(int page) {
    if (page != THJava.currentPage) {
      return;
    }
    THJava.canvas.restoring = true;
    try {
      THJava.canvas.rebuild();
    }
    finally {
      THJava.canvas.restoring = false;
    }
  }

  static void cancel() {
    cancelled = true;
  }

  static boolean isSaving() {
    return FileSaver.saving;
  }

  static int fontCount() {
    return Codec.fontMetrics().length;
  }

  /**
   * The urls of the pages that have one, separated by spaces.
   */
  static String autoPages() {
    String pages = "";
    for (int i = 0; i < THJava.pageCount; i++) {
      if (urls[i] != null) {
        pages += (pages.length() > 0 ? " " : "") + urls[i];
      }
    }
    return pages;
  }
}
