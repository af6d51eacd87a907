/*
 * The page transfer of the current page: its url, and the end of its load.
 */
final class Transfer {

  String currentUrl() {
    return StreamManager.urls[THJava.currentPage];
  }

  /**
   * Ends the loading state and shows the page's status again.
   */
  void finishLoad() {
    THJava.hideLoading();
    THJava.refreshStatus();
  }
}
