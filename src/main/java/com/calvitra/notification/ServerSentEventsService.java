/*
 * Keeps one server-sent-events emitter per key and pushes named events and completion messages to
 * it. A daemon scheduler pings quiet emitters with a keep-alive comment. Two concurrent maps share
 * the same keys: emitters holds the live emitter and lastEventAtMillis holds when something was
 * last sent. Every removal path clears both maps. Emitter callbacks, send failures and session
 * cleanup all remove entries. Removal compares the emitter instance, so a late callback from an
 * old emitter cannot evict its replacement.
 */
package com.calvitra.notification;

import com.calvitra.sse.jmx.SseEmitterJmx;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Primary
@Service
public class ServerSentEventsService implements ClientNotification {

    /**
     * The default is 3600000 ms, that is one hour, before the emitter times out and its onTimeout
     * callback removes it.
     */
    @Value("${sse.emitter.timeout:#{3600000}}")
    private Long emitterTimeout;

    @Getter
    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    /**
     * Send times per key. An entry missing here makes sendHeartbeats treat the key as idle since
     * the epoch, so it is pinged on the next tick.
     */
    private final Map<String, Long> lastEventAtMillis = new ConcurrentHashMap<>();

    private static final long EMITTER_CLOSE_TIMEOUT_SECONDS = 5;

    @Value("${sse.heartbeat.idle-threshold-ms:#{12000}}")
    private long heartbeatIdleThresholdMs;

    @Value("${sse.heartbeat.interval-ms:#{5000}}")
    private long heartbeatIntervalMs;

    private ScheduledExecutorService heartbeatScheduler;

    public ServerSentEventsService() {
        // Registration happens in the constructor, before the @Value fields are injected.
        SseEmitterJmx.registerSimpleService(this);
    }

