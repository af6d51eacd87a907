/*
 * Install state. While installed is false, first contact asks the gateway for its welcome page
 * with <WI>.
 */
final class Config {

  static boolean installed = false;
}
