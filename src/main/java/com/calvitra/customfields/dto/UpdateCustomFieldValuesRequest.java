/*
 * Bulk body; the list must be non-null, and its items have no constraints.
 */
package com.calvitra.customfields.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record UpdateCustomFieldValuesRequest(@NotNull List<CustomFieldValueUpdateItem> values) {}
