/*
 * Pairs a StyleGuideSummary with the numeric id it describes.
 */
package com.calvitra.styleguide.dto;

public record IdentifiedStyleGuideSummary(int id, StyleGuideSummary summary) {
}
