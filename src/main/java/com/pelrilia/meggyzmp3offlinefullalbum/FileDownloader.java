/*
 * Handles one request at a time on the IntentService worker thread. It skips an existing file
 * unless OVERWRITE is set, announces DOWNLOADING, opens the connection and rejects non-2xx codes
 * and listed content types. It then streams the body to the file, sending PROGRESS at most every
 * half second, and ends with DOWNLOADED, CANCELLED or ERROR. The cancelled flag, set by onDestroy,
 * is polled between buffers, and a partial file is deleted.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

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
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH and reports through local broadcasts that carry the
 * request's extras. Stopping the service ends a running download as CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.pelrilia.meggyzmp3offlinefullalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelrilia.meggyzmp3offlinefullalbum.extra.";

    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String status, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so an extra of the same name in extras replaces it.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent and no request is
        // made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        // Turns true just before the file is opened for writing, so an error before that leaves
        // any existing file at TO_PATH untouched.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes outside 200 to 299 fail, so a 404 gives a message starting HTTP 404;
            // getResponseCode returns -1 for an answer that isn't valid HTTP, which fails too.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: text/html; charset=utf-8 becomes text/html.
            // Locale.US keeps lowercasing independent of the device language, so list entries must
            // be lowercase and carry no parameters.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // getContentLength returns -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first buffer always report, since now minus 0 exceeds 500.
            long lastReport = 0;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after a read and before writing, so the buffer read when cancelled
                    // is dropped, and leaving the loop closes both streams.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
            }
            if (cancelled) {
                // A cancelled download never leaves a partial file.
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            Intent error = new Intent();
            // String.valueOf turns a null message into the text null instead of failing.
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
