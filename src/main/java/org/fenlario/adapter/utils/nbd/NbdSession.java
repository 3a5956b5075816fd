/*
 * Keeps one libnbd handle connected to an NBD export and moves data through it by submitting one
 * asynchronous command at a time, then polling until it completes or its per-command timeout
 * expires. Public operations take the read side of lifecycleLock and check the handle, then loop
 * over chunks through a single native CommandBuffer. close takes the write side, so it waits for
 * in-flight operations before calling nbd_close. A command given up on timeout or poll failure
 * keeps its buffer in abandonedBuffers until close frees it, because libnbd may still use it.
 */
package org.fenlario.adapter.utils.nbd;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent NBD session that holds a loaded libnbd handle open for multiple
 * read/write/flush operations. Thread-safe: concurrent reads and writes use
 * a shared lifecycle lock, while close() waits for in-flight operations.
 */
public class NbdSession implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(NbdSession.class);

    /**
     * Reads use 4 MiB native buffers and writes 1 MiB, which bounds native memory per operation
     * since each holds one native buffer at a time.
     */
    private static final int READ_CHUNK_BYTES = 4 * 1024 * 1024;
    private static final int WRITE_CHUNK_BYTES = 1024 * 1024;
    /**
     * 300000 ms is five minutes, applied separately to each command and to the connect phase.
     */
    static final long DEFAULT_OPERATION_TIMEOUT_MS = 300_000L;
    /**
     * Caps each nbd_poll wait so the deadline and the handle state are rechecked at least once a
     * second.
     */
    private static final int MAX_POLL_SLICE_MS = 1000;

    private final String nbdUri;
    private final Pointer handle;
    private final long exportSize;
    private final long operationTimeoutMs;
    /**
     * Fair mode makes new readers queue behind a waiting close(), so a steady stream of operations
     * cannot hold off closing. Operations share the read side, and close takes the write side.
     */
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock(true);

    /**
     * Updated at the start of each operation, not at its end, and read without the lock by
     * getIdleMillis, hence volatile.
     */
    private volatile long lastAccessTime;
    /**
     * Volatile so isAlive and close can check it without the lock. It is only ever set to true,
     * under the write lock.
     */
    private volatile boolean closed;
    /**
     * Buffers of commands given up while still in flight (timeout or failed poll): libnbd may still
     * use them, so they are freed only after nbd_close.
     */
    private final Set<CommandBuffer> abandonedBuffers = ConcurrentHashMap.newKeySet();

    public NbdSession(String nbdUri) throws IOException {
        this(nbdUri, DEFAULT_OPERATION_TIMEOUT_MS);
    }

    public NbdSession(String nbdUri, long operationTimeoutMs) throws IOException {
        this.nbdUri = nbdUri;
        this.operationTimeoutMs = validateOperationTimeoutMs(operationTimeoutMs);
        this.lastAccessTime = System.currentTimeMillis();

        // openHandle either returns a ready handle with its size or closes the handle and throws,
        // so a constructed session is always connected.
        OpenedHandle openedHandle = openHandle(nbdUri, this.operationTimeoutMs);
        this.handle = openedHandle.handle;
        this.exportSize = openedHandle.exportSize;

        log.info("NbdSession ready: {} exportSize={} bytes", nbdUri, exportSize);
    }

    /**
     * nbd_get_error reports the calling thread's last libnbd error, so it must run on the thread
     * whose call just failed. Throwable is caught so a library load failure cannot mask the error
     * being reported.
     */
    private static String safeError(LibNbd nbd) {
        try {
            String msg = nbd.nbd_get_error();
            return msg != null ? msg : "unknown";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * Read a range and stream it to {@code dest} in bounded chunks, without
     * requiring a whole-range Java byte[].
     */
    public long readRangeTo(long offset, long length, OutputStream dest) throws IOException {
        Lock readLock = lifecycleLock.readLock();
        readLock.lock();
        try {
            checkAliveLocked();
            lastAccessTime = System.currentTimeMillis();
            LibNbd nbd = LibNbd.Holder.INSTANCE;
            long remaining = length;
            long cur = offset;
            // Shrinks the buffer to small requests. For example, length 10 MiB gives chunks of 4,
            // 4 and 2 MiB, while length 100 gives a single 100-byte buffer. A zero or negative
            // length still allocates 4 MiB but submits no command.
            int chunkCap = (int) Math.min(READ_CHUNK_BYTES, length > 0 ? length : READ_CHUNK_BYTES);
            // The buffer stays allocated until each command has completed, or until the handle is
            // closed when a command is given up, because libnbd writes into it asynchronously.
            try (CommandBuffer buf = new CommandBuffer(chunkCap)) {
                while (remaining > 0) {
                    int chunk = (int) Math.min(chunkCap, remaining);
                    long cookie = submitAioRead(nbd, buf, chunk, cur);
                    waitForCommandCompletion(nbd, cookie, buf, "nbd_aio_pread", cur, chunk);
                    // Copies the completed chunk to the stream before the buffer is reused. On a
                    // shorter last pass only the first chunk bytes are valid.
                    dest.write(buf.getByteArray(0, chunk));
                    cur += chunk;
                    remaining -= chunk;
                }
                // Returns the requested length as given, because every failure has already thrown;
                // zero or negative lengths come back unchanged.
                return length;
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Write data from an InputStream to the NBD block device
     * starting at the given byte offset.
     *
     * @return number of bytes successfully written
     */
    public long writeFrom(long offset, InputStream src) throws IOException {
        Lock readLock = lifecycleLock.readLock();
        readLock.lock();
        try {
            checkAliveLocked();
            lastAccessTime = System.currentTimeMillis();
            LibNbd nbd = LibNbd.Holder.INSTANCE;

            // Heap staging array: readUpToFull fills it as far as the stream allows, then the
            // bytes are copied into native memory for the command.
            byte[] chunk = new byte[WRITE_CHUNK_BYTES];
            long written = 0;
            long currentOffset = offset;
            long startedAt = System.nanoTime();
            int pwriteOps = 0;
            try (CommandBuffer buf = new CommandBuffer(WRITE_CHUNK_BYTES)) {
                int read;

                // Each pass writes a full 1 MiB except the last, which carries only what is left.
                // A 2.5 MiB stream gives writes of 1, 1 and 0.5 MiB, and an empty stream submits
                // nothing and returns 0.
                while ((read = readUpToFull(src, chunk)) >= 0) {
                    buf.write(0, chunk, 0, read);
                    long cookie = submitAioWrite(nbd, buf, read, currentOffset);
                    waitForCommandCompletion(nbd, cookie, buf, "nbd_aio_pwrite", currentOffset, read);
                    currentOffset += read;
                    written += read;
                    pwriteOps++;
                }
            }
            if (log.isDebugEnabled() && written > 0) {
                long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000;
                long averageWriteBytes = pwriteOps > 0 ? (written / pwriteOps) : written;
                log.debug("NBD write complete: uri={} offset={} bytes={} pwriteOps={} averageWriteBytes={} elapsedMs={}",
                        nbdUri, offset, written, pwriteOps, averageWriteBytes, elapsedMs);
            }
            return written;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Fills buffer until it is full or the stream ends, returning the byte count, or -1 when
     * nothing was read. For example, a 1 MiB buffer over a 300-byte stream returns 300, then -1 on
     * the next call. A zero-byte read stops early once data is held, but is retried while the
     * buffer is still empty.
     */
    static int readUpToFull(InputStream src, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int read = src.read(buffer, total, buffer.length - total);
            if (read < 0) {
                break;
            }
            if (read == 0) {
                if (total > 0) {
                    break;
                }
                continue;
            }
            total += read;
        }
        return total > 0 ? total : -1;
    }

    /**
     * Flush all pending writes to the block device.
     */
    public void flush() throws IOException {
        Lock readLock = lifecycleLock.readLock();
        readLock.lock();
        try {
            checkAliveLocked();
            lastAccessTime = System.currentTimeMillis();
            LibNbd nbd = LibNbd.Holder.INSTANCE;
            long cookie = submitAioFlush(nbd);
            // Flush carries no data, so null tells waitForCommandCompletion there is no buffer to
            // keep alive on timeout. The offset and length of 0 only feed the error text.
            waitForCommandCompletion(nbd, cookie, null, "nbd_aio_flush", 0, 0);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Zero a range of the NBD block device. Tries the nbd_aio_zero command
     * first; falls back to writing zero-filled chunks when it is rejected or
     * fails. The range is flushed afterwards.
     */
    public void zeroRange(long offset, long length) throws IOException {
        if (length <= 0) {
            return;
        }

        Lock readLock = lifecycleLock.readLock();
        readLock.lock();
        try {
            checkAliveLocked();
            lastAccessTime = System.currentTimeMillis();
            LibNbd nbd = LibNbd.Holder.INSTANCE;

            boolean zeroedByCommand = false;
            try {
                // Zeroing needs no data buffer. Any throw here lands in the catch below and leads
                // to the buffered-write fallback, whether it is an Error from a function the
                // loaded library lacks or an IOException from a failed or timed-out command.
                long cookie = nbd.nbd_aio_zero(handle, length, offset, LibNbd.CompletionCallback.nullCompletion(), 0);
                if (cookie != -1) {
                    waitForCommandCompletion(nbd, cookie, null, "nbd_aio_zero", offset, length);
                    zeroedByCommand = true;
                } else {
                    log.debug("nbd_zero fallback to buffered zero writes for {} at offset={} length={}: {}",
                            nbdUri, offset, length, safeError(nbd));
                }
            } catch (Throwable nbdZeroError) {
                log.debug("nbd_zero unavailable for {} at offset={} length={}: {}",
                        nbdUri, offset, length, nbdZeroError.getMessage());
            }

            // The fallback reuses one zero-filled buffer for every chunk because its content never
            // changes. For example, length 2.5 MiB becomes writes of 1, 1 and 0.5 MiB, all from
            // the same 1 MiB buffer.
            if (!zeroedByCommand) {
                int chunkCap = (int) Math.min(WRITE_CHUNK_BYTES, length > 0 ? length : WRITE_CHUNK_BYTES);
                byte[] zeros = new byte[chunkCap];
                try (CommandBuffer buf = new CommandBuffer(chunkCap)) {
                    buf.write(0, zeros, 0, zeros.length);
                    long currentOffset = offset;
                    long remaining = length;
                    while (remaining > 0) {
                        int chunk = (int) Math.min(chunkCap, remaining);
                        long cookie = submitAioWrite(nbd, buf, chunk, currentOffset);
                        waitForCommandCompletion(nbd, cookie, buf, "nbd_aio_pwrite", currentOffset, chunk);
                        currentOffset += chunk;
                        remaining -= chunk;
                    }
                }
            }

            // Runs after either path so the zeroes are flushed before returning. Here offset and
            // length serve only the error message.
            long flushCookie = submitAioFlush(nbd);
            waitForCommandCompletion(nbd, flushCookie, null, "nbd_aio_flush", offset, length);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Read a range of bytes from the NBD block device starting at the given
     * byte offset.
     *
     * @param length number of bytes to read
     * @return byte array of the requested range
     */
    public byte[] readRange(long offset, long length) throws IOException {
        // The result is a single byte[], so negative lengths and lengths above Integer.MAX_VALUE
        // are rejected before the lock is taken.
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid read length: " + length);
        }
        Lock readLock = lifecycleLock.readLock();
        readLock.lock();
        try {
            checkAliveLocked();
            lastAccessTime = System.currentTimeMillis();
            LibNbd nbd = LibNbd.Holder.INSTANCE;

            byte[] out = new byte[(int) length];
            // A zero length still gets a 4 MiB buffer but runs no command, returning an empty
            // array.
            int chunkCap = (int) Math.min(READ_CHUNK_BYTES, length > 0 ? length : READ_CHUNK_BYTES);
            if (chunkCap <= 0) chunkCap = 1;
            int written = 0;
            long cur = offset;
            try (CommandBuffer buf = new CommandBuffer(chunkCap)) {
                long remaining = length;
                while (remaining > 0) {
                    int chunk = (int) Math.min(chunkCap, remaining);
                    long cookie = submitAioRead(nbd, buf, chunk, cur);
                    waitForCommandCompletion(nbd, cookie, buf, "nbd_aio_pread", cur, chunk);
                    // Copies each chunk to out at the running position written, so the chunks land
                    // back to back in request order.
                    buf.read(0, out, written, chunk);
                    written += chunk;
                    cur += chunk;
                    remaining -= chunk;
                }
            }
            return out;
        } finally {
            readLock.unlock();
        }
    }

    public long getExportSize() {
        return exportSize;
    }

    public String getNbdUri() {
        return nbdUri;
    }

    /**
     * The unlocked check is a fast path. The second check under the read lock ensures the handle
     * is never queried after close has run nbd_close.
     */
    public boolean isAlive() {
        if (closed) {
            return false;
        }
        Lock readLock = lifecycleLock.readLock();
        readLock.lock();
        try {
            if (closed) {
                return false;
            }
            LibNbd nbd = LibNbd.Holder.INSTANCE;
            return nbd.nbd_aio_is_dead(handle) == 0
                    && nbd.nbd_aio_is_closed(handle) == 0;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Counts from the start of the last operation, so a long transfer still in progress reports
     * its full running time as idle.
     */
    public long getIdleMillis() {
        return System.currentTimeMillis() - lastAccessTime;
    }

    @Override
    public void close() {
        // Two threads can both pass this unlocked check, so it is repeated under the write lock.
        if (closed) {
            return;
        }
        Lock writeLock = lifecycleLock.writeLock();
        // The write lock waits for every operation holding the read lock, so nbd_close never runs
        // while a command loop is still polling the handle.
        writeLock.lock();
        try {
            if (closed) {
                return;
            }
            // Set before nbd_close so any operation that acquires the lock afterwards fails in
            // checkAliveLocked instead of using a freed handle.
            closed = true;
            log.info("Closing NbdSession for {}", nbdUri);
            try {
                LibNbd.Holder.INSTANCE.nbd_close(handle);
            } catch (Throwable t) {
                log.warn("nbd_close threw for {}: {}", nbdUri, t.getMessage());
            }
            // Once nbd_close has returned, libnbd no longer uses abandoned buffers. Clearing the
            // flag lets close actually free their native memory.
            for (CommandBuffer buffer : abandonedBuffers) {
                buffer.abandoned = false;
                buffer.close();
            }
            abandonedBuffers.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Carries both results of openHandle back so the constructor can assign its two final fields.
     */
    private static final class OpenedHandle {
        private final Pointer handle;
        private final long exportSize;

        private OpenedHandle(Pointer handle, long exportSize) {
            this.handle = handle;
            this.exportSize = exportSize;
        }
    }

    /**
     * Creates a handle, requests base:allocation, starts an asynchronous connect and polls until
     * ready, then reads the export size. An IOException at any step closes the handle before it is
     * rethrown.
     */
    private static OpenedHandle openHandle(String nbdUri, long operationTimeoutMs) throws IOException {
        LibNbd nbd = LibNbd.Holder.INSTANCE;

        log.info("Creating libnbd aio handle for {}", nbdUri);
        Pointer handle = nbd.nbd_create();
        if (handle == null) {
            throw new IOException("nbd_create failed for " + nbdUri + ": " + safeError(nbd));
        }

        try {
            // The meta context has to be requested before connecting. A failure is only logged,
            // and connecting goes ahead without it.
            if (nbd.nbd_add_meta_context(handle, LibNbd.LIBNBD_CONTEXT_BASE_ALLOCATION) == -1) {
                log.debug("Failed to add meta context {} for {}: {}",
                        LibNbd.LIBNBD_CONTEXT_BASE_ALLOCATION, nbdUri, safeError(nbd));
            }

            if (nbd.nbd_aio_connect_uri(handle, nbdUri) == -1) {
                throw new IOException("nbd_aio_connect_uri(" + nbdUri + ") failed: " + safeError(nbd));
            }
            // nbd_aio_connect_uri only starts the handshake. The handle cannot carry commands
            // until waitUntilReady sees it ready.
            waitUntilReady(nbd, handle, nbdUri, operationTimeoutMs);

            long exportSize = nbd.nbd_get_size(handle);
            // A negative size signals failure. The size is read once here and never refreshed.
            if (exportSize < 0) {
                throw new IOException("nbd_get_size failed for " + nbdUri + ": " + safeError(nbd));
            }

            return new OpenedHandle(handle, exportSize);
        } catch (IOException e) {
            try {
                nbd.nbd_close(handle);
            } catch (Throwable ignored) {
                // nbd_close is best-effort here; the original error is rethrown.
            }
            throw e;
        }
    }

    /**
     * Polls in slices of at most 1 s and throws as soon as the handle is dead or closed, rather
     * than waiting out the whole timeout.
     */
    private static void waitUntilReady(LibNbd nbd, Pointer handle, String nbdUri, long operationTimeoutMs) throws IOException {
        long deadlineNanos = timeoutDeadlineNanos(operationTimeoutMs);
        while (nbd.nbd_aio_is_ready(handle) == 0) {
            if (nbd.nbd_aio_is_dead(handle) != 0 || nbd.nbd_aio_is_closed(handle) != 0) {
                throw new IOException("nbd handle became unavailable during connect for " + nbdUri + ": " + safeError(nbd));
            }
            int pollTimeoutMs = nextPollTimeoutMillis(deadlineNanos, System.nanoTime());
            if (pollTimeoutMs <= 0) {
                throw new IOException("nbd connect timed out after " + operationTimeoutMs + "ms for " + nbdUri);
            }
            if (nbd.nbd_poll(handle, pollTimeoutMs) == -1) {
                throw new IOException("nbd_poll failed while connecting " + nbdUri + ": " + safeError(nbd));
            }
        }
    }

    /**
     * A -1 cookie means the command was never queued, so nothing is abandoned and the caller's
     * try-with-resources frees the buffer normally.
     */
    private long submitAioRead(LibNbd nbd, Memory buffer, long count, long offset) throws IOException {
        long cookie = nbd.nbd_aio_pread(handle, buffer, count, offset, LibNbd.CompletionCallback.nullCompletion(), 0);
        if (cookie == -1) {
            throw new IOException("nbd_aio_pread submit failed at offset=" + offset + " length=" + count + ": " + safeError(nbd));
        }
        return cookie;
    }

    private long submitAioWrite(LibNbd nbd, Memory buffer, long count, long offset) throws IOException {
        long cookie = nbd.nbd_aio_pwrite(handle, buffer, count, offset, LibNbd.CompletionCallback.nullCompletion(), 0);
        if (cookie == -1) {
            throw new IOException("nbd_aio_pwrite submit failed at offset=" + offset + " length=" + count + ": " + safeError(nbd));
        }
        return cookie;
    }

    private long submitAioFlush(LibNbd nbd) throws IOException {
        long cookie = nbd.nbd_aio_flush(handle, LibNbd.CompletionCallback.nullCompletion(), 0);
        if (cookie == -1) {
            throw new IOException("nbd_aio_flush submit failed for " + nbdUri + ": " + safeError(nbd));
        }
        return cookie;
    }

    /**
     * The deadline starts at each call, so the timeout bounds one command, not a whole transfer.
     * On a timeout or failed poll the command is still in flight, so its buffer (null for commands
     * without one) is kept until the handle is closed.
     */
    private void waitForCommandCompletion(LibNbd nbd, long cookie, CommandBuffer buffer, String operation, long offset, long length) throws IOException {
        long deadlineNanos = timeoutDeadlineNanos(operationTimeoutMs);
        while (true) {
            // The value -1 means the command finished with an error and is retired, so its buffer
            // can be freed normally. Nonzero means success. 0 means it is still pending, so the
            // loop polls until the deadline.
            int completed = nbd.nbd_aio_command_completed(handle, cookie);
            if (completed == -1) {
                throw new IOException(operation + " failed at offset=" + offset + " length=" + length + ": " + safeError(nbd));
            }
            if (completed != 0) {
                return;
            }
            // On expiry the command may still be queued or running, so its buffer is abandoned
            // instead of being freed by the caller's try-with-resources.
            int pollTimeoutMs = nextPollTimeoutMillis(deadlineNanos, System.nanoTime());
            if (pollTimeoutMs <= 0) {
                abandon(buffer);
                throw new IOException(operation + " timed out after " + operationTimeoutMs
                        + "ms at offset=" + offset + " length=" + length + " for " + nbdUri);
            }
            if (nbd.nbd_poll(handle, pollTimeoutMs) == -1) {
                abandon(buffer);
                throw new IOException(operation + " poll failed at offset=" + offset + " length=" + length + ": " + safeError(nbd));
            }
        }
    }

    /**
     * The flag turns the caller's CommandBuffer.close into a no-op, and the set keeps a reference
     * so session close() can free the buffer later.
     */
    private void abandon(CommandBuffer buffer) {
        if (buffer != null) {
            buffer.abandoned = true;
            abandonedBuffers.add(buffer);
        }
    }

    /**
     * Native memory of one command's data; closing it does nothing once its command was abandoned.
     */
    private static final class CommandBuffer extends Memory {
        private volatile boolean abandoned;

        private CommandBuffer(long size) {
            super(size);
        }

        @Override
        public void close() {
            if (!abandoned) {
                super.close();
            }
        }
    }

    /**
     * Turns the time left into an nbd_poll timeout. It gives 0 when expired, which callers treat
     * as a timeout, and 1 when under a millisecond remains (say 400 µs), so a live deadline never
     * reads as expired. Otherwise it is the remaining milliseconds capped at 1000, so 2500 ms left
     * gives 1000.
     */
    static int nextPollTimeoutMillis(long deadlineNanos, long nowNanos) {
        // Subtracting System.nanoTime values stays correct across numeric overflow, which
        // comparing them directly would not.
        long remainingNanos = deadlineNanos - nowNanos;
        if (remainingNanos <= 0) {
            return 0;
        }
        long remainingMillis = TimeUnit.NANOSECONDS.toMillis(remainingNanos);
        if (remainingMillis <= 0) {
            return 1;
        }
        return (int) Math.min(MAX_POLL_SLICE_MS, remainingMillis);
    }

    private static long timeoutDeadlineNanos(long operationTimeoutMs) {
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(operationTimeoutMs);
    }

    private static long validateOperationTimeoutMs(long operationTimeoutMs) {
        if (operationTimeoutMs <= 0) {
            throw new IllegalArgumentException("operationTimeoutMs must be positive");
        }
        return operationTimeoutMs;
    }

    /**
     * Callers hold the read lock, so close cannot run nbd_close between this check and the command
     * that follows. A handle libnbd reports as dead or closed is refused before any command is
     * submitted.
     */
    private void checkAliveLocked() throws IOException {
        if (closed) {
            throw new IOException("NbdSession is closed for " + nbdUri);
        }
        LibNbd nbd = LibNbd.Holder.INSTANCE;
        if (nbd.nbd_aio_is_dead(handle) != 0 || nbd.nbd_aio_is_closed(handle) != 0) {
            throw new IOException("NbdSession is dead for " + nbdUri + ": " + safeError(nbd));
        }
    }
}
