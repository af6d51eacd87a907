/*
 * The browser's screen: the status-bar message and the progress bar at the top, then the text
 * lines of the current page. state bit 1 is set while a request settles its page under lock,
 * bit 2 while the canvas is locked; a settling request waits for the lock to be released.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class BrowserCanvas extends Canvas {

  static ServerTask activeTask = null;
  static final Object lock = new Object();
  static int state = 0;
  // 0 idle, 1 loading, 2 uploading
  static int loadState = 0;
  static boolean polling = false;
  static boolean rebuilding = false;
  static boolean reloadPending = false;
  static boolean started = false;

  // a view on another display that requests report to; none on this device
  Object remoteView = null;
  boolean restoring = false;
  // keys pressed while the page was busy
  int pendingEvents = 0;
  int fontHeight;
  int screenWidth;
  int screenHeight;

  private boolean busy = false;
  private Vector lines = new Vector();

  BrowserCanvas() {
    fontHeight = Font.getDefaultFont().getHeight();
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  /**
   * Clears the given state bits and wakes every request waiting for the canvas.
   */
  static void wake(int bits) {
    synchronized (lock) {
      state &= ~bits;
      lock.notifyAll();
    }
  }

  void clearInput() {
    pendingEvents = 0;
  }

  int getDrawWidth() {
    return getWidth();
  }

  boolean hasFocus() {
    return isShown();
  }

  /**
   * Lays out the current page's text lines again, wrapped to the drawing width.
   */
  void rebuild() {
    Vector laid = new Vector();
    PageState page = PageState.pages[THJava.currentPage];
    Font font = Font.getDefaultFont();
    if (page != null && page.content != null) {
      for (int i = 0; i < page.content.size(); i++) {
        String text = (String) page.content.elementAt(i);
        int start = 0;
        int width = 0;
        for (int j = 0; j < text.length(); j++) {
          int w = font.charWidth(text.charAt(j));
          if (j > start && width + w > getDrawWidth() - 4) {
            laid.addElement(text.substring(start, j));
            start = j;
            width = 0;
          }
          width += w;
        }
        laid.addElement(text.substring(start));
      }
    }
    lines = laid;
    setDirty(true);
  }

  void setBusy(boolean busy) {
    this.busy = busy;
    repaint();
  }

  /**
   * A dirty page is painted again. Marking it clean drops the keys pressed while it was busy,
   * since they were meant for the page before.
   */
  void setDirty(boolean dirty) {
    if (dirty) {
      repaint();
    }
    else {
      pendingEvents = 0;
    }
  }

  void setLocked(boolean locked) {
    synchronized (lock) {
      if (locked) {
        state |= 2;
      }
      else {
        wake(2);
      }
    }
  }

  protected void keyPressed(int keyCode) {
    if (busy) {
      pendingEvents++;
    }
  }

  protected void paint(Graphics g) {
    int w = getWidth();
    g.setColor(0xffffff);
    g.fillRect(0, 0, w, getHeight());
    g.setColor(0x000000);
    g.drawString(Alerts.statusBar.message.toString(), 2, 0, Graphics.TOP | Graphics.LEFT);
    if (busy || loadState != 0) {
      int progress = THJava.midlet.progressState.progress[THJava.currentPage];
      g.drawRect(0, fontHeight, w - 1, 4);
      g.fillRect(0, fontHeight, (w * progress) / 100, 4);
    }
    int y = fontHeight + 6 + THJava.offsetY;
    for (int i = 0; i < lines.size(); i++, y += fontHeight) {
      g.drawString((String) lines.elementAt(i), 2 + THJava.offsetX, y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
