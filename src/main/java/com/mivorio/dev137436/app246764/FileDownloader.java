/*
 * Downloads files one intent at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URI, target path and options from the
 * intent's extras. downloadFile then resolves the target file, holds a Wi-Fi lock and streams the
 * body through HttpDownloader. Every broadcast helper echoes the client's extras back alongside
 * its own keys. A CANCEL intent is acted on in onStartCommand on the main thread, before queuing,
 * by setting the volatile cancelled flags shared with the worker and the current ProgressReporter,
 * whose onProgress hands that flag back to HttpDownloader.
 */
package com.mivorio.dev137436.app246764;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	// Own action intents:
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app246764.FileDownloader.action.CANCEL";
	/**
	 * Optional time stamp of a request; a cancel carrying one only applies to a download whose own
	 * stamp is not later.
	 */
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app246764.extra.TIMESTAMP";

	// Own extras:
	private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app246764.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app246764.extra.TO_PATH";

	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app246764.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app246764.extra.UNACCEPTABLE_MIME_TYPES";

	private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app246764.extra.OVERWRITE";

	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app246764.extra.ERROR_MESSAGE";

	// Intents we'll send back to the app:
	private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev137436.app246764.FileDownloader.broadcast.DOWNLOADING";

	private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev137436.app246764.FileDownloader.broadcast.DOWNLOADED";

	private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev137436.app246764.FileDownloader.broadcast.PROGRESS";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app246764.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app246764.extra.TOTAL_BYTES";

	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app246764.FileDownloader.broadcast.ERROR";

	private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev137436.app246764.FileDownloader.broadcast.CANCELLED";

	// Variables to manage our intents:
	private volatile String fromUri;
	/**
	 * Source and stamp of the download being handled, written by the worker in onHandleIntent and
	 * read on the main thread when a cancel arrives, hence volatile.
	 */
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after the transfer returns so that no
	 * DOWNLOADED broadcast follows a cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced at the start of each download; its own cancelled flag is what reaches
	 * HttpDownloader during a transfer.
	 */
	volatile ProgressReporter progressReporter;

	// Our local broadcast manager:
	LocalBroadcastManager broadcastManager;

	/**
	 * IntentService names its worker thread with this string.
	 */
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before any intent is handled, since every broadcast helper sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the service and any running transfer as cancelled, so the next onProgress call
		// returns true to HttpDownloader.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String spec = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A stamp of 0 on either side always matches; otherwise the cancel must not be
				// older. For example, a cancel stamped 100 leaves a download stamped 200 running,
				// while one stamped 200 or 300 cancels it.
				boolean tsOK = ts == 0 || timestamp == 0 || ts >= timestamp;

				// A cancel without a URI matches whatever is current, even when nothing runs. With
				// a URI, it must be non-empty and equal the current download's URI.
				if (spec == null || (spec.length() > 0 && spec.equals(this.fromUri) && tsOK)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					// stopSelf() without a start id asks to stop the whole service, not just this
					// request.
					stopSelf();
				}
			}
		}

		// The super call still queues this intent, cancels included, which is why onHandleIntent
		// skips CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// CANCEL was acted on in onStartCommand; its queued copy is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Stored in fields before the transfer starts, so a cancel arriving meanwhile can be
		// matched against them.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);

		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null) {

			// Null means an error was already broadcast inside downloadFile.
			File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel was reported when it arrived, so nothing is reported then, even if a file
			// was returned.
			if (!cancelled && f != null) {
				broadcastDownloaded(fromUri, f.getAbsolutePath(), intent);
			}
		} else {
			// In this broadcast, fromUri may itself be null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File downloadFile(
			final String fromUri,
			final String toPath,
			final String acceptHeader,
			final Collection<String> unacceptableMimeTypes,
			final boolean overwrite,
			final Intent intent) {

		if (fromUri == null || toPath == null) {
			return null;
		}

		File target = new File(toPath);

		// For a directory target, a file name is guessed from the URL and appended; a null guess
		// throws IllegalArgumentException.
		if (target.isDirectory()) {
			// toPath is a directory, so we need to figure out a suitable name:
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			target = new File(target, filename);
		}

		// Keep an existing file unless asked to overwrite it:
		if (!overwrite && target.exists()) {
			// The existing file is returned without any network access, so onHandleIntent still
			// broadcasts DOWNLOADED for it.
			return target;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The full-mode lock keeps Wi-Fi active during the transfer. Because it is made
		// non-reference-counted, the single release in the finally block drops it.
		WifiManager.WifiLock mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {

			if (mWifiLock != null) {
				mWifiLock.setReferenceCounted(false);
				try {
					mWifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A lock that cannot be taken is only logged, and the download goes ahead
					// without it.
					e.printStackTrace();
				}
			}

			String toFile = target.getAbsolutePath();

			// DOWNLOADING is sent before connecting, carrying the resolved absolute path.
			broadcastDownloading(fromUri, toFile, intent);

			// The reporter keeps a copy of the request intent, so progress broadcasts carry the
			// client's extras.
			progressReporter = new ProgressReporter(fromUri, new Intent(intent));

			HttpURLConnection cnx = HttpDownloader.connect(
					fromUri,
					acceptHeader,
					null,
					30000,
					60000);
			// With a null connection the transfer is skipped, yet target is still returned below.
			if (cnx != null) {
				if (unacceptableMimeTypes != null) {
					if (HttpDownloader.isUnacceptableContentType(cnx, unacceptableMimeTypes)) {
						// The content-type rejection is thrown as an IOException subtype, so the
						// catch below turns it into an ERROR broadcast.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				}

				HttpDownloader.download(cnx, target, progressReporter);
			}

			return target;

		} catch (IOException e) {
			e.printStackTrace();
			// After the ERROR broadcast, the method falls through to return null.
			broadcastError(fromUri, e.getMessage(), intent);
		} finally {
			// isHeld is checked because acquire may have failed above.
			if (mWifiLock != null && mWifiLock.isHeld()) {
				mWifiLock.release();
			}
		}

		return null;
	}

	private void broadcastDownloading(
			final String fromUri,
			final String toPath,
			final Intent intent
	) {
		// The client's extras are copied first and this helper's keys after, so client keys of the
		// same name are overwritten.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include extra data submitted with the intent by the client - we'll
		// append the following in addition to whatever keys they've added:
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(
			final String fromUri,
			final String toPath,
			final Intent intent
	) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include extra data submitted with the intent by the client - we'll
		// append the following in addition to whatever keys they've added:
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastProgress(
			final String fromUri,
			final long progressBytes,
			final long totalBytes,
			final Intent intent
	) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include extra data submitted with the intent by the client - we'll
		// append the following in addition to whatever keys they've added:
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		// totalBytes stays 0 until setTotalBytes is called.
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(
			final String fromUri,
			final String errorMessage,
			final Intent intent
	) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include extra data submitted with the intent by the client - we'll
		// append the following in addition to whatever keys they've added:
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(
			final String fromUri,
			final Intent intent
	) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Include extra data submitted with the intent by the client - we'll
		// append the following in addition to whatever keys they've added:
		if (intent != null)
			broadcast.putExtras(intent);

		// putExtras(Intent) above copies the cancel request's extras, not the download's, and the
		// URI set here is the current download's.
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Progress callback for one download. Its cancelled flag is written from the main thread by a
	 * cancel or onDestroy and read on the worker thread.
	 */
	private final class ProgressReporter implements HttpDownloader.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent i) {
			this.fromUri = fromUri;
			this.intent = i;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but at least 2 MiB. For example, 100,000,000 bytes gives
			// 5,000,000, 10,000,000 bytes gives 2,097,152, and an unknown total of 0 gives
			// 2,097,152.
			return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(
						this.fromUri,
						progressBytes,
						this.totalBytes,
						this.intent);
			}
			// Once cancelled, no more progress is broadcast, and the true result is handed back to
			// HttpDownloader.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}


}
