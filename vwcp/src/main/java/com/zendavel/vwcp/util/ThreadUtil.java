package com.zendavel.vwcp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one callback per item, each on its own thread, and waits for all of them. The result is
 * true when at least one callback returned true; a callback that throws counts as false. T1 is the
 * item type, T2 the second callback argument (use Object when the one-argument form is used).
 */
public class ThreadUtil<T1, T2> {

	public interface ProcessStartWithOneParams<T> {
		boolean run(T param) throws Exception;
	}

	public interface ProcessStartWithTwoParams<A, B> {
		boolean run(A param1, B param2) throws Exception;
	}

	/**
	 * One thread per element of params. Nothing is returned until every thread has ended, so the
	 * caller may clean up right after a false result. An empty or null list gives false.
	 */
	public boolean WaitForProcesses(List<T1> params, final ProcessStartWithOneParams<T1> process) {
		return WaitForProcesses(params, null, (param, unused) -> process.run(param));
	}

	/**
	 * As above, with the same commonParam passed to every callback.
	 */
	public boolean WaitForProcesses(List<T1> params, final T2 commonParam, final ProcessStartWithTwoParams<T1, T2> process) {
		final AtomicBoolean anySucceeded = new AtomicBoolean(false);
		List<Thread> threads = new ArrayList<Thread>();

		if (params == null) {
			return false;
		}

		for (final T1 param : params) {
			threads.add(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (process.run(param, commonParam)) {
							anySucceeded.set(true);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}));
		}

		_startAndJoin(threads);
		return anySucceeded.get();
	}

	/**
	 * One thread per map entry, called with its key and value. The callers of this form collect
	 * results into plain lists, so the callbacks take turns: no two of them run at the same time.
	 */
	public boolean WaitForProcesses(Map<T1, T2> params, final ProcessStartWithTwoParams<T1, T2> process) {
		final AtomicBoolean anySucceeded = new AtomicBoolean(false);
		final Object turn = new Object();
		List<Thread> threads = new ArrayList<Thread>();

		if (params == null) {
			return false;
		}

		for (final Map.Entry<T1, T2> entry : params.entrySet()) {
			threads.add(new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (turn) {
						try {
							if (process.run(entry.getKey(), entry.getValue())) {
								anySucceeded.set(true);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}));
		}

		_startAndJoin(threads);
		return anySucceeded.get();
	}

	/**
	 * An interrupt while waiting is kept for the caller to see, and the wait goes on, so no worker
	 * is still running when this returns.
	 */
	private static void _startAndJoin(List<Thread> threads) {
		boolean interrupted = false;

		for (Thread thread : threads) {
			thread.start();
		}

		for (Thread thread : threads) {
			while (thread.isAlive()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
