/*
 * What an eBuy notification e-mail announces about an RFQ; getStatus is the value stored as the
 * RFQ's status.
 */
package com.calvitra.ebuy.domain.enums;

import lombok.Getter;

@Getter
public enum EbuyEmailStatus {
    NEW_REQUEST("NEW_REQUEST"),
    AMENDED("AMENDED"),
    QA_ADDED("QA_ADDED"),
    CANCELED("CANCELED"),
    CLOSED("CLOSED");

    private final String status;

    EbuyEmailStatus(String status) {
        this.status = status;
    }
}
