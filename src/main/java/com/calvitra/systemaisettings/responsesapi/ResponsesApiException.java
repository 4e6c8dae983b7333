/*
 * Unchecked error thrown by ResponsesResultMapper for a failed response or an unfinished tool
 * call.
 */
package com.calvitra.systemaisettings.responsesapi;

/// The Responses API returned a response that cannot be turned into a
/// complete answer (failed, or stopped mid-tool-call).
public class ResponsesApiException extends RuntimeException {

    public ResponsesApiException(String message) {
        super(message);
    }
}
