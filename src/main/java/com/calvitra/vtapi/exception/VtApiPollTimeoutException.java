package com.calvitra.vtapi.exception;

import lombok.Getter;

/**
 * No final result arrived within the configured maximum wait.
 */
@Getter
public class VtApiPollTimeoutException extends VtApiException {

    private final String apiScanId;

    public VtApiPollTimeoutException(String apiScanId, int maxWaitSeconds) {
        super("vtapi poll timed out after " + maxWaitSeconds + "s: apiScanId=" + apiScanId);
        this.apiScanId = apiScanId;
    }
}
