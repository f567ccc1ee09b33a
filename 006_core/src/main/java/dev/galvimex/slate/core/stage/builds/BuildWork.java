package dev.galvimex.slate.core.stage.builds;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background pool for build work, off the client thread. Its threads are daemons running
 * below normal priority, and idle ones time out.
 */
final class BuildWork {
	private static final AtomicInteger N = new AtomicInteger();

	/** A quarter of the available processors, kept between two and four. */
	static final int THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));

	static final ExecutorService POOL;

	static {
		// Core and max sizes are equal and the queue is unbounded, so extra work waits in line
		// instead of starting more threads.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, "slate-build-" + N.incrementAndGet());
			// Daemon threads don't keep the JVM alive after the client exits.
			t.setDaemon(true);
			// Below normal priority.
			t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 2));
			return t;
		});
		// Idle workers go away.
		pool.allowCoreThreadTimeOut(true);
		POOL = pool;
	}

	private BuildWork() {
	}
}
