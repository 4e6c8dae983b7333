package com.calvitra.collection.domain;

/** Outcome of comparing a SharePoint file's current hash with the indexed one. */
public enum SharepointHashCheckResult {
	MATCH,
	MISMATCH,
	NOT_FOUND,
	FORBIDDEN,
	CHECK_FAILED
}
