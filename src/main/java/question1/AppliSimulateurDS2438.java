/*
 * Simulates a DS2438 sensor as a minimal HTTP server on port 8999. The constructor starts a
 * maximum-priority thread that runs run(), which accepts one connection at a time, reads only the
 * request line and answers through send(). The answer is a fixed prefix followed by the "value"
 * query parameter, or a random number from 0 up to 100 when no value is given. Non-GET requests,
 * or paths not starting with the prefix, get an HTML message that echoes the request line.
 */
package question1;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

public class AppliSimulateurDS2438 implements Runnable
{
   /**
    * Accept timeout in milliseconds, so the loop wakes regularly to check whether the thread was
    * interrupted.
    */
   public static final int   TIME_OUT = 500;
 
   private Thread            local;
   private String            urlPrefix = "ds2438";
   private int               port      = 8999;

   private static final String RESPONSE = "# ibutton: DS2438; Adapter: DS9097U; Port: COM2;<br>1C0000000D536B26=";
 
   public static void main(String argv[]) {
      new AppliSimulateurDS2438();
   }
 
   public AppliSimulateurDS2438() {
      local = new Thread(this); 
      local.setPriority(Thread.MAX_PRIORITY); 
      local.start();
   }
 
   public void run() {
      try {
         // Only the thread created by the constructor serves, so a direct call to run() from
         // another thread does nothing.
         if (local == Thread.currentThread()) {
            ServerSocket listen = new ServerSocket(port);
            listen.setSoTimeout(TIME_OUT);
            while (!local.isInterrupted()) {
               Socket socket = null; 
               BufferedReader in = null;
               DataOutputStream out = null; 
 
               try {
                  socket = listen.accept();
                  in = new BufferedReader(new InputStreamReader( socket.getInputStream()));
                  out = new DataOutputStream(socket.getOutputStream());
 
                  String request = in.readLine();
                  // If the client closes without sending a line, readLine returns null and the
                  // tokenizer throws, which lands in the generic catch below.
                  StringTokenizer st = new StringTokenizer(request);
                  String token = st.nextToken();
 
                  if (token.equals("GET")) {
   
                     String paramUrl = st.nextToken();
                     // valeur aleatoire par defaut si aucun parametre "value" n'est fourni
                     String value = Float.toString((float)Math.random() * 100);
 
                     // For example "/ds2438?value=21.5" splits into "ds2438", "value" and "21.5",
                     // and the first token must equal urlPrefix.
                     st = new StringTokenizer(paramUrl, "/&?= ");
                     token = st.nextToken();

                     if (token.equals(urlPrefix)) {
                        while(st.hasMoreTokens()) {
                           // When "value" appears more than once, the last one wins.
                           token = st.nextToken( " &?=" );
                           if (token.equals("value"))
                              value = st.nextToken(" &?=");
                        }

                        Calendar c = Calendar.getInstance();
                        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE);
                        DateFormat dt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.FRANCE);
                        String date = df.format(c.getTime()) + "-" + dt.format(c.getTime());
                        String from = socket.getInetAddress().getHostAddress();

						System.out.println(from + " | " + date + " | " + RESPONSE + value + "\n");
						
                        send(out, RESPONSE + value );
                     }
                     else
                        send(out, request + " <b>commande ignorée</b><br>préfixe attendu : <b>" + urlPrefix + "</b> ");
                  }
                  else
                     send(out, request + " <b>seule la méthode GET est autorisée ! </b> ");
               } catch (SocketTimeoutException e) {
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  // Runs after every attempt, including accept timeouts, where all three
                  // references are still null.
                  if (in != null) in.close();
                  if (out != null) out.close();
                  if (socket != null) socket.close();
               }
            }

            if (listen != null) listen.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
 
   /**
    * Content-Length is the byte count of the body in the platform default charset, the same
    * encoding used to write it. Write errors are printed here and are not passed on to the caller.
    */
   public void send(DataOutputStream os, String message)
      throws Exception
   {
      try {
         byte[] body = message.getBytes();
         os.write("HTTP/1.0 200 OK\r\n".getBytes());
         os.write(("Content-Length: " + body.length + "\r\n").getBytes());
         os.write("Content-Type: text/html\r\n\r\n".getBytes());
         os.write(body);
         os.flush();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
