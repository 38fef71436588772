/*
 * Checks Queue's first-in-first-out order and its exception when empty, then how InputQueue turns
 * per-connection byte chunks into header-to-trailer messages.
 */
package com.raltelin.pollserve;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;
import org.junit.Test;

/**
 *  Queue and InputQueue.
 */
public class QueueTest {

  @Test
  public void queueIsFifoAndThrowsWhenEmpty() {
    Queue q = new Queue();
    q.enqueue("a");
    q.enqueue("b");
    assertEquals("a", q.peek());
    assertEquals(2, q.getSize());
    assertEquals("a", q.dequeue());
    assertEquals("b", q.dequeue());
    try {
      q.dequeue();
      fail();
    }
    catch (NoSuchElementException nsee) {}
  }

  @Test
  public void inputQueueAppliesFramingRules() throws Exception {
    InputQueue q = new InputQueue();
    // Bytes before the header are dropped, and the partial "a" waits for more bytes from
    // connection 0.
    q.incomingMessage("0", "junk<!start!>a".getBytes());
    q.incomingMessage("1", "<!start!>b<#end#><!start!>c<#end#>".getBytes());
    // "1<#end#>" completes connection 0's frame, and "x<#end#>" has no header so it is discarded,
    // leaving four messages.
    q.incomingMessage("0", "1<#end#>x<#end#><!start!>d<#end#>".getBytes());
    assertEquals("1: '<!start!>b<#end#>'", q.dequeue().toString());
    assertEquals("1: '<!start!>c<#end#>'", q.dequeue().toString());
    assertEquals("0: '<!start!>a1<#end#>'", q.dequeue().toString());
    assertEquals("0: '<!start!>d<#end#>'", q.dequeue().toString());
    assertEquals(0, q.getSize());

    q.incomingMessage("2", Message.HEADER.getBytes());
    try {
      // A header followed by MAX_MESSAGE_SIZE bytes overflows, and the partial is dropped, so the
      // later trailer yields nothing.
      q.incomingMessage("2", new byte[InputQueue.MAX_MESSAGE_SIZE]);
      fail();
    }
    catch (MessageTooLargeException mtle) {
      assertEquals("2", mtle.getConnectionId());
    }
    q.incomingMessage("2", "e<#end#>".getBytes());
    assertEquals(0, q.getSize());

    // Gives the index of the first match: "abc" starts at 2 in "ababc".
    assertEquals(2, InputQueue.scanByteArray("ababc".getBytes(), "abc".getBytes()));
    assertEquals(-1, InputQueue.scanByteArray("abd".getBytes(), "abc".getBytes()));
  }

}
