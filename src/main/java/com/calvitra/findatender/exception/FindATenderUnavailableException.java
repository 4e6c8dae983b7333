/*
 * Unchecked exception with a fixed message, thrown when Find a Tender is unavailable in GovCloud.
 */
package com.calvitra.findatender.exception;

public class FindATenderUnavailableException extends RuntimeException {

    public FindATenderUnavailableException() {
        super("UK Find a Tender is not available in GovCloud deployments");
    }
}
