package com.calvitra.vtapi.model.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the info endpoint; only the version is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ApiInfoPayload(String name, String version) {
}
