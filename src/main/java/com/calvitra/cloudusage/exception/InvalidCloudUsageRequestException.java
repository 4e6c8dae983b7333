/*
 * A cloud usage request with an unknown range, source, account type or breakdown, or bad dates; answered as 400.
 */
package com.calvitra.cloudusage.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidCloudUsageRequestException extends RuntimeException {

    public InvalidCloudUsageRequestException(String message) {
        super(message);
    }
}
