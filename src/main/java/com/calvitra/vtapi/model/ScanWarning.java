package com.calvitra.vtapi.model;


/**
 * A non-fatal notice the vendor attached to a scan result.
 */
public record ScanWarning(String code, String message) {
}
