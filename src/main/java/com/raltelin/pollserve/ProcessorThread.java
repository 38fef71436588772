package com.raltelin.pollserve;

/**
 * Worker that hands one message to an output queue on its own thread, checking for work every
 * SLEEP_MILLIS.
 */
public class ProcessorThread implements Runnable
{
	protected int SLEEP_MILLIS = 1000;
	/** Reference to parent ThreadPool */
	protected ThreadPool tpManager;
	/** the thread */
	protected Thread tProcessor;

	/** process this Message */
	protected Message msg;
	protected Queue qOutput;

	/** Keep track of the last time we were used */
	protected long lLastUsedMillis;
	protected long lShutdownMillis;

	/** Boolean indicating if we're working */
	protected boolean bActive;
	protected volatile boolean bProcessing;

	protected int iIdleLifetime;

	public ProcessorThread(ThreadPool tpManager, int iIdleLifetime)
	{
		this.tpManager = tpManager;
		this.iIdleLifetime = iIdleLifetime;

		// give a fresh thread its full idle lifetime before it may shut down
		lShutdownMillis = System.currentTimeMillis() + iIdleLifetime;

		tProcessor = new Thread(this);
		tProcessor.start();

		lLastUsedMillis = System.currentTimeMillis();
		bActive = false;

		tpManager.registerProcessorThread(this);
	}


	/**
	 * Takes a message to send to outgoing message queue and sets the active to true
	 * for the particular processor handling this message.
	 *
	 *
	 *@param msg Message provided by caller to set up this processor thread
	 */
	public void process(Message msg, Queue qOutput)
	{
		bActive = true;

		this.msg = msg;
		this.qOutput = qOutput;
	}


	/**
	 * Uses message and outgoing message queue, provided by calling process(Message, Queue)
	 * from instantiating class.
	 */
	public void run()
	{
		bProcessing = true;

		// A positive idle lifetime makes the thread stop itself after that long without work;
		// otherwise only shutdown() stops it.
		if (iIdleLifetime > 0)
		{
			while (bProcessing)
			{
				if (msg != null && qOutput != null)
				{
					qOutput.enqueue(msg);
					msg = null;
					qOutput = null;
					lLastUsedMillis = System.currentTimeMillis();
					// Each handoff pushes the deadline out, e.g. used at 5000 with lifetime 30000
					// means shutdown after 35000.
					lShutdownMillis = lLastUsedMillis + iIdleLifetime;

					bActive = false;

					// shutdown() nulls tProcessor, so a stopping thread is not put back on the
					// free queue.
					if (tProcessor != null)
						tpManager.nowFree(this);
				}

				// only a thread still waiting in the free queue may retire; one handed out stays
				if (lShutdownMillis < System.currentTimeMillis() && tpManager.qThreads.remove(this))
					shutdown();

				try
				{
					Thread.sleep(SLEEP_MILLIS);
				}
				catch (InterruptedException ie) {}
			}
		}

		else
		{
			while (bProcessing)
			{
				if (msg != null && qOutput != null)
				{
					qOutput.enqueue(msg);
					msg = null;
					qOutput = null;
					lLastUsedMillis = System.currentTimeMillis();

					bActive = false;

					if (tProcessor != null)
						tpManager.nowFree(this);
				}

				try
				{
					Thread.sleep(SLEEP_MILLIS);
				}
				catch (InterruptedException ie) {}
			}
		}

		// Reached only once shutdown() has cleared bProcessing.
		tpManager.unregisterProcessorThread(this);
	}

	public void shutdown()
	{
		bProcessing = false;
		tProcessor = null;
	}

	/** Status checkers */
	// return bActive which is true when thread is currently being used
	public boolean isActive()
	{
		return bActive;
	}

	// return last used time
	public long getLastUsed()
	{
		return lLastUsedMillis;
	}
}
