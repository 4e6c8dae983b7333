package com.calvitra.visi.exception;

/** A request named a record type whose documents Visi cannot list. */
public class UnsupportedEntityTypeException extends RuntimeException {

    public UnsupportedEntityTypeException(String entityType) {
        super("Unsupported entity type: " + entityType);
    }
}
