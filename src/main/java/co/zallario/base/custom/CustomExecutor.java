package co.zallario.base.custom;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomExecutor
{
	private static BlockingQueue<Runnable> queue = null;
	private static ThreadPoolExecutor executor = null;
		
	/**
	 * Core and maximum are both 65536, so every task gets its own thread up to that count. Up to
	 * 65536 more can then queue, and beyond that execute rejects the task. A thread idle for the
	 * 10-second keep-alive ends.
	 */
	public static ThreadPoolExecutor getInstance()
	{
		if (queue == null) { queue = new ArrayBlockingQueue<Runnable>(65536); }
		if (executor == null) { executor = new ThreadPoolExecutor(65536, 65536, 10, TimeUnit.SECONDS, queue); executor.allowCoreThreadTimeOut(true); }
		
		return (executor);
	}
}
