/*
 * Starts the echo server once for the class, capturing standard error to check its start-up
 * self-check and error reports, and talks to it over loopback sockets.
 */
package com.raltelin.pollserve;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  The server as InputQueueTester starts it on port 8887.
 */
public class ServerTest {

  static PrintStream psErr = System.err;
  static ByteArrayOutputStream baErr = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() {
    // Redirected before the start so the self-check lands in baErr; autoflush makes each line
    // readable at once.
    System.setErr(new PrintStream(baErr, true));
    InputQueueTester.main(new String[0]);
  }

  @AfterClass
  public static void restore() {
    System.setErr(psErr);
  }

  /**
   * The server may not be listening yet when main returns, so refused attempts are retried every
   * 50 ms for up to 10 seconds.
   */
  static Socket connect() throws Exception {
    long lDeadline = System.currentTimeMillis() + 10000;
    while (true) {
      try {
        return new Socket(InetAddress.getLoopbackAddress(), 8887);
      }
      catch (IOException io) {
        if (System.currentTimeMillis() > lDeadline) throw io;
        Thread.sleep(50);
      }
    }
  }

  /**
   * Reads until iLength bytes arrive or the stream ends, returning fewer bytes on end; the
   * 10-second timeout stops a hang.
   */
  static String read(Socket sock, int iLength) throws IOException {
    sock.setSoTimeout(10000);
    InputStream is = sock.getInputStream();
    byte[] bytes = new byte[iLength];
    int iRead = 0;
    while (iRead < iLength) {
      int i = is.read(bytes, iRead, iLength - iRead);
      if (i < 0) break;
      iRead += i;
    }
    return new String(bytes, 0, iRead);
  }

  @Test
  public void startPrintsSelfCheckAndListens() throws Exception {
    String sErr = baErr.toString();
    assertTrue(sErr.contains("OK Queueing worked"));
    assertTrue(sErr.contains("OK Queue threw exception when empty."));
    assertTrue(sErr.contains("OK Peeking working"));
    assertTrue(sErr.contains("Queue size should be 4: 4"));
    assertTrue(sErr.contains("0: '<!start!>this is my fifth test message<#end#>'"));
    connect().close();
  }

  @Test
  public void echoesFramesToTheirOwnClient() throws Exception {
    Socket a = connect();
    Socket b = connect();
    // Junk before the first header is dropped; both 18-byte frames come back, in either order,
    // hence 36.
    a.getOutputStream().write("junk<!start!>a1<#end#><!start!>a2<#end#>".getBytes());
    // b's frame is split across two writes 300 ms apart and still comes back whole.
    b.getOutputStream().write("<!start!>b".getBytes());
    Thread.sleep(300);
    b.getOutputStream().write("1<#end#>".getBytes());

    String sA = read(a, 36);
    assertTrue(sA, sA.equals("<!start!>a1<#end#><!start!>a2<#end#>") || sA.equals("<!start!>a2<#end#><!start!>a1<#end#>"));
    assertEquals("<!start!>b1<#end#>", read(b, 18));
    a.close();
    b.close();
  }

  @Test
  public void oversizedPartialIsDroppedAndConnectionGoesOn() throws Exception {
    Socket c = connect();
    OutputStream os = c.getOutputStream();
    // 70000 bytes after a header are more than one message may hold, which the server reports on
    // standard error.
    byte[] bytes = new byte[70000];
    Arrays.fill(bytes, (byte)'x');
    os.write(Message.HEADER.getBytes());
    os.write(bytes);
    assertTrue(Poll.until(() -> baErr.toString().matches("(?s).*Incoming message was too large from connection \\d+\\..*")));

    // The trailer with no open header is dropped; the next frame echoes as 21 bytes (9 + 5 + 7).
    os.write("<#end#><!start!>after<#end#>".getBytes());
    assertEquals("<!start!>after<#end#>", read(c, 21));
    c.close();
  }

}
