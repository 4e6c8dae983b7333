package com.calvitra.vtapi.exception;

import lombok.Getter;

/**
 * The scan is not finished yet (HTTP 503 on poll); the caller polls again later.
 */
@Getter
public class VtApiStillProcessingException extends VtApiException {

    private final String apiScanId;

    public VtApiStillProcessingException(String apiScanId) {
        super("vtapi scan still processing: apiScanId=" + apiScanId);
        this.apiScanId = apiScanId;
    }
}
