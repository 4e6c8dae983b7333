package com.calvitra.imagegeneration;

import com.calvitra.imagegeneration.exception.ImageGenerationException;

/**
 * Turns a prompt into a picture. Every failure is an {@link ImageGenerationException}.
 */
public interface ImageGenerator extends AutoCloseable {

    /** One finished picture. Safety refusals and any other failure surface as exceptions. */
    GeneratedImage generate(ImageRequest request) throws ImageGenerationException;

    /**
     * One finished picture, produced by editing {@code image} per {@code instruction}.
     * Check {@link #supportsEdit()} first.
     */
    GeneratedImage edit(byte[] image, String instruction, ImageRequest request) throws ImageGenerationException;

    /** Whether {@link #edit(byte[], String, ImageRequest)} is supported. */
    boolean supportsEdit();

    /** Closes without a checked exception. */
    @Override
    void close();
}
