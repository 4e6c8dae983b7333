/*
 * Lists the outline error conditions, each pairing a machine-readable code with the prose shown to
 * users. In every constant the code string is spelled exactly like the constant name, so the value
 * a client switches on matches the Java identifier. Renaming a constant does not change the code
 * sent out unless the string is edited too. The messages also serve as exception text:
 * OutlineEditForbiddenException and OutlineNotConfiguredException pass getUserMessage to their
 * super constructors. OutlineFailureClassifier maps caught failures onto these constants and falls
 * back to a constant's own message when the failure supplies none.
 */
package com.calvitra.proposaloutline.exception;

/**
 * Error codes for outline generation failures.
 *
 * <p>These codes are used to communicate specific error conditions to the client,
 * enabling appropriate UI feedback and user guidance.
 */
public enum OutlineErrorCode {

    /** An outline already exists for this proposal */
    OUTLINE_EXISTS(
            "OUTLINE_EXISTS",
            "An outline already exists for this proposal. Use 'Regenerate' to create a new one."
    ),

    /** Generation is already in progress for this proposal */
    GENERATION_IN_PROGRESS(
            "GENERATION_IN_PROGRESS",
            "Outline generation is already in progress. Please wait for it to complete."
    ),

    /** Selected documents produced no classifiable text */
    NO_CLASSIFIABLE_CONTENT(
            "NO_CLASSIFIABLE_CONTENT",
            "The selected documents don't contain enough text content to generate an outline. " +
                    "Please select documents with more textual content."
    ),

    /** Selected documents are invalid or not found */
    INVALID_DOCUMENTS(
            "INVALID_DOCUMENTS",
            "Some selected documents are no longer available. Please refresh and try again."
    ),

    /** Proposal not found or access denied */
    @Deprecated
    PROPOSAL_NOT_FOUND(
            "PROPOSAL_NOT_FOUND",
            "The proposal was not found or you don't have access to it."
    ),

    /**
     * Owner counterpart of the deprecated PROPOSAL_NOT_FOUND, with the same wording and no
     * deprecation. Its one message covers both a missing owner and denied access, so the user is
     * not told which of the two applied.
     */
    OWNER_NOT_FOUND(
        "OWNER_NOT_FOUND",
        "The owner was not found or you don't have access to it."
    ),

    /** The run handed to resume is not parked awaiting its clarification */
    NOT_AWAITING_CLARIFICATION(
            "NOT_AWAITING_CLARIFICATION",
            "Outline is not awaiting clarification and cannot be resumed."
    ),

    /** Another request already started generation for this item */
    CONCURRENT_GENERATION_CONFLICT(
            "CONCURRENT_GENERATION_CONFLICT",
            "Another request already started generating an outline for this item. Please refresh and try again."
    ),

    /** Outline generation is at capacity. Transient. */
    SERVICE_BUSY(
        "SERVICE_BUSY",
        "Outline generation is at capacity. Please try again in a few minutes."
    ),

    /** Too much of the document could not be analysed due to upstream AI failures. Transient. */
    ANALYSIS_INCOMPLETE(
        "ANALYSIS_INCOMPLETE",
        "Too much of the document could not be analyzed due to AI service errors. " +
            "Please try again in a few minutes."
    ),

    /** The outline is not parked at the review gate the request targeted. */
    NOT_AT_GATE(
        "NOT_AT_GATE",
        "The outline is not parked at this review gate."
    ),

    /** This review round has already been answered. */
    GATE_ROUND_ALREADY_ANSWERED(
        "GATE_ROUND_ALREADY_ANSWERED",
        "This review round has already been answered."
    ),

    /** The gate has no open question round to answer. */
    NO_OPEN_ROUND(
        "NO_OPEN_ROUND",
        "There is no open question round at this gate."
    ),

    /**
     * A step of generation failed because an upstream LLM call failed. Distinct from
     * {@link #LLM_TIMEOUT}, which is specifically for time-outs.
     */
    LLM_CALL_FAILED(
        "LLM_CALL_FAILED",
        "The AI service could not complete a step of the outline. Please retry — your documents are unchanged."
    ),

    /** The model did not answer in time. Retryable. */
    LLM_TIMEOUT(
        "LLM_TIMEOUT",
        "The AI service took too long to respond. Please retry — your documents are unchanged."
    ),

    /** The model answered but the reply was not a well-formed outline. */
    OUTLINE_PARSE_FAILED(
        "OUTLINE_PARSE_FAILED",
        "The AI returned an outline we could not read. Please retry."
    ),

    /** An unanticipated internal error while generating an outline. */
    UNEXPECTED_ERROR(
            "UNEXPECTED_ERROR",
            "An unexpected error occurred while generating the outline. Please try again."
    ),

