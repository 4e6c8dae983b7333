/*
 * One option of a clarification question: its id, the label shown, and the classifier's score for
 * it when the option is a candidate document type (null otherwise).
 */
package com.calvitra.proposaloutline.dto;

public record OutlineClarificationOption(String id, String label, Double score) {
}
