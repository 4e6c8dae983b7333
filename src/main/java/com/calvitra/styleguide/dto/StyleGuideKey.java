/*
 * Identifies a style guide by both its numeric id and its UUID.
 */
package com.calvitra.styleguide.dto;

import java.util.UUID;

public record StyleGuideKey(int id, UUID uuid) {
}
