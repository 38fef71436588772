package com.raltelin.pollserve;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  Class which reads from incoming message streams, and dops messages onto
 *  queue.
 *
 *
 */
public class ConnectionHandler implements Runnable {

  /** Sleep between loop runs */
  protected static final int SLEEP_MILLIS = 100;

  /** How long a client that has closed keeps its connection for replies still on their way */
  protected static final int LINGER_MILLIS = 2000;

  /** Thread running */
  protected Thread tHandler;

  /** Booleans */
  protected volatile boolean bHandling;

  /** Hashtable of all the connections we're handling */
  protected HashMap hmConnectionInfo;

  /** Reference to the global input queue */
  protected InputQueue qInput;

  /** REference to the global output queue */
  protected Queue qOutput;



  /**
   *  Constructor
   */
  public ConnectionHandler(InputQueue qInput, Queue qOutput) {
    this.qInput = qInput;
    this.qOutput = qOutput;
    hmConnectionInfo = new HashMap();

    /** Start us up! */
    tHandler = new Thread(this);
    // The thread starts inside the constructor, and bHandling is only set once run() begins, so
    // isHandling() can briefly read false right after construction.
    tHandler.start();
  }


  /**
   *  Pretty much all we can do is add an existing ConnectionInfo object into
   *  the list, and that one will then handle all of the I/O for us.
   */
  public void registerConnectionInfo(ConnectionInfo con) {
    synchronized (hmConnectionInfo) {
      hmConnectionInfo.put(con.getConnectionId(), con);
    }
  }


  /**
   *  Remove a connection from our list of active connections (synchronized).
   */
  public void unregisterConnectionInfo(ConnectionInfo con) {
    // The read pass holds this same lock while it iterates, so a removal waits until that pass has
    // finished.
    synchronized (hmConnectionInfo) {
      hmConnectionInfo.remove(con.getConnectionId());
    }

    // Buffered replies are flushed before the streams close. A failed flush is ignored so that
    // terminate() still runs.
    try { con.bos.flush(); } catch (IOException io) {}
    /** The ConnectionInfo will take care of closing all of the I/O streams */
    con.terminate();
  }


  /**
   *  a check function
   */
  public boolean isHandling() {
    return (bHandling && tHandler != null);
  }

  /**
   *  Stop the handler from running.
   */
  public void stopHandler() {
    // The loop sees this flag only at its next check, after the current pass and its sleep, so
    // stopping can lag by up to one SLEEP_MILLIS.
    bHandling = false;
  }


  /**
   *  This is where it all happens, y'all!
   */
  public void run() {
    BufferedInputStream bis;
    BufferedOutputStream bos;
    int iSize = 0;
    boolean bGoodRead = false;
    Message msg;
    byte[] bytes, baOutgoing;
    ConnectionInfo con;

    bHandling = true;

    while (bHandling) {

      /** Loop through all of our current connections */
      synchronized (hmConnectionInfo) {
        // Each pass reads only bytes that are already available, so one quiet connection never
        // holds up the others. It runs over a copy, as a connection may shut down during the pass.
        for (Iterator iter = new ArrayList(hmConnectionInfo.values()).iterator(); iter.hasNext(); ) {
          con = (ConnectionInfo)iter.next();
          bis = con.getInputStream();

          try {
            // A zero from available() skips this connection for this pass. An IOException is
            // counted as an error below.
            iSize = bis.available();
            // Nothing waiting may also mean the client has closed: a read that gives up after 1 ms
            // (ConnectionInfo's timeout) tells which, and a byte it gets is put back.
            if (iSize == 0) {
              try {
                bis.mark(1);
                if (bis.read() < 0) {
                  if (System.currentTimeMillis() - con.getLastUsedTime() > LINGER_MILLIS) con.shutdown();
                  continue;
                }
                bis.reset();
                iSize = bis.available();
              }
              catch (SocketTimeoutException ste) {}
            }
            bGoodRead = true;
            con.resetError();
          }
          catch (IOException ioe) {
            bGoodRead = false;
            iSize = 0;
          }

          if (iSize > 0) {
            bytes = new byte[iSize];

            try {
              bis.read(bytes, 0, iSize);
              /** send what we've got to the Queue */
              qInput.incomingMessage(con.getConnectionId(), bytes);
              con.resetError();
              con.setLastUsedTime();
            }
            catch (IOException io) {
              bGoodRead = false;
            }
            catch (MessageTooLargeException mtle) {
              /** DO  SOMETHING HERE! */
              System.err.println(mtle.getMessage());
              bGoodRead = false;
            }
          }

          if (!bGoodRead) con.addError();
        }
      }



      /** Now, check the outgoing Queue for anything to do */
      baOutgoing = null;
      msg = null;
      // Queue locks its own inner list. Locking qOutput here only excludes other code that also
      // locks the queue object.
      synchronized (qOutput) {
        while (qOutput.getSize() > 0) {
          try {
            msg = (Message)qOutput.dequeue();
          }
          catch (NoSuchElementException nsee) {
            /** This should never happen, as we checked the queue size above */
            System.err.println("ASSERT FAILED: Queue empty when it shouldn't be!");
            break;
          }

          // Each Message keeps the id of the connection it arrived on, so the reply goes back out
          // on that connection's stream.
          synchronized (hmConnectionInfo) {
            con = (ConnectionInfo)hmConnectionInfo.get(msg.getConnectionId());
          }
          // The connection may have closed since the Message came in; its reply is dropped.
          if (con == null) continue;
          bos = con.getOutputStream();
          baOutgoing = msg.getBytes();

          try {
            bos.write(baOutgoing, 0, baOutgoing.length);
            // Each message is flushed right away rather than waiting for the buffer to fill.
            bos.flush();
            con.resetError();
            con.setLastUsedTime();
          }
          catch (IOException io) {
            con.addError();
          }
        }

        msg = null;
        baOutgoing = null;
      }

      /** Sleep once we've made both passes */
      try { Thread.sleep(SLEEP_MILLIS); } catch (InterruptedException ie) {}
    }
  }


}
