/*
 * Per-page busy flags: set while a primary request loads the page.
 */
final class Flags {

  static boolean[] busy = new boolean[THJava.pageCount];
}
