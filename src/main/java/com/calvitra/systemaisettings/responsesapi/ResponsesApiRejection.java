/*
 * Recognises one specific OpenAI 400 rejection by finding the first OpenAIServiceException in the
 * cause chain and checking, in order, status code, error type, offending parameter and message
 * text. Every check must pass, and the structured checks run before the text search.
 */
package com.calvitra.systemaisettings.responsesapi;

import com.openai.errors.OpenAIServiceException;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/// Detects the 400 rejection whose message points function tools at
/// `/v1/responses` for a request carrying reasoning effort.
public final class ResponsesApiRejection {

    private static final int BAD_REQUEST = 400;
    private static final String INVALID_REQUEST = "invalid_request_error";
    private static final String REASONING_EFFORT = "reasoning_effort";
    private static final String RESPONSES_PATH = "/v1/responses";
    private static final String FUNCTION_TOOLS = "function tools";

    private ResponsesApiRejection() {
    }

    /// True only for the "function tools … /v1/responses" rejection anywhere in
    /// the cause chain; any other failure, other 400s included, returns false.
    public static boolean isFunctionToolsNeedResponsesApi(Throwable failure) {
        OpenAIServiceException rejection = serviceExceptionIn(failure);
        if (rejection == null || rejection.statusCode() != BAD_REQUEST) {
            return false;
        }
        if (!INVALID_REQUEST.equals(rejection.type().orElse(null))
                || !REASONING_EFFORT.equals(rejection.param().orElse(null))) {
            return false;
        }
        // Message and body are searched together, lower-cased with Locale.ROOT so the match
        // ignores case without depending on the default locale.
        String description = describe(rejection).toLowerCase(Locale.ROOT);
        return description.contains(RESPONSES_PATH) && description.contains(FUNCTION_TOOLS);
    }

    private static OpenAIServiceException serviceExceptionIn(Throwable failure) {
        Set<Throwable> seen = new HashSet<>();
        // The seen set ends the walk if a cause chain loops back on itself; only the first service
        // exception found is examined, so a deeper one is never considered.
        for (Throwable cause = failure; cause != null && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof OpenAIServiceException serviceException) {
                return serviceException;
            }
        }
        return null;
    }

    private static String describe(OpenAIServiceException rejection) {
        // A null message becomes empty so the search text does not contain the word "null".
        String message = rejection.getMessage() == null ? "" : rejection.getMessage();
        return message + " " + rejection.body();
    }
}
