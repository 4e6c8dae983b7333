/*
 * Only two values exist, and WORKSPACE is declared first, so its ordinal is zero.
 */
package com.calvitra.collection.domain;

/**
 * The visibility a collection carries.
 */
public enum CollectionVisibility {
    WORKSPACE,
    PRIVATE
}
