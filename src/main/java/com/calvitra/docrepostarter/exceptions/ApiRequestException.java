package com.calvitra.docrepostarter.exceptions;

import lombok.Getter;

/** A SharePoint / Microsoft Graph request failed; {@code responseCode} is its HTTP status (0 when none came back). */
@Getter
public class ApiRequestException extends RuntimeException {

    private final int responseCode;

    public ApiRequestException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public ApiRequestException(int responseCode, String message, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }
}
