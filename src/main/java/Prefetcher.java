/*
 * A page loaded ahead of being shown. current is the prefetched page waiting to be shown, and
 * pendingUrl the url queued for prefetching.
 */
final class Prefetcher {

  static Prefetcher current = null;
  static String pendingUrl = "";

  int page;
}
