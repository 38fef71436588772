/*
 * Exercises pool sizing, handing out and retiring ProcessorThreads, and shutdown, polling pool
 * state because the manager and workers run on their own threads.
 */
package com.raltelin.pollserve;

import static org.junit.Assert.*;

import java.util.NoSuchElementException;
import org.junit.Test;

/**
 *  ThreadPool and ProcessorThread.
 */
public class ThreadPoolTest {

  @Test
  public void processorsHandMessagesOnAndShutDown() throws Exception {
    // An idle ratio of 0 makes the manager create exactly the maximum, two, with no auto-growing.
    ThreadPool tp = new ThreadPool(2, 0F);
    Queue qOutput = new Queue();
    assertTrue(Poll.until(() -> tp.qThreads.getSize() == 2));
    tp.getFree().process(new Message("0", "m0"), qOutput);
    tp.getFree().process(new Message("0", "m1"), qOutput);
    try {
      tp.getFree();
      fail();
    }
    catch (NoSuchElementException nsee) {}

    // nextFree spins until a worker finishes its handoff and returns to the free queue.
    for (int i = 2; i < 5; i++) {
      tp.nextFree().process(new Message("0", "m" + i), qOutput);
    }
    assertTrue(Poll.until(() -> qOutput.getSize() == 5));

    tp.shutdown();
    assertTrue(Poll.until(() -> tp.vThreads.isEmpty()));
  }

  @Test
  public void poolGrowsUnderLoad() throws Exception {
    // Starting size is 30 / 10 = 3; taking all three gives an active ratio of 1.0, above 0.7, so
    // the manager adds one.
    ThreadPool tp = new ThreadPool(10, 0.7F);
    assertTrue(Poll.until(() -> tp.qThreads.getSize() == 3));
    tp.nextFree();
    tp.nextFree();
    tp.nextFree();
    assertTrue(Poll.until(() -> tp.qThreads.getSize() > 0));
    tp.shutdown();
  }

  @Test
  public void retiredProcessorsAreNotHandedOut() throws Exception {
    for (float fIdleRatio : new float[] {0.7F, 0F}) {
      // With a 300 ms idle lifetime every worker retires, and nextFree then creates a fresh one
      // because the count is zero.
      ThreadPool tp = new ThreadPool(10, fIdleRatio, 300);
      Queue qOutput = new Queue();
      assertTrue(Poll.until(() -> tp.vThreads.size() > 0));
      assertTrue(Poll.until(() -> tp.vThreads.isEmpty()));
      for (int i = 0; i < 3; i++) {
        tp.nextFree().process(new Message("0", "m" + i), qOutput);
      }
      assertTrue(Poll.until(() -> qOutput.getSize() == 3));
      tp.shutdown();
    }
  }

}
