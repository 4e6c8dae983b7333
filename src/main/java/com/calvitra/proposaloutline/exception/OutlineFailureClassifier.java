/*
 * Maps any exception raised during outline generation to an OutlineFailure by trying a fixed
 * sequence of finders, each of which walks the whole cause chain for one exception type or
 * message. Priority comes from the order of the finders, not from how deep a match sits: a
 * service-busy exception nested several causes down still beats an LLM failure thrown at the top.
 * Anything unmatched becomes UNEXPECTED_ERROR. isUnavailable and findSourceFailure expose two of
 * the same lookups to callers that need only that answer.
 */
package com.calvitra.proposaloutline.exception;

import com.calvitra.technicalalignment.llm.exception.LlmGenerationException;

import java.util.Optional;
import java.util.concurrent.TimeoutException;

/**
 * Turns an outline-generation failure into a stable {@link OutlineFailure}: a durable error code
 * plus a user-explanatory message.
 */
public final class OutlineFailureClassifier {

    /**
     * All members are static, and the private constructor stops instances from being made.
     */
    private OutlineFailureClassifier() {
    }

    /**
     * Classifies a generation failure into a stable {@link OutlineFailure}.
     *
     * @param throwable failure thrown while generating an outline
     */
    public static OutlineFailure classify(Throwable throwable) {
        // A null failure is reported as unexpected instead of being passed to the finders.
        if (throwable == null) {
            return OutlineFailure.of(OutlineErrorCode.UNEXPECTED_ERROR);
        }
        // Checked in order; the first match wins.
        return findUnavailable(throwable)
                .or(() -> findServiceBusy(throwable))
                .or(() -> findLlmFailure(throwable))
                .or(() -> findContentFailure(throwable))
                .or(() -> findValidationFailure(throwable))
                .or(() -> findParsingFailure(throwable))
                .or(() -> findTimeout(throwable))
                .or(() -> findNonActionableByMessage(throwable))
                .orElseGet(() -> OutlineFailure.of(OutlineErrorCode.UNEXPECTED_ERROR));
    }

    /**
     * Returns true when the failure means generation is unavailable: the model is not configured,
     * GenAI is disabled, or the model is unreachable.
     */
    public static boolean isUnavailable(Throwable throwable) {
        // True when either configuration exception appears anywhere in the chain or when
        // LlmGenerationException reports the failure as unreachable. All three cases map to the
        // single GENAI_DISABLED code.
        return findInCauseChain(throwable, OutlineNotConfiguredException.class).isPresent()
                || findInCauseChain(throwable, GenAiDisabledException.class).isPresent()
                || LlmGenerationException.isUnreachable(throwable);
    }

    /**
     * Locates the source-failure cause carrying the failing documents, walking the cause chain.
     *
     * @param throwable failure thrown while generating an outline
     * @return the source-failure cause, or empty when the failure is not a source failure
     */
    public static Optional<OutlineSourceException> findSourceFailure(Throwable throwable) {
        return findInCauseChain(throwable, OutlineSourceException.class);
    }

    private static Optional<OutlineFailure> findUnavailable(Throwable throwable) {
        return isUnavailable(throwable)
                ? Optional.of(OutlineFailure.of(OutlineErrorCode.GENAI_DISABLED))
                : Optional.empty();
    }

    private static Optional<OutlineFailure> findServiceBusy(Throwable throwable) {
        // This check runs before the LLM finder, so the application's own capacity limit wins over
        // an LLM failure in the same chain.
        return findInCauseChain(throwable, OutlineServiceBusyException.class)
                .map(e -> OutlineFailure.of(OutlineErrorCode.SERVICE_BUSY));
    }

    private static Optional<OutlineFailure> findLlmFailure(Throwable throwable) {
        // Only the TIMEOUT category becomes LLM_TIMEOUT, and every other category becomes
        // LLM_CALL_FAILED. The message is the exception's own, not the enum default. Because this
        // runs before findTimeout, a TimeoutException wrapped inside an LLM failure still goes
        // through the category check.
        return findInCauseChain(throwable, OutlineLlmFailureException.class)
                .map(e -> new OutlineFailure(
                        e.getCategory() == LlmGenerationException.FailureCategory.TIMEOUT
                                ? OutlineErrorCode.LLM_TIMEOUT
                                : OutlineErrorCode.LLM_CALL_FAILED,
                        e.getUserMessage()));
    }

