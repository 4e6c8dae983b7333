package com.calvitra.vtapi.exception;

/**
 * The poll scheduler already tracks as many in-flight scans as it is allowed to
 * ({@code vtapi.poll-inflight-limit}), so a new scan is refused.
 */
public class VtApiOverloadedException extends VtApiException {

    public VtApiOverloadedException(String apiScanId, int inflightLimit) {
        super("vtapi poll scheduler overloaded (" + inflightLimit + " scans in flight): apiScanId=" + apiScanId);
    }
}
