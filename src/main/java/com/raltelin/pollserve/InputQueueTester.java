/*
 * Exercises Queue and InputQueue by hand, printing to standard error rather than asserting. It
 * checks first-in-first-out order and the empty-queue exception, then feeds framed byte strings to
 * incomingMessage, some split across calls. Last, it wires the queues to the server classes, whose
 * threads keep running after main returns.
 */
package com.raltelin.pollserve;

import java.util.NoSuchElementException;

/**
 * Tester for the Queue object
 *
 */
public class InputQueueTester {

  public static void main(String[] args) {
    InputQueue q = new InputQueue();
    Object o1 = new Object();
    q.enqueue(o1);
    Object o2 = new Object();
    q.enqueue(o2);
    Object o3 = new Object();
    q.enqueue(o3);

    Object o4 = q.dequeue();
    Object o5 = q.dequeue();
    Object o6 = q.dequeue();

    if (o4 == o1 && o5 == o2 && o6 == o3) {
      System.err.println("OK Queueing worked");
    }

    try {
      // LinkedList.removeFirst throws NoSuchElementException on an empty list; if nothing were
      // thrown, no line would be printed.
      q.dequeue();
    }
    catch (NoSuchElementException nsee) {
      System.err.println("OK Queue threw exception when empty.");
    }

    q.enqueue(o1);
    q.enqueue(o2);
    q.enqueue(o3);

    if (q.peek().equals(o1)) {
      System.err.println("OK Peeking working");
    }

    System.err.println("Queue size should be 3: " + String.valueOf(q.getSize()));

    /** Let's try out our InputQueue bits */
    String sMessage = "<!start!>this is my test message<#end#>";
    byte[] bytes = sMessage.getBytes();
    try {
      q.incomingMessage("0", bytes);
    }
    catch (MessageTooLargeException mtle) {
      System.err.println("This message should not have been thrown! " + mtle.getMessage());
    }

    System.err.println("Queue size should be 4: " + String.valueOf(q.getSize()));
    /** now dump the first 3 (and check the last, just to be a pain) */
    q.dequeue();
    // The three plain Objects come out before the Message, as the queue is first-in-first-out.
    q.dequeue();
    q.dequeue();
    System.err.println("Should say:  0: 'this is my test message'");
    Message msg = (Message)q.dequeue();
    System.err.println(msg.toString());


    /** Alright, now we actually need to play with sending in some functions */
    sMessage = "foo<!start!>this is my second test message<#end#>";
    bytes = sMessage.getBytes();
    try {
      // The leading "foo" is dropped because the Message is cut from the header's position, and
      // nothing follows the footer, so no partial buffer is kept.
      q.incomingMessage("0", bytes);
    }
    catch (MessageTooLargeException mtle) {
      System.err.println("This message should not have been thrown!" + mtle.getMessage());
    }
    System.err.println("Should say: 0: 'this is my second test message'");
    msg = (Message)q.dequeue();
    System.err.println(msg);



    sMessage = "<!start!>this is my third test message<#end#>bar";
    bytes = sMessage.getBytes();
    try {
      // The trailing "bar" has no header or footer, so it stays as connection 0's partial buffer
      // and is joined to the front of its next input.
      q.incomingMessage("0", bytes);
    }
    catch (MessageTooLargeException mtle) {
      System.err.println("This message should not have been thrown!" + mtle.getMessage());
    }
    System.err.println("Should say: 0: 'this is my third test message'");
    msg = (Message)q.dequeue();
    System.err.println(msg);

    /** Test multiple connections */
    sMessage = "<!start!>this is a second connection test<#end#>";
    bytes = sMessage.getBytes();
    try {
      // Connection 1 has its own buffer, so connection 0's stored "bar" is untouched.
      q.incomingMessage("1", bytes);
    }
    catch (MessageTooLargeException mtle) {
      System.err.println("This message should not have been thrown!" + mtle.getMessage());
    }
    System.err.println("Should say: 1: 'this is a second connection test'");
    msg = (Message)q.dequeue();
    System.err.println(msg);


    /** Test with partial start */
    sMessage = "<!start!>this is my fourth test message<#end#><!start!>this is my fifth";
    bytes = sMessage.getBytes();
    try {
      // With "bar" in front, the first frame is cut out; the rest has a header but no footer,
      // matches no case, and stays buffered.
      q.incomingMessage("0", bytes);
    }
    catch (MessageTooLargeException mtle) {
      System.err.println("This message should not have been thrown!" + mtle.getMessage());
    }
    System.err.println("Should say: 0: 'this is my fourth test message'");
    msg = (Message)q.dequeue();
    System.err.println(msg);
    
    sMessage = " test message<#end#>";
    bytes = sMessage.getBytes();
    try {
      q.incomingMessage("0", bytes);
    }
    catch (MessageTooLargeException mtle) {
      System.err.println("This message should not have been thrown!" + mtle.getMessage());
    }
    System.err.println("Should say: 0: 'this is my fifth test message'");
    msg = (Message)q.dequeue();
    System.err.println(msg);


    
    /** now let's test the server with a quick listener */
    Queue qOutput = new Queue();

    // Polls registered connections and writes whatever qOutput holds back to them.
    ConnectionHandler ch = new ConnectionHandler(q, qOutput);
    Listener listener = new Listener(ch, 8887);

    // Messages taken from q are handed to pool threads, which put them unchanged on qOutput, so
    // each is echoed to its connection.
    MessageHandler qh = new MessageHandler(q, qOutput);
  }

}
