/*
 * An activity summary or usage request with an unknown range, bad dates or no workspace; answered as 400.
 */
package com.calvitra.activitylog.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidActivitySummaryRequestException extends RuntimeException {

    public InvalidActivitySummaryRequestException(String message) {
        super(message);
    }
}
