package com.calvitra.visi.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/** A non-fatal notice sent to the client during a RAG turn. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record RetrievalNotice(String code, String message, Integer failedSearches, Integer totalSearches) {

    public static final String PARTIAL_RETRIEVAL = "PARTIAL_RETRIEVAL";
    public static final String CITATIONS_UNAVAILABLE = "CITATIONS_UNAVAILABLE";

    /** Some of the searches failed, so the answer rests on fewer sources. */
    public static RetrievalNotice partialRetrieval(int failedSearches, int totalSearches) {
        return new RetrievalNotice(PARTIAL_RETRIEVAL,
                failedSearches + " of " + totalSearches
                        + " document searches failed, so this answer may be missing some information.",
                failedSearches, totalSearches);
    }

    /** The answer was given but its citations could not be sent. */
    public static RetrievalNotice citationsUnavailable() {
        return new RetrievalNotice(CITATIONS_UNAVAILABLE,
                "The sources for this answer could not be shown.", null, null);
    }
}
