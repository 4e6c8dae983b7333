package com.calvitra.vtapi.exception;

import lombok.Getter;

/**
 * The thread waiting for a scan result was interrupted.
 */
@Getter
public class VtApiInterruptedException extends VtApiException {

    private final String apiScanId;

    public VtApiInterruptedException(String apiScanId, InterruptedException cause) {
        super("vtapi poll interrupted: apiScanId=" + apiScanId, cause);
        this.apiScanId = apiScanId;
    }
}
