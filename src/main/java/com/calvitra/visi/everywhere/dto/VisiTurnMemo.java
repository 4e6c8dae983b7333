/*
 * Memoizes values for one turn, keyed by string, so several tool calls can share one load. once
 * returns the stored value, or runs the loader and stores a non-null result. Counters for loads
 * and hits, plus an identity-hash id, feed the debug logs and toString.
 */
package com.calvitra.visi.everywhere.dto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * A per-turn memo: tool calls in one turn that need the same value load it once, and the rest get it from here.
 * Loads and hits are counted and logged at debug level.
 */
@Slf4j
public final class VisiTurnMemo {

    /**
     * A concurrent map, because tool calls may use the memo from several threads.
     */
    private final Map<String, Object> slots = new ConcurrentHashMap<>();
    private final AtomicInteger loads = new AtomicInteger();
    private final AtomicInteger hits = new AtomicInteger();

    /**
     * Return the value stored under the key, loading it on first use.
     */
    @SuppressWarnings("unchecked")
    public <T> T once(String key, Supplier<T> loader) {
        // A key must always be used with the same value type, or the unchecked cast fails with
        // ClassCastException where the caller uses the value.
        Object cached = slots.get(key);
        if (cached != null) {
            hits.incrementAndGet();
            log.debug("Visi Everywhere turn memo {} hit '{}'", id(), key);
            return (T) cached;
        }
        // Timing is taken only for the debug log line.
        long startedNanos = System.nanoTime();
        // An exception from the loader propagates: nothing is stored, and the load is not counted.
        T loaded = loader.get();
        long elapsedMillis = (System.nanoTime() - startedNanos) / 1_000_000;
        loads.incrementAndGet();
        log.debug("Visi Everywhere turn memo {} loaded '{}' in {}ms", id(), key, elapsedMillis);
        if (loaded != null) {
            // Null is never stored, so a later call loads again.
            slots.put(key, loaded);
        }
        return loaded;
    }

    // Keys and counters only, not the loaded values.
    @Override
    public String toString() {
        String id = id();
        return "VisiTurnMemo[" + id + " keys=" + slots.keySet()
                + " loads=" + loads + " hits=" + hits + "]";
    }

    /** Identifies this memo in log lines. */
    private String id() {
        // The id comes from the identity hash, which tells memos apart in logs but is not
        // guaranteed unique.
        return Integer.toHexString(System.identityHashCode(this));
    }
}
