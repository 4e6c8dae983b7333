package com.calvitra.vtapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A proofing (spell/grammar) finding for the whole document.
 *
 * @param checkKey key for the check that flagged the phrase
 * @param ruleId vendor rule identifier
 * @param message the engine's proofing message for the phrase
 * @param forms the distinct flagged spellings with their counts
 * @param occurrences every place the phrase appears
 * @param suggestions replacement candidates
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ProofingFinding(
        String checkKey,
        String ruleId,
        String message,
        List<ProofingFinding.PhraseForm> forms,
        List<ProofingFinding.Occurrence> occurrences,
        List<String> suggestions) {

    /**
     * One distinct spelling of a flagged phrase and how many times it appears.
     *
     * @param text a distinct form of the flagged phrase
     * @param count how many times that spelling occurs
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record PhraseForm(String text, Integer count) {
    }

    /**
     * A single occurrence of a flagged phrase.
     *
     * @param paragraphIndex the paragraph index, or {@code null}
     * @param start character offset of the occurrence's start
     * @param end character offset of the occurrence's end
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Occurrence(Long paragraphIndex, Integer start, Integer end) {
    }
}
