/*
 * Signals a model refusal with one fixed user-facing message, so callers can catch it apart from
 * other generation failures; the cause constructor keeps the SDK error.
 */
package com.calvitra.imagegeneration.exception;

/**
 * The model declined the request: a safety refusal, distinct from other
 * {@link ImageGenerationException}s.
 */
public class ImageRefusedException extends ImageGenerationException {

    /** Generic message shown for every refusal. */
    public static final String MESSAGE =
            "The image model declined this request. Try describing it differently.";

    public ImageRefusedException() {
        super(MESSAGE);
    }

    public ImageRefusedException(Throwable cause) {
        super(MESSAGE, cause);
    }
}
