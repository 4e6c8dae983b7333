package com.calvitra.vtapi.model;


/**
 * The vendor's acknowledgement of a submitted scan, carrying the id to poll.
 */
public record SubmitAcknowledgement(long scanId) {
}
