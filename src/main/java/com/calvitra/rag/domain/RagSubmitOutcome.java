package com.calvitra.rag.domain;

/** What the RAG service did with a document submitted to {@code POST /index}. */
public enum RagSubmitOutcome {
    /** Indexed before the reply (2xx with body {@code true}). */
    INDEXED,
    /** Accepted and still being indexed (202); its status is polled later. */
    PROCESSING,
    /** Refused for now (429), for example because the service is busy. */
    REJECTED,
    /** Any other reply. */
    FAILED
}
