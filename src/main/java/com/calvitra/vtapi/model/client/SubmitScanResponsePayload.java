package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One element of the submit reply; only docId is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SubmitScanResponsePayload(Long docId, String title) {
}
