/*
 * Kinds of risk or ambiguity recorded on an outline. The first five are the ones the outline model
 * is told to use; ANALYSIS_GAP and COVERAGE_GAP are added by the generation strategies for content
 * left out of the analysis and requirements no section covers.
 */
package com.calvitra.proposaloutline.dto;

public enum RiskAmbiguityType {
    AMBIGUOUS_REQUIREMENT,
    MISSING_INFORMATION,
    CONFLICTING_REQUIREMENTS,
    COMPLIANCE_RISK,
    SCOPE_GAP,
    ANALYSIS_GAP,
    COVERAGE_GAP
}
