/*
 * The alert on the display, if any, and the status bar, whose message the canvas paints at its
 * top.
 */
import javax.microedition.lcdui.Alert;

final class Alerts {

  // the alert waiting for the user, or null
  static Alert pending = null;
  static Alerts statusBar = new Alerts();

  Notice message = new Notice("");

  /**
   * icon and line pick the message's icon and the status bar's line; this canvas shows the text
   * alone, on its one line.
   */
  void setMessage(Notice message, int icon, int line) {
    this.message = message;
    if (THJava.canvas != null) {
      THJava.refreshStatus();
    }
  }
}
