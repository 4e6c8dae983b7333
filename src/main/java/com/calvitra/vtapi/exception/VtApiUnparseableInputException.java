package com.calvitra.vtapi.exception;

import lombok.Getter;

/**
 * The VT API could not parse the submitted document (HTTP 415 on poll).
 */
@Getter
public class VtApiUnparseableInputException extends VtApiException {

    private final String apiScanId;

    public VtApiUnparseableInputException(String apiScanId) {
        super("vtapi could not parse the submitted document: apiScanId=" + apiScanId);
        this.apiScanId = apiScanId;
    }
}
