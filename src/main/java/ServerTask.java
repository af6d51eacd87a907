/*
 * A task the canvas runs against the server while polling. finishRequest stops one that has not
 * finished.
 */
class ServerTask {

  boolean done = false;

  void stop() {
    done = true;
    if (BrowserCanvas.activeTask == this) {
      BrowserCanvas.activeTask = null;
    }
  }
}
