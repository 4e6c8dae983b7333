/*
 * Reply of the delete-preview route: the field id and its affectedRecordCount.
 */
package com.calvitra.customfields.dto;

public record DeleteFieldPreviewDto(long fieldId, int affectedRecordCount) {}
