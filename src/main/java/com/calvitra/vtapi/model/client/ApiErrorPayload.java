package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of an error reply (HTTP 500 on poll).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiErrorPayload(String errorCode, String errorMessage) {
}
