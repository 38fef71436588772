package com.raltelin.pollserve;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 *  This class will contain all of the info we need about a connection.
 *
 *
 */
public class ConnectionInfo {

  /**
   * addError() shuts the connection down on the sixth error in a row (count > 5). Any resetError()
   * after good I/O starts the count again from zero.
   */
  public static final int MAX_ERROR = 5;

  /** The value which represents this connection within the PollServer and client */
  protected String sConnectionId;

  /** The last time this connection was used */
  protected long lLastUseMillis;

  /** The last number of attempted, but errored, reads/writes on the object */
  protected int iErrorCount;

  /** The actual connection */
  protected Socket sock;

  /** The Streams belonging to the connection */
  protected BufferedInputStream bis;
  protected BufferedOutputStream bos;

  /**
   * The ConnectionHandler, so we can remove ourselves when we fall apart.
   */
  protected ConnectionHandler handler;


  /**
   *  Constructor
   */
  public ConnectionInfo(ConnectionHandler handler, Socket sock, int iConnectionIndex) {
    this.handler = handler;
    this.sock = sock;
    // The id is the decimal text of the index, so index 7 becomes "7". This string keys both the
    // handler's map and InputQueue's partial buffers.
    sConnectionId = String.valueOf(iConnectionIndex);

    // Registration happens only after both streams exist, so the handler never sees null streams.
    // If either getter throws, the connection is never registered, and what was opened is closed.
    try {
      /** The handler's check for a closed client reads for at most 1 ms */
      sock.setSoTimeout(1);
      /** To read from the connection we use a BufferedInputStream, and to write a BufferedOutputStream */
      bis = new BufferedInputStream(sock.getInputStream());
      bos = new BufferedOutputStream(sock.getOutputStream());

      /** Tell the handler to read from our set of streams. */
      handler.registerConnectionInfo(this);

      lLastUseMillis = System.currentTimeMillis();
    }
    catch (IOException io) {
      System.err.println("Unable to set up ConnectionInfo: " + io.getMessage());
      terminate();
    }
  }


  /** Accessors */
  public String getConnectionId() { return sConnectionId; }
  public long getLastUsedTime() { return lLastUseMillis; }
  public synchronized void setLastUsedTime() { lLastUseMillis = System.currentTimeMillis(); }
  public BufferedInputStream getInputStream() { return bis; }
  public BufferedOutputStream getOutputStream() { return bos; }


  /**
   *  Convenience function to kill the streams and socket
   */
  public synchronized void terminate() {
    // Each resource is set to null in finally, so a second terminate() closes nothing twice.
    if (bis != null) {
      try { bis.close(); }
      catch (IOException io) {}
      finally { bis = null; }
    }
    if (bos != null) {
      try { bos.close(); }
      catch (IOException io) {}
      finally { bos = null; }
    }
    if (sock != null) {
      try { sock.close(); }
      catch (IOException io) {}
      finally { sock = null; }
    }

    // With no handler left, a later shutdown() goes straight to terminate() and does not
    // unregister again.
    handler = null;
  }


  /**
   *  Declare this connection dead, and remove it from the ConnectionHandler's list
   */
  public void shutdown() {
    if (handler != null) {
      handler.unregisterConnectionInfo(this);
    }
    else {
      terminate();
    }
  }


  /*****
   *  Error Count Tracking
   *****/
  public int getErrors() { return iErrorCount; }
  public void addError() {
    iErrorCount++;
    if (iErrorCount > MAX_ERROR) {
      System.err.println("Shutting down connection " + sConnectionId + " because of too many errors.");
      shutdown();
    }
  }
  public void resetError() { iErrorCount = 0; }


  /**
   *  Cleanup before we get collected
   */
  protected void finalize() throws Throwable {
    shutdown();
  }

}
