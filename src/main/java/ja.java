/*
 * Opens connections through the device's Connector.
 */
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

final class ja {

  static Connection open(String url) throws IOException {
    return Connector.open(url);
  }

  static Connection open(String url, int mode, boolean timeouts) throws IOException {
    return Connector.open(url, mode, timeouts);
  }
}
