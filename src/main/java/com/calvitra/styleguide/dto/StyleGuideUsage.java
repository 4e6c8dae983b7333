/*
 * Holds an entity count and a default name as an immutable value.
 */
package com.calvitra.styleguide.dto;

public record StyleGuideUsage(int entityCount, String defaultName) {
}
