package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Wire form of one passive construction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PassivePayload(int start, int end, String verb, String passivePiece) {
}
