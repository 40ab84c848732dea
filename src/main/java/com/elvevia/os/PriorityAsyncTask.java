package com.elvevia.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * android.os.AsyncTask's contract, run on this package's ThreadPoolExecutor. Several workers run
 * at once, because a task may block on another task's get(). Waiting tasks run newest first, so
 * the images asked for last (the ones on screen) load first. onPreExecute runs on the thread
 * that calls execute; onProgressUpdate and onPostExecute run on the main looper.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {
	private static final int POOL_SIZE = 5;

	private static final AtomicLong sSequence = new AtomicLong();

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "PriorityAsyncTask #" + mCount.getAndIncrement());
		}
	};

	private static final BlockingQueue<Runnable> sWorkQueue = new PriorityBlockingQueue<Runnable>(10,
			new Comparator<Runnable>() {
				@Override
				public int compare(Runnable lhs, Runnable rhs) {
					long l = ((Job<?>) lhs).sequence;
					long r = ((Job<?>) rhs).sequence;
					return l > r ? -1 : (l < r ? 1 : 0);
				}
			});

	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 1,
			TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private volatile Status mStatus = Status.PENDING;
	private Params[] mParams;
	private final Job<Result> mFuture;

	public PriorityAsyncTask() {
		mFuture = new Job<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				try {
					postResult(get());
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
				}
			}
		};
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected final void publishProgress(final Progress... values) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	/**
	 * Waits for doInBackground and returns its result.
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	/**
	 * RUNNING from execute until onPostExecute has returned.
	 */
	public final Status getStatus() {
		return mStatus;
	}

	public final PriorityAsyncTask<Params, Progress, Result> execute(Params... params) {
		mStatus = Status.RUNNING;
		onPreExecute();
		mParams = params;
		mFuture.sequence = sSequence.incrementAndGet();
		sExecutor.execute(mFuture);
		return this;
	}

	private void postResult(final Result result) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(result);
				mStatus = Status.FINISHED;
			}
		});
	}

	/**
	 * The queued work; a larger sequence was executed later and runs first.
	 */
	private static abstract class Job<T> extends FutureTask<T> {
		long sequence;

		Job(Callable<T> callable) {
			super(callable);
		}
	}
}
