package com.raltelin.pollserve;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/**
 *  ConnectionInfo's error count, closed clients, and stopping the server's parts.
 */
public class ConnectionTest {

  @Test
  public void sixthErrorInARowShutsConnectionDown() throws Exception {
    ConnectionHandler ch = new ConnectionHandler(new InputQueue(), new Queue());
    /** stop the read loop, which would reset the error count */
    ch.stopHandler();
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    Socket sock = server.accept();
    ConnectionInfo con = new ConnectionInfo(ch, sock, 7);
    assertSame(con, ch.hmConnectionInfo.get("7"));

    for (int i = 0; i < 5; i++) con.addError();
    con.resetError();
    for (int i = 0; i < 5; i++) con.addError();
    assertFalse(sock.isClosed());
    con.addError();
    assertTrue(sock.isClosed());
    assertNull(ch.hmConnectionInfo.get("7"));

    client.close();
    server.close();
  }

  @Test
  public void closedClientsAreShutDownAfterTheirReplies() throws Exception {
    Queue qOutput = new Queue();
    ConnectionHandler ch = new ConnectionHandler(new InputQueue(), qOutput);
    ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
    Socket a = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    Socket sockA = server.accept();
    new ConnectionInfo(ch, sockA, 1);
    Socket b = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    Socket sockB = server.accept();
    new ConnectionInfo(ch, sockB, 2);

    /** a stops sending only: a reply a second later still reaches it, then it is closed */
    a.shutdownOutput();
    Thread.sleep(1000);
    /** a reply for a connection that is gone is dropped, and the next one goes out */
    qOutput.enqueue(new Message("9", "gone"));
    qOutput.enqueue(new Message("1", "reply"));
    assertEquals("reply", ServerTest.read(a, 5));
    assertEquals(-1, a.getInputStream().read());
    assertTrue(sockA.isClosed());

    /** b resets its connection: six failed reads in a row shut it down */
    b.setSoLinger(true, 0);
    b.close();
    assertTrue(Poll.until(() -> sockB.isClosed() && ch.hmConnectionInfo.isEmpty()));
    ch.stopHandler();
    server.close();
  }

  @Test
  public void stopEndsListenerHandlerAndPool() throws Exception {
    ConnectionHandler ch = new ConnectionHandler(new InputQueue(), new Queue());
    Listener listener = new Listener(ch, 0);
    MessageHandler mh = new MessageHandler(new Queue(), new Queue());
    ThreadPool tp = mh.tpProcessor;
    assertTrue(Poll.until(() -> listener.isListening() && ch.isHandling() && tp.vThreads.size() == 3));

    Thread tListener = listener.tListener;
    int iPort = listener.server.getLocalPort();
    listener.stop();
    /** accept() blocks, so one more connection lets the loop see the flag */
    new Socket(InetAddress.getLoopbackAddress(), iPort).close();
    tListener.join(10000);
    assertFalse(tListener.isAlive());

    ch.stopHandler();
    ch.tHandler.join(10000);
    assertFalse(ch.tHandler.isAlive());

    mh.shutdown();
    assertTrue(Poll.until(() -> mh.tpProcessor == null && tp.vThreads.isEmpty()));
  }

}
