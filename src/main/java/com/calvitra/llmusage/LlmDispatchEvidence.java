package com.calvitra.llmusage;

/**
 * How far an LLM request is known to have travelled, in increasing order of certainty that the
 * provider saw (and may bill) it. Only the furthest evidence of an attempt is kept.
 */
public enum LlmDispatchEvidence {
    /** The request never left the process. */
    NOT_SENT,
    /** Writing the request started, or nothing is known; the provider may have received it. */
    POSSIBLY_SENT,
    /** The whole request was written. */
    SENT,
    /** Response headers came back from the provider. */
    RESPONSE_RECEIVED;

    /** The further of this and {@code other}; a null {@code other} counts as no evidence. */
    public LlmDispatchEvidence furthest(LlmDispatchEvidence other) {
        return other == null || other.ordinal() < ordinal() ? this : other;
    }
}
