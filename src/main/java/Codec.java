/*
 * Text encoding and font measures for the requests.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

final class Codec {

  private static final int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

  static byte[] encode(String text) {
    try {
      return text.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      return text.getBytes();
    }
  }

  /**
   * One row per font size, small to large: height, baseline and the width of "W".
   */
  static int[][] fontMetrics() {
    int[][] metrics = new int[sizes.length][];
    for (int i = 0; i < sizes.length; i++) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[i]);
      metrics[i] = new int[] {font.getHeight(), font.getBaselinePosition(), font.charWidth('W')};
    }
    return metrics;
  }
}
