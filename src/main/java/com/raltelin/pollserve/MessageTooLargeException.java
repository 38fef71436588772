/*
 * Carries the id of the connection whose buffered partial message grew past the size limit, in
 * both the message text and a getter.
 */
package com.raltelin.pollserve;

/**
 *  Exception if a message is too large...
 *
 *
 */
public class MessageTooLargeException extends Exception {

  protected String sConnectionId;

  public MessageTooLargeException(String sConnectionId) {
    super("Incoming message was too large from connection " + sConnectionId + ".");
    this.sConnectionId = sConnectionId;
  }

  public String getConnectionId() { return sConnectionId; }

}
