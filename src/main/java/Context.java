/*
 * What the user has selected on the page; finishRequest clears it.
 */
final class Context {

  static Object selection = null;
}
