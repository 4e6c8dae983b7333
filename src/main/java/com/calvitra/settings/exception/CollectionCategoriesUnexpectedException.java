package com.calvitra.settings.exception;

/** A collection category request could not be carried out. */
public class CollectionCategoriesUnexpectedException extends Exception {

    public CollectionCategoriesUnexpectedException(String message) {
        super(message);
    }
}
