/*
 * The user-visible strings, looked up by id. locale selects the table; one table is held.
 */
final class Strings {

  static int locale = 0;

  private static final int[] ids = {
    18, 20, 25, 26, 27, 29, 39, 51, 52, 53, 55, 99, 104, 161, 162
  };

  private static final String[] texts = {
    "Retry",
    "Message waiting",
    "Stopped",
    "Done",
    "Loading...",
    "Please wait...",
    "Ready",
    "Error",
    "Cannot reach the server.",
    "The secure connection was refused.",
    "Server error: ",
    "MIDP-2.0 Browser/1.0",
    "recent",
    "Certificate",
    "The server's certificate was not accepted."
  };

  /**
   * An unknown id gives an empty notice.
   */
  static Notice get(int id) {
    for (int i = 0; i < ids.length; i++) {
      if (ids[i] == id) {
        return new Notice(texts[i]);
      }
    }
    return new Notice("");
  }
}
