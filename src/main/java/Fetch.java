/*
 * The page fetch in progress, if any. startPage reports a page that is already being fetched.
 */
final class Fetch {

  static Fetch current = null;

  int page;
}
