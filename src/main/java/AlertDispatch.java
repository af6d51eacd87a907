/*
 * Shows notices as lcdui Alerts on the display. Alerts.pending holds the alert until the user
 * dismisses it; a retry alert's Retry command starts a new first contact.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class AlertDispatch implements CommandListener {

  private static final Command ok = new Command("OK", Command.OK, 1);
  private final Command retry;

  private AlertDispatch(Command retry) {
    this.retry = retry;
  }

  /**
   * type 2 is an error, 3 a warning, anything else information. timeout is in tenths of a
   * second, 0 keeps the alert until it is dismissed.
   */
  static void show(Notice title, Notice text, int type, int timeout, int icon, int page) {
    Alert alert = new Alert(title.toString(), text.toString(), null,
        type == 2 ? AlertType.ERROR : type == 3 ? AlertType.WARNING : AlertType.INFO);
    alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout * 100);
    display(alert, null);
  }

  /**
   * The alert carries detail after text, and a Retry command labelled retryLabel.
   */
  static void showRetry(Notice title, Notice text, Notice detail, int type, Notice retryLabel,
      int priority, int page) {
    Alert alert = new Alert(title.toString(),
        Notice.concat(text, detail).toString(), null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    display(alert, new Command(retryLabel.toString(), Command.SCREEN, priority));
  }

  private static void display(Alert alert, Command retry) {
    alert.addCommand(ok);
    if (retry != null) {
      alert.addCommand(retry);
    }
    alert.setCommandListener(new AlertDispatch(retry));
    Alerts.pending = alert;
    THJava.midlet.display.setCurrent(alert, THJava.canvas);
  }

  public void commandAction(Command c, Displayable d) {
    Alerts.pending = null;
    THJava.midlet.display.setCurrent(THJava.canvas);
    if (c == retry) {
      THJava.reconnect();
    }
  }
}
