/*
 * Device facts sent to the gateway on first contact.
 */
final class Info {

  // total heap in bytes, sent as <MA>
  static long memory = Runtime.getRuntime().totalMemory();
}
