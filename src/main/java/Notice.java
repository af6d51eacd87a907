/*
 * A piece of text shown to the user: a status-bar message or the title or text of an alert.
 */
final class Notice {

  private final String text;

  Notice(String text) {
    this.text = text;
  }

  static Notice concat(Notice first, Notice second) {
    return new Notice(first.text + second.text);
  }

  public String toString() {
    return text;
  }
}
