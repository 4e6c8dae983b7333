/*
 * Reorder body; the id list must be present but may be empty.
 */
package com.calvitra.customfields.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public record ReorderCustomFieldsRequest(@NotNull List<Long> fieldIds) {}
