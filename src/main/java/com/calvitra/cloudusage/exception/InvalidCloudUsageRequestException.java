/*
 * A cloud usage request with an unknown range, source, account type or breakdown, or bad dates; answered as 400.
 */
package com.calvitra.cloudusage.exception;

import com.calvitra.exception.GenericBadRequestException;

public class InvalidCloudUsageRequestException extends GenericBadRequestException {

    public InvalidCloudUsageRequestException(String message) {
        super(message);
    }
}
