/*
 * Two visibility values for a collection: private to one user or shared.
 */
package com.calvitra.queue.domain.enums;

public enum CollectionVisibilityEnum {
    PRIVATE,
    SHARED
}
