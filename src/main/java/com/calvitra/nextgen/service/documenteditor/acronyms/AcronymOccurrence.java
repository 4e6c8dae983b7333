package com.calvitra.nextgen.service.documenteditor.acronyms;

import com.calvitra.styleguide.enums.ProofingCheck;

import java.util.Set;

/**
 * A single occurrence, pointing at the text span it touches.
 *
 * @param definitionSpan the definition's span in the paragraph, when the occurrence defines the
 *     acronym with span offsets; null otherwise.
 * @param statuses proofing checks this occurrence violates; filtered against the caller's active
 *     proofing checks on read.
 */
public record AcronymOccurrence(
        long paragraphId,
        int paragraphCounter,
        int start,
        int end,
        String text,
        String sentence,
        String location,
        DefinitionSpan definitionSpan,
        Set<ProofingCheck> statuses
) {
}
