package com.raltelin.pollserve;

import java.util.function.BooleanSupplier;

/**
 *  Test helper: waits for a condition against a bounded deadline.
 */
class Poll {

  static boolean until(BooleanSupplier bCondition) throws InterruptedException {
    long lDeadline = System.currentTimeMillis() + 10000;
    while (!bCondition.getAsBoolean()) {
      if (System.currentTimeMillis() > lDeadline) return false;
      Thread.sleep(20);
    }
    return true;
  }

}
