package com.calvitra.vtapi.exception;

import lombok.Getter;

/**
 * The VT API failed while processing a scan or analysis, or its reply could not be read.
 */
@Getter
public class VtApiProcessingException extends VtApiException {

    private final String apiScanId;

    public VtApiProcessingException(String apiScanId, String message) {
        super("vtapi processing error: apiScanId=" + apiScanId + (message != null ? ": " + message : ""));
        this.apiScanId = apiScanId;
    }
}