    private static Optional<OutlineFailure> findContentFailure(Throwable throwable) {
        // Check the source failure first: it is also an OutlineContentException, so this ordering keeps
        // the more specific code.
        Optional<OutlineSourceException> sourceFailure =
                findInCauseChain(throwable, OutlineSourceException.class);
        if (sourceFailure.isPresent()) {
            // Keeps the exception's own code and file-naming message. For example, a
            // RuntimeException wrapping unsupported(...) yields UNSUPPORTED_DOCUMENT_FORMAT with
            // the quoted file names.
            return sourceFailure.map(e -> new OutlineFailure(e.getErrorCode(), e.getMessage()));
        }
        // Other content failures keep their code. Their message is the non-actionable reason's
        // text when one is present, otherwise the code's default message.
        return findInCauseChain(throwable, OutlineContentException.class)
                .map(e -> new OutlineFailure(
                        e.getErrorCode(),
                        e.getNonActionableReason()
                                .map(NonActionableReason::getUserMessage)
                                .orElseGet(() -> e.getErrorCode().getUserMessage())));
    }

    /**
     * A validation exception without a reason yields empty, so classification moves on to the
     * parsing, timeout and message checks.
     */
    private static Optional<OutlineFailure> findValidationFailure(Throwable throwable) {
        // Only a validation failure that carries a non-actionable reason is classified here.
        return findInCauseChain(throwable, OutlineValidationException.class)
                .flatMap(OutlineValidationException::getNonActionableReason)
                .map(reason -> new OutlineFailure(
                        OutlineErrorCode.NO_CLASSIFIABLE_CONTENT,
                        reason.getUserMessage()));
    }

    private static Optional<OutlineFailure> findParsingFailure(Throwable throwable) {
        return findInCauseChain(throwable, OutlineParsingException.class)
                .map(e -> OutlineFailure.of(OutlineErrorCode.OUTLINE_PARSE_FAILED));
    }

    private static Optional<OutlineFailure> findTimeout(Throwable throwable) {
        // Any TimeoutException that is not inside an LLM failure is reported as LLM_TIMEOUT.
        return findInCauseChain(throwable, TimeoutException.class)
                .map(e -> OutlineFailure.of(OutlineErrorCode.LLM_TIMEOUT));
    }

    /**
     * Recovers a non-actionable reason from an exception message, walking the cause chain.
     */
    private static Optional<OutlineFailure> findNonActionableByMessage(Throwable throwable) {
        // Last resort: tries each message from the outermost throwable inward and takes the first
        // one NonActionableReason recognises. A match always maps to NO_CLASSIFIABLE_CONTENT.
        for (Throwable current = throwable; current != null; current = nextCause(current)) {
            Optional<NonActionableReason> reason = NonActionableReason.fromMessage(current.getMessage());
            if (reason.isPresent()) {
                return reason.map(r -> new OutlineFailure(
                        OutlineErrorCode.NO_CLASSIFIABLE_CONTENT, r.getUserMessage()));
            }
        }
        return Optional.empty();
    }

    /**
     * The nearest throwable of {@code type} in the cause chain.
     */
    private static <T extends Throwable> Optional<T> findInCauseChain(
            Throwable throwable, Class<T> type) {
        // Returns the outermost match. isInstance also accepts subclasses, which is why source
        // failures must be searched for before content failures.
        for (Throwable current = throwable; current != null; current = nextCause(current)) {
            if (type.isInstance(current)) {
                return Optional.of(type.cast(current));
            }
        }
        return Optional.empty();
    }

    /** Returns the next cause, or null when the chain is exhausted (including self-causing throwables). */
    private static Throwable nextCause(Throwable current) {
        Throwable cause = current.getCause();
        // Ends the walk when a throwable names itself as its own cause, so that link stops the
        // loop instead of repeating forever.
        return (cause == current) ? null : cause;
    }
}
