/*
 * In-memory records of runs that are still going (an analysis, an outline generation), keyed by
 * run id. A record is opened when the run starts, changed while it runs and closed (removed and
 * returned) when it ends. The registry is bounded: an open beyond maxEntries drops the oldest
 * record, and records older than the time limit are dropped when the registry is next touched,
 * so runs that never finish cannot pile up. All access is serialised on one reentrant lock;
 * guard runs a whole close-and-write sequence under it.
 */
package com.calvitra.common.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InFlightRunRegistry<K, V> {

    private record Entry<V>(Instant openedAt, V value) {
    }

    private final String subject;
    private final int maxEntries;
    private final Duration ttl;
    private final Clock clock;
    private final Map<K, Entry<V>> entries = new LinkedHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();

    public InFlightRunRegistry(String subject, int maxEntries, long ttlMinutes, Clock clock) {
        this.subject = subject;
        this.maxEntries = Math.max(1, maxEntries);
        this.ttl = Duration.ofMinutes(ttlMinutes);
        this.clock = clock;
    }

    /** Opens the record of a run; the factory gets the start time. An open record is replaced. */
    public void open(K key, Function<Instant, V> factory) {
        guard(() -> {
            evictExpired();
            Instant now = clock.instant();
            entries.remove(key);
            entries.put(key, new Entry<>(now, factory.apply(now)));
            while (entries.size() > maxEntries) {
                Iterator<Map.Entry<K, Entry<V>>> oldest = entries.entrySet().iterator();
                K dropped = oldest.next().getKey();
                oldest.remove();
                log.warn("Too many in-flight {} records; dropped the oldest ({})", subject, dropped);
            }
        });
    }

    /** Applies the change to the open record of the run; nothing happens when none is open. */
    public void mutate(K key, Consumer<V> mutation) {
        guard(() -> {
            evictExpired();
            Entry<V> entry = entries.get(key);
            if (entry != null) {
                mutation.accept(entry.value());
            }
        });
    }

    /** Removes and returns the open record of the run, or null when none is open. */
    public V close(K key) {
        lock.lock();
        try {
            evictExpired();
            Entry<V> entry = entries.remove(key);
            return entry == null ? null : entry.value();
        } finally {
            lock.unlock();
        }
    }

    /** Runs the action while holding the registry's lock. */
    public void guard(Runnable action) {
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    private void evictExpired() {
        Instant limit = clock.instant().minus(ttl);
        Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Entry<V>> entry = it.next();
            if (entry.getValue().openedAt().isBefore(limit)) {
                it.remove();
                log.warn("In-flight {} record {} expired without being closed", subject, entry.getKey());
            }
        }
    }
}
