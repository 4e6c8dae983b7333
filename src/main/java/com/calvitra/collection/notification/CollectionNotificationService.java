/*
 * Sends the three collection indexing events to one user through ClientNotification. Each public
 * method builds a one-entry payload and passes it to the shared send, which skips a null user and
 * logs delivery failures instead of rethrowing them.
 */
package com.calvitra.collection.notification;

import com.calvitra.notification.ClientNotification;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Tells the collection's owner, over their event stream, where indexing of the collection stands. */
@Slf4j
@Service
@RequiredArgsConstructor
public class CollectionNotificationService {

	public static final String COLLECTION_INDEXING_STARTED_EVENT = "collection-indexing-started-event";
	public static final String COLLECTION_INDEXING_COMPLETED_EVENT = "collection-indexing-completed-event";
	public static final String COLLECTION_INDEXING_FAILED_EVENT = "collection-indexing-failed-event";

	private final ClientNotification notification;

	public void notifyCollectionIndexingStarted(String username, String collectionName) {
		// String.valueOf turns a null name into the text "null", because Map.of throws on a null
		// value.
		send(username, COLLECTION_INDEXING_STARTED_EVENT, Map.of("collectionName", String.valueOf(collectionName)));
	}

	public void notifyCollectionIndexingCompleted(String username, int collectionId) {
		// The completed and failed events carry the collection id, boxed into the map, rather than
		// its name.
		send(username, COLLECTION_INDEXING_COMPLETED_EVENT, Map.of("collectionId", collectionId));
	}

	public void notifyCollectionIndexingFailed(String username, int collectionId) {
		send(username, COLLECTION_INDEXING_FAILED_EVENT, Map.of("collectionId", collectionId));
	}

	/** A lost notification must not undo the indexing state already stored, so failures are logged. */
	private void send(String username, String event, Object payload) {
		// A null user has no stream to address, so nothing is sent and nothing is logged.
		if (username == null) {
			return;
		}
		try {
			notification.notify(username, event, payload);
		} catch (Exception e) {
			log.warn("Could not send {} to {}: {}", event, username, e.getMessage());
		}
	}
}
