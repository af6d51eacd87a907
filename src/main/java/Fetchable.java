/*
 * Work that a FetchThread runs for a request.
 */
interface Fetchable {

  int getPageId();

  boolean isCurrent();

  void cancel();

  void handleEvent(int op);
}
