package com.calvitra.collection.domain;

/**
 * A SharePoint hash check: its result, the file's current hash when it could be read, and a
 * message for the user when the file is gone or not readable.
 */
public record SharepointHashCheck(SharepointHashCheckResult result, String remoteHash, String reason) {

	public static SharepointHashCheck match(String remoteHash) {
		return new SharepointHashCheck(SharepointHashCheckResult.MATCH, remoteHash, null);
	}

	public static SharepointHashCheck mismatch(String remoteHash) {
		return new SharepointHashCheck(SharepointHashCheckResult.MISMATCH, remoteHash, null);
	}

	public static SharepointHashCheck notFound() {
		return new SharepointHashCheck(SharepointHashCheckResult.NOT_FOUND, null, "File no longer exists in SharePoint");
	}

	public static SharepointHashCheck forbidden() {
		return new SharepointHashCheck(SharepointHashCheckResult.FORBIDDEN, null, "You no longer have access to this file");
	}

	public static SharepointHashCheck checkFailed() {
		return new SharepointHashCheck(SharepointHashCheckResult.CHECK_FAILED, null, null);
	}
}
