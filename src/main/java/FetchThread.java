/*
 * Runs one piece of a request's work on its own thread. Ops 3 (open the connection) and 6 (the
 * sync watchdog) are handed to the request. Op 2 waits for the reply: every 200 ms it moves the
 * page's progress on towards 90 and repaints, until it is cancelled or the request turns stale.
 */
final class FetchThread extends Thread {

  Fetchable request;
  volatile boolean cancelled = false;

  private final BrowserCanvas canvas;
  private final byte op;

  FetchThread(BrowserCanvas canvas, byte op) {
    this.canvas = canvas;
    this.op = op;
  }

  public void run() {
    if (op != 2) {
      request.handleEvent(op);
      return;
    }
    Timing.add(this);
    try {
      int id = request.getPageId();
      while (!cancelled && request.isCurrent()) {
        Timing.sleep(200);
        if (THJava.midlet.progressState.progress[id] < 90) {
          THJava.midlet.setProgress(id, 2);
        }
        canvas.repaint();
      }
    }
    finally {
      Timing.remove(this);
    }
  }
}
