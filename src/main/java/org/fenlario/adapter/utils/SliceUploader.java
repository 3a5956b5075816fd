/*
 * Uploads a file as a run of HTTP PUT requests. upload reads the file into one reused buffer,
 * wraps each slice's position in a SliceContext and hands it to sendSlice. sendSlice opens a new
 * connection for that slice, sets the defaults, lets the callback add its headers, then writes the
 * body. The returned UploadResult compares the bytes sent with the file size taken before the
 * first read.
 */
package org.fenlario.adapter.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Uploads a file to an image upload URL in fixed-size slices, one HTTP {@code PUT} per slice with
 * the slice bytes as an {@code application/octet-stream} body. The caller's callback sets the
 * headers that tell the receiver where each slice goes. Any non-2xx answer throws.
 */
public final class SliceUploader {

    /**
     * 4 MiB, 4,194,304 bytes; a 10 MiB file goes as slices of 4, 4 and 2 MiB at offsets 0, 4194304
     * and 8388608.
     */
    static final int SLICE_BYTES = 4 * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 300_000;

    private SliceUploader() {
    }

    public interface HeaderCallback {
        void applyHeaders(HttpURLConnection conn, SliceContext context) throws IOException;
    }

    public static UploadResult upload(Path file, String targetUrl, HeaderCallback cb) throws IOException {
        // The size is read once, so the loop's stop test and the completeness flag both measure
        // against the file as it was at the start.
        long imageSize = Files.size(file);
        // One buffer serves every slice; sendSlice writes only the first sliceSize bytes, so bytes
        // left over from a longer earlier slice are never sent.
        byte[] buffer = new byte[SLICE_BYTES];
        int sliceIndex = 0;
        long offset = 0;
        int read;
        try (InputStream in = Files.newInputStream(file)) {
            // An empty file still goes as one empty slice, so the receiver sees the upload. A file
            // that shrinks meanwhile ends the loop early and the result is not complete.
            do {
                // readNBytes blocks until the buffer is full or the stream ends, so every slice
                // but the last is exactly SLICE_BYTES long.
                read = in.readNBytes(buffer, 0, buffer.length);
                SliceContext context = new SliceContext(imageSize, offset, read, sliceIndex);
                sendSlice(targetUrl, buffer, context, cb);
                offset += read;
                sliceIndex++;
            } while (read > 0 && offset < imageSize);
        }
        // For an empty file this gives complete true, one slice and zero bytes.
        return new UploadResult(offset == imageSize, sliceIndex, offset);
    }

    private static void sendSlice(String targetUrl, byte[] buffer, SliceContext context, HeaderCallback cb)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(targetUrl).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length mode sends the body without buffering it. It must be set before the
            // output stream is opened, and writing a different byte count makes the request fail.
            conn.setFixedLengthStreamingMode(context.getSliceSize());
            // Runs after the defaults, so the callback can override Content-Type, and before the
            // output stream opens, while headers can still change.
            cb.applyHeaders(conn, context);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(buffer, 0, (int) context.getSliceSize());
            }
            // Reading the status completes the exchange; any non-2xx stops the whole upload, and
            // the remaining slices are not sent.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Slice " + context.getSliceIndex() + " at offset " + context.getSliceOffset()
                        + " rejected by " + targetUrl + ": HTTP " + status);
            }
        } finally {
            // Each slice ends its own connection whether or not it failed.
            conn.disconnect();
        }
    }

    public static final class SliceContext {
        private final long imageSize;
        private final long sliceOffset;
        private final long sliceSize;
        private final int sliceIndex;

        SliceContext(long imageSize, long sliceOffset, long sliceSize, int sliceIndex) {
            this.imageSize = imageSize;
            this.sliceOffset = sliceOffset;
            this.sliceSize = sliceSize;
            this.sliceIndex = sliceIndex;
        }

        public long getImageSize() {
            return imageSize;
        }

        public long getSliceOffset() {
            return sliceOffset;
        }

        public long getSliceSize() {
            return sliceSize;
        }

        public int getSliceIndex() {
            return sliceIndex;
        }
    }

    public static final class UploadResult {
        private final boolean complete;
        private final int sliceCount;
        private final long totalBytes;

        UploadResult(boolean complete, int sliceCount, long totalBytes) {
            this.complete = complete;
            this.sliceCount = sliceCount;
            this.totalBytes = totalBytes;
        }

        public boolean isComplete() {
            return complete;
        }

        public int getSliceCount() {
            return sliceCount;
        }

        public long getTotalBytes() {
            return totalBytes;
        }
    }
}
