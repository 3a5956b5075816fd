/*
 * Declares through JNA the libnbd C functions needed to create a handle, connect it to an NBD URI
 * and run reads, writes, zeroes, flushes and block-status queries, either blocking or as
 * asynchronous commands that return a cookie. Every call takes the opaque handle Pointer from
 * nbd_create, which ends with nbd_close. The two callback structures are passed by value, so their
 * field order must match libnbd's C layout of function, user data and free function. The native
 * library loads only when Holder is first touched.
 */
package org.fenlario.adapter.utils.nbd;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binding for the libnbd C API.
 * Only the subset of functions needed for NBD block-level I/O
 * is declared here.
 *
 * The native library is loaded lazily on first access of {@link Holder#INSTANCE}.
 */
public interface LibNbd extends Library {

    /**
     * base:allocation is the NBD metadata context that reports holes and zeroes. The two state
     * values are flag bits in its extent entries, and both can be set at once.
     */
    String LIBNBD_CONTEXT_BASE_ALLOCATION = "base:allocation";
    int LIBNBD_STATE_HOLE = 1;
    int LIBNBD_STATE_ZERO = 2;

    /* Lifecycle */
    Pointer nbd_create();
    void nbd_close(Pointer h);

    /* Error handling */
    String nbd_get_error();

    /* Connection */
    int nbd_add_meta_context(Pointer h, String metacontext);
    int nbd_connect_uri(Pointer h, String uri);

    /* Query */
    long nbd_get_size(Pointer h);

    /* Poll */
    int nbd_poll(Pointer h, int timeoutMs);

    /* Async connect / handle state */
    int nbd_aio_connect_uri(Pointer h, String uri);
    int nbd_aio_is_ready(Pointer h);
    int nbd_aio_is_dead(Pointer h);
    int nbd_aio_is_closed(Pointer h);
    int nbd_aio_command_completed(Pointer h, long cookie);

    /* Synchronous and asynchronous I/O */
    int nbd_pread(Pointer h, Pointer buf, long count, long offset, int flags);
    long nbd_aio_pread(Pointer h, Pointer buf, long count, long offset,
                       CompletionCallback completion, int flags);
    int nbd_pwrite(Pointer h, Pointer buf, long count, long offset, int flags);
    long nbd_aio_pwrite(Pointer h, Pointer buf, long count, long offset,
                        CompletionCallback completion, int flags);
    int nbd_zero(Pointer h, long count, long offset, int flags);
    long nbd_aio_zero(Pointer h, long count, long offset,
                      CompletionCallback completion, int flags);
    int nbd_flush(Pointer h, int flags);
    long nbd_aio_flush(Pointer h, CompletionCallback completion, int flags);
    int nbd_block_status(Pointer h, long count, long offset,
                         ExtentCallback extent, int flags);
    long nbd_aio_block_status(Pointer h, long count, long offset,
                              ExtentCallback extent,
                              CompletionCallback completion, int flags);

    /**
     * Lazy-initialized singleton holder.  Loads the native library on first
     * access of {@link #INSTANCE} instead of at class-load time.
     */
    final class Holder {
        /**
         * Native.load binds each interface method by name to the library resolved as "nbd". A
         * missing library surfaces as an Error on this first access, which is why callers such as
         * NbdSession.safeError catch Throwable.
         */
        public static final LibNbd INSTANCE = Native.load("nbd", LibNbd.class);

        private Holder() {}
    }

    /**
     * Mirrors libnbd's completion callback struct. The getFieldOrder list fixes the native layout,
     * so reordering the fields would misplace the function pointer.
     */
    class CompletionCallback extends Structure implements Structure.ByValue {
        public CompletionCallbackFn callback;
        public Pointer user_data;
        public Pointer free;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("callback", "user_data", "free");
        }

        /**
         * All three fields stay null, so libnbd calls no completion function. The command's
         * outcome must then be collected with nbd_aio_command_completed, which is how NbdSession
         * waits.
         */
        public static CompletionCallback nullCompletion() {
            return new CompletionCallback();
        }

    }

    class ExtentCallback extends Structure implements Structure.ByValue {
        public ExtentCallbackFn callback;
        public Pointer user_data;
        public Pointer free;

        public ExtentCallback() {}

        public ExtentCallback(ExtentCallbackFn callback) {
            this.callback = callback;
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("callback", "user_data", "free");
        }
    }

    interface CompletionCallbackFn extends Callback {
        int invoke(Pointer user_data, IntByReference error);
    }

    interface ExtentCallbackFn extends Callback {
        /**
         * libnbd passes entries as a flat array of 32-bit values read in pairs of extent length
         * and state flags, with nr_entries counting array elements. A failure can be reported back
         * through the error reference.
         */
        int invoke(Pointer user_data, String metacontext, long offset,
                   Pointer entries, long nr_entries, IntByReference error);
    }
}