    /** An in-flight generation stopped responding and was cancelled automatically */
    GENERATION_ABANDONED(
            "GENERATION_ABANDONED",
            "Generation stopped responding and was cancelled automatically. Please try again."
    ),

    /** The clarification window elapsed before the user answered */
    CLARIFICATION_EXPIRED(
            "CLARIFICATION_EXPIRED",
            "The clarification request expired before it was answered. Please regenerate the outline."
    ),

    /** A requirement-review gate window elapsed before the user confirmed it */
    GATE_EXPIRED(
            "GATE_EXPIRED",
            "The review step expired before it was confirmed. Please regenerate the outline."
    ),

    /** The outline cannot be resumed because nothing survives of the failed run to continue from. */
    NOT_RETRYABLE(
            "NOT_RETRYABLE",
            "This outline cannot be resumed — nothing from the failed run was left to continue from. "
                    + "Please regenerate it."
    ),

    /** Outline generation is unavailable: the model is not configured or cannot be reached. */
    GENAI_DISABLED(
            "GENAI_DISABLED",
            "Outline generation is unavailable. Contact your administrator."
    ),

    /**
     * The AI service provider rejected a call for exceeding its token rate limit. Distinct from
     * {@link #GENAI_DISABLED} and from {@link #SERVICE_BUSY}, which is this application's own capacity limit.
     */
    AI_PROVIDER_RATE_LIMITED(
            "AI_PROVIDER_RATE_LIMITED",
            "Your AI service provider is busy right now. We've hit the token rate limit set by your "
            + "AI service provider, so part of your outline couldn't be generated. Wait a minute and try again. "
            + "If this keeps happening, contact your administrator."
    ),

    /** One or more selected source documents could not be read. */
    SOURCE_DOCUMENT_UNREADABLE(
            "SOURCE_DOCUMENT_UNREADABLE",
            "We couldn't read one or more of the selected documents. Remove them from the selection or upload "
                    + "readable copies, then try again."
    ),

    /** One or more selected documents are in a format that cannot be used to generate an outline. */
    UNSUPPORTED_DOCUMENT_FORMAT(
            "UNSUPPORTED_DOCUMENT_FORMAT",
            "One or more of the selected documents can't be used to generate an outline. Use .pptx, "
                    + ".pptm, Excel, Word or PDF files."
    ),

    /** The caller is not permitted to edit the proposal outline. */
    EDIT_PROPOSAL_OUTLINE_REQUIRED(
            "EDIT_PROPOSAL_OUTLINE_REQUIRED",
            "You do not have permission to edit the proposal outline."
    ),

    /** Some changed requirements were updated or removed by someone else before the save. */
    STALE_REQUIREMENT_DRAFT(
            "STALE_REQUIREMENT_DRAFT",
            "Some of the requirements you changed were updated or removed by someone else. Refresh the outline and try again."
    ),

    /** A chosen requirement type is no longer available. */
    UNKNOWN_REQUIREMENT_TYPE(
            "UNKNOWN_REQUIREMENT_TYPE",
            "A requirement type you chose is no longer available. Refresh the outline and choose another type."
    ),

    /** A requirement dictionary selector referenced a dictionary that no longer exists */
    UNKNOWN_DICTIONARY(
            "UNKNOWN_DICTIONARY",
            "The dictionary you chose is no longer available. Choose another dictionary and save again."
    );

    /** Machine-readable code for client switch */
    private final String code;

    /** Human-readable message safe to show to users */
    private final String userMessage;

    /**
     * The enum constructor is implicitly private and runs once per constant when the class loads.
     * Both values are stored as given, with no null or blank check, so each constant in the list
     * above must supply its own code and message. A new constant needs a string pair here, with
     * the code kept equal to its name.
     */
    OutlineErrorCode(String code, String userMessage) {
        // Final, so a constant's code is fixed for the life of the program and is the same
        // wherever the constant is used.
        this.code = code;
        // The message is fixed in the same way. Callers that need per-failure wording, such as
        // OutlineSourceException or an LLM failure, carry their own text beside the code instead
        // of changing this one.
        this.userMessage = userMessage;
    }

    /**
     * Returns the machine-readable error code.
     */
    public String getCode() {
        // Returns the exact string passed for this constant, which for every constant equals
        // name(). Match on this value rather than on the message, which is user prose.
        return code;
    }

    /**
     * Returns the user-friendly error message.
     */
    public String getUserMessage() {
        // Returns the fixed prose for this constant. OutlineFailureClassifier uses it as the
        // fallback when a content failure carries no non-actionable reason.
        // OutlineEditForbiddenException and OutlineNotConfiguredException use it as their
        // getMessage text.
        return userMessage;
    }
}
