package com.calvitra.vtapi.model.enums;

/** The state of a document version's VT API scan, stored by name. */
public enum VtScanStatus {
    PENDING,
    COMPLETE,
    FAILED
}
