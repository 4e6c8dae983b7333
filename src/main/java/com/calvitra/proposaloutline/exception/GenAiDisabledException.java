/*
 * Unchecked exception raised when generative AI is switched off or not available for the feature
 * asked for. Its error code is always GENAI_DISABLED and its message that code's user message.
 */
package com.calvitra.proposaloutline.exception;

import lombok.Getter;

@Getter
public class GenAiDisabledException extends RuntimeException {

    private final OutlineErrorCode errorCode = OutlineErrorCode.GENAI_DISABLED;

    public GenAiDisabledException() {
        super(OutlineErrorCode.GENAI_DISABLED.getUserMessage());
    }
}
