/*
 * Two static GET helpers on HttpURLConnection: downloadText buffers a whole body in memory as
 * text, while download streams a body to a file and gives a DownloadCallback the total length, a
 * progress report every getBufferSize bytes that can stop the transfer, and a final report. Both
 * reject status codes of 400 and above before reading, and both disconnect in finally.
 */
package com.fenmevia.muhammadthahaaljunayd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET, reporting its progress to a callback.
 */
public final class HttpDownloader {

    private HttpDownloader() {
    }

    public interface DownloadCallback {
        /** Bytes between two progress reports; read after the total is set. */
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    /** The body of a GET of a text resource, such as a feed or a remote playlist. */
    public static String downloadText(String fromUri, String acceptMimeTypes) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptMimeTypes != null) connection.setRequestProperty("Accept", acceptMimeTypes);
            // Asking for the code sends the request; error bodies are never read, since
            // getInputStream throws for them.
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A response whose content type is one of unacceptableMimeTypes, or an HTTP error, is refused
     * with an IOException, and so is a body shorter than its declared length. A download that
     * fails or is stopped by the callback leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptMimeTypes,
                                Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptMimeTypes != null) connection.setRequestProperty("Accept", acceptMimeTypes);
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' and letter case are dropped, so 'Text/HTML; charset=utf-8'
                // is matched as 'text/html'; entries of the collection must be lowercase base
                // types.
                String baseType = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(baseType)) {
                    throw new IOException("Unacceptable content type " + baseType + ": " + fromUri);
                }
            }
            // The length is -1 when the server sends none; setTotalBytes runs before getBufferSize
            // is read, as the callback's contract requires.
            if (callback != null) callback.setTotalBytes(connection.getContentLengthLong());
            File parent = toFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                // Without a callback the step is Long.MAX_VALUE, so the in-loop report never fires
                // and callback is never dereferenced; a buffer size below 1 is raised to 1.
                long step = callback != null ? Math.max(1, callback.getBufferSize()) : Long.MAX_VALUE;
                long total = 0, nextReport = step;
                byte[] buffer = new byte[8192];
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports at most once per read: with a step of 10000 and 8192-byte reads,
                    // reports come at 16384, then at 32768, and so on.
                    if (total >= nextReport) {
                        nextReport = total + step;
                        stopped = callback.onProgress(total);
                    }
                }
                // A final report with the full count, unless the callback has already stopped the
                // download.
                if (!stopped && callback != null) stopped = callback.onProgress(total);
                long length = connection.getContentLengthLong();
                // An unknown length of -1 never trips this check, and a stopped download is exempt
                // because its shortfall came from the callback.
                if (!stopped && total < length) throw new IOException("Connection closed after " + total + " of " + length + " bytes: " + fromUri);
            } catch (IOException e) {
                // Removes the partial file on any I/O failure, including the length check just
                // above, and then rethrows.
                toFile.delete();
                throw e;
            }
            // A stopped download returns normally, without an exception, once its file is removed.
            if (stopped) toFile.delete();
        } finally {
            connection.disconnect();
        }
    }
}
