/*
 * A requirement an outline must cover, as stored in the outline's structure JSON: its id (rpN),
 * the restated text, where in the source it came from, and its category.
 */
package com.calvitra.proposaloutline.dto;

public record RequiredPoint(String id, String text, String origin, String category) {
}
