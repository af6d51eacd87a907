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
  // the icon the message is shown with
  int icon = 0;

  /**
   * line picks the status bar's line; the canvas has one.
   */
  void setMessage(Notice message, int icon, int line) {
    this.message = message;
    this.icon = icon;
    if (THJava.canvas != null) {
      THJava.refreshStatus();
    }
  }
}
