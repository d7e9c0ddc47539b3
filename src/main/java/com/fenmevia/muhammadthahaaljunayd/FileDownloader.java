/*
 * Downloads one file per queued intent on the IntentService worker thread, through HttpDownloader,
 * and reports each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED. Every broadcast carries the request intent's extras, plus the source URI and other
 * stage data. CANCEL intents are acted on in onStartCommand on the main thread, which sets
 * volatile flags that the worker reads. The worker also reads the flag through ProgressReporter,
 * whose onProgress return value is how cancellation reaches the download loop. The fields fromUri
 * and timestamp describe the current download, so a CANCEL can be matched against it.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.IntentService;
import android.content.Context;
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
     * Assigned in onCreate. Every broadcast helper depends on it, so it must be set before any
     * intent is handled.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * True once onStartCommand has already sent CANCELLED, so onHandleIntent does not send it a
     * second time.
     */
    private volatile boolean cancelBroadcast;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Returns the target file on success, or the existing file if overwrite is false. Returns null
     * on null arguments or on an IOException, after broadcasting ERROR. Other exceptions are not
     * caught and propagate to onHandleIntent.
     */
    private File downloadFile(final String fromUri, final String toPath,
                               final String acceptMimeTypes,
                               final Collection<String> unacceptableMimeTypes,
                               boolean overwrite,
                               final Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // The existing file is returned without any download or DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                lock.setReferenceCounted(false);
                // Acquiring the lock may be unsupported; if so, continue without it.
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloadingStarted(fromUri, toFile.getAbsolutePath(), intent);
            // A new reporter is made for each download and stored in the field, so onStartCommand
            // and onDestroy can flag the one in flight.
            this.progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            // Blocks until the download ends. Progress and cancellation pass through the reporter
            // callbacks.
            HttpDownloader.download(fromUri, toFile, acceptMimeTypes, unacceptableMimeTypes, this.progressReporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        // Put after the copied extras, so this value replaces any FROM_URI the request intent
        // carried. The same ordering applies in the other broadcast helpers.
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloadingStarted(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags cancellation so that the next onProgress call of a running download returns true.
        this.cancelled = true;
        if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread.
     */
    volatile ProgressReporter progressReporter;

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was already handled in onStartCommand; it is queued only so the service stops
        // once its queue is done.
        if ("com.fenmevia.muhammadthahaaljunayd.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset for each intent, since intents are handled one after another and a cancel aimed at
        // the previous download must not carry over.
        this.cancelled = false;
        this.cancelBroadcast = false;
        this.fromUri = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
        // Zero means no timestamp was given, which the CANCEL matching treats as matching
        // anything.
        this.timestamp = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.TO_PATH");
        final String acceptMimeTypes = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.fenmevia.muhammadthahaaljunayd.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.fenmevia.muhammadthahaaljunayd.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File filePath = downloadFile(this.fromUri, toPath, acceptMimeTypes, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a finished but cancelled download is reported
        // only as CANCELLED, and only once.
        if (this.cancelled) {
            if (!this.cancelBroadcast) {
                broadcastCancelled(this.fromUri, intent);
            }
            return;
        }
        // A null result means ERROR was already broadcast, so nothing more is sent.
        if (filePath != null) {
            broadcastDownloaded(this.fromUri, filePath.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.fenmevia.muhammadthahaaljunayd.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.fenmevia.muhammadthahaaljunayd.extra.TIMESTAMP", 0);
                // Example: with a current timestamp of 1000, a CANCEL stamped 900 (aimed at an
                // older request) is ignored. A CANCEL stamped 1000 or 1200 is accepted, and 0 on
                // either side is always accepted.
                boolean rightTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever download is running. An empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && rightTimestamp)) {
                    this.cancelled = true;
                    if (this.progressReporter != null) {
                        this.progressReporter.cancelled = true;
                    }
                    this.cancelBroadcast = true;
                    // Sent from the main thread with the URI of the current download and the
                    // extras of the CANCEL intent.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader to this service. It turns progress into PROGRESS broadcasts and hands
     * the cancel flag back to the downloader.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadCallback {

        volatile boolean cancelled;
        private Intent intent;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The larger of 5% of the total and 2 MiB. A 100 MiB file gives 5 MiB, while an
            // unknown total (0) gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastDownloadingProgress(fromUri, currentBytes, totalBytes, intent);
            }
            // Returns true once cancelled, which is the only way the flag reaches
            // HttpDownloader.download. Progress is no longer broadcast after that.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so PROGRESS reports a total of 0.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends the current and total byte counts, alongside the request intent's extras.
     */
    private void broadcastDownloadingProgress(final String fromUri,
                                                 final long progressBytes,
                                                 final long totalBytes,
                                                 final Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.fenmevia.muhammadthahaaljunayd.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.fenmevia.muhammadthahaaljunayd.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }


}
