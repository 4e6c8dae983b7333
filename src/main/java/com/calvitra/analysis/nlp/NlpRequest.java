package com.calvitra.analysis.nlp;

import java.util.List;

/**
 * Context for an NLP batch request.
 *
 * @param reference            an identifier for the analysed document, sent with the request and used in
 *                             log messages (may be null)
 * @param readabilityWhitelist the dictionary words whose per-word frequencies are counted (may be empty)
 */
public record NlpRequest(String reference, List<String> readabilityWhitelist) {
}
