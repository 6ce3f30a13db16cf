/*
 * A process-wide dispatcher runs network requests with at most ten at a time. addToQueue puts each
 * request in a priority queue and checks its URL against both queued and running requests first. A
 * background DownloadThread polls that queue, moves each request into mDownloadingList and submits
 * it to a fixed pool of ten threads. Entries leave mDownloadingList only through removeRequest or
 * the cancel methods, so the dispatcher waits while ten are listed. Both collections are guarded
 * by locking on the collection itself, and the queue lock is released before the running-list lock
 * is taken.
 */
package net.bribetra.smartmallmobile.net.thread;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import net.bribetra.smartmallmobile.net.request.BaseRequest;

public class DefaultThreadPool {
	public static final String TAG = "DefaultThreadPool";
	private static final int DOWNLOADING_SIZE = 10;
	private static final int QUEUE_SIZE = 100;
	private static DefaultThreadPool mInstance = null;

	private ExecutorService mExecutorService = Executors
			.newFixedThreadPool(DOWNLOADING_SIZE);

	private DownloadThread mDownloadThread;

	/**
	 * The running requests. Its size is the only throttle the dispatcher checks, so a request
	 * stays counted here until someone removes it.
	 */
	private List<BaseRequest> mDownloadingList = new ArrayList<BaseRequest>(
			DOWNLOADING_SIZE);
	/**
	 * Ordered by RequestComparator: the smallest priority value is polled first. The 100 is only
	 * the initial capacity, because this queue grows without bound.
	 */
	private Queue<BaseRequest> mRequestQueue = new PriorityBlockingQueue<BaseRequest>(
			QUEUE_SIZE, new RequestComparator());

	public static DefaultThreadPool getInstance() {
		if (mInstance == null) {
			mInstance = new DefaultThreadPool();
		}

		return mInstance;
	}

	/**
	 * 重置单例threadpool
	 */
	public static DefaultThreadPool newInstance() {
		mInstance = new DefaultThreadPool();
		return mInstance;
	}

	/**
	 * Each construction starts its own dispatcher thread straight away.
	 */
	public DefaultThreadPool() {
		mDownloadThread = new DownloadThread();
		mDownloadThread.start();
	}

	public void execute(BaseRequest runnable) {
		addToQueue(runnable);
	}

	/**
	 * Stops the dispatcher loop, drops queued requests and cancels running ones. Clearing
	 * mInstance makes the next getInstance build a new pool. The executor is shut down too, so its
	 * threads end once the running requests are done.
	 */
	public void shutdown() {
		if (mDownloadThread != null) {
			mDownloadThread.interrupt();
			mDownloadThread = null;
		}

		cancelAllThread();
		mExecutorService.shutdown();
		mInstance = null;
	}

	/**
	 * Matches by exact URL string, checking queued requests first and then running ones.
	 */
	public boolean isAddedQueue(String url) {
		boolean isAdded = false;
		synchronized (mRequestQueue) {
			Iterator<BaseRequest> iter = mRequestQueue.iterator();
			while (iter.hasNext()) {
				BaseRequest request = iter.next();
				String itUrl = request.getMessage().getUrl();
				if (itUrl.equals(url)) {
					isAdded = true;
					break;
				}
			}
		}

		if (!isAdded) {
			synchronized (mDownloadingList) {
				Iterator<BaseRequest> iter = mDownloadingList.iterator();
				while (iter.hasNext()) {
					BaseRequest req = iter.next();
					String destUrl = req.getMessage().getUrl();
					if (destUrl.equals(url)) {
						isAdded = true;
						break;
					}
				}
			}
		}

		return isAdded;
	}

