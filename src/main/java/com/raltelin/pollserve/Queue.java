package com.raltelin.pollserve;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * <p>A very simple Queing object.  Stores Objects in a LinkedList, and can be
 * dequeued on a first-item-in, first-item-out basis.</p>
 *
 * <p>There are some methods for checking on the current size, and for peeking
 * a the head of the Queue without removing them.</p>
 *
 */
public class Queue {

  /** The LinkedList we store the object's in */
  LinkedList list;

  /** Constructor */
  public Queue() {
    this.list = new LinkedList();
  }

  /** 
   * Enqueue a new Object
   *
   * @param o Object to put on the Queue
   */
  public void enqueue(Object o) {
    // enqueue, dequeue and remove lock the inner list. peek and getSize do not.
    synchronized (this.list) {
      this.list.addLast(o);
    }
  }

  /**
   * Pull an Object off the Queue
   *
   * @return The item at the top of the Queue
   * @throws NoSuchElementException If the Queue is empty
   */
  public Object dequeue() throws NoSuchElementException {
    Object o = null;
    synchronized (list) {
      // removeFirst() throws NoSuchElementException on an empty list. Callers rely on this as the
      // empty signal.
      o = list.removeFirst();
    }
    return o;
  }

  /**
   * Take an Object out of the Queue wherever it stands
   *
   * @return true if it was on the Queue
   */
  public boolean remove(Object o) {
    synchronized (list) {
      return list.remove(o);
    }
  }

  /**
   * Peek at the head of the queue (don't remove it)
   */
  public Object peek() throws NoSuchElementException {
    // Throws NoSuchElementException when empty, like dequeue.
    return this.list.getFirst();
  }

  /**
   * Get the size of the queue
   */
  public int getSize() {
    return this.list.size();
  }

}
