/*
 * Sends one page request to the server over either a shared persistent socket or a fresh HTTP
 * POST, then reads the reply and hands it to the page parser or a file saver. send() drives
 * everything: touchPage stamps a new per-page token, buildInitBody or buildPageBody makes the
 * body, and any attachment or record payload is written after it. In socket mode, send() then
 * reads a 64-byte sync header and skips whole responses until the token in the header matches its
 * own. Static state is shared by all instances: pageTokens under stateLock, the shared socket
 * streams, pendingFragments, pendingSections, cookies and fetchDone. Every send ends in finish(),
 * which runs under BrowserCanvas.lock and settles busy flags and progress, and may send a queued
 * follow-up command.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.pki.CertificateException;

final class PageRequest implements Fetchable, Runnable {

  /**
   * Tag text appended to the body. send() sets it to null once the body is written, so a second
   * send() on the same object does not repeat it. run(), buildPageBody and send() test it for tags
   * such as "<url" and "<QT".
   */
  private String requestXml;
  /**
   * Attachment source for uploads. send() reads it in chunks of at most 1024 bytes until
   * contentLength bytes have been read, then closes it and sets it to null.
   */
  private DataInputStream inputStream = null;
  private long contentLength = 0;
  /**
   * Raw bytes appended after the encoded text body, but only when hasBody is also true.
   */
  private byte[] extraData = null;
  /**
   * Tag sections collected by appendPending and trimmed by removeSection, then added to every page
   * body that does not hold them back. send() clears them only when a response arrives and the
   * field still holds the same String object that was sent.
   */
  private static String pendingFragments = null;
  boolean startThread = true; //If it is false, we dont spawn a new thread.
  boolean primary = true;
  boolean emptyResponse = false;
  private boolean aborted = false;
  /**
   * Set when a sync header failed to match and the socket was drained. The next socket send resets
   * the socket input before writing, then clears the flag.
   */
  private static boolean resyncPending = false;
  /**
   * One slot per page holding the request that owns it. run() and send()'s finally block each
   * clear the slot only if it still points at this object.
   */
  public static PageRequest[] active = new PageRequest[THJava.pageCount];
  public boolean preferOffline = false;
  /**
   * finally in send() does its cleanup only while this is negative, and the shown code never
   * changes it from -1.
   */
  private int retryState = -1;
  PageState pageState;
  // indicates a pending command has been sent
  public static boolean pendingSent = false;

  boolean hasBody;
  byte requestType;

  /**
   * The last HttpConnection opened for a non-initial request. closeConnection clears it only when
   * that same connection is the one being closed.
   */
  private static HttpConnection activeConnection = null;
  private static Object connLock = new Object();

  /**
   * Shared socket reused across requests. closeStreams closes it and sets it to null, and send()
   * reopens it whenever it, sharedIn or sharedOut is missing.
   */
  static StreamConnection streamConnection;
  private static OutputStream sharedOut = null;
  private static InputStream sharedIn = null;
  private boolean socketMode = false;
  private OutputStream httpOut = null;
  private InputStream httpIn = null;
  private static Object stateLock = new Object();
  /**
   * Latest token per page, taken from System.currentTimeMillis() in touchPage. Any request whose
   * own token no longer equals this entry is stale and stops at its next check.
   */
  private static long[] pageTokens = new long[THJava.pageCount]; //Initialize all values to 0
  private long token; // this request's copy of pageTokens[id]
  int pageId = 0; // low 16 bits: page id, high 16 bits: parent page id
  /**
   * connected, connectFailed and connectUrl form a handshake between openConnection, which polls
   * them, and handleEvent(3), which runs on a FetchThread and sets them.
   */
  private boolean connected = false;
  private boolean connectFailed = false;
  private String connectUrl = "";

  // set once an initial request has been answered
  public static boolean fetchDone = false;
  // set when finishRequest has run to the end
  public static boolean finished = false;

  /**
   * Set by setHost. The SecurityException and general error paths read it to choose which notice
   * to show.
   */
  private static boolean hostOverridden = false;

  /**
   * Sections held until the first answer. run() stores some request XML here, buildInitBody wraps
   * it with extra tags and sends it, and a successful initial response clears it.
   */
  public static String pendingSections = null;

  /**
   * Name=value pairs taken from set-cookie headers and joined with "; ". In HTTP mode they are
   * sent in the x-cookie header.
   */
  private static String cookies = null;
  /**
   * Count of failed initial requests that drives the host and connection-type rotation in send()'s
   * catch block. It returns to 0 whenever a response with content arrives.
   */
  private static int failures = 0;

  /**
   * Traffic counters. They are updated with each response's contentSize only while
   * THJava.trackTraffic is set.
   */
  public static long[] pageSizes = new long[THJava.pageCount];
  public static long totalBytes = 0;
  public static long sessionBytes = 0;
  /**
   * Records that buildPageBody really included pendingFragments, so send() clears the fragments
   * only when they were sent.
   */
  private boolean appendedPending = false;

  private String header = "";
  private long contentSize = 0;
  private int responseCode = 0;
  private String responseHeader = "";
  private long lastSize = 0;
  public boolean resumable = false;
  private Connection connection = null;
  /**
   * Per-request bits: initialRequest, ioException and syncRead below.
   */
  private byte flags = 0;
  /**
   * Set when a second initial failure switched the socket to connectionType 1. A later
   * SecurityException then resets connectionType to 0.
   */
  private static boolean secureFailed = false;
  public static String pendingCommand = null;
  //flags
  private static final byte initialRequest = 0x1;
  /**
   * Marks an initial-request failure caused by socket I/O or a bad sync header. In send()'s catch
   * it skips the plain reconnect and forces the connection-type change.
   */
  private static final byte ioException = 0x2;
  /**
   * Set once the 64-byte sync header has been read. The mode-6 watchdog in handleEvent stops
   * without closing the socket when it sees this bit.
   */
  private static final byte syncRead = 0x4;

  static {
    for (int i = 0; i < THJava.pageCount; i++) {
      active[i] = null;
      pageSizes[i] = 0;
    }
  }

  PageRequest() {
  }

  /**
   * Builds an upload request. requestType 0 with a non-null inputStream makes send() stream
   * contentLength bytes after the body, followed by an 11-byte trailer.
   */
  public PageRequest (DataInputStream inputStream, byte[] extraData, long contentLength)
  {
    this.requestType = 0;
    this.inputStream = inputStream;
    this.contentLength = contentLength;
    this.extraData = extraData;
    this.hasBody = true;
  }

  /**
   * Builds a plain tag request. hasBody false means extraData is never appended.
   */
  public PageRequest(String xml) {
    requestXml = xml;
    hasBody = false;
  }

  static String buildUrl (String host, int page, int protocol) {
    String url = "";
    switch (protocol) {
    case 0:
      url = "http://" + host + ":80" + "/cgi-bin/" + "thdoorkeeper" + "?"
          + page + "%20";
      break;
    case 1:
      url = "https://" + host + ":443" + "/cgi-bin/" + "thdoorkeeper" + "?"
          + page + "%20";
      break;
    case 2:
      url = "socket://" + host + ":1080";
      break;
    default:
      url = "http://" + host + ":80" + "/cgi-bin/" + "thdoorkeeper" + "?"
      + page + "%20";
      break;
    }
    return url;
  }

  /**
   * Moves serverHost into previousHost only when it is non-null and different from the new host,
   * so setting the same host twice keeps the earlier fallback. The change is saved at once.
   */
  static void setHost (String host) {
    hostOverridden = true;
    if (Settings.serverHost != null && !Settings.serverHost.equals(host)) {
      Settings.previousHost = Settings.serverHost;
    }

    Settings.lastHost = host;
    Settings.serverHost = host;
    Settings.save();
  }

  /**
   * Clears pending canvas input first, so keys already typed do not act on the alert.
   */
  public static void showNotice(int page, Notice title, Notice msg) {
    THJava.canvas.clearInput();
    AlertDispatch.show(
        title, msg,
        2, 0, 0, page);
  }

  /**
   * Load a page from the stream
   *
   * @param is
   * @param fileSize
   * @param page
   * @param secure
   */
  public static void loadPageStream(InputStream is, long fileSize, int page,
      boolean secure) {
    ChunkReader previous = null;
    StreamManager.cancelled = false;

    try {
      if (is == null) {
        is = THJava.midlet.getClass().getResourceAsStream(null);
        if (is == null) {
          return;
        }
      }
      // Keeps the reader that was current before this one is opened, so that finally can pass it
      // to StreamManager.release whether the parse succeeds or fails.
      previous = StreamManager.current();
      ChunkReader rdr = StreamManager.open(is);
      rdr.secure = secure;
      rdr.init();
      rdr.remaining = fileSize;

      StreamManager.pageIndex = page;
      StreamManager.target = null;
      THJava.pageParser.parse();
      is.close();
      if (Prefetcher.current != null) {
        THJava.showPrefetched(Prefetcher.current.page);
      }
      // Continues only when bit 32 is clear and bit 2 is set for the page.
      if (((PageState.flags[page] & 32) != 0)
          || ((PageState.flags[page] & 2) == 0))
        return;

      // Tops up progress by the difference, so the bar ends at exactly 100 whatever value it had
      // reached.
      THJava.midlet.setProgress(page, 100 - THJava.midlet.progressState.progress[page]);
      if ((PageState.flags[page] & 16) != 0) {
        if (Alerts.pending != null)
          Alerts.statusBar.setMessage(Strings.get(20), 2, 1);
        else {
          Alerts.statusBar.setMessage(Strings.get(26), 5, 1);
        }
        THJava.offsetY = 0;
        THJava.offsetX = 0;
        BrowserCanvas.reloadPending = true;
        THJava.canvas.rebuild();
        if (THJava.canvas.pendingEvents != 0) {
          THJava.canvas.setLocked(true);
          THJava.canvas.setDirty(false);
          THJava.canvas.setLocked(false);
        }
        THJava.canvas.setBusy(false);
        // -17 equals ~0x10, so only bit 0x10 is cleared and the other page flags stay as they are.
        PageState.flags[page] &= -17;
      } else if ((PageState.flags[page] & 1) != 0) {
        THJava.canvas.setBusy(false);
        PageState.flags[page] &= -17;
      }

      Flags.busy[page] = false;
      THJava.canvas.repaint();
      THJava.releaseMemory(THJava.imageCache, null);
      StreamManager.transfer.finishLoad();
    }
    catch (OutOfMemoryError e) {
      THJava.releaseMemory(THJava.imageCache, null);
    }
    catch (Exception e) {
    } finally {
      // In finally, Settings.state bit 0x10 is cleared when the page has bit 2, even if the parse
      // threw.
      if (((Settings.state & 0x10) != 0)
          && ((PageState.flags[page] & 2) != 0)) {
        Settings.state &= -17;
      }
      StreamManager.release(previous);
    }
  }

  /**
   * Ends or cancels the load for a page. It stops an unfinished ServerTask and clears selection
   * and list filter state. When the user cancels and BrowserCanvas.state bit 2 is clear, it marks
   * the current page's request aborted and cancels its stream. It then restores the page from
   * StreamManager and refreshes the canvas. The early return when the canvas has not started skips
   * setting finished, so finished becomes true only when the method reaches its end.
   */
  public static void finishRequest(int page, boolean fromUser) {
    // Just in case. This will force a close on the readtask
    if (BrowserCanvas.activeTask != null
        && BrowserCanvas.activeTask instanceof ServerTask) {
      if (((ServerTask) BrowserCanvas.activeTask).done == false) {
        BrowserCanvas.polling = false;
        BrowserCanvas.activeTask.stop();
      }
    }
    THJava.hideLoading();  //Assure loading animation is removed
    try {
      Prefetcher.pendingUrl = "";
      Context.selection = null;
      ListUtil.filter = "";
      ListUtil.selected = 0;

      if (!BrowserCanvas.started) {
        return;
      }
      THJava.setIdle(true);
      if ((BrowserCanvas.state & 0x2) != 0x2 && fromUser) {
        if (active[THJava.currentPage] != null) {
          active[THJava.currentPage].aborted = true;
        }
        if ((PageState.flags[THJava.currentPage] & 0x10) != 0) {
          StreamManager.cancel();
        }
      }
      try {
        // If the restore runs out of memory, cached images are released and the restore is tried
        // once more. A second failure is swallowed by the outer catch.
        StreamManager.restore(page);
      }
      catch (OutOfMemoryError e) {
        THJava.releaseMemory(THJava.imageCache, null);
        StreamManager.restore(page);
      }
    } catch (Throwable e) {
    }

    try {
      if ((PageState.flags[THJava.currentPage] & 16) != 0) {
        if (THJava.offsetY >= 0) {
          Alerts.statusBar.setMessage(Strings.get(25), 5, 1);
        } else {
          Alerts.statusBar.setMessage(THJava.errorNotice, 0, 1);
        }
        THJava.canvas.rebuild();
        THJava.canvas.setBusy(false);
        PageState.flags[THJava.currentPage] &= -17;
      }

      if ((BrowserCanvas.state & 0x2) != 0x2 && fromUser) {
        Flags.busy[THJava.currentPage] = false;
      }

      THJava.canvas.repaint();
      THJava.releaseMemory(THJava.imageCache, null);
      StreamManager.transfer.finishLoad();
    }
    catch (Exception ex) {
    }

    // set finished flag
    finished = true;
  }

  /**
   * Keeps only the text before the first ';'. For example, "a=1; Path=/" stores "a=1". Each call
   * appends to cookies and never replaces an existing entry. A header without ';' is kept whole.
   */
  private static void storeCookie (HttpConnection con) {
    try {
      String cookie = con.getHeaderField("set-cookie");
      if (cookie != null) {
        int i = cookie.indexOf(';', 0);
        if (i == -1) {
          i = cookie.length();
        }
        cookie = cookie.substring(0, i);

        if (cookies != null) {
          cookies += "; " + cookie;
        } else {
          cookies = cookie;
        }
      }
    } catch (Exception e) {
    }
  }

  public static String wrapUrlTag(String url) {
    if (url != null && url.length() > 0) {
      StreamManager.urls[THJava.currentPage] = url;
      if (url.toLowerCase().startsWith("https://")) {
        PageState.flags[THJava.currentPage] |= 0x800;
      }
      return "<url," + url + ">\r\n";
    }
    return "";
  }

  static void appendPending (String section) {
    if (pendingFragments == null) {
      pendingFragments = section;
    } else {
      pendingFragments += section;
    }
  }

  /**
   * Removes every section that starts with prefix, up to and including its ">\r\n" end. For
   * example, with "<A 1>\r\n<B 2>\r\n" and prefix "<A", "<B 2>\r\n" is left. If a match has no end
   * marker, the method returns at once instead of looping forever.
   */
  static void removeSection (String prefix) {
    if (pendingFragments == null) {
      return;
    }

    int index;

    while ((index = pendingFragments.indexOf(prefix)) != -1) {
      int endIndex = pendingFragments.indexOf(">\r\n", index + prefix.length());
      if (endIndex == -1) { //Something is wrong, skip one.
        return;
      }
      pendingFragments = pendingFragments.substring(0, index) + pendingFragments.substring(endIndex + 3);
    }
  }

  /**
   * Thread entry point. Before the first answer (fetchDone false), request XML holding any of the
   * listed tags, or any XML when emptyResponse is set, is saved to pendingSections so that
   * buildInitBody can carry it. Then send(true) runs. After the first answer, every run is a
   * normal send(false).
   */
  public final void run() {
    try {
      if (fetchDone) {
        send(false);
      }
      else {
        if (requestXml != null &&
            (requestXml.indexOf("<WG") != -1 ||
             requestXml.indexOf("<SE") != -1 ||
             requestXml.indexOf("<EU") != -1 ||
             requestXml.indexOf("<url") != -1 ||
             emptyResponse ||
             requestXml.indexOf("<FO") != -1 ||
             requestXml.indexOf("<LN") != -1 ||
             requestXml.indexOf("<BS") != -1 ||
             requestXml.indexOf("<HDP") != -1 ||
             requestXml.indexOf("<GI") != -1)) {
          pendingSections = requestXml;
        }
        send(true);
      }
    } catch (Exception e) {
    } catch (OutOfMemoryError e) {
      // out of memory error -- notify THJava
      THJava.releaseMemory(THJava.imageCache, null);
    }

    // if this is the current request active, then reset the active array to null
    if (active[(pageId & 0xffff)] == this) {
      active[(pageId & 0xffff)] = null;
    }
  }

  /**
   * Builds the text body for a normal request and returns it encoded, followed by extraData when
   * hasBody is set. For example, pageId 0x00020003 gives parent 2 and id 3. Since they differ,
   * "<TN 3>" is added unless page bit 0x1000 is set (send() sets it after a successful socket
   * write). In that case parent becomes 3 and the body carries "<TI 3 3>".
   */
  private byte [] buildPageBody() {
    String body = "<UI " + THJava.midlet.userId + ">\r\n";
    int parent = (pageId >> 16) & 0xffff;
    int id = pageId & 0xffff;

    if (PageState.isDetached(id) ||
       parent != id) {
      if ((PageState.flags[id] & 0x1000) == 0) {
        body += ("<TN " + id + ">\r\n");
      }
      else {
        parent = id;
      }
    }

    body += ("<TI " + parent + " " + id + ">\r\n");

    // pending fragments are held back from key, query and search requests on pages with flag 1
    if (requestXml != null
        && (requestXml.indexOf("<KD>\r\n") >= 0 || requestXml.indexOf("<IQ") >= 0 ||
        requestXml.indexOf("<SM") >= 0 || requestXml.indexOf("<SE") >= 0)
        && ((PageState.flags[THJava.currentPage] & 0x1) != 0)) {

    } else if (pendingFragments != null) {
      // appendedPending lets send() clear exactly the fragments that went out, and no fragments
      // added later.
      body += pendingFragments;
      appendedPending = true;
    }

    if (requestXml != null) {
      body += requestXml;
    }

    // An image-quality tag with no URL gets the transfer's current URL attached, so the server
    // knows which page it applies to. This happens only when the current page has bit 1 clear.
    if (((PageState.flags[THJava.currentPage] & 0x01) == 0) && body.indexOf("<IQ") >= 0 &&
        body.indexOf("<url") < 0 && StreamManager.transfer != null && StreamManager.transfer.currentUrl() != null) {
      body += wrapUrlTag(StreamManager.transfer.currentUrl());
    }

    byte [] data = Codec.encode(body);

    // The buffer is sized for the encoded text plus extraData when both are present. With body
    // bytes first and raw extra bytes after, there is no separator between them.
    byte [] tmp = new byte[data.length +
                           ((extraData != null && hasBody) ? extraData.length : 0)];
    System.arraycopy(data, 0, tmp, 0, data.length);

    if (extraData != null && hasBody) {
      System.arraycopy(extraData, 0, tmp, data.length, extraData.length);
    }

    return tmp;
  }

  /**
   * Returns the first other page that has an owner. send() uses it to refuse an initial request
   * while any other page is still busy.
   */
  private static PageRequest otherActive (int id) {
    for (int i = 0; i < THJava.pageCount; i++) {
      if (i != id && active[i] != null) {
        return active[i];
      }
    }
    return null;
  }

  /**
   * Sends this request and, when startThread is set, reads and processes the reply. Every exit
   * path passes through finally, which closes HTTP resources, calls finish() and frees the page
   * slot. Staleness is checked again and again through isCurrentPage and pageTokens: once
   * touchPage gives the page a newer token, this request stops quietly at its next check.
   */
  public final void send (boolean initial) {
    HttpConnection httpConn = null;
    // Keeps the initial marker in the instance flags so that openConnection can see it and open
    // the first socket on a helper thread with a timeout.
    flags |= initial ? initialRequest : 0;

    socketMode = Settings.connectionType == 0;

    // set when the response is empty and the page is not rendered
    boolean noContent = false;
    FetchThread fetchThread = null;

    BrowserCanvas canvas = THJava.canvas;

    int id = pageId & 0xffff;

    // Uses the same bit layout that chooseMode reads: 0x1 prefer offline, 0x2 has a body (read by
    // chooseMode as prefetch), 0x4 socket.
    int init = (preferOffline ? 0x1 : 0) | (hasBody ? 0x2 : 0) |
    (socketMode ? 0x4 : 0);
    long replyToken = 0;

    // Clears an I/O failure left from an earlier send, so host rotation reacts only to this
    // attempt.
    flags &= ~ioException;

    // if the server is receiving another request, then return immediately
    if (initial && otherActive(id) != null) {
      return;
    }

    try {
      // After a lost frame boundary, the socket input is reset before new data is written. This is
      // done only for pages with bit 8 set.
      if (socketMode && resyncPending && streamConnection != null &&
          (PageState.flags[id] & 8) != 0) {
        try {
          streamConnection.openInputStream().reset();
        } catch (Exception e) {
        }
      }
      resyncPending = false;

      // Taking a new token here makes every earlier request for this page stale at its next check.
      token = touchPage(id);

      THJava.midlet.progressState.currentPage = (byte) id;

      if (canvas.remoteView != null) {
        fetchThread = new FetchThread(canvas, (byte) 2);
        fetchThread.request = this;
        fetchThread.start();
      }
      else if (startThread) {
        fetchThread = new FetchThread(canvas, (byte) 2);
        if (primary && canvas.remoteView == null) {
          if ((PageState.flags[id] & 0x20) == 0) {
            THJava.midlet.progressState.statusCodes[id] = 21;
            fetchThread.request = this;
            // When an attachment is uploaded, starting the fetch thread waits until the upload is
            // written, and then it starts with progress at 60.
            if (inputStream == null) {
              fetchThread.start();
            }
          }
          if ((PageState.flags[id] & (0x2)) != 0) {
            try {
              THJava.midlet.startProgress(id);
            } catch (Exception e) {
            }
            THJava.refreshStatus();
          }
        }
        if (aborted) {//stop fetch request
          return;
        }
      }
      // An initial request keeps only the socket bit, so chooseMode cannot pick offline or
      // prefetch for it. For example, init 0x7 gives m 0x4 when initial and 0x7 otherwise.
      int m = (initial ? (init & 0x4) : init);
      // With page bit 0x40 set, bit 0x1 clear and no url tag in the request, the request is forced
      // to prefer offline mode.
      if (((PageState.flags[id] & (0x40)) != 0) &&
          ((PageState.flags[id] & (0x1)) == 0) && requestXml != null && requestXml.indexOf("<url") < 0) {
        preferOffline = true;
        m |= 1;
      }
      // Preferring offline with Settings.protocol 1 forces HTTP for this request only. socketMode
      // is a per-request field, so the setting itself is unchanged.
      if (preferOffline &&
          Settings.protocol == 1) {
        if (socketMode) {
          socketMode = false;
        }
      }
      else {
        StreamManager.offlineUrl = "";
      }
      if (!socketMode) {
        m &= ~0x4;
      }

      // The low 16 bits give the mode. Modes 3 and 8 give "03" and encrypt the body. For example,
      // an initial socket request gets (2 << 16) | 8 from chooseMode, so bolt is "03".
      int mode = chooseMode(m);
      String bolt = ((mode & 0xffff) == 0x3 ||
          (mode & 0xffff) == 0x8) ? "03" : "00";

      int boltTime = THJava.midlet.getBoltTime();

      // No Timing.key exists before the first answer. After it, the key is 16 bytes with boltTime
      // written at offsets 0, 4, 8 and 12, unless getBoltTime returns -1.
      if (!fetchDone) {
        Timing.key = null;
        boltTime = -1;
      } else if (boltTime != -1) {
        Timing.key = new byte[16];
        Timing.putInt(boltTime, Timing.key, 0);
        Timing.putInt(boltTime, Timing.key, 4);
        Timing.putInt(boltTime, Timing.key, 8);
        Timing.putInt(boltTime, Timing.key, 12);
      }

      byte[] content = initial ? buildInitBody() : buildPageBody();

      if (bolt == "03") {
        content = Timing.encrypt(content);
      }

      // The socket is reopened whenever any of the connection, input or output is missing.
      // closeStreams runs first so that no half-open piece is left behind.
      if (socketMode && (sharedOut == null || sharedIn == null || streamConnection == null)) {
        // if socket streams are not open, or have been closed, try to reopen them
        closeStreams(sharedIn, sharedOut);
        openStreams(m);
      }

      if (!socketMode) {
        // The lock covers opening and recording the connection, so closeConnection on another
        // thread sees activeConnection in a consistent state.
        synchronized (connLock) {
          httpConn = (HttpConnection) openConnection(m);
          if (!initial) {
            activeConnection = httpConn;
          }
        }

        httpConn.setRequestMethod(HttpConnection.POST);
        httpConn.setRequestProperty("Content-Type", "application/xml");
        httpConn.setRequestProperty("User-Agent", Strings.get(99).toString());
        HandlerUI.prepare(httpConn);
      }
      else {
        // Socket frame header: bolt, two-digit mode, five-character user id ("00000" on initial or
        // empty id), and the token left-padded with zeros to 15 digits. For example, mode 8 and
        // token 1234567890123 give "03,08,00000,001234567890123" followed by a Length line.
        String userId = THJava.midlet.userId;
        int chosenMode = chooseMode(m) & 0xffff;
        if (initial || userId == null || userId.length() == 0) {
          userId = "00000";
        }
        else if (userId.length() >= 5) {
          userId = userId.substring(0, 5);
        }

        String modeString = "0";

        if (chosenMode < 9) {
          modeString += chosenMode;
        }
        else {
          modeString = "" + chosenMode;
        }

        String tokenString = "" + token;
        tokenString = "000000000000000".substring(0, 15 - tokenString.length()) +
            tokenString;
        header = (bolt == "03" ? "03," : "00,") + modeString + "," + userId + ","
            + tokenString + "\r\n";

        long len = content.length;

        // Length counts the body plus contentLength for an attachment, or for any nonzero
        // requestType, whose payload is written after the body.
        if (hasBody && (inputStream != null || requestType != 0)) {
          len += contentLength;
        }
        header += ("Length=" + len + "\r\n");
      }

      // The value becomes "BOLTINFO=03" followed by boltTime, or by "00000" when there is no time.
      // In HTTP mode it is sent after any cookies in x-cookie.
      String boltInfo = "";
      if (bolt == "03") {
        if (boltTime < 0) {
          boltInfo = "00000";
        }
        else {
          boltInfo = ("" + boltTime);
        }
        boltInfo = "BOLTINFO=" + bolt + boltInfo;
      }
      if (!socketMode) {
        if (cookies != null) {
          boltInfo = cookies + "&" + boltInfo;
        }
        if (boltInfo.length() > 0) {
          httpConn.setRequestProperty("x-cookie", boltInfo);
        }
      }

      // A socket request that turned stale before writing sends nothing. Header and content are
      // joined into one buffer so they go out in a single write.
      if (socketMode) {
        if (!isCurrentPage()) {
          return;
        }
        byte[] hBuf = header.getBytes();
        byte[] tBuf = new byte[hBuf.length + content.length];
        System.arraycopy(hBuf, 0, tBuf, 0, hBuf.length);
        System.arraycopy(content, 0, tBuf, hBuf.length, content.length);
        try {
          sharedOut.write(tBuf);
          sharedOut.flush();

          // Bit 0x1000 tells later bodies for this page to stop sending "<TN>".
          PageState.flags[id] |= 0x1000;
        } catch (IOException writeError) {
          // An initial request does not retry here. ioException is recorded and the error rethrown
          // so that the catch block rotates hosts. A later request reopens the socket once and
          // resends the same bytes.
          if (initial) {
            flags |= ioException;
            throw new IOException();
          }
          if (!isCurrentPage()) {
            return;
          }
          // the shared socket failed -- reopen it once and resend
          try {
            openStreams(m);
          } catch (Exception e) {
            if (fetchThread != null) {
              fetchThread.cancelled = true;
            }
            throw e;
          }
          sharedOut.write(tBuf);
          sharedOut.flush();

          PageState.flags[id] |= 0x1000;
        }
      }
      else {
        httpOut = httpConn.openOutputStream();
        httpOut.write(content);
      }

      // Payload framing: a type byte, then a four-byte big-endian length, then the data, then
      // ">\r\n<BW>\r\n". Types 5 and 6 use cache.dataLength, 7 uses 0 and all other types use 1.
      // For example, a length of 300 is written as 0, 0, 1, 44.
      if (requestType != 0) {
        OutputStream out = socketMode ? sharedOut : httpOut;

        out.write(requestType);

        int len = requestType == 5 || requestType == 6 ? StreamManager.cache.dataLength
        : requestType == 7 ? 0
        : 1;

        out.write((len >>> 24));
        out.write((len >> 16) & 0xff);
        out.write((len >> 8) & 0xff);
        out.write((len) & 0xff);

        if (requestType == 5 &&
            Settings.profileData != null) {
          out.write(Settings.profileData);
        }

        if (requestType == 6) {
          writeRecords(out);
        }

        if (requestType == 8 && inputStream != null) {
          out.write(inputStream.read());
        }

        out.write(">\r\n<BW>\r\n".getBytes());

        if (socketMode) {
          out.flush();
        }
      }
      else if (hasBody && inputStream != null) {
        // Page bit 0x8 marks an upload in progress. It is cleared below, or in finally if the loop
        // exits early.
        PageState.flags[id] |= 0x8;

        int count = 0;
        byte[] chunk = new byte[1024];

        // Upload progress takes the range 0 to 60 percent. For example, 2048 of 4096 bytes gives
        // (2048 × 60) / 4096 = 30; setProgress adds, so it is given the step from the bar's value.
        // If the stream was cancelled, the input is closed and send returns, and finally still
        // runs finish().
        while (contentLength - count > 0) {
          if (StreamManager.cancelled) {
            // cancel the attachment
            inputStream.close();
            StreamManager.cancelled = false;
            return;
          }
          int r = (int) Math.min(1024, contentLength - count);

          try {
            r = inputStream.read(chunk, 0, r);
          }
          catch (Exception e) {
            // The frame is cut short, so the shared socket is closed for the next send to reopen.
            if (socketMode) {
              closeStreams(sharedIn, sharedOut);
            }
            throw e;
          }

          if (socketMode) {
            sharedOut.write(chunk, 0, r);
          }
          else {
            httpOut.write(chunk, 0, r);
          }

          count += r;

          int percent = (int) ((count * 60) / contentLength);
          THJava.midlet.setProgress(id, percent - THJava.midlet.progressState.progress[id]);
        }

        // Trailer after the attachment: ">\r\n" followed by the bytes 0 to 7, 11 bytes in all.
        String over = ">\r\n";
        int pos = ">\r\n".getBytes().length;
        System.arraycopy(over.getBytes(), 0, chunk, 0, pos);
        for (int i = 0; i < 8; i++) {
          chunk[pos++] = (byte) i;
        }
        if (socketMode) {
          sharedOut.write(chunk, 0, pos);
          sharedOut.flush();
        }
        else {
          httpOut.write(chunk, 0, pos);
        }
        // With a remote view the fetch thread was started before the request was written.
        if (startThread && canvas.remoteView == null) {
          THJava.midlet.progressState.progress[id] = 60;
          fetchThread.start();
        }

        if ((PageState.flags[id] & 0x8) != 0) {
          PageState.flags[id] &= ~(0x8);
          if (BrowserCanvas.loadState == 2) {
            BrowserCanvas.loadState = 1;
          }
        }

        inputStream.close();
        inputStream = null;
      }

      // A snapshot of pendingFragments is taken before the reply. Later the fragments are cleared
      // only if the field still holds this same object, so sections appended during the wait are
      // kept.
      String pend = pendingFragments;
      // A "<QT" request gets no reply. Output is closed and send returns before any read.
      if (requestXml != null && requestXml.indexOf("<QT") >= 0) {
        try {
          if (socketMode) {
            closeStreams(null, sharedOut);
          }
          else {
            httpOut.flush();
            closeStreams(null, httpOut);
          }
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        requestXml = null;
        return;
      }
      requestXml = null;

      if (startThread) {
        // Polls every 200 ms until PageState.waitingCount() is negative. It leaves early when the
        // token turns stale, or when the stream is cancelled on a page with bit 2.
        while (true) {
          if (PageState.waitingCount() < 0) {
            PageState.flags[id] |= 0x8;
            ChunkReader rdr = null;
            if (socketMode) {
              // Bytes still owed by a previous reader on the same socket are taken over and
              // skipped, so that reading starts at the next frame.
              ChunkReader previous = StreamManager.current();
              long kept = 0;
              if (previous != null && previous.in == sharedIn) {
                kept = previous.remaining;
                previous.remaining = 0;
              }

              rdr = StreamManager.open(sharedIn);
              byte[] buffer = null;

              resync:
              synchronized (stateLock) {
                // The token check and the reader setup share stateLock with touchPage, so a newer
                // send() cannot take the page halfway through.
                if (token != pageTokens[id]) {
                  return;
                }

                if (StreamManager.cancelled) {
                  StreamManager.cancelled = false;
                }
                rdr.remaining = kept;
                rdr.skip(kept);
                rdr.init();
                byte [] sync = new byte[64];
                // Watchdog: handleEvent(6) closes the socket if no sync header arrives within 50 ×
                // 200 ms, or 10 s. It is started only on the first pass, because syncRead is set
                // once a header is read.
                FetchThread watchdog = new FetchThread(THJava.canvas, (byte) 6);
                watchdog.request = this;

                flags &= ~syncRead;

                // Each pass reads one 64-byte header: the 12-byte marker, then 52 characters of
                // comma-separated fields ending in the token. The loop repeats until the echoed
                // token equals ours, skipping the body of every stale response.
                do {
                  rdr.remaining = 64;
                  try {
                    if ((flags & syncRead) == 0) {
                      watchdog.start();
                    }
                    rdr.readFully(sync);

                    flags |= syncRead;
                  } catch (IOException error) {
                    if (rdr.remaining == 64) {
                      rdr.remaining = 0;
                    }
                    if (initial) {
                      flags |= ioException;
                    }
                    throw error;
                  }

                  // A bad marker on the initial request fails fast. Otherwise the frame position
                  // is lost, so the stream is drained until end of stream, cancellation or
                  // staleness, and resyncPending is set for the next send. The drain runs after
                  // stateLock is released, so that touchPage can make this request stale.
                  if (!matchesMarker(sync)) {
                    if (initial) {
                      flags |= ioException;
                      throw new IOException();
                    }
                    buffer = new byte[2048];
                    resyncPending = true;
                    break resync;
                  }
                  responseHeader = new String(sync, 12, 52);
                  if ("".equals(responseHeader) || !isCurrentPage()) {
                    return;
                  }

                  // The size is taken from the text before the first comma, and the token from the
                  // text after the last comma. For example, "1500,0,1234567890123" gives
                  // contentSize 1500 and replyToken 1234567890123. The middle field is parsed but
                  // not kept.
                  try {
                    contentSize =
                        Long.parseLong(responseHeader.substring(0, responseHeader.indexOf(",")));
                  }
                  catch (Exception error) {
                  }
                  try {
                    Long.parseLong(responseHeader.trim().substring(responseHeader.indexOf(",") + 1));
                  }
                  catch (Exception error) {
                  }
                  try {
                    replyToken =
                        Long.parseLong(responseHeader.trim().substring(responseHeader.lastIndexOf(',') + 1));
                  } catch (Exception error) {
                  }
                  if (replyToken == token && contentSize != 0) {
                    rdr.remaining = contentSize;
                  }
                  else {
                    // A zero size forces replyToken to 0 so the loop continues. For a stale
                    // response, unread buffered bytes are added to contentSize, and then the whole
                    // amount is skipped.
                    if (contentSize == 0) {
                      replyToken = 0;
                    }
                    // adjust contentSize to account for the skipped local bytes
                    if (rdr.position < rdr.buffer.length) {
                      contentSize += rdr.buffer.length - rdr.position;
                    }

                    rdr.remaining = contentSize;

                    // fast-forward past the stale response
                    if (rdr.remaining > 0) {
                      try {
                        rdr.skip(rdr.remaining);
                      } catch (Exception error) {
                      }
                    }
                  }
                }
                while (replyToken != token);

                // Socket replies have no HTTP status. Setting 200 keeps the catch block from
                // reporting a response-status error.
                responseCode = HttpConnection.HTTP_OK;

                // A cancelled initial socket request still counts as answered once a user id
                // exists.
                if (StreamManager.cancelled && initial) {
                  if (THJava.midlet.userId != null &&
                      THJava.midlet.userId.length() > 0) {
                    fetchDone = true;
                  }
                  return;
                }

                // adjust the content size based on the bytes already read in
                long shifted = rdr.remaining;
                if (rdr.position < rdr.buffer.length) {
                  shifted -= rdr.buffer.length - rdr.position;
                }
                rdr.remaining = shifted;
              }
              if (buffer != null) {
                // lost the frame boundary -- drain the stream until it closes or the request is stale
                while (true) {
                  if (StreamManager.cancelled || pageTokens[id] != token) {
                    return;
                  }
                  long skipped;
                  try {
                    skipped = rdr.in.read(buffer);
                  } catch (Exception error) {
                    System.out.println("Resync Exception: " + error);
                    return;
                  }
                  if (skipped == -1) {
                    return;
                  }
                  System.out.println("Skipped = " + skipped + " bytes");
                }
              }
              if (!isCurrentPage()) {
                return;
              }
            }
            else {
              if (StreamManager.cancelled) {
                StreamManager.cancelled = false;
              }

              // responseCode is stored before the status check, so a non-200 reply reaches the
              // catch block with the code set and shows the server-error notice.
              responseCode = httpConn.getResponseCode();

              PageState.flags[id] |= 0x1000;

              contentSize = httpConn.getHeaderFieldInt("content-length", 0);

              // assure the http code is okay
              if (responseCode != HttpConnection.HTTP_OK) {
                throw new IOException("Response status not OK");
              }

              httpIn = httpConn.openInputStream();
            }
            // The first answer sets fetchDone, which turns every later run() into send(false), and
            // clears Settings.state bit 1. pendingSections are dropped because buildInitBody
            // already sent them.
            if (initial) {
              fetchDone = true;
              PageState.status[id] = "None";
              Settings.state &= ~0x1;

              if (pendingSections != null) {
                pendingSections = null;
              }
              if (!socketMode) {
                storeCookie(httpConn);
              }
            } else if (pend != null && pendingFragments == pend && appendedPending) {
              pendingFragments = null;
            }
            pendingSent = false;

            if (THJava.trackTraffic) {
              pageSizes[id] = contentSize;
              totalBytes += contentSize;
              sessionBytes += contentSize;
            }

            // When the page has bit 0x10 set and bit 0x20 clear, the current stream is cancelled
            // and the loop waits in 200 ms steps. It waits until the cancel is seen and bit 2 is
            // set, or until bit 0x10 is cleared.
            if (contentSize >= 1) {
              if (((PageState.flags[id] & 0x20) == 0)
                  && ((PageState.flags[id] & 0x10) != 0)) {
                StreamManager.cancel();
                do {
                  Timing.sleep(200);
                } while ((!StreamManager.cancelled || ((PageState.flags[id] & (0x2)) == 0)) && ((PageState.flags[id] & 0x10) != 0));
              }

              // no further processing if another request took over this page
              if (!isCurrentPage()) {
                return;
              }

              // Data has arrived, so the waiting FetchThread is told to stop.
              if (fetchThread != null && fetchThread.isAlive()) {
                fetchThread.cancelled = true;
              }

              THJava.pageParser.status = 0;

              // resumable -- cache the file and continue the stream
              if (THJava.cacheEnabled && resumable) {
                // set this page as the current token
                if (isCurrentPage()) {
                  StreamManager.activeToken = token;
                }

                if (socketMode) {
                  FileSaver.save((byte) 0, sharedIn,
                      FileSaver.directory() +
                      Long.toString(Timing.now()) + ".blt",
                      contentSize,
                      rdr,
                      null,
                      id,
                      preferOffline &&
                      Settings.protocol == 0);
                } else {
                  FileSaver.save((byte) 0, httpIn,
                      FileSaver.directory() +
                      Long.toString(Timing.now()) + ".blt",
                      contentSize,
                      null,
                      null,
                      id,
                      preferOffline &&
                      Settings.protocol == 0);
                }
              }
              else {
                // Normal path: the page is parsed into a fresh PageState, or into the existing one
                // when bit 0x20 is set. lastSize keeps the parser's result for the empty-page
                // checks below.
                if (!isCurrentPage()) {
                  return;
                }
                if (!socketMode) {
                  rdr = StreamManager.open(httpIn);
                }
                rdr.secure = false;
                rdr.remaining = contentSize;
                if ((PageState.flags[id] & 0x20) == 0) {
                  pageState = new PageState();
                }
                StreamManager.activeToken = token;
                StreamManager.pageIndex = id;
                StreamManager.target = pageState;
                StreamManager.offset = 0;
                THJava.pageParser.bytesParsed = 0;
                lastSize = THJava.pageParser.parse();
                if (!isCurrentPage()) {
                  return;
                }
              }
              failures = 0;
            }
            else if (!emptyResponse) {
              noContent = true;
            }
            // A parse result of 44 with a one-byte body, or a result of 36, is treated like an
            // empty reply. finish() then only ends the busy state.
            if (lastSize == 44 && (int) contentSize == 1) {
              noContent = true;
            }
            if (lastSize == 36) {
              noContent = true;
            }
            break;
          }
          Timing.sleep(200);
          if (token != pageTokens[id]) {
            return;
          }
          if (StreamManager.cancelled && (PageState.flags[id] & 0x2) != 0) {
            return;
          }
        }
      }

      // A later request restores primary when it still owns the page slot (or the slot is empty)
      // and the page is busy, so the busy state can be cleared.
      if (!initial) {
        //If still active
        if ((active[id] == this || active[id] == null) && Flags.busy[id] == true) {
          primary = true;
        }
        if ((PageState.flags[id] & 0x20) == 0 && primary) {
          Flags.busy[id] = false;
        }
        THJava.canvas.repaint();
      }
    }
    catch (SecurityException error) {
      // this is due to lack of user acceptance of the safe connection
      if (secureFailed) {
        // A SecurityException after the connection type was changed to 1 puts connectionType back
        // to 0. Each case below then shows its own notice and returns.
        Settings.connectionType = 0;
      }
      if (THJava.canvas.remoteView != null) {
        AlertDispatch.showRetry(
            Strings.get(51), Strings.get(53),
            THJava.errorNotice, 0, Strings.get(18),
            20, id);
        return;
      }
      if (preferOffline &&
          Settings.protocol == 1) {
        AlertDispatch.show(
            Strings.get(161), Strings.get(162),
            3, 140, 0, id);
        return;
      }
      if (initial) {
        if (THJava.midlet.userId != null && hostOverridden) {
          return;
        }
        if ((Settings.options & 1) == 1
            && (Settings.options & 4) == 4) {
          showNotice(id, Strings.get(51), Strings.get(53));
          return;
        }
        THJava.canvas.clearInput();
        AlertDispatch.showRetry(
            Strings.get(51), Strings.get(53),
            THJava.errorNotice, 0, Strings.get(18),
            20, id);
        return;
      }
      if (isCurrentPage()) {
        if (primary) {
          Flags.busy[id] = false;
        }
        showNotice(id, Strings.get(51), Strings.get(53));
      }
    }
    catch (OutOfMemoryError e) {
      // On low memory, the streams of the active mode are closed and cached images released. No
      // notice is shown.
      if (socketMode) {
        closeStreams(sharedIn, sharedOut);
      }
      else {
        closeStreams(httpIn, httpOut);
      }

      // force garbage collection
      THJava.releaseMemory(THJava.imageCache, null);
    }
    catch (Exception ex) {
      // Host rotation for initial I/O or certificate failures, except end-of-stream and
      // interrupted reads. First failure: switch to previousHost and reconnect, unless the socket
      // failed. Second failure in socket mode, or any socket I/O failure: switch to connectionType
      // 1 and reconnect. Third or later failure, or a socket I/O failure outside socket mode: set
      // connectionType 0 and fall through to a notice.
      if (initial && isCurrentPage()
          && (ex instanceof IOException || ex instanceof CertificateException)
          && !(ex instanceof EOFException)
          && !(ex instanceof InterruptedIOException)) {
        // the initial request failed -- switch to another host and retry
        failures++;
        // serverHost is cleared first so that setHost does not record the failing host as
        // previousHost.
        Settings.serverHost = null;
        if (failures == 1 && Settings.previousHost != null
            && Settings.previousHost.length() > 0) {
          setHost(Settings.previousHost);
          Settings.lastHost = Settings.previousHost;
          Settings.save();
        } else {
          setHost("gateway.example");
          Settings.lastHost = Settings.previousHost;
          Settings.save();
        }
        if (failures <= 1 && (flags & ioException) == 0) {
          THJava.reconnect();
          return;
        }
        if ((failures == 2 || (flags & ioException) != 0) && socketMode) {
          Settings.connectionType = 1;
          secureFailed = true;
          THJava.reconnect();
          return;
        }
        if (failures > 2 || (flags & ioException) != 0) {
          Settings.connectionType = 0;
        }
      }

      if (isCurrentPage()) {
        if (primary) {
          Flags.busy[id] = false;
        }

        boolean silent = THJava.canvas.remoteView != null;

        // A non-200 HTTP status shows notice 55. When Settings.options bit 4 is set and there is
        // no remote view, it is a plain notice; otherwise it is a retry dialog.
        if (responseCode != 0 && responseCode != HttpConnection.HTTP_OK) {
          if ((Settings.options & 4) == 4 && !silent) {
            showNotice(id, Strings.get(51), Strings.get(55));
          }
          else {
            THJava.canvas.clearInput();
            AlertDispatch.showRetry(
                Strings.get(51),
                Strings.get(55),
                THJava.errorNotice, 0,
                Strings.get(18),
                20, id);
          }
        }
        else if (THJava.midlet.userId != null && hostOverridden) {
          boolean showDNSMessage = true;

          // determine the type of io exception
          if (ex instanceof IOException && (ex instanceof EOFException || ex instanceof InterruptedIOException ||
              "java.io.IOException".equals(ex.getClass().getName()))) {
            showDNSMessage = false;
          } else if (ex instanceof CertificateException) {
            // show an alert for certificate exceptions
            AlertDispatch.show(
                Strings.get(161),
                Strings.get(162),
                3, 140, 0, id);
            showDNSMessage = false;
          } else if (ex instanceof ConnectionNotFoundException && httpConn instanceof HttpsConnection) {
            AlertDispatch.show(
                Strings.get(161),
                Strings.get(162),
                3, 140, 0, id);
            showDNSMessage = false;
          } else if (preferOffline &&
              Settings.protocol == 1) {
            AlertDispatch.show(
                Strings.get(161), Strings.get(162),
                3, 140, 0, id);
            showDNSMessage = false;
          }

          if (showDNSMessage) {
            // "ALERT1" comes from openStreams when the socket open was interrupted. That case
            // shows message 52 alone; any other error shows message 55 followed by the exception
            // text.
            boolean alert1 = "ALERT1".equals(ex.getMessage());
            Notice errorMsg =
                Notice.concat(alert1 ? Strings.get(52) : Strings.get(55),
                    new Notice(alert1 ? "" : ex.toString()));
            showNotice(id, Strings.get(51), errorMsg);
            if (socketMode) {
              closeStreams(sharedIn, sharedOut);
              StreamManager.cancelled = true;
            }
          }
        }
        else if ((Settings.options & 4) == 4 && !silent) {
          showNotice(id, Strings.get(51), Strings.get(52));
        }
        else {
          THJava.canvas.clearInput();
          AlertDispatch.showRetry(
              Strings.get(51),
              Strings.get(52),
              THJava.errorNotice, 0,
              Strings.get(18),
              20, id);
        }
      }
    }
    finally {
      // Cleanup runs only while retryState is negative or retries are disabled. HTTP streams and
      // the connection are closed, while the shared socket stays open for the next request. An
      // attachment left open by a failed upload is closed last.
      try {
        if (retryState < 0 || !THJava.retryEnabled) {
          if (!socketMode) {
            closeStreams(httpIn, httpOut);
            synchronized (connLock) {
              closeConnection(httpConn);
            }
          }

          finish(id, noContent, initial);

          if ((PageState.flags[id] & 0x8) != 0) {
            PageState.flags[id] &= ~(0x8);
            if (BrowserCanvas.loadState == 2) {
              BrowserCanvas.loadState = 1;
            }
            THJava.refreshStatus();
          }

          if ((PageState.flags[id] & (0x2)) != 0 &&
              ((Settings.state & 0x10) != 0)) {
            Settings.state &= ~0x10;
          }

          if (this == active[id]) {
            active[id] = null;
          }
          // keep the previous page busy state if another request is still active
          if (active[id] == null) {
            Flags.busy[id] = false;
          }
          if (inputStream != null) {
            inputStream.close();
          }
        }
      }
      catch (OutOfMemoryError ex) {
        // force garbage collection
        THJava.releaseMemory(THJava.imageCache, null);

        // After an OutOfMemoryError during cleanup, the canvas is woken so the interface does not
        // stay blocked.
        BrowserCanvas.wake(0);
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Under stateLock, a request is stale once touchPage has given the page a newer token.
   */
  static boolean isStale(int id, long token) {
    synchronized (stateLock) {
      return (token != pageTokens[id]);
    }
  }

  /**
   * Marks the current reader inactive, resets the socket input, and sends a "<RST>" frame for the
   * page. The frame uses mode "00" (no encryption), a user id cut to five characters or "00000",
   * and the page's current token. It is sent only after the first answer and while sharedOut
   * exists, and write errors are ignored.
   */
  static void resetPage(int id) {
    ChunkReader rdr = null;
    if (THJava.pageParser != null) {
      rdr = StreamManager.current();
    }
    if (rdr != null) {
      rdr.active = false;
    }

    if (streamConnection != null) {
      try {
        streamConnection.openInputStream().reset();
      } catch (IOException e) {}
      String req;

      String modeString = "00";
      String userId = THJava.midlet.userId;
      if (userId != null && userId.length() > 0) {
        if (userId.length() >= 5) {
          userId = userId.substring(0, 5);
        }
      }
      else {
        userId = "00000";
      }

      String tokenString = "" + pageTokens[id];
      tokenString = "000000000000000".substring(0, 15 - tokenString.length()) +
          tokenString;
      String header = "00," + modeString + ","
          + userId +
          ","
          + tokenString + "\r\n";
      String ui = "<UI " + THJava.midlet.userId + ">\r\n";
      String body = ui + "<TI " + id + " " + id
          + ">\r\n<RST>\r\n";
      req = header + "Length=" + body.length() + "\r\n"
          + body;

      if (sharedOut != null &&
          fetchDone) {
        try {
          sharedOut.write(req.getBytes());
          sharedOut.flush();
        }
        catch (Exception e) { // ignore
        }
      }
    }
  }

  /**
   * Gives the page a new token and returns it. If the previous token is older than the idle limit
   * (2 minutes with shortIdleTimeout, otherwise 10), the shared socket is closed so the next send
   * reopens it. For example, a previous token 720000 ms older gives 12 minutes, which is at least
   * 10, so the socket closes.
   */
  static long touchPage(int id) {
    synchronized (stateLock) {
      long last = pageTokens[id];
      int minutes = THJava.shortIdleTimeout ? 2 : 10;

      pageTokens[id] = System.currentTimeMillis();

      // close an idle shared socket so that it is reopened
      if (streamConnection != null) {
        long min = 0;

        if (last > 0) {
          min = (pageTokens[id] - last) / 60000;

          if (min >= minutes) {
            closeStreams(sharedIn, sharedOut);
          }
        }
      }
    }
    return pageTokens[id];
  }

  /**
   * stateLock is re-entrant, so calling isStale inside the lock is allowed. The low 16 bits of
   * pageId select the token slot.
   */
  private boolean isCurrentPage () {
    synchronized (stateLock) {
      int id = pageId & 0xffff;
      return !isStale(id, token);
    }
  }

  /**
   * Close errors, including a null connection, are swallowed. activeConnection is still cleared if
   * it referred to this connection.
   */
  private static void closeConnection (Connection con) {
    try {
      con.close();
    }
    catch (Exception error) {
    } finally {
      if (activeConnection == con) {
        activeConnection = null;
      }
    }
  }

  /**
   * Always closes streamConnection as well, even when called with HTTP streams. sharedIn and
   * sharedOut are left non-null, and send() relies on the null streamConnection to decide to
   * reopen.
   */
  private static void closeStreams (InputStream in, OutputStream out) {
    if (in != null) {
      try {
        in.close();
      }
      catch (IOException e) {
      }
    }
    if (out != null) {
      try {
        out.close();
      }
      catch (IOException e) {
      }
    }
    if (streamConnection != null) {
      try {
        streamConnection.close();
      }
      catch (IOException e) {
        // ignore
      }
      streamConnection = null;
    }
  }

  /**
   * Compares the first 12 bytes of the header with the ASCII text "BOLTDATALEN:".
   */
  private static boolean matchesMarker (byte[] buffer) {
    byte [] matcher = {'B','O','L','T','D','A','T','A','L','E','N',':'};
    boolean sync = true;
    try {
      for (int i = 0; i < 12; i++) {
        if (buffer[i] != matcher[i]) {
          sync = false;
          break;
        }
      }
    } catch (Exception e) {
    }
    return sync;
  }

  // returns the url protocol in the high 16 bits and the request mode in the low 16 bits
  private static int chooseMode (int flags) {
    int mode = 3;
    int protocol = 0;
    boolean preferOffline = (flags & 0x1) != 0;
    boolean preferHTTPS = Settings.protocol == 0 &&
        THJava.preferHttps;
    boolean socketMode = (flags & 0x4) != 0;
    boolean init = !fetchDone;
    boolean prefetch = (flags & 0x2) != 0;

    if (init) {
      return ((socketMode ? 2 : 0) << 16) | 8;
    }
    if (prefetch) {
      return ((socketMode ? 2 : 0) << 16) | 6;
    }
    if (socketMode && preferOffline && !preferHTTPS) {
      mode = 0;
      protocol = 1;
    }
    else if (socketMode && preferHTTPS && preferOffline) {
      mode = 3;
      protocol = 2;
    }
    else if (!preferHTTPS && preferOffline) {
      mode = 0;
      protocol = 1;
    }
    else if (socketMode && !preferOffline) {
      mode = 3;
      protocol = 2;
    }
    else if (!socketMode && preferHTTPS && preferOffline) {
      mode = 3;
      protocol = 0;
    }
    return (protocol << 16) | (mode & 0xffff);
  }

  /**
   * The low 16 bits are passed to buildUrl as the page number and the high 16 bits as the
   * protocol. An initial socket open runs on a FetchThread (handleEvent op 3) and is polled once a
   * second for up to 15 seconds, failing with IOException on error or timeout. Every other open
   * happens on the calling thread.
   */
  private Connection openConnection (int flags) throws Exception
  {
    int mode = chooseMode(flags);
    int page = mode & 0xffff;
    String url = buildUrl(Settings.serverHost, page, ((mode >> 16) & 0xffff));
    if (socketMode && (this.flags & initialRequest) != 0) {
      // open the connection on a separate thread and give up after 15 seconds
      FetchThread fetchThread = new FetchThread(THJava.canvas, (byte) 3);
      fetchThread.request = this;
      connected = false;
      connectFailed = false;
      connectUrl = url;
      int i = 0;
      fetchThread.start();
      for ( ; i < 15 && !connected; i++) {
        Thread.sleep(1000);
        if (connectFailed) {
          throw new IOException();
        }
      }
      if (i == 15 && !connected) {
        throw new IOException();
      }
    }
    else {
      connection = Connector.open(HandlerUI.deviceUrl(url), Connector.READ_WRITE, true);
    }
    return (connection);
  }

  /**
   * An interrupted open is turned into ConnectionNotFoundException("ALERT1"), which send() matches
   * to choose message 52. The streams are opened only after the connection succeeds.
   */
  private void openStreams (int flags) throws Exception
  {
    try {
      streamConnection = (StreamConnection) openConnection(flags);
    } catch (Exception e) {
      if (e instanceof InterruptedIOException) {
        throw new ConnectionNotFoundException("ALERT1");
      }
      throw e;
    }
    sharedIn = streamConnection.openDataInputStream();
    sharedOut = streamConnection.openDataOutputStream();
  }

  /**
   * Only sets status-bar messages, it never starts a load. Message 27 is shown and the app set
   * idle when the page is busy or already being fetched. Other messages are chosen by offline
   * mode, pending alerts, scroll offset and page bits 0x80 and 0x1.
   */
  public static void startPage(int page) {
    if (Flags.busy[page] ||
        (Fetch.current != null && Fetch.current.page == page)) {
      Alerts.statusBar.setMessage(Strings.get(27), 6, 1);
      THJava.setIdle(true);
      return;
    } else {
      if ((THJava.offlineMode == 1) && (Alerts.pending == null) || Timing.pendingCount() > 0) {
        Alerts.statusBar.setMessage(Strings.get(29), 27, 1);
        return;
      }
      if (Alerts.pending == null) {
        if (THJava.offsetY >= 0 && !THJava.busy && ((PageState.flags[THJava.currentPage] & 0x80) == 0)) {
          if ((PageState.flags[THJava.currentPage] & 0x1) != 0) {
            Alerts.statusBar.setMessage(Strings.get(25), 5, 1);
          } else {
            Alerts.statusBar.setMessage(Strings.get(26), 5, 1);
          }

          return;
        }
      } else {
        Alerts.statusBar.setMessage(Strings.get(20), 2, 1);
        return;
      }

      if ((PageState.flags[THJava.currentPage] & 0x80) == 0) {
        Alerts.statusBar.setMessage(Strings.get(39), 0, 1);
      }

      return;
    }
  }

  /**
   * Builds the first-contact body: host, page ids, platform strings, device data, fonts, screen
   * size and recent items, then pendingSections. The sections are rebuilt by adding tags to the
   * front, so the final order starts with <DD>, <LN> and <HL> when added, then <MA>, <FS>, <SF>
   * and <LP>. Some parts may be moved into THJava.deferredUi or deferredSections and replaced with
   * a short tag.
   */
  private byte[] buildInitBody () {
    String body = "";
    int drawAreaWidth;
    int id;

    // Sends twice the drawable width minus a 6-pixel margin. For example, a width of 176 gives
    // 340.
    drawAreaWidth = 2 * (THJava.canvas.getDrawWidth() - 6);

    if (Settings.serviceDomain != null && Settings.serviceDomain.length() > 0) {
      body += ("<SD," + Settings.serviceDomain + ">\r\n");
    }
    if (Settings.lastHost != null && Settings.lastHost.length() > 0) {
      body += ("<SP," + Settings.lastHost + ">\r\n");
    }

    int parent = (pageId >> 16) & 0xffff;
    id = pageId & 0xffff;

    if (PageState.isDetached(id) ||
       parent != id) {
      if ((PageState.flags[id] & 0x1000) == 0) {
        body += ("<TN " + id + ">\r\n");
      }
      else {
        parent = id;
      }
    }

    body += ("<TI " + parent + " " + id + ">\r\n");

    try {
      String profiles = System.getProperty("microedition.profiles");
      String configuration = System.getProperty("microedition.configuration");
      String os = Timing.platform;
      if (profiles == null)
        profiles = "";
      if (configuration == null)
        configuration = "";
      if (os == null)
        os = "j2me";

      // Each string is sent with its length in front, so empty values are still unambiguous. For
      // example, "MIDP-2.0" is sent as "8 MIDP-2.0".
      body += ("<UQ " +
          profiles.length() + " " +
          profiles + " " +
          configuration.length() + " " +
          configuration + " " +
          os.length() + " " +
          os + ">\r\n");
    } catch (Exception ex) {
      // do nothing
    }

    String cid = null;
    try {
      cid = THJava.midlet.getAppProperty("BOLT-TS");
    } catch (Exception e) {
      //ignore
    }
    if (cid != null && cid.length() > 0) {
      body += ("<TS " + cid + ">\r\n");
    }

    // certificate level of the signed midlet
    int certificate = 0;
    try {
      if (THJava.midlet.getAppProperty("MIDlet-Certificate-1-1") != null)
        certificate = 1;
      if (THJava.midlet.getAppProperty("MIDlet-Certificate-1-3") != null) {
        certificate = 2;
      }
      if (THJava.midlet.getAppProperty("MIDlet-Certificate-2-1") != null)
        certificate = 3;
    }
    catch (Exception e) {
      //ignore
    }

    body += (THJava.deviceInfo());

    String userAgentTag;
    try {
      String agent = THJava.midlet.getAppProperty("BOLT-UA");

      if (agent == null &&
         (agent = THJava.midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT")) == null) {
        agent = "";
      }
      if ((cid = THJava.midlet.getAppProperty("BOLT-WP")) == null) {
        cid = "";
      }

      userAgentTag = "<UW " +
          agent.length() + " " + agent + " " +
          cid.length() + " " + cid + ">\r\n";
    } catch (Exception e) {
      userAgentTag = "<UW 0 0>\r\n";
    }

    body += ("<MD,4>\r\n<VNS " + StreamManager.version +
        " " + certificate + ">\r\n");

    body += ("<BI " + StreamManager.version +
        " " + ("YOUR_BUILD_ID") + ">\r\n");

    String label = "";
    try {
      Item item = (Item) RecordCodec.labels.elementAt(Strings.locale);

      label = item.name;
    } catch (Exception e) {
    }

    if (!"".equals(label)) {
      body += "<CL," + label + ">\r\n";
    }

    // The user-agent length is written in hexadecimal. For example, a 26-character agent is sent
    // as "1a".
    body += ("<FF,400," + THJava.canvas.fontHeight + ">\r\n<TW,"
        + drawAreaWidth +
        ">\r\n<PT J2ME>\r\n<UA " +
        Integer.toHexString(Settings.userAgent.length()) + " " +
        Settings.userAgent + ">\r\n");

    body += ("<PN," + THJava.canvas.screenWidth + "," +
        THJava.canvas.screenHeight + ">\r\n");

    if (!Config.installed) {
      body += "<WI>\r\n";
    }

    label = "";
    if (pendingSections != null) {
      label = pendingSections;
    }

    if (label.indexOf("<FO") == -1) {
      body += "<DFC " + StreamManager.fontCount() + ">\r\n";
      int[][] metrics = Codec.fontMetrics();
      String fontTags = THJava.describeFonts(Settings.fontSize, metrics[0]);
      fontTags += THJava.describeFontDetails(metrics);
      body += fontTags;
    }

    body += ("<IQ " + Settings.imageQuality + ">\r\n<JA " +
        THJava.javaApi + ">\r\n");

    body += ("<ZE 1>\r\n");

    body += userAgentTag;

    if (THJava.wideView[pageId & 0xffff] == true) {
      body += "<VW>\r\n";
    }

    // With no saved records and not yet configured, the held sections are sent in full and
    // replaced with "<FID>". If they had no url tag, "<FIO>" is added and bit 0x1 is set on the
    // current page.
    if (!Settings.configured &&
        StreamManager.cache.records.size() == 0) {
      label = "";
      boolean hasUrl = false;
      if (pendingSections != null) {
        String sections = pendingSections;
        body += sections;

        if (sections.indexOf("<url,") >= 0) {
          label = "<FID>\r\n";
          hasUrl = true;
        }
      }

      if (hasUrl == false) {
        PageState.flags[THJava.currentPage] |= 0x1;
        label = "<FID>\r\n<FIO>\r\n";
      }

      pendingSections = label;
    }

    if (pendingSections == null) {
      pendingSections = "";
    }
    // the following tags are put in front of pendingSections
    pendingSections = "<LP 0 " + RecordCodec.lastPage +
        ">\r\n" + pendingSections;

    pendingSections = "<SF " + RecordCodec.sortOrder +
        ">\r\n" + pendingSections;

    pendingSections = "<FS " + RecordCodec.fontScale +
        ">\r\n" + pendingSections;

    pendingSections = "<MA " + Info.memory +
        ">\r\n" + pendingSections;

    // When Settings.options bit 1 is clear, everything collected so far is moved to
    // THJava.deferredUi and only "<EU>" is sent.
    if ((Settings.options & 1) != 1 &&
        pendingSections.indexOf("<EU") == -1) {
      THJava.deferredUi = pendingSections;
      pendingSections = "<EU>\r\n";
    }

    if (pendingSections.indexOf("<LN") == -1) {
      pendingSections = "<HL>\r\n" + pendingSections;
      if ((Settings.options & 4) != 4) {
        pendingSections = "<LN 1 10 " + Strings.locale +
            ">\r\n" + pendingSections;
      }
      else {
        pendingSections = "<LN 0 10 " + RecordCodec.landmarks +
            ">\r\n" + pendingSections;
      }
    }

    // Auto-page mode 0 moves the gathered sections into THJava.deferredSections, so that only the
    // <DD> tag goes out.
    if (pendingSections.indexOf("<DD") == -1) {
      String autoPages = StreamManager.autoPages();
      if (StreamManager.autoPageMode == 0) {
        THJava.deferredSections = pendingSections;

        pendingSections = "";
      }

      pendingSections = "<DD " + StreamManager.autoPageMode + " " +
          autoPages.length() + " " +
          autoPages + ">\r\n" + pendingSections;
    }

    if (THJava.sendEc) {
      body += "<EC>\r\n";
    }

    body += ("<LT " + Timing.localTime() + ">\r\n");

    Vector lrVect;
    int lrVectSize = 0;
    lrVect = ListUtil.load(Strings.get(104).toString(), 10);

    if (lrVect != null) {
      lrVectSize = lrVect.size();
    }

    if (lrVectSize > 0) {
      body += ("<LR");

      // The recent list is walked from its last entry down to the first, each one written as its
      // formatted time in parentheses followed by its title.
      while (--lrVectSize >= 0) {
        CacheRecord cacheItem = (CacheRecord) lrVect.elementAt(lrVectSize);
        body += (" (" + Timing.format(cacheItem.time, 0) + ")" +
            cacheItem.title);
      }
      body += (">\r\n");
    }

    if (pendingSections != null)
      body += (pendingSections);

    if ((Settings.state & 0x1) ==
        0x1) {
      body += "<FO>\r\n";
    }

    return Codec.encode(body);
  }

  /**
   * Runs once per request from send()'s finally or from cancel(). Under BrowserCanvas.lock it
   * waits while state bit 2 is set, then sets bit 1 and settles the page. It reports progress,
   * clears busy, stores the parsed PageState and rebuilds the canvas. finally clears bit 1 and
   * wakes one waiter. After the lock, it may send the queued "<KS 0>" or pendingCommand.
   */
  private void finish (int id, boolean fetchError, boolean initial) {

    if ((PageState.flags[id] & 0x8000) == 0 &&
        (PageState.flags[id] & 0x10) != 0) {
      Timing.stop();
    }

    StreamManager.cancelled = false;

    BrowserCanvas canvas = THJava.canvas;

    Transfer transfer = StreamManager.transfer;

    // allow only a single ui to be processed at a time
    synchronized (BrowserCanvas.lock) {
      try {
        BrowserCanvas.state |= 1;
        if ((BrowserCanvas.state & 2) == 2) {
          BrowserCanvas.lock.wait();
        }
        if (isCurrentPage()) {
          pendingSent = false;
        }

        // For a later request on the visible page, an abort or an empty reply ends here. finally
        // still releases the lock, but no queued commands are sent.
        if (!initial && id == THJava.currentPage) {
          if (aborted) {
            return;
          }
          if (fetchError) {
            canvas.setBusy(false);
            return;
          }
        }

        if (Prefetcher.current != null && canvas.hasFocus()) {
          THJava.showPrefetched(Prefetcher.current.page);
        }
        if ((PageState.flags[id] & 0x20) == 0) {
          if (startThread && primary) {
            //If still active
            if (isCurrentPage()) {
              THJava.midlet.setProgress(id, 100);
            }
          }
          if (primary) {
            //If still active
            if (active[id] == this) {
              Flags.busy[id] = false;
            }
          }
          if ((Settings.prefetchMode != 1 ||
              Prefetcher.current == null) &&
              (PageState.flags[id] & 0x2) != 0) {
            startPage(id);
          }
          // Page bit 0x10 makes the parsed pageState be stored, but only when no retry, timing job
          // or save is pending. Pages whose type is not 1 are stored through select, store and
          // link; type 1 pages go straight into PageState.pages.
          if ((PageState.flags[id] & 0x10) != 0) {
            try {
              if (retryState < 0 && Timing.pendingCount() == 0
                  && !StreamManager.isSaving() && pageState != null) {
                if (pageState.content != null &&
                    (PageState.flags[id] & 0x4) != 0) {
                  PageState.flags[id] &= ~0x4;
                }
                if ((PageState.types[id] & 0xffff) != 1) {
                  int lru = PageState.links[id] & 0xffff;
                  PageState.select(id,
                      (PageState.links[id] >> 16) &
                      0xffff);
                  PageState.store(id,
                      lru,
                      pageState);
                  PageState.link(id, -1);
                }
                else {
                  PageState.pages[id] = pageState;
                }
                System.gc();
              }
            }
            catch (OutOfMemoryError e) {
              THJava.releaseMemory(THJava.imageCache, null);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          if (((PageState.flags[id] & 0x10) != 0 ||
              BrowserCanvas.reloadPending) &&
              !canvas.restoring &&
              (PageState.flags[id] & 0x8000) == 0 &&
              (PageState.flags[id] & 0x2) != 0) {
            BrowserCanvas.reloadPending = true;
            if ((PageState.flags[id] & 0x10) != 0) {
              THJava.canvas.rebuild();
            }

            if (canvas.pendingEvents != 0) {
              canvas.setLocked(true);
              canvas.setDirty(false);
              canvas.setLocked(false);
            }
          }
          if ((PageState.flags[id] & 0x2) != 0 &&
              (PageState.flags[id] & 0x8000) != 0) {
            // -32769 equals ~0x8000, clearing only that bit. The list is then rebuilt after
            // waiting at most 10 × 200 ms for the canvas to finish restoring.
            PageState.flags[id] &= -32769;
            if ((ListUtil.active != null) &&
                (ListUtil.active.state == 1)) {
              int events = 0;

              // Try to wait until the canvas has finished restoring state.
              while ((canvas.restoring == true) && (events < 10)) {
                events++;
                Timing.sleep(200);
              }

              canvas.setLocked(true);

              BrowserCanvas.rebuilding = true;

              try {
                ListUtil.refresh = true;
                ListUtil.rebuild();
                THJava.canvas.rebuild();
              }
              catch (Exception e) {
                e.printStackTrace();
              }
              finally {
                BrowserCanvas.rebuilding = false;
                canvas.setLocked(false);
              }
            }
          }
          PageState.flags[id] &= -17;

          canvas.setBusy(false);

          // The canvas is repainted when this request owns the slot, when a non-primary request
          // owns it, or when this was the initial request.
          if (active[id] == this) {
            canvas.repaint();
          }
          else if (active[id] != null && !active[id].primary) {
            canvas.repaint();
          }
          else if (initial) {
            canvas.repaint();
          }

          THJava.releaseMemory(THJava.imageCache, null);

          if (StreamManager.transfer != null) {
            transfer.finishLoad();
          }

          THJava.releaseMemory(THJava.imageCache, null);
        }
        else {
          if (active[id] == null || active[id] == this) {
            canvas.setBusy(false);
          }
        }
      }
      catch (OutOfMemoryError e) {
        THJava.releaseMemory(THJava.imageCache, null);
        return;
      }
      catch (Exception e) {
      }
      finally {
        try {
          BrowserCanvas.state &= ~(0x1);
          BrowserCanvas.lock.notify();
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
          THJava.releaseMemory(THJava.imageCache, null);
        }
      }
    } //synchronized

    // Settings.state bit 8 sends "<KS 0>" and returns before any queued pendingCommand is handled.
    if ((Settings.state & 8) == 8) {
      THJava.midlet.syncMode = 2;
      THJava.sendCommand(id, "<KS 0>\r\n", 0);
      Settings.state &= ~0x8;
      return;
    }

    if (active[id] == this) {
      if (((Settings.state & 0x2) == 0x2) ||
          ((Settings.state & 0x4) == 0x4)) {
        // Bit 4 sends pendingCommand as a command, with option 0x10 when it holds "<KS", and
        // clears bit 4. Bit 2 alone sends it as a request. Both cases clear pendingCommand and bit
        // 2.
        if (pendingCommand != null) {
          pendingSent = true;
          if (((Settings.state & 0x4) == 0x4)) {
            String request = pendingCommand;
            if (request.indexOf("<KS") >= 0) {
              THJava.sendCommand(id, request, 0x10);
            }
            else {
              THJava.sendCommand(id, request, 0);
            }
            Settings.state &= -5;
          }
          else {
            THJava.sendRequest(id, pendingCommand);
          }

          pendingCommand = null;
        }
        Settings.state &= ~0x2;
      }
    }
  }

  /**
   * Writes the non-type-2 cache records as byte 9, a two-byte count, then each record as a
   * two-byte big-endian length followed by its data. A null stream only counts: written grows only
   * when out is non-null, so the final write is skipped. The return value adds 3 for the header
   * and 2 plus the data length for each record.
   */
  public static int writeRecords(OutputStream out) {
    try {
      int len = 0;
      int written = 0;
      byte [] buffer = new byte[1024];

      // determine the number of records that are not of type 2
      int count = 0;

      for (int i = 0; i < StreamManager.cache.records.size(); i++) {
        CacheRecord record = ((CacheRecord) StreamManager.cache.records.elementAt(i));
        if (record.type != 2) {
          count++;
        }
      }

      // a null stream only measures the size
      if (out != null) {
        out.write(9);
        writeLength(count, out);
      }

      len += 3;

      for (int i = 0; i < StreamManager.cache.records.size(); i++) {
        CacheRecord record = ((CacheRecord) StreamManager.cache.records.elementAt(i));
        if (record.type != 2) {
          byte[] data = RecordCodec.encode(record);

          len += 2 + data.length;

          if (out != null) {
            // Records of 1023 bytes or more, which with their two length bytes do not fit the
            // buffer, first flush the batch buffer, then go out in 1024-byte pieces. Smaller
            // records are batched. For example, records of 300 and 800 bytes batch 302 bytes; then
            // 302 + 802 exceeds 1024, so the 302 bytes are written first.
            if (data.length + 2 > 1024) {
              if (written > 0) {
                out.write(buffer, 0, written);
                written = 0;
              }
              writeLength(data.length, out);
              int sent = 0;

              while (sent < data.length) {
                int piece = Math.min(1024, data.length - sent);
                System.arraycopy(data, sent, buffer, 0, piece);
                out.write(buffer, 0, piece);
                sent += piece;
              }
              written = 0;
            }
            else {
              // append this data to the buffer
              if ((written + 2 + data.length) > 1024) {
                out.write(buffer, 0, written);
                written = 0;
              }
              buffer[written] = (byte) (data.length >> 8);
              buffer[written + 1] = (byte) (data.length);
              System.arraycopy(data, 0, buffer, written + 2, data.length);
              written += 2 + data.length;
            }
          }
        }
      }

      if (written > 0) {
        out.write(buffer, 0, written);
      }

      return len;
    }
    catch (Throwable e) {
      // Any Throwable, checked or not, is rethrown unchanged as if it were unchecked.
      throw PageRequest.<RuntimeException>sneakyThrow(e);
    }
  }

  /**
   * Big-endian, with only the low 16 bits written. For example, 300 becomes 1 and 44.
   */
  private static void writeLength(int len, OutputStream out) throws IOException {
    out.write((len >> 8) & 0xff);
    out.write(len);
  }

  /**
   * While decoding, Settings.recordVersion is switched to the version byte read from the stream
   * and put back afterwards. Each record has a two-byte length. Non-type-1 records are added when
   * no record with the same key and viewKey exists. Type 1 records need a non-empty viewKey, and
   * their viewKey is added to cache.keys. The cache is saved whenever the count is nonzero, even
   * if nothing was added.
   */
  public static boolean readRecords(ChunkReader rdr) throws IOException {
    boolean persist = false;

    int version = Settings.recordVersion;
    Settings.recordVersion = rdr.readByte();
    int itemCount = ((rdr.readByte() & 0xff) << 8) | rdr.readByte() & 0xff;
    for (int i = 0; i < itemCount; i++) {
      int len = ((rdr.readByte() & 0xff) << 8) | rdr.readByte() & 0xff;
      byte[] data = new byte[len];
      rdr.readFully(data);
      CacheRecord record = RecordCodec.decode(data, true);

      if (record != null && record.title != null && record.key != null) {
        if (1 != record.type) {
          if (ListUtil.find(StreamManager.cache.records, record.key, record.viewKey) == null) {
            StreamManager.cache.records.addElement(record);
          }
        }
        else if (!record.viewKey.equals("") && !StreamManager.cache.keys.contains(record.viewKey)) {
          StreamManager.cache.records.addElement(record);
          StreamManager.cache.keys.addElement(record.viewKey);
        }
      }
    }

    if (itemCount > 0) {
      RecordCodec.dirty = true;

      StreamManager.cache.save();
      persist = true;
    }

    Settings.recordVersion = version;
    return persist;
  }

  public final int getPageId () {
    return pageId & 0xffff;
  }

  /**
   * Same test as isCurrentPage, but without taking stateLock.
   */
  public final boolean isCurrent () {
    if (pageTokens[pageId & 0xffff] == token) {
      return true;
    }
    return false;
  }

  /**
   * Reports update code 6 for the page and runs finish() as a later request with no error. Because
   * aborted is not set here, the full settle path runs.
   */
  public final void cancel ()
  {
    THJava.midlet.updatePage(pageId & 0xffff, 6);
    finish(pageId & 0xffff, false, false);
  }

  /**
   * Work run on a FetchThread. op 3 opens connectUrl and sets connected or connectFailed for
   * openConnection's polling loop. op 6 is the sync watchdog: it checks every 200 ms, 50 times,
   * and closes the shared socket if syncRead is still unset. It stops early on staleness or
   * cancellation.
   */
  public final void handleEvent (int op) {
    if (op == 3) {
      // open the connection for openConnection()
      try {
        connection = Connector.open(HandlerUI.deviceUrl(connectUrl));
        connected = true;
        return;
      } catch (Exception e) {
        connectFailed = true;
        return;
      }
    }
    if (op == 6) {
      // close the shared socket if the sync header does not arrive within 10 seconds
      int id = (pageId & 0xffff);
      for (int i = 0; i < 50; i++) {
        Timing.sleep(200);
        if (token != pageTokens[id]) {
          return;
        }
        if (StreamManager.cancelled && (PageState.flags[id] & (0x2)) != 0) {
          return;
        }
        if ((flags & syncRead) != 0) {
          return;
        }
      }
      if ((flags & syncRead) == 0) {
        closeStreams(sharedIn, sharedOut);
      }
    }
  }

  /**
   * Generic type erasure lets a checked Throwable escape without a throws clause. The
   * RuntimeException return type lets callers write "throw sneakyThrow(e)", although the method
   * itself always throws.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
