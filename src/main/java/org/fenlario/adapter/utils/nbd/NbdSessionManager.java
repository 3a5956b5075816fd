package org.fenlario.adapter.utils.nbd;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Holds one {@link NbdSession} per image transfer (keyed by transfer id), so the requests of a
 * transfer share one NBD connection. A session is reused while it is alive and points at the same
 * URI; otherwise it is closed and a new one is opened. Sessions left open (successful downloads
 * keep theirs after finalize) are closed by an idle sweep.
 */
@Component
public class NbdSessionManager {

    private static final Logger log = LoggerFactory.getLogger(NbdSessionManager.class);

    /**
     * A session unused for 15 minutes, or found dead, is closed by the sweep.
     */
    static final long IDLE_TIMEOUT_MS = 15 * 60 * 1000L;

    private final Map<String, NbdSession> sessions = new ConcurrentHashMap<>();

    /**
     * Returns the live session of this transfer for this URI, opening a new one when there is
     * none, the old one is dead, or the URI changed (the old one is closed first).
     */
    public NbdSession getOrCreate(String key, String nbdUri) throws IOException {
        try {
            return sessions.compute(key, (k, current) -> {
                if (current != null && current.getNbdUri().equals(nbdUri) && current.isAlive()) {
                    return current;
                }
                if (current != null) {
                    log.info("Replacing NbdSession of transfer {} ({} -> {})", k, current.getNbdUri(), nbdUri);
                    current.close();
                }
                try {
                    return new NbdSession(nbdUri);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * The open session of this transfer, or null; never connects.
     */
    public NbdSession getIfPresent(String key) {
        return sessions.get(key);
    }

    /**
     * Removes and closes the session of this transfer; a no-op when there is none.
     */
    public void close(String key) {
        NbdSession session = sessions.remove(key);
        if (session != null) {
            session.close();
        }
    }

    @Scheduled(fixedDelay = 60_000L)
    public void evictIdleSessions() {
        sessions.forEach((key, session) -> {
            if ((session.getIdleMillis() > IDLE_TIMEOUT_MS || !session.isAlive()) && sessions.remove(key, session)) {
                log.info("Evicting NbdSession of transfer {} (idle {} ms)", key, session.getIdleMillis());
                session.close();
            }
        });
    }
}
