/*
 * Adapts gateway urls and HTTP requests to the device.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;

final class HandlerUI {

  /**
   * The url as the device's Connector takes it. A plain MIDP device needs no suffix, so the url
   * is kept as it is.
   */
  static String deviceUrl(String url) {
    return url;
  }

  /**
   * Adds the device's language to an HTTP request, when the device names one.
   */
  static void prepare(HttpConnection con) throws IOException {
    String locale = System.getProperty("microedition.locale");
    if (locale != null) {
      con.setRequestProperty("Accept-Language", locale);
    }
  }
}
