/*
 * Keeps summary cards in memory by string key, each stamped with the whole-second epoch time it
 * was recorded, so find can drop an entry once it is more than the TTL old. record only accepts
 * non-null cards that have paragraphs. Before inserting, it makes room by first purging every
 * expired entry and then removing the earliest-recorded entries until the map is below maxEntries.
 * Expiry is lazy: a stale entry is removed only when its key is looked up or when record finds the
 * cache full.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiEverywhereSummaryCard;

import java.time.Clock;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Time-limited, size-bounded cache of Visi Everywhere summary cards. */
@Slf4j
@Component
public class VisiSummaryCache {

    /**
     * Whole seconds: an entry recorded at 100 with a TTL of 1800 is still served at 1900 and
     * expires from 1901, because hasExpired uses a strict greater-than.
     */
    private final long ttlSeconds;
    private final int maxEntries;
    private final Clock clock;
    private final ConcurrentMap<String, CacheEntry> cache = new ConcurrentHashMap<>();

    @Autowired
    public VisiSummaryCache(
            @Value("${vt.visi.everywhere.summary-cache.ttl-seconds:1800}") long ttlSeconds,
            @Value("${vt.visi.everywhere.summary-cache.max-entries:5000}") int maxEntries) {
        this(ttlSeconds, maxEntries, Clock.systemUTC());
    }

    VisiSummaryCache(long ttlSeconds, int maxEntries, Clock clock) {
        this.ttlSeconds = ttlSeconds;
        this.maxEntries = maxEntries;
        this.clock = clock;
    }

    public Optional<VisiEverywhereSummaryCard> find(String key) {
        if (key == null) {
            return Optional.empty();
        }

        var entry = cache.get(key);
        if (entry == null) {
            return Optional.empty();
        }

        if (hasExpired(entry)) {
            // The two-argument remove deletes only if the key still maps to this same entry, so a
            // fresh card recorded for the key in the meantime is kept.
            cache.remove(key, entry);
            return Optional.empty();
        }

        return Optional.of(entry.card());
    }

    public void record(String key, VisiEverywhereSummaryCard card) {
        if (key == null || card == null || !card.hasParagraphs()) {
            return;
        }

        evictIfFull();
        cache.put(key, new CacheEntry(card, clock.instant().getEpochSecond()));
    }

    public void invalidate(String key) {
        if (key == null) {
            return;
        }

        cache.remove(key);
    }

    private void evictIfFull() {
        if (cache.size() < maxEntries) {
            return;
        }

        // Expired entries go first, so live entries are evicted only when purging alone does not
        // bring the size below maxEntries.
        cache.entrySet().removeIf(entry -> hasExpired(entry.getValue()));

        // Entries recorded in the same second tie, and min keeps whichever it meets first. With
        // maxEntries of zero or less the loop empties the map and then stops when min finds
        // nothing.
        while (cache.size() >= maxEntries) {
            var oldest = cache.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().recordedAtEpochSeconds()))
                    .map(Map.Entry::getKey);

            if (oldest.isEmpty()) {
                return;
            }
            cache.remove(oldest.get());
        }
    }

    private boolean hasExpired(CacheEntry entry) {
        return clock.instant().getEpochSecond() - entry.recordedAtEpochSeconds() > ttlSeconds;
    }

    int size() {
        return cache.size();
    }

    private record CacheEntry(VisiEverywhereSummaryCard card, long recordedAtEpochSeconds) {}
}