    @PostConstruct
    void startHeartbeat() {
        // A non-positive interval would make scheduleAtFixedRate throw, so it falls back to 5000
        // ms.
        final long interval = heartbeatIntervalMs > 0 ? heartbeatIntervalMs : 5_000L;
        heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "sse-heartbeat");
            // As a daemon, the heartbeat thread does not keep the JVM alive if stopHeartbeat is
            // never called.
            thread.setDaemon(true);
            return thread;
        });
        heartbeatScheduler.scheduleAtFixedRate(
            this::sendHeartbeats, interval, interval, TimeUnit.MILLISECONDS
        );
    }

    @PreDestroy
    void stopHeartbeat() {
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdownNow();
        }
    }

    public SseEmitter createEmitter(String userId) {
        final SseEmitter oldEmitter = emitters.get(userId);
        if (oldEmitter != null) {
            // The two-argument remove only deletes the entry if it still maps to the same emitter,
            // so a concurrent replacement is left in place.
            emitters.remove(userId, oldEmitter);
            try {
                oldEmitter.complete();
            } catch (Exception e) {
                log.debug("Error completing previous SSE emitter for user '{}': {}",
                    userId, e.getMessage());
            }
        }
        final SseEmitter emitter = new SseEmitter(emitterTimeout);
        emitters.put(userId, emitter);
        // Seeding the time starts the idle count at connection, so the first keep-alive comes
        // after the idle threshold rather than at once.
        lastEventAtMillis.put(userId, System.currentTimeMillis());
        // All three end paths remove only this exact emitter, relying on the instance check in
        // removeEmitter.
        emitter.onCompletion(() -> removeEmitter(userId, emitter));
        emitter.onTimeout(()    -> removeEmitter(userId, emitter));
        emitter.onError(error  -> removeEmitter(userId, emitter));
        return emitter;
    }

    public void closeEmittersForUser(String username) {
        List<String> keysToClose = emitters.keySet().stream()
            .filter(key -> key.equals(username) || key.startsWith(username + "-"))
            .toList();
        for (String key : keysToClose) {
            SseEmitter emitter = emitters.remove(key);
            lastEventAtMillis.remove(key);
            if (emitter != null) {
                completeEmitterWithTimeout(emitter, key);
            }
        }
        if (!keysToClose.isEmpty()) {
            log.info("Closed {} SSE emitter(s) for user '{}' due to session cleanup", keysToClose.size(), username);
        }
    }

    private void completeEmitterWithTimeout(SseEmitter emitter, String key) {
        // Use runAsync + orTimeout to avoid blocking the calling thread
        CompletableFuture.runAsync(emitter::complete)
            .orTimeout(EMITTER_CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .exceptionally(throwable -> {
                // orTimeout fails the future with TimeoutException, but a later stage may see it
                // wrapped, so both the exception and its cause are checked.
                if (throwable instanceof TimeoutException ||
                    throwable.getCause() instanceof TimeoutException) {
                    log.warn("SSE emitter for key '{}' did not complete within {}s, forcing error completion",
                        key, EMITTER_CLOSE_TIMEOUT_SECONDS);
                    try {
                        emitter.completeWithError(throwable);
                    } catch (Exception e) {
                        // Ignore - emitter may be in invalid state
                    }
                } else {
                    log.debug("Error completing SSE emitter for key '{}' during session cleanup: {}", key, throwable.getMessage());
                }
                return null;
            });
    }

    @Override
    public void notify(String username, String event, Object data) {
        final SseEmitter emitter = emitters.get(username);
        // Only String payloads have newlines and tabs rewritten; other objects are sent as given.
        final Object processedData = data instanceof String ? preprocessJsonData(data) : data;
        if (emitter != null) {
            try {
                emitter.send(SseEmitter.event().name(event).data(processedData));
                lastEventAtMillis.put(username, System.currentTimeMillis());
            } catch (IOException e) {
                // The entry is removed before completing with an error, so the error callback
                // finds nothing left to remove.
                removeEmitter(username, emitter);
                emitter.completeWithError(e);
            }
        } else {
            log.warn("No active SSE emitter for user '{}', event '{}' was not delivered", username, event);
        }
    }

    @Override
    public void complete(String username, Object data) {
        final SseEmitter emitter = emitters.get(username);
        if (emitter != null) {
            try {
                emitter.send(SseEmitter.event().name("complete").data(data));
                emitter.complete();
            } catch (IOException e) {
                emitter.completeWithError(e);
            } finally {
                // Removal runs even after a send failure, so the entry never outlives the
                // completion attempt.
                removeEmitter(username, emitter);
            }
        }
    }

    private void removeEmitter(String key, SseEmitter emitter) {
        // Compare-and-remove so that a stale callback from an old emitter
        // doesn't evict a newly-connected emitter with the same key.
        emitters.computeIfPresent(key, (k, current) -> {
            if (current != emitter) {
                return current;
            }
            lastEventAtMillis.remove(k);
            return null;
        });
    }

    void sendHeartbeats() {
        final long now = System.currentTimeMillis();
        emitters.forEach((key, emitter) -> {
            final long idleMillis = now - lastEventAtMillis.getOrDefault(key, 0L);
            // For example, with the 12000 ms default and a 5000 ms interval, a key last used 8 s
            // ago is skipped, and one used 13 s ago is pinged.
            if (idleMillis < heartbeatIdleThresholdMs) {
                return;
            }
            try {
                emitter.send(SseEmitter.event().comment("keep-alive"));
                // A successful ping counts as activity and resets the idle clock.
                lastEventAtMillis.put(key, now);
            } catch (Exception e) { // NOSONAR - IOException + IllegalStateException
                log.debug("SSE keep-alive failed for '{}', removing emitter: {}", key, e.getMessage());
                removeEmitter(key, emitter);
                try {
                    emitter.completeWithError(e);
                } catch (Exception ignored) { // NOSONAR
                }
            }
        });
    }

    /**
     * Replaces newlines with HTML breaks and tabs with an HTML entity.
     */
    private Object preprocessJsonData(Object data) {
        if (data == null) {
            return null;
        }
        // For example, "a\tb\nc" becomes "a&#9;b<br>c".
        return data.toString()
            .replace("\n", "<br>")
            .replace("\t", "&#9;");
    }
}
