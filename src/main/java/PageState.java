/*
 * The parsed content of a page, and the per-page state the requests share. Each page keeps two
 * stored states: the one shown and the one before it. links[id] holds the shown slot in its high
 * 16 bits and the older slot, which the next store overwrites, in its low 16 bits.
 */
import java.util.Vector;

final class PageState {

  static int[] flags = new int[THJava.pageCount];
  static int[] types = new int[THJava.pageCount];
  static int[] links = new int[THJava.pageCount];
  static String[] status = new String[THJava.pageCount];
  // the state shown for each page
  static PageState[] pages = new PageState[THJava.pageCount];

  private static PageState[][] slots = new PageState[THJava.pageCount][2];

  // the page's text lines, null until one is read
  Vector content = null;

  static {
    for (int i = 0; i < THJava.pageCount; i++) {
      links[i] = 1;
    }
  }

  PageState() {
  }

  /**
   * A page with nothing shown yet is not known to the gateway, so requests name it with <TN>.
   */
  static boolean isDetached(int id) {
    return pages[id] == null;
  }

  /**
   * One less than the number of pages whose reply is being read or whose upload is being
   * written (page bit 0x8): negative when none is.
   */
  static int waitingCount() {
    int count = -1;
    for (int i = 0; i < THJava.pageCount; i++) {
      if ((flags[i] & 0x8) != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Shows the state stored in slot.
   */
  static void select(int id, int slot) {
    pages[id] = slots[id][slot];
  }

  static void store(int id, int slot, PageState state) {
    slots[id][slot] = state;
  }

  /**
   * Shows slot, or with -1 the older slot, which store has just filled; the slot shown before
   * becomes the older one.
   */
  static void link(int id, int slot) {
    int shown = (links[id] >> 16) & 0xffff;
    int older = links[id] & 0xffff;
    if (slot < 0) {
      slot = older;
    }
    links[id] = (slot << 16) | (slot == older ? shown : older);
    select(id, slot);
  }
}
