/*
 * Loading progress per page, in percent, and the status code last reported for it.
 */
final class Progress {

  int[] progress = new int[THJava.pageCount];
  int[] statusCodes = new int[THJava.pageCount];
  // the page the latest request was sent for
  byte currentPage;
}
