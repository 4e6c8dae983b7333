package com.calvitra.opportunitiesfetcher;

import java.io.IOException;

/** The opportunities fetcher could not be reached, refused the call or answered something unusable. */
public class OpportunitiesFetcherException extends IOException {

    private static final long serialVersionUID = 1L;

    public OpportunitiesFetcherException(String message) {
        super(message);
    }

    public OpportunitiesFetcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
