/*
 * An activity summary or usage request with an unknown range, bad dates or no workspace; answered as 400.
 */
package com.calvitra.activitylog.exception;

import com.calvitra.exception.GenericBadRequestException;

public class InvalidActivitySummaryRequestException extends GenericBadRequestException {

    public InvalidActivitySummaryRequestException(String message) {
        super(message);
    }
}
