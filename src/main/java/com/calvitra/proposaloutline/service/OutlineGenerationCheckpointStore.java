/*
 * Keeps one in-memory checkpoint per scope with the intermediate results of an outline run
 * (classification, organized document, skeleton JSON and per-volume JSON), so a later run over the
 * same documents can pick up where it stopped. Each save method sorts the document ids, then under
 * one lock reads the current entry and builds a replacement record. When the sorted ids match,
 * earlier stages and the original creation time carry over; otherwise every other stage is dropped
 * and a fresh timestamp starts. find reads without the lock and returns an entry only if it is
 * younger than the TTL and its ids match. A save that pushes the map past the size limit evicts
 * the entry with the oldest creation time.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.DocumentClassification;
import com.calvitra.proposaloutline.dto.OrganizedDocument;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OutlineGenerationCheckpointStore {

	/**
	 * Immutable snapshot of one scope's progress; a stage not yet saved for the current id set is
	 * null, and documentIdsHash is the hashCode of sortedDocIds, used as a quick pre-check in
	 * find.
	 */
	public record Checkpoint(
			int documentIdsHash,
			List<Integer> sortedDocIds,
			DocumentClassification classification,
			OrganizedDocument organized,
			String skeletonJson,
			Map<Integer, String> expandedVolumes,
			Instant createdAt
	) {}

	private final int maxEntries;
	private final long ttlMinutes;
	private final Clock clock;

	/**
	 * Reads go straight to this map, while every read-modify-write runs under mutationLock so that
	 * two saves for the same scope cannot each overwrite the other's stage.
	 */
	private final ConcurrentMap<CheckpointScope, Checkpoint> checkpoints = new ConcurrentHashMap<>();
	private final Object mutationLock = new Object();

	@Autowired
	public OutlineGenerationCheckpointStore(
			@Value("${proposal.outline.checkpoint.max-entries:50}") int maxEntries,
			@Value("${proposal.outline.checkpoint.ttl-minutes:120}") long ttlMinutes) {
		this(maxEntries, ttlMinutes, Clock.systemUTC());
	}

	OutlineGenerationCheckpointStore(int maxEntries, long ttlMinutes, Clock clock) {
		this.maxEntries = maxEntries;
		this.ttlMinutes = ttlMinutes;
		this.clock = clock;
	}

	public void saveClassification(CheckpointScope scope, List<Integer> docIds, DocumentClassification classification) {
		var sortedIds = sortDocIds(docIds);
		var hash = sortedIds.hashCode();
		synchronized (mutationLock) {
			var existing = checkpoints.get(scope);
			// Keeping the first createdAt on merge means the TTL runs from the first save for this
			// id set, not from the latest stage.
			var createdAt = sameDocIds(existing, sortedIds) ? existing.createdAt() : clock.instant();
			var organized = sameDocIds(existing, sortedIds) ? existing.organized() : null;
			var skeletonJson = sameDocIds(existing, sortedIds) ? existing.skeletonJson() : null;
			var expandedVolumes = sameDocIds(existing, sortedIds) ? existing.expandedVolumes() : null;
			putAndEvictIfNeeded(scope, new Checkpoint(hash, sortedIds, classification,
					organized, skeletonJson, expandedVolumes, createdAt));
		}
	}

	public void saveOrganized(CheckpointScope scope, List<Integer> docIds, OrganizedDocument organized) {
		var sortedIds = sortDocIds(docIds);
		var hash = sortedIds.hashCode();
		synchronized (mutationLock) {
			var existing = checkpoints.get(scope);
			var createdAt = sameDocIds(existing, sortedIds) ? existing.createdAt() : clock.instant();
			var classification = sameDocIds(existing, sortedIds) ? existing.classification() : null;
			var skeletonJson = sameDocIds(existing, sortedIds) ? existing.skeletonJson() : null;
			var expandedVolumes = sameDocIds(existing, sortedIds) ? existing.expandedVolumes() : null;
			putAndEvictIfNeeded(scope, new Checkpoint(hash, sortedIds, classification,
					organized, skeletonJson, expandedVolumes, createdAt));
		}
	}

	public void saveSkeleton(CheckpointScope scope, List<Integer> docIds, String skeletonJson) {
		var sortedIds = sortDocIds(docIds);
		var hash = sortedIds.hashCode();
		synchronized (mutationLock) {
			var existing = checkpoints.get(scope);
			var merge = sameDocIds(existing, sortedIds);
			// A new skeleton always drops expandedVolumes, even when the ids match, so volumes
			// stored against an earlier skeleton are not returned with this one.
			putAndEvictIfNeeded(scope, new Checkpoint(
					hash, sortedIds,
					merge ? existing.classification() : null,
					merge ? existing.organized() : null,
					skeletonJson,
					null,
					merge ? existing.createdAt() : clock.instant()));
		}
	}

	public void saveExpandedVolume(CheckpointScope scope, List<Integer> docIds, int volumeIndex, String volumeJson) {
		var sortedIds = sortDocIds(docIds);
		var hash = sortedIds.hashCode();
		synchronized (mutationLock) {
			var existing = checkpoints.get(scope);
			var merge = sameDocIds(existing, sortedIds);
			// Copies into a mutable map so the stored record is never changed in place, and
			// Map.copyOf then stores an unmodifiable snapshot; a second save with the same
			// volumeIndex replaces the earlier JSON.
			var volumes = new HashMap<>(merge && existing.expandedVolumes() != null
					? existing.expandedVolumes() : Map.<Integer, String>of());
			volumes.put(volumeIndex, volumeJson);
			putAndEvictIfNeeded(scope, new Checkpoint(
					hash, sortedIds,
					merge ? existing.classification() : null,
					merge ? existing.organized() : null,
					merge ? existing.skeletonJson() : null,
					Map.copyOf(volumes),
					merge ? existing.createdAt() : clock.instant()));
		}
	}

	public Optional<Checkpoint> find(CheckpointScope scope, List<Integer> docIds) {
		var checkpoint = checkpoints.get(scope);
		if (checkpoint == null) {
			return Optional.empty();
		}
		if (isExpired(checkpoint)) {
			// Expired entries are removed lazily here; the two-argument remove deletes only this
			// exact record, so a save that replaced it in the meantime survives.
			checkpoints.remove(scope, checkpoint);
			return Optional.empty();
		}
		var sortedIds = sortDocIds(docIds);
		// Order does not matter: [3,1,2] and [1,2,3] both sort to [1,2,3]. The hash is a shortcut,
		// and the list comparison decides.
		if (checkpoint.documentIdsHash() != sortedIds.hashCode() || !checkpoint.sortedDocIds().equals(sortedIds)) {
			return Optional.empty();
		}
		return Optional.of(checkpoint);
	}

	public void clear(CheckpointScope scope) {
		checkpoints.remove(scope);
	}

	public void clearAll(Integer outlineId) {
		checkpoints.keySet().removeIf(scope -> scope.outlineId().equals(outlineId));
	}

	private boolean sameDocIds(Checkpoint existing, List<Integer> sortedIds) {
		return existing != null && existing.sortedDocIds().equals(sortedIds);
	}

	private boolean isExpired(Checkpoint checkpoint) {
		// toMinutes truncates, so with ttlMinutes 120 an entry aged 119 min 59 s is still live and
		// expires once it reaches 120 min.
		var ageMinutes = Duration.between(checkpoint.createdAt(), clock.instant()).toMinutes();
		return ageMinutes >= ttlMinutes;
	}

	private void putAndEvictIfNeeded(CheckpointScope scope, Checkpoint checkpoint) {
		checkpoints.put(scope, checkpoint);
		// Replacing an existing scope leaves the size unchanged, so eviction happens only when a
		// new scope is added; each put adds at most one key, so removing one entry is enough.
		if (checkpoints.size() <= maxEntries) {
			return;
		}
		evictOldest();
	}

	private void evictOldest() {
		// Linear scan over all entries, comparing creation times.
		var oldest = checkpoints.entrySet().stream()
				.min(Comparator.comparing(entry -> entry.getValue().createdAt()));
		oldest.ifPresent(entry -> checkpoints.remove(entry.getKey(), entry.getValue()));
	}

	private static List<Integer> sortDocIds(List<Integer> docIds) {
		// Stream.toList returns an unmodifiable list, which is stored in the record and compared
		// with equals in find and sameDocIds.
		return docIds.stream().sorted().toList();
	}
}
