/*
 * Requests are queued by IntentService and run one after another on its worker thread, while
 * onStartCommand runs on the main thread before queuing. That lets a CANCEL put its address into
 * cancelledUris while an earlier download is still reading. The read loop checks the set before
 * each read, and the finally block removes the address. Every report copies all request extras, so
 * receivers get back the address, path and autoplay data they sent.
 */
package com.draderen.michaeljacksonofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches a file over HTTP into its path, one request at a time, and reports DOWNLOADING, PROGRESS
 * (bytes and total), DOWNLOADED, CANCELLED and ERROR (with a message). Each report carries the
 * request's extras: the address, path, cache file name, autoplay and its intent. An answer of one
 * of the unacceptable MIME types is refused. CANCEL is handled at once on the main thread and
 * stops the download of its address, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.example.michaeljacksonofflinealbums.extra.";
    private static final String BROADCAST = "com.example.michaeljacksonofflinealbums.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.example.michaeljacksonofflinealbums.FileDownloader.action.CANCEL";

    /**
     * Synchronized because the main thread adds to it while the worker thread reads and removes.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL was already acted on in onStartCommand, so its queued copy does nothing here.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            broadcast(report(request, "DOWNLOADING"));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status but 200 becomes ERROR; for example, a 404 gives a message starting HTTP
            // 404.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // Parameters are cut off: audio/mpeg; charset=x gives audio/mpeg, and a missing header
            // gives the empty string.
            final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
            }
            // This is -1 when the length is unknown, and then TOTAL_BYTES is -1 in every PROGRESS
            // report.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Cancellation is seen only between reads, so after a CANCEL the chunk in hand is
                // still written and reported; one PROGRESS goes out per read of up to 8192 bytes.
                for (int n; !cancelledUris.contains(fromUri) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcast(report(request, "PROGRESS")
                        .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                        .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (cancelledUris.contains(fromUri)) {
                file.delete();
                broadcast(report(request, "CANCELLED"));
            } else {
                broadcast(report(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Covers a malformed address, a refused status or MIME type and a read or write
            // failure; the partial file is deleted in each case.
            file.delete();
            broadcast(report(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared whatever the outcome, so a later request for the same address is not
            // cancelled by this CANCEL.
            cancelledUris.remove(fromUri);
        }
    }

    private static Intent report(Intent request, String event) {
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
