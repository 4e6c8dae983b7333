/*
 * Signals that a grounded Visi request was refused because Collections is switched off, fixing the
 * code to COLLECTIONS_UNAVAILABLE through the parent's protected constructor.
 */
package com.calvitra.visi.exception;

/**
 * Thrown when a grounded Visi request cannot be served because Collections is switched off.
 */
public class VisiCollectionsUnavailableException extends VisiUnavailableException {

    public VisiCollectionsUnavailableException() {
        super("Collections are switched off, so a grounded Visi request cannot be served",
                VisiChatErrorCode.COLLECTIONS_UNAVAILABLE);
    }
}
