package com.raltelin.pollserve;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Free ProcessorThreads wait in qThreads; every live one is also in vThreads. A manager thread
 * sizes the pool.
 */
public class ThreadPool implements Runnable
{
	protected static int SLEEP_MILLIS = 300;

	/** The maximum idle ratio we allow.  If there are "too many" threads
		idle, then we try to kill them off (e.g. 0.8 means that if there
		are 8 idle, we will trim the number (1 being most aggressive) */
	protected float fIdleRatio = 0.7F;

	/** After this lifetime, trim threads */
	// 30 seconds
	protected int iIdleLifetime = 30000;
	/** The max number of threads we try to keep, we make more if really,
		truly needed.  Generally though, we should get along just fine with
		a medium number. */
	protected int iMaxThreads;

	/** Thread references so we can start up elsewhere */
	protected Thread tManager;
	/** Storage of the available threads we make */
	protected Queue qThreads;
	/** Vector containing references to all of our threads */
	protected Vector vThreads;

	/** Boolean telling us to start/stop */
	protected volatile boolean bManaging;

	protected int iThreadCount;
	protected int iActiveCount;

	public ThreadPool(int iMaxThreads)
	{
		this(iMaxThreads, 0.7F);
	}


	public ThreadPool(int iMaxThreads, float fIdleRatio)
	{
		this(iMaxThreads, fIdleRatio, 30000);
	}


	// the manager thread reads every setting, so it starts only once all of them are set
	public ThreadPool(int iMaxThreads, float fIdleRatio, int iIdleLifetime)
	{
		this.iMaxThreads = iMaxThreads;
		this.fIdleRatio = fIdleRatio;
		this.iIdleLifetime = iIdleLifetime;

		qThreads = new Queue();
		vThreads = new Vector(iMaxThreads);

		iThreadCount = 0;
		iActiveCount = 0;

		tManager = new Thread(this);
		tManager.start();
	}


	// notify ProcessorThreads in vector so they can all shut off
	public synchronized void shutdown()
	{
		// Each worker leaves its loop at its next wake-up and unregisters itself.
		bManaging = false;

		for (Enumeration enumeration = vThreads.elements(); enumeration.hasMoreElements(); )
		{
			((ProcessorThread) enumeration.nextElement()).shutdown();
		}
	}


	/*****
	 *  Allow a new ProcessorThread to become part of our pre-generated pool
	 *****/
	// every time we create ProcessorThread, it registers itself here
	public void registerProcessorThread(ProcessorThread pt)
	{
		synchronized (vThreads)
		{
			vThreads.addElement(pt);
			iThreadCount++;
		}
	}


	public void unregisterProcessorThread(ProcessorThread pt)
	{
		synchronized (vThreads)
		{
			vThreads.removeElement(pt);
			iThreadCount--;
		}
	}

	/*****
	 *  Get the next free thread
	 *****/
	/**
	 * Busy-waits without sleeping until a thread is freed or created; never returns null.
	 */
	public ProcessorThread nextFree()
	{
		ProcessorThread pt = null;

		// spin until we get hold of a free pt
		while (pt == null)
		{
			try
			{
				// this will throw NoSuchElementException if there are no
				// free ProcessorThreads yet
				pt = (ProcessorThread) qThreads.dequeue();
				// Skipped when dequeue throws, so the count only tracks handed-out threads.
				synchronized (vThreads)
				{
					iActiveCount++;
				}
			}

			catch (NoSuchElementException nsee)
			{
				// every processor has retired, so make a new one
				if (iThreadCount < 1)
					createProcessorThread();
			}
		}

		return pt;
	}


	/*****
	 *  Release a ProcessorThread back to the pool
	 *****/
	// make ProcessorThread available again for use
	public void nowFree(ProcessorThread pt)
	{
		qThreads.enqueue(pt);
		synchronized (vThreads)
		{
			iActiveCount--;
		}
	}


	/*****
	 *  Direct access (tries only once to get available)
	 *****/
	/**
	 * Throws NoSuchElementException if there are no waiting
	 * ProcessorThreads in the queue.
	 */
	public ProcessorThread getFree()
		throws NoSuchElementException
	{
		ProcessorThread pt = null;

		pt = (ProcessorThread) qThreads.dequeue();
		synchronized (vThreads)
		{
			iActiveCount++;
		}

		return pt;
	}


	public void run()
	{
		bManaging = true;

		// initial number of threads to create when auto-sizing
		int iInitialThreads = (int) ((1.0F - fIdleRatio) * 100) / iMaxThreads;
		// Starting size, e.g. ratio 0.7 and 10 max give 30 / 10 = 3; with more than 30 max the
		// division gives 0, hence the floor of 1.
		if (iInitialThreads < 1)
			iInitialThreads = 1;

		// auto-sizing enabled
		if (fIdleRatio != 0.0F)
		{
			while (iThreadCount < iInitialThreads)
				createProcessorThread();

			// Adds at most one thread per 300 ms tick, e.g. 3 of 3 active gives 1.0 > 0.7.
			while (bManaging)
			{
				// "auto-growing": if there are almost no free threads left
				// in the Queue, and we are still under max num of
				// threads, then we make some more
				if (((float) iActiveCount) / iThreadCount > fIdleRatio && iThreadCount < iMaxThreads)
					createProcessorThread();

				// without an idle lifetime, stop managing once all threads are busy
				if (iIdleLifetime < 1)
					if (iActiveCount == iMaxThreads)
						bManaging = false;

				try
				{
					Thread.sleep(SLEEP_MILLIS);
				}
				catch (InterruptedException ie) {}
			}
		}

		// idle-ratio was zero: create threads up to the maximum
		else
			while (iThreadCount < iMaxThreads)
				createProcessorThread();
	}


	protected void createProcessorThread()
	{
		ProcessorThread pt = new ProcessorThread(this, iIdleLifetime);
		// The constructor already registered the thread in vThreads; here it becomes free.
		qThreads.enqueue(pt);
	}
}
