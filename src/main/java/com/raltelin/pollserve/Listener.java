package com.raltelin.pollserve;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 *  Simple listener to accept a Socket connection and pass it
 *  to the ConnectionHandler for administration.
 *
 *
 */
public class Listener implements Runnable {

  /** How long we pause between accept() loops */
  protected static final int SLEEP_MILLIS = 250;

  /** The port we listen to */
  protected int iPort;

  /** Backlog number of connects */
  protected int BACKLOG = 25;

  /** Our server socket */
  protected ServerSocket server;

  /** The thread */
  Thread tListener;

  /** Checks */
  protected volatile boolean bListening;

  /*****
   *  Add the ConnectionHandler that will  manage all of our incoming
   *  connections (created from accept())
   *****/
  protected ConnectionHandler handler;


  /**
   *  Constructor
   */
  public Listener(ConnectionHandler handler, int iPort) {
    this.handler = handler;
    this.iPort = iPort;
    start();
  }


  /**
   * Set up our lovely little thread
   */
  public boolean isListening() {
    return (bListening && tListener != null);
  }

  /**
   * Only the first call starts a thread. Later calls do nothing while tListener is set.
   */
  public void start() {
    if (tListener == null) {
      tListener = new Thread(this);
      tListener.start();
    }
  }

  /**
   * accept() blocks, so the loop sees the cleared flag only after the next connection arrives.
   */
  public void stop() {
    if (tListener != null) {
      bListening = false;
    }

    /** remove our referemce to the thread, so it can be GC'd */
    tListener = null;
  }


  /**
   * When started, this method does it's thang
   */
  public void run() {

    /** Bind us to a local port */
    try {
      // Up to BACKLOG (25) pending connects can wait before accept() takes them.
      server = new ServerSocket(iPort, BACKLOG);
    }
    catch (IOException io) {
      System.err.println("Unable to start server socket: " + io.getMessage());
      // On bind failure the thread ends with bListening still false, so isListening() reports
      // false.
      return;
    }

    Socket sock = null;
    // The index grows on every pass, including failed ones, so ids are unique but may skip
    // numbers.
    int iConnectionIndex = 0;

    /** Do it now, folks! */
    bListening = true;
    while (bListening) {
      try {
        /** blocking method call */
        sock = server.accept();

        /** And now, create a ConnectionInfo object and turn this connection lose! */
        new ConnectionInfo(handler, sock, iConnectionIndex);
        sock = null;
      }
      catch (IOException ioe1) {
        System.err.println("Couldn't establish connection info on socket connection from " + ((sock != null)?sock.getInetAddress().toString():"unknown address") + ": " + ioe1.getMessage());
        sock = null;
      }
      finally {
        sock = null;
      }

      /** Now, increment and sleep, then go at it again */
      iConnectionIndex++;
      // The pause caps accepts at about four per second.
      try { Thread.sleep(SLEEP_MILLIS); } catch (InterruptedException ie) {}
    }


    /** If we got out of that while loop, it's time to get down wid' da shutdown clause */
    try {
      server.close();
    }
    catch (IOException io) {
      System.err.println("Problem closing the server socket: " + io.getMessage());
    }
    finally {
      server = null;
    }
  }

}
