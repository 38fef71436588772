package com.raltelin.pollserve;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 *  The ThreadPool maintains a bunch of threads mainly so we don't have to
 *  re-create them, and for speed reasons.  They won't take up too much
 *  mamory in the process either.... hopefully not at least!
 *
 *
 */
public class ThreadPool implements Runnable {

  protected static int SLEEP_MILLIS = 300;

  /** The maximum idle ratio we allow.  If there are "too many" threads
      idle, then we try to kill them off (e.g. 0.8 means that if there
      are 8 idle, we will trim the number (1 being most aggressive) */
  protected float fIdleRatio = (float)0.7;

  /** After this lifetime, trim threads */
  protected int iIdleLifetime = 30;

  /** The max number of threads we try to keep, we make more if really,
      truly needed.  Generally though, we should get along just fine with
      a medium number. */
  protected int iMaxThreads;

  /** Storage of the available threads we make */
  protected Queue qThreads;

  /** Vector containing references to all of our threads */
  protected Vector vThreads;

  /** Thread references so we can start up elsewhere */
  protected Thread tManager;

  /** Boolean telling us to start/stop */
  protected boolean bManaging;


  /** Constructor */
  public ThreadPool(int iMaxThreads) {
    this.iMaxThreads = iMaxThreads;
    this.qThreads = new Queue();
    // iMaxThreads sets only the initial capacity. The vector starts empty and no processors are
    // made here.
    this.vThreads = new Vector(iMaxThreads);
    /** And start us up! */
    tManager = new Thread(this);
    tManager.start();
  }
  public ThreadPool(int iMaxThreads, float fIdleRatio) {
    this(iMaxThreads);
    this.fIdleRatio = fIdleRatio;
  }
  public ThreadPool(int iMaxThreads, float fIdleRatio, int iIdleLifetime) {
    this(iMaxThreads, fIdleRatio);
    this.iIdleLifetime = iIdleLifetime;
  }


  /**
   *  Shutdown all of the contained threads
   */
  public synchronized void shutdown() {
    /** kill the thread manager */
    bManaging = false;

    /** Now, attempt to shut all of the rest down */
    for (Iterator i = vThreads.iterator(); i.hasNext(); ) {
      ((ProcessorThread)i.next()).shutdown();
    }
  }

  /*****
   *  Allow a new ProcessorThread to become part of our pre-generated pool
   *****/
  public void registerProcessorThread(ProcessorThread p) {
    // Locking vThreads also excludes the manager loop, which iterates under this same lock.
    synchronized (vThreads) {
      vThreads.addElement(p);
    }
  }

  public void unregisterProcessorThread(ProcessorThread p) {
    synchronized (vThreads) {
      vThreads.removeElement(p);
    }
  }


  /*****
   *  Get the next free thread
   *****/
  public ProcessorThread nextFree() {
    ProcessorThread p = null;
    // Loops without sleeping until some processor has been put back by nowFree().
    while (p == null) {
      /** Try to get the next one available, and do we wait if not? */
      try { p = (ProcessorThread)qThreads.dequeue(); } catch (NoSuchElementException nsee) {}
    }
    return p;
  }


  /*****
   *  Release a ProcessorThread back to the pool
   *****/
  public void nowFree(ProcessorThread p) {
    // A processor can be handed out by nextFree() again only after it is put back here.
    qThreads.enqueue(p);
  }


  /*****
   *  Direct access (tries only once to get available)
   *****/
  public ProcessorThread getFree() throws NoSuchElementException {
    ProcessorThread p = null;
    // Throws NoSuchElementException immediately when no processor is free.
    p = (ProcessorThread)qThreads.dequeue();
    return p;
  }


  /*****
   *  Now the actual Runnable.
   *****/
  public void run() {
    /** indicate that we are running */
    bManaging = true;
    ProcessorThread p;
    int iActiveCount;
    int iIdleCount;


    /** The main loop, folks */
    while(bManaging) {
      iActiveCount = 0;
      iIdleCount = 0;

      /** Now, look through the threads and try to trim it up a bit */
      synchronized (vThreads) {
        for (Iterator i = vThreads.iterator(); i.hasNext(); ) {
          p = (ProcessorThread)i.next();
          if (p.isActive()) {
            iActiveCount++;
          }
          else {
            /** Inactive, check it against the idle lifetime and remove it from the pool */
            if (iIdleLifetime > 0 && p.getLastUsed() + iIdleLifetime > System.currentTimeMillis()) {
              p.shutdown();
            }
            else {
              iIdleCount++;
            }
          }

          /** Create more threads to handle the load, or as initialized */
          if ((fIdleRatio > 0 && ((float)iActiveCount / iIdleCount > fIdleRatio) && vThreads.size() > iMaxThreads) || (fIdleRatio == 0 && vThreads.size() > iMaxThreads)) {
            p = new ProcessorThread(this);
            vThreads.addElement(p);
            // The new processor is enqueued as free so nextFree() can hand it out.
            qThreads.enqueue(p);
          }
        }
      }

    }
  }

}