	/**
	 * When a request is forced, a queued request with the same URL is dropped, and a running one
	 * is cancelled and unlisted, before the new request is queued. Otherwise a matching URL in
	 * either place means the new request is silently discarded. For example, a forced request for
	 * URL u while u is running calls onCancel on the running one and then queues the new one.
	 */
	public void addToQueue(BaseRequest runnable) {
		boolean isAdded = false;
		boolean needRemoveDuplicate = false;
		BaseRequest duplicate = null;
		synchronized (mRequestQueue) {
			Iterator<BaseRequest> iter = mRequestQueue.iterator();
			while (iter.hasNext()) {
				BaseRequest request = iter.next();
				String itUrl = request.getMessage().getUrl();
				if (itUrl.equals(runnable.getMessage().getUrl())) {
					if (runnable.getMessage().getForceRequest()) {
						needRemoveDuplicate = true;
						duplicate = request;
					} else {
						isAdded = true;
					}
					break;
				}
			}

			if (needRemoveDuplicate) {
				mRequestQueue.remove(duplicate);
				// Reset so the running-list pass below can find its own duplicate. With a forced
				// request, both a queued copy and a running copy are removed.
				needRemoveDuplicate = false;
			}
		}

		if (!isAdded) {
			synchronized (mDownloadingList) {
				Iterator<BaseRequest> iter = mDownloadingList.iterator();
				while (iter.hasNext()) {
					BaseRequest req = iter.next();
					String destUrl = req.getMessage().getUrl();
					if (destUrl.equals(runnable.getMessage().getUrl())) {
						if (runnable.getMessage().getForceRequest()) {
							needRemoveDuplicate = true;
							duplicate = req;
						} else {
							isAdded = true;
						}
						break;
					}
				}

				if (needRemoveDuplicate) {
					duplicate.onCancel();
					removeRequest(duplicate);
				}

				if (!isAdded) {
					// This add happens under the running-list lock rather than the queue lock,
					// which PriorityBlockingQueue does not need for a single add.
					mRequestQueue.add(runnable);
				}
			}
		}
	}

	public void removeRequest(BaseRequest request) {
		synchronized (mDownloadingList) {
			if (mDownloadingList.contains(request)) {
				mDownloadingList.remove(request);
			}
		}
	}

	/**
	 * Queued requests are dropped without onCancel, since they never started. Running ones get
	 * onCancel before they are unlisted. Any exception is swallowed.
	 */
	public void cancelAllThread() {
		try {
			if (mRequestQueue != null) {
				synchronized (mRequestQueue) {
					for (Iterator<BaseRequest> iter = mRequestQueue.iterator(); iter
							.hasNext();) {
						iter.next();
						iter.remove();
					}
				}
			}

			if (mDownloadingList != null) {
				synchronized (mDownloadingList) {
					for (Iterator<BaseRequest> iter = mDownloadingList
							.iterator(); iter.hasNext();) {
						BaseRequest request = iter.next();
						request.onCancel();
						iter.remove();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The same split as cancelAllThread, limited to requests whose belong tag equals the argument.
	 */
	public void cancelThreadByBelong(String belong) {
		synchronized (mRequestQueue) {
			for (Iterator<BaseRequest> iter = mRequestQueue.iterator(); iter
					.hasNext();) {
				BaseRequest request = iter.next();
				if (request != null) {
					if (request.getMessage().getBelong().equals(belong)) {
						iter.remove();
					}
				}
			}
		}

		synchronized (mDownloadingList) {
			for (Iterator<BaseRequest> iter = mDownloadingList.iterator(); iter
					.hasNext();) {
				BaseRequest request = iter.next();
				if (request != null) {
					if (request.getMessage().getBelong().equals(belong)) {
						request.onCancel();
						iter.remove();
					}
				}
			}
		}
	}

	private class RequestComparator implements Comparator<BaseRequest> {

		@Override
		public int compare(BaseRequest obj1, BaseRequest obj2) {
			int level1 = obj1.getMessage().getPriority();
			int level2 = obj2.getMessage().getPriority();

			// Ascending order by priority, so priorities 1 and 5 are polled as 1 first. Equal
			// priorities have no defined order.
			return (level1 > level2) ? 1 : ((level1 == level2) ? 0 : -1);
		}

	}

	private class DownloadThread extends Thread {
		private boolean mInterrupt = false;

		@Override
		public void run() {
			// Polls rather than blocks: it sleeps 1 s while the queue is empty and 0.5 s while ten
			// requests are listed as running.
			while (!mInterrupt) {
				if (mRequestQueue.isEmpty()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "downloadThread InterruptedException");
					}

					continue;
				} else {
					if (mDownloadingList.size() >= DOWNLOADING_SIZE) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.e(TAG, "downloadThread InterruptedException");
						}
						continue;
					}

					BaseRequest request = null;
					synchronized (mRequestQueue) {
						request = mRequestQueue.poll();
					}

					// poll can still return null if the queue was emptied between the isEmpty
					// check and here, for example by cancelAllThread.
					if (request == null) {
						continue;
					}

					synchronized (mDownloadingList) {
						mDownloadingList.add(request);
					}

					// After shutdown, a request polled here is still listed as running but is
					// never submitted.
					if (mExecutorService != null
							&& !mExecutorService.isShutdown()) {
						mExecutorService.submit(request);
					}
				}
			}
		}

		@Override
		public void interrupt() {
			mInterrupt = true;
		}
	}
}
