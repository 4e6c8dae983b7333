/*
 * One result row (activity or notification) with the target reference it points at and the
 * entity it concerns, as handed to the presence checks.
 */
package com.calvitra.targetref;

public record TargetRow(long rowId, String targetRef, String entityType, String entityId) {
}
