package com.calvitra.collection.service;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Remembers, per workspace user and document, the SharePoint hash last verified against the file,
 * so repeated chat turns over the same collection do not ask SharePoint again for a while. An
 * entry counts only while fresh, and only for the user who verified it (access is per user).
 */
@Component
public class SharepointHashVerificationCache {

	static final Duration TTL = Duration.ofMinutes(10);
	static final int MAX_ENTRIES = 50_000;

	private record Key(int workspaceUserId, int ragDocumentId) {
	}

	private record Entry(String hash, Instant verifiedAt) {
	}

	private final Map<Key, Entry> entries = new ConcurrentHashMap<>();
	private final Clock clock = Clock.systemUTC();

	public Optional<String> getVerifiedHash(int workspaceUserId, int ragDocumentId) {
		Key key = new Key(workspaceUserId, ragDocumentId);
		Entry entry = entries.get(key);
		if (entry == null) {
			return Optional.empty();
		}
		if (entry.verifiedAt().plus(TTL).isBefore(clock.instant())) {
			entries.remove(key, entry);
			return Optional.empty();
		}
		return Optional.ofNullable(entry.hash());
	}

	public void recordVerified(int workspaceUserId, int ragDocumentId, String hash) {
		if (hash == null) {
			return;
		}
		if (entries.size() >= MAX_ENTRIES) {
			Instant cutoff = clock.instant().minus(TTL);
			entries.values().removeIf(entry -> entry.verifiedAt().isBefore(cutoff));
			if (entries.size() >= MAX_ENTRIES) {
				entries.clear();
			}
		}
		entries.put(new Key(workspaceUserId, ragDocumentId), new Entry(hash, clock.instant()));
	}
}
