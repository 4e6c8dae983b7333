package com.calvitra.imagegeneration.exception;

/**
 * An image could not be generated. The message is safe to show to the user.
 */
public class ImageGenerationException extends Exception {

    public ImageGenerationException(String message) {
        super(message);
    }

    public ImageGenerationException(String message, Throwable cause) {
        super(message, cause);
    }
}
