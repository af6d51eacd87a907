/*
 * Checks the program's first contact over the socket: the header fields of its request, the tags
 * in its body, and that echo's reply sets the user id and time and shows the page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstContactTest {

  @Test
  public void firstContactOverTheSocketShowsTheGatewaysPage() throws Exception {
    App.start();
    String[] h = App.first.header;
    assertEquals("03", h[0]);
    assertEquals("08", h[1]);
    // "00000" stands for no user id yet. echo answers it with U 12345 and K TIME, which the last
    // asserts check.
    assertEquals("00000", h[2]);
    assertEquals(15, h[3].length());
    String body = App.first.text;
    assertTrue(body, body.contains("<UQ 8 MIDP-2.0 8 CLDC-1.0 "));
    assertTrue(body, body.contains("<PN,176,176>\r\n"));
    assertTrue(body, body.matches("(?s).*<DD 1 [^>]*>\r\n<LN 1 10 0>\r\n<HL>\r\n<MA \\d+>\r\n"
        + "<FS 100>\r\n<SF 0>\r\n<LP 0 0>\r\n.*"));
    assertTrue(PageRequest.fetchDone);
    assertEquals("12345", THJava.midlet.userId);
    assertEquals(App.TIME, THJava.midlet.getBoltTime());
    assertTrue(App.lines(), App.lines().contains("<PN,176,176>"));
  }
}
