package com.raltelin.pollserve;

import java.util.NoSuchElementException;

/**
 *  Card dealer... this will deal full input messages to threads in the ThreadPool.
 *
 *
 */
public class MessageHandler implements Runnable {

  protected static int SLEEP_MILLIS = 50;
  protected int MAX_PROCESSORS = 8;

  /** ThreadPool for our processor threads */
  ThreadPool tpProcessor;

  /** Thread of our handler */
  Thread tHandler;

  /** Boolean indicating our state */
  volatile boolean bHandling;

  /** Input/Output Queues  */
  Queue qInput;
  Queue qOutput;

  
  /**
   *  Constructor
   */
  public MessageHandler(Queue qInput, Queue qOutput) {
    this.qInput = qInput;
    this.qOutput = qOutput;
    // The pool size is MAX_PROCESSORS (8). The pool starts its own manager thread.
    this.tpProcessor = new ThreadPool(MAX_PROCESSORS);

    /** Start us up! */
    tHandler = new Thread(this);
    tHandler.start();
  }


  /**
   *  Shutdown the MessageHandler thread (and the ThreadPool)
   */
  public void shutdown() {
    // The loop sees this only after its current sleep. It then shuts down the pool and drops its
    // references.
    bHandling = false;
  }


  /**
   *  Deal incoming messages until shut down.
   */
  public void run() {
    Message msg;
    bHandling = true;

    /** Main loop */
    while (bHandling) {
      /** Pull from the InputQueue, checking for messages to distribute */
      try {
        // An empty queue throws, and the catch treats that as nothing to do. At most one message
        // is dealt per 50 ms pass. nextFree() waits until some processor is free.
        msg = (Message)qInput.dequeue();
        /** Deal it to the ThreadPool */
        tpProcessor.nextFree().process(msg, qOutput);
      }
      catch (NoSuchElementException nsee) {}

      /** Sleep for a bit */
      try { Thread.sleep(SLEEP_MILLIS); } catch (InterruptedException ie) {}
    }

    /** set all references to null, so we can be GC'd */
    tpProcessor.shutdown();
    tpProcessor = null;
    qInput = null;
    qOutput = null;

  }


}
