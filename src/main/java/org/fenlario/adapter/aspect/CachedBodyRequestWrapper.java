/*
 * Wraps a request by reading up to a byte limit of the body in its constructor, then replays those
 * bytes ahead of the unread rest of the original stream. The wrapper must be built before anything
 * else reads the input stream, since bytes consumed earlier are not captured. Readers are built on
 * the replayed stream using the request's declared character encoding, or UTF-8 when none is set.
 */
package org.fenlario.adapter.aspect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the first bytes of the body (up to the limit) ahead, so they can be logged after the
 * handler ran; the handler still reads the whole body, the rest streamed from the original.
 */
public class CachedBodyRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] cachedBody;

    public CachedBodyRequestWrapper(HttpServletRequest request, int maxCachedBodyBytes) throws IOException {
        super(request);
        // A negative limit is clamped to 0, caching nothing. readNBytes reads until the limit or
        // end of body, so with a limit of 20000 a 5000-byte body is cached whole, while a
        // 30000-byte body leaves 10000 bytes in the original stream.
        this.cachedBody = request.getInputStream().readNBytes(Math.max(0, maxCachedBodyBytes));
    }

    public byte[] getCachedBody() {
        return cachedBody;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call replays the cached prefix from its start, followed by whatever the original
        // stream has not yet delivered.
        InputStream body = new SequenceInputStream(new ByteArrayInputStream(cachedBody), super.getInputStream());
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return body.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return body.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            // Only blocking reads are supported; registering a read listener throws.
            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
