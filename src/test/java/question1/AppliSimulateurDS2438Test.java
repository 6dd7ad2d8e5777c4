package question1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppliSimulateurDS2438Test
{
   private static final String LINE = "# ibutton: DS2438; Adapter: DS9097U; Port: COM2;<br>1C0000000D536B26=";

   @BeforeClass
   public static void start() throws Exception {
      new AppliSimulateurDS2438();
      // Waits half a second so the simulator can be listening before the first test connects.
      Thread.sleep(500);
   }

   private static String[] ask(String requestLine) throws Exception {
      try (Socket socket = new Socket("127.0.0.1", 8999)) {
         OutputStream out = socket.getOutputStream();
         // The trailing blank line ends the request headers.
         out.write((requestLine + "\r\n\r\n").getBytes());
         out.flush();
         InputStream in = socket.getInputStream();
         // readAllBytes returns only once the server closes the connection.
         String answer = new String(in.readAllBytes());
         int split = answer.indexOf("\r\n\r\n");
         // Element 0 is the status line and element 1 the body after the first blank line, so
         // "HTTP/1.0 200 OK\r\n\r\nabc" gives "abc".
         return new String[] { answer.substring(0, answer.indexOf("\r\n")), answer.substring(split + 4) };
      }
   }

   @Test
   public void givenValueIsAnsweredAndLogged() throws Exception {
      PrintStream stdout = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // Captures standard output to check the served request's log line; finally restores it even
      // if ask throws.
      System.setOut(new PrintStream(log, true));
      String[] answer;
      try {
         answer = ask("GET /ds2438?unit=C&value=21.5 HTTP/1.0");
      } finally {
         System.setOut(stdout);
      }
      assertEquals("HTTP/1.0 200 OK", answer[0]);
      assertEquals(LINE + "21.5", answer[1]);
      // Log format is client address, a token containing a hyphen, then the body, separated by " |
      // ".
      assertTrue(log.toString(), log.toString().matches("(?s)127\\.0\\.0\\.1 \\| \\S+-\\S+ \\| " + java.util.regex.Pattern.quote(LINE + "21.5") + "\\s*"));
   }

   @Test
   public void missingValueIsRandomBelowHundred() throws Exception {
      String[] answer = ask("GET /ds2438 HTTP/1.0");
      assertEquals("HTTP/1.0 200 OK", answer[0]);
      assertTrue(answer[1], answer[1].startsWith(LINE));
      float value = Float.parseFloat(answer[1].substring(LINE.length()));
      assertTrue(value >= 0 && value < 100);
   }

   @Test
   public void otherPrefixAndOtherMethodAreRefused() throws Exception {
      String[] prefix = ask("GET /capteur HTTP/1.0");
      assertEquals("HTTP/1.0 200 OK", prefix[0]);
      assertTrue(prefix[1], prefix[1].startsWith("GET /capteur HTTP/1.0 <b>commande ignor"));
      assertTrue(prefix[1], prefix[1].contains("<b>ds2438</b>"));

      String[] method = ask("POST /ds2438?value=1 HTTP/1.0");
      assertEquals("HTTP/1.0 200 OK", method[0]);
      assertTrue(method[1], method[1].startsWith("POST /ds2438?value=1 HTTP/1.0 <b>seule la m"));
      assertTrue(method[1], method[1].contains("GET est autoris"));
      // A refused request must not return the sensor line.
      assertTrue(method[1], !method[1].contains("1C0000000D536B26"));
   }
}
