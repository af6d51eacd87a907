/*
 * One record of the record cache: a bookmark or recent page the gateway sent in a record list.
 */
final class CacheRecord {

  int type;
  long time;
  String title;
  String key;
  String viewKey;
}
