package com.calvitra.vtapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A single spell/grammar issue inside a paragraph.
 *
 * @param start offset of the issue's start
 * @param end offset of the issue's end
 * @param checkKey identifier for the check that flagged the issue
 * @param ruleId vendor rule identifier
 * @param message the engine's proofing message
 * @param suggestions replacement candidates
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProofingIssue(
        Integer start,
        Integer end,
        String checkKey,
        String ruleId,
        String message,
        List<String> suggestions) {
}
