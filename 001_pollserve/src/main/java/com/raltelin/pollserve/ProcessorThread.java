package com.raltelin.pollserve;

/**
 *  A single processor thread/object
 *
 *
 */
public class ProcessorThread implements Runnable {

  /** the thread */
  protected Thread tProcessor;

  /** process this Message */
  protected Message msg;
  protected Queue qOutput;

  /** Reference to parent ThreadPool */
  protected ThreadPool tpManager;

  /** Keep track of the last time we were used */
  protected long lLastUsedMillis;

  /** Boolean indicating if we're working */
  protected boolean bActive;


  /**
   *  Constructor (takes the ThreadPool for registration)
   */
  public ProcessorThread(ThreadPool tpManager) {
    // The thread is created here but not started. process() starts it, and a Java Thread can be
    // started only once.
    this.tpManager = tpManager;
    /** Set up the thread */
    tProcessor = new Thread(this);
    /** Set the info */
    lLastUsedMillis = System.currentTimeMillis();
    bActive = false;

    /** Note our existence to the ThreadPool */
    tpManager.registerProcessorThread(this);
  }

  
  /*****
   *  Run
   *****/
  public void process(Message msg, Queue qOutput) {
    // The fields are set before start(), so run() sees them.
    bActive = true;
    this.msg = msg;
    this.qOutput = qOutput;
    tProcessor.start();
  }


  /**
   * The message goes back onto the output queue unchanged.
   */
  public void run() {

    /** dump the processed message back onto the output queue */
    qOutput.enqueue(msg);

    /** garbage collect */
    msg = null;
    qOutput = null;

    /** now, note that we're not in use any longer */
    lLastUsedMillis = System.currentTimeMillis();
    bActive = false;

    /** now note that we're truly available */
    if (tProcessor != null) {
      // After shutdown() has nulled tProcessor, this processor is not returned to the free queue.
      tpManager.nowFree(this);
    }
  }


  /**
   * Shuts down
   */
  public void shutdown() {
    /** First, unregister from the system */
    tpManager.unregisterProcessorThread(this);

    /** set our references to null, so we can be GC'd */
    tProcessor = null;
  }


  /** Status checkers */
  public boolean isActive() { return bActive; }
  public long getLastUsed() { return lLastUsedMillis; }


}
