package com.raltelin.pollserve;

/**
 * Simple representation of a message.  Used internally to free
 * the Queueing system from any particular overhead.
 *
 */
public class Message {

  /**
   * InputQueue scans for these markers, and the content it stores keeps them.
   */
  public static final String HEADER = "<!start!>";
  public static final String FOOTER = "<#end#>";

  /** connection id */
  protected String sConnectionId;

  /** content of message */
  protected String sMessageContent;

  /** Constructor */
  public Message(String sConnectionId, String sMessageContent) {
    this.sConnectionId = sConnectionId;
    this.sMessageContent = sMessageContent;
  }


  /** Accessors */
  public String getConnectionId() { return sConnectionId; }
  public void setConnectionId(String s) { sConnectionId = s; }
  public String getContent() { return sMessageContent; }
  public void setContent(String s) { sMessageContent = s; }
  /**
   * Uses the platform default charset.
   */
  public byte[] getBytes() { return sMessageContent.getBytes(); }

  /** to String */
  public String toString() {
    // Produces text like "0: 'hi'".
    return sConnectionId + ": '" + sMessageContent + "'";
  }

}
