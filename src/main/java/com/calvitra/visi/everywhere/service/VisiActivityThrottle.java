/*
 * Keeps an in-memory map from each key to the epoch second it was last recorded. shouldRecord
 * returns true for a new or expired key and stamps it with the current time; it returns false
 * otherwise. Eviction runs only just before a new stamp is written and only while the map is at
 * maxEntries.
 */
package com.calvitra.visi.everywhere.service;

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

/**
 * Collapses repeated questions with the same key within a time window into one activity-log entry.
 * The number of remembered keys is bounded by {@code maxEntries}.
 */
@Slf4j
@Component
public class VisiActivityThrottle {

	/**
	 * A call within the window counts as a repeat, boundary included: with 1800, a key stamped at
	 * 1000 is throttled through 2800 and recorded again at 2801.
	 */
	private final long windowSeconds;
	private final int maxEntries;
	private final Clock clock;
	private final ConcurrentMap<String, Long> recordedAt = new ConcurrentHashMap<>();

	@Autowired
	public VisiActivityThrottle(@Value("${vt.visi.everywhere.activity-throttle.window-seconds:1800}") final long windowSeconds,
		@Value("${vt.visi.everywhere.activity-throttle.max-entries:5000}") final int maxEntries) {
		this(windowSeconds, maxEntries, Clock.systemUTC());
	}

	/**
	 * Package-private constructor that takes a Clock, so time can be fixed instead of read from
	 * the UTC system clock.
	 */
	VisiActivityThrottle(final long windowSeconds, final int maxEntries, final Clock clock) {
		this.windowSeconds = windowSeconds;
		this.maxEntries = maxEntries;
		this.clock = clock;
	}

	/**
	 * Whether this question should produce an activity-log entry.
	 * <p>
	 * An entry older than the window is replaced, so the key starts a new window.
	 *
	 * @param key What identifies the question; {@code null} is never throttled.
	 * @return {@code true} when the caller should record, {@code false} when this is a repeat.
	 */
	public synchronized boolean shouldRecord(final String key) {
		if (key == null) return true;
		final long now = clock.instant().getEpochSecond();
		final Long previous = recordedAt.get(key);
		if (previous == null || now - previous > windowSeconds) {
			evictIfFull(now);
			recordedAt.put(key, now);
			return true;
		}
		return false;
	}

	/**
	 * Makes room when the map is full: expired entries are removed first, then the oldest ones until
	 * there is space.
	 */
	private void evictIfFull(final long now) {
		// Below the limit nothing is scanned, so the full-map pass is paid for only when the map
		// is full.
		if (recordedAt.size() < maxEntries) return;
		recordedAt.entrySet().removeIf(entry -> now - entry.getValue() > windowSeconds);
		// Each pass scans for the smallest stamp and removes one entry; with maxEntries of zero or
		// less, the loop empties the map and then stops when min finds nothing.
		while (recordedAt.size() >= maxEntries) {
			final Optional<String> oldest = recordedAt.entrySet().stream()
				.min(Map.Entry.comparingByValue(Comparator.naturalOrder()))
				.map(Map.Entry::getKey);
			if (oldest.isEmpty()) return;
			recordedAt.remove(oldest.get());
		}
	}

	int size() {
		return recordedAt.size();
	}

}
