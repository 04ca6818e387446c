/*
 * Runs queued file downloads one at a time on the IntentService worker thread, and reports each
 * stage as a local broadcast carrying the caller's extras plus the source URI. onHandleIntent
 * reads the request, and downloadFile resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to Downloader with a ProgressTracker. The outcome is then broadcast as downloaded,
 * cancelled or error. Cancel requests arrive through onStartCommand on the main thread and set
 * volatile flags on the service and on the current tracker, which the worker thread reads.
 */
package com.mivorio.dev230101.app214420;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * fromUri and timestamp describe the download in progress, so onStartCommand can match cancel
	 * requests against it.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	/**
	 * Replaced for every download; onStartCommand and onDestroy flag it to stop the current
	 * transfer.
	 */
	volatile ProgressTracker progressTracker;
	LocalBroadcastManager broadcastManager;

	/**
	 * Returns the written file, or an existing file left untouched when overwrite is false. It
	 * returns null when a parameter is missing or an IOException occurs, and in the IOException
	 * case an error broadcast has already been sent.
	 */
	private File downloadFile(
		String fromUri,
		String toPath,
		String acceptTypes,
		Collection<String> unacceptableTypes,
		boolean overwrite,
		Intent data
	) {
		if (fromUri == null || toPath == null) return null;

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			toFile = new File(toFile, filename);
		}

		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager.WifiLock wifiLock = null;
		try {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (wifiLock != null) {
				// Without reference counting, the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged, and the download goes ahead without the
					// lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String absolutePath = toFile.getAbsolutePath();
			{
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (data != null) {
					intent.putExtras(data.getExtras());
				}
				intent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", absolutePath);
				broadcastManager.sendBroadcast(intent);
			}

			// A fresh tracker is published before the transfer starts, so a cancel that arrives
			// mid-download reaches this download's tracker.
			progressTracker = new ProgressTracker(fromUri, new Intent(data));
			Downloader.download(fromUri, toFile, acceptTypes, unacceptableTypes, progressTracker);
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), data);
			return null;
		} finally {
			// Runs on every exit path, including exceptions other than IOException.
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		}

		return toFile;
	}
	// end downloadFile

	private void broadcastCancelled(String fromUri, Intent data) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (data != null) {
			intent.putExtras(data.getExtras());
		}
		intent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	// end broadcastCancelled

	private void broadcastError(String fromUri, String errorMessage, Intent data) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (data != null) {
			intent.putExtras(data.getExtras());
		}
		intent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev230101.app214420.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	// end broadcastError

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stopping the service flags the running transfer, so the tracker reports cancellation at
		// its next progress callback.
		cancelled = true;
		if (progressTracker != null) {
			progressTracker.cancelled = true;
		}
		super.onDestroy();
	}
	// end onDestroy

	@Override
	protected void onHandleIntent(Intent data) {
		// onStartCommand has acted on a cancel request already.
		if ("com.mivorio.dev230101.app214420.FileDownloader.action.CANCEL".equals(data.getAction())) return;
		// A cancel flag left from an earlier download does not apply to this one.
		cancelled = false;
		// Stored in fields before downloading so cancel requests handled on the main thread can be
		// matched against them.
		fromUri = data.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
		timestamp = data.getLongExtra("com.mivorio.dev230101.app214420.extra.TIMESTAMP", 0);
		String toPath = data.getStringExtra("com.mivorio.dev230101.app214420.extra.TO_PATH");
		String acceptTypes = data.getStringExtra("com.mivorio.dev230101.app214420.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = data.getStringArrayListExtra("com.mivorio.dev230101.app214420.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = data.getBooleanExtra("com.mivorio.dev230101.app214420.extra.OVERWRITE", true);
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), data);
			return;
		} // end if

		File file = downloadFile(fromUri, toPath, acceptTypes, unacceptableTypes, overwrite, data);
		// Checked before the result, so a cancelled download is reported as cancelled even if
		// downloadFile returned a file.
		if (cancelled) {
			broadcastCancelled(fromUri, data);
			return;
		}

		if (file != null) {
			String absolutePath = file.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.DOWNLOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (data != null) {
				intent.putExtras(data.getExtras());
			}
			intent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev230101.app214420.extra.TO_PATH", absolutePath);
			broadcastManager.sendBroadcast(intent);
		}
	}
	// end onHandleIntent

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev230101.app214420.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev230101.app214420.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev230101.app214420.extra.TIMESTAMP", 0);
					// a cancel request older than the current download does not apply to it
					boolean sameTimestamp = true;
					// A zero timestamp on either side counts as matching. Otherwise a cancel
					// stamped 100 leaves a download stamped 200 running, while one stamped 200 or
					// later applies.
					if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) sameTimestamp = false;
					// Because && binds tighter than ||, a cancel without a URI stops whatever is
					// running and one with an empty URI stops nothing. Any other URI must equal
					// the current one and pass the timestamp test.
					if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && sameTimestamp) {
						cancelled = true;
						if (progressTracker != null) {
							progressTracker.cancelled = true;
						}
					}
				}
			}
		}

		// Cancel requests are still passed on, so IntentService stops once the worker has passed
		// them along with the downloads queued before them.
		return super.onStartCommand(intent, flags, startId);
	}
	// end onStartCommand

	public FileDownloader() {
		// The name is given to the IntentService worker thread.
		super("FileDownloader");
	}

	private final class ProgressTracker implements Downloader.ProgressListener {
		private String fromUri;
		/**
		 * The request intent whose extras are copied into every progress broadcast.
		 */
		private Intent data;
		private long totalBytes;
		volatile boolean cancelled;

		@Override
		public final int getBufferSize() {
			// Five percent of the total size, but never below 2 MiB: 100 MiB gives 5 MiB, 10 MiB
			// gives 2 MiB, and 0 before setTotalBytes gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
		// end getBufferSize

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no more progress broadcasts are sent.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev230101.app214420.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (data != null) {
					intent.putExtras(data.getExtras());
				}
				intent.putExtra("com.mivorio.dev230101.app214420.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev230101.app214420.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.mivorio.dev230101.app214420.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			// The cancel flag is handed back to Downloader with each progress report.
			return cancelled;
		}
		// end onProgress

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
		// end setTotalBytes

		ProgressTracker(String fromUri, Intent data) {
			super();
			this.fromUri = fromUri;
			this.data = data;
		}
		// end constructor

	} // end ProgressTracker

} // end FileDownloader
