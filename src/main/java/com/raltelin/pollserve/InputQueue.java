package com.raltelin.pollserve;

import java.util.Hashtable;

/**
 *  Extend the Queue just a little bit to accommodate the stringing of partial
 *  messages together from connections.
 *
 */
public class InputQueue extends Queue {

  /**
   * The markers are encoded with the platform default charset, which matches Message.getBytes()
   * and new String(bytes) below.
   */
  protected static byte[] baMessageHeader = Message.HEADER.getBytes();
  protected static byte[] baMessageFooter = Message.FOOTER.getBytes();
  /**
   * The limit is checked against the leftover partial bytes after complete messages have been
   * taken out, not against each message.
   */
  protected static final int MAX_MESSAGE_SIZE = 65536;

  /** Hashtable of connectionId's and the partial messages contained therein */
  protected Hashtable htMessages;


  /**
   *  Constructor
   */
  public InputQueue() {
    htMessages = new Hashtable();
  }


  /**
   *  A message is coming in on the specified connection.  recombobulate it
   *  into a full message if we need to, or store the whole darn thing if
   *  it's there.
   *
   *  @throws MessageTooLargeException if the full message is shaping up to be
   *    way too large...
   */
  public void incomingMessage(String connectionId, byte[] incoming) throws MessageTooLargeException {
    int iStartPos = -1;
    int iEndPos = -1;
    int iRemain = -1;
    byte[] bytes;  /** generic use */
    byte[] baWork; /** Work Byte array for copying */
    /** Get the current message for this connection */
    byte[] baCurrent = (byte[])htMessages.get(connectionId);
    boolean bLoop;

    /** Create the byte[] to operate on */
    if (baCurrent == null) {
      // The incoming array is copied, so the stored buffer never shares the caller's array.
      baWork = new byte[incoming.length];
      System.arraycopy(incoming, 0, baWork, 0, incoming.length);
    }
    else {
      // Stored partial bytes come first, then the new bytes. For example, 10 stored plus 6
      // incoming gives 16.
      baWork = new byte[baCurrent.length + incoming.length];
      System.arraycopy(baCurrent, 0, baWork, 0, baCurrent.length);
      System.arraycopy(incoming, 0, baWork, baCurrent.length, incoming.length);
    }

    /** We may need to loop this to extract multiple messages in the buffer */
    do {
      bLoop = false;

      /** First, scan the byte array for our header and footer values */
      iStartPos = InputQueue.scanByteArray(baWork, baMessageHeader);
      // Both scans start at index 0 on every pass, so after a message is cut out, the next pass
      // finds the next markers in the remainder.
      iEndPos = InputQueue.scanByteArray(baWork, baMessageFooter);

      /** Adjust the endPos if we have one, so it's also at the end of the footer */
      if (iEndPos > -1) iEndPos = iEndPos + baMessageFooter.length;
      // With no footer, iEndPos stays -1. iRemain is then only read in branches that require a
      // footer.
      iRemain = baWork.length - iEndPos;

      /** Scenario 1 - There's a start and end, so we build a qmsg and add it to the queue */
      if (iStartPos > -1 && iEndPos > iStartPos) {
        // The copy keeps both markers and drops any bytes before the header. For
        // "<!start!>abc<#end#>": start 0, footer at 12, end 12+7=19, so 19 bytes are copied.
        bytes = new byte[iEndPos - iStartPos];
        System.arraycopy(baWork, iStartPos, bytes, 0, bytes.length);

        /** Add them to message queue */
        super.enqueue(new Message(connectionId, new String(bytes)));

        /** see how much is left over at the end */
        if (iRemain > 0) {
          /** Copy the remainder into baWork */
          bytes = new byte[(baWork.length - iEndPos)];
          System.arraycopy(baWork, iEndPos, bytes, 0, bytes.length);
          baWork = bytes;
          bLoop = true;
        }
        else {
          // Nothing follows the footer, so any stored partial for this connection is removed
          // below.
          baWork = null;
        }
      }

      /** Scenario 2 - No start, but there was an end. */
      else if (iStartPos == -1 && iEndPos > -1) {
        /** We either haven't built a message at all, or need to kill everything */
        if (iRemain > 0) {
          /** Copy the remainder into baWork */
          bytes = new byte[(baWork.length - iEndPos)];
          // A footer with no header discards everything up to the end of that footer.
          System.arraycopy(baWork, iEndPos, bytes, 0, bytes.length);
          baWork = bytes;
          bLoop = true;
        }
        else {
          baWork = null;
        }
      }

      /** Scenario 3 - Start pos after end pos, drop everything up to the end */
      else if (iStartPos >= iEndPos && iEndPos != -1) {
        // The footer comes before the header, as in "x<#end#><!start!>a". Bytes through the footer
        // are dropped and the scan repeats. With no footer at all, the whole buffer is kept as a
        // partial.
        bytes = new byte[(baWork.length - iEndPos)];
        System.arraycopy(baWork, iEndPos, bytes, 0, bytes.length);
        baWork = bytes;
        bLoop = true;
      }
    } while (bLoop);


    /** If the partial message is too big, discard it and chuck some exceptions */
    if (baWork != null && baWork.length > MAX_MESSAGE_SIZE) {
      // The oversized partial is discarded so the connection starts fresh. Messages already queued
      // by this call stay queued.
      htMessages.remove(connectionId);
      throw new MessageTooLargeException(connectionId);
    }
    else if (baWork != null) {
      /** now we need to add baWork back into our stored byte arrays */
      htMessages.put(connectionId, baWork);
    }
    else {
      /** baWork was a complete message, and can be removed */
      htMessages.remove(connectionId);
    }

  }



  /**
   * Define some static functions to scan though byte arrays for matching
   * byte sequences.
   */
  public static int scanByteArray(byte[] scanme, byte[] search) {
    // Returns the index of the first match, or -1 if there is none.
    int last = scanme.length - search.length;

    /** Quick test for empty arrays */
    if (scanme.length == 0 && search.length == 0) return -1;
    // An empty search also yields -1 below, because the inner loop has nothing to compare.
    if (scanme.length < search.length) return -1;

    // last is the final start index where search still fits. For lengths 10 and 3 it is 7.
    for (int i = 0; i <= last; i++) {
      for (int j = 0; j < search.length; j++) {
        if (scanme[i + j] == search[j]) {
          if (j == search.length - 1) return i;
        }
        else {
          break;
        }
      }
    }

    return -1;
  }


} // end of InputQueue
