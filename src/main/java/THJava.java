/*
 * The MIDlet: starts the browser, holds the state its screens share, and sends page requests.
 * A request runs on its own thread and owns its page's slot in PageRequest.active; a request
 * asked for by another request's thread starts once that thread has ended, so the earlier
 * request has settled the page first.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class THJava extends MIDlet implements CommandListener {

  static final int pageCount = 4;

  static THJava midlet;
  static BrowserCanvas canvas;
  static int currentPage = 0;
  static int offlineMode = 0;
  static int offsetX = 0;
  static int offsetY = 0;
  // false while the browser is idle
  static boolean busy = false;
  static boolean cacheEnabled = false;
  static boolean preferHttps = false;
  static boolean retryEnabled = false;
  static boolean sendEc = false;
  static boolean shortIdleTimeout = false;
  static boolean trackTraffic = false;
  static boolean[] wideView = new boolean[pageCount];
  // first-contact sections held back from the gateway
  static String deferredSections = null;
  static String deferredUi = null;
  static Notice errorNotice = new Notice("");
  static Hashtable imageCache = new Hashtable();
  // the optional Java APIs of the device
  static String javaApi = "";
  static PageParser pageParser;

  // the id the gateway assigned, null before the first answer
  String userId = null;
  Progress progressState = new Progress();
  int syncMode = 0;
  // the time the gateway gave, -1 before it did
  int boltTime = -1;
  Display display;

  private static final Command go = new Command("Go", Command.SCREEN, 1);
  private static final Command stop = new Command("Stop", Command.STOP, 2);
  private static final Command exit = new Command("Exit", Command.EXIT, 3);
  private static final Command ok = new Command("OK", Command.OK, 1);
  private static final Command back = new Command("Back", Command.BACK, 2);
  private TextBox urlBox;

  protected void startApp() {
    if (display != null) {
      // resumed after a pause
      return;
    }
    midlet = this;
    display = Display.getDisplay(this);
    Settings.load();
    StreamManager.cache.load();
    String files = System.getProperty("microedition.io.file.FileConnection.version");
    javaApi = files == null ? "" : "FC " + files;
    canvas = new BrowserCanvas();
    pageParser = new PageParser();
    canvas.addCommand(go);
    canvas.addCommand(stop);
    canvas.addCommand(exit);
    canvas.setCommandListener(this);
    display.setCurrent(canvas);
    PageState.flags[currentPage] |= 0x2;
    BrowserCanvas.started = true;
    reconnect();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    Settings.save();
  }

  public void commandAction(Command c, Displayable d) {
    if (c == go) {
      urlBox = new TextBox("Url", "http://", 256, TextField.URL);
      urlBox.addCommand(ok);
      urlBox.addCommand(back);
      urlBox.setCommandListener(this);
      display.setCurrent(urlBox);
    }
    else if (c == ok) {
      display.setCurrent(canvas);
      sendRequest(currentPage, PageRequest.wrapUrlTag(urlBox.getString()));
    }
    else if (c == back) {
      display.setCurrent(canvas);
    }
    else if (c == stop) {
      PageRequest.finishRequest(currentPage, true);
    }
    else if (c == exit) {
      try {
        sendRequest(currentPage, "<QT>\r\n").join();
      }
      catch (InterruptedException e) {
      }
      destroyApp(true);
      notifyDestroyed();
    }
  }

  /**
   * A new first contact for the current page.
   */
  static void reconnect() {
    sendRequest(currentPage, null);
  }

  /**
   * A page request: the page is busy and bit 0x10 makes its parsed reply be stored and shown.
   */
  static Thread sendRequest(int page, String xml) {
    return start(page, xml, true, 0x10);
  }

  /**
   * A request that does not make the page busy; opts are page bits to set.
   */
  static Thread sendCommand(int page, String xml, int opts) {
    return start(page, xml, false, opts);
  }

  private static Thread start(int page, String xml, boolean primary, int bits) {
    PageRequest request = new PageRequest(xml);
    request.pageId = (page << 16) | page;
    request.primary = primary;
    PageRequest.active[page] = request;
    Thread caller = Thread.currentThread();
    Thread thread = new Sender(request, bits, caller instanceof Sender ? caller : null);
    thread.start();
    return thread;
  }

  private static final class Sender extends Thread {

    private final PageRequest request;
    private final int bits;
    private final Thread caller;

    Sender(PageRequest request, int bits, Thread caller) {
      this.request = request;
      this.bits = bits;
      this.caller = caller;
    }

    public void run() {
      if (caller != null) {
        try {
          caller.join();
        }
        catch (InterruptedException e) {
        }
      }
      int page = request.getPageId();
      PageState.flags[page] |= bits;
      if (request.primary) {
        Flags.busy[page] = true;
        setIdle(false);
        canvas.setBusy(true);
      }
      request.run();
    }
  }

  /**
   * Drops the cached images, all but keep, and collects garbage.
   */
  static void releaseMemory(Hashtable cache, Object keep) {
    Enumeration keys = cache.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      if (cache.get(key) != keep) {
        cache.remove(key);
      }
    }
    System.gc();
  }

  static void hideLoading() {
    BrowserCanvas.loadState = 0;
    canvas.repaint();
  }

  static void setIdle(boolean idle) {
    busy = !idle;
    refreshStatus();
  }

  /**
   * Repaints the status bar and the progress bar.
   */
  static void refreshStatus() {
    canvas.repaint(0, 0, canvas.getWidth(), canvas.fontHeight + 6);
  }

  static void showPrefetched(int page) {
    Prefetcher.current = null;
    currentPage = page;
    canvas.rebuild();
  }

  static String deviceInfo() {
    return "<DV " + System.getProperty("microedition.platform") + "," +
        System.getProperty("microedition.locale") + "," +
        System.getProperty("microedition.encoding") + "," +
        Runtime.getRuntime().totalMemory() + ">\r\n";
  }

  /**
   * The chosen font size and the height, baseline and "W" width of its font.
   */
  static String describeFonts(int fontSize, int[] metrics) {
    return "<FN " + fontSize + " " + metrics[0] + " " + metrics[1] + " " + metrics[2] + ">\r\n";
  }

  static String describeFontDetails(int[][] metrics) {
    String tags = "";
    for (int i = 0; i < metrics.length; i++) {
      tags += describeFonts(i, metrics[i]).replace('N', 'D');
    }
    return tags;
  }

  int getBoltTime() {
    return boltTime;
  }

  /**
   * Adds amount to the page's progress, kept within 0 and 100.
   */
  void setProgress(int page, int amount) {
    int progress = progressState.progress[page] + amount;
    progressState.progress[page] = progress < 0 ? 0 : progress > 100 ? 100 : progress;
    if (page == currentPage) {
      refreshStatus();
    }
  }

  void startProgress(int page) {
    progressState.progress[page] = 0;
    BrowserCanvas.loadState = 1;
  }

  void updatePage(int page, int code) {
    progressState.statusCodes[page] = code;
    refreshStatus();
  }
}
