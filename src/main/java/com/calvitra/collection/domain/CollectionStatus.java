package com.calvitra.collection.domain;

/** Indexing state of a whole collection, stored by name in {@code collection.status}. */
public enum CollectionStatus {
	IN_PROGRESS,
	COMPLETED,
	COMPLETED_WITH_FAILURES,
	FAILED
}
