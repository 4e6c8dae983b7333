/*
 * Carries the provider identity needed for usage attribution next to the generator, so
 * try-with-resources can close the generator once the call is done.
 */
package com.calvitra.imagegeneration.service;

import com.calvitra.imagegeneration.ImageGenerator;
import com.calvitra.llmusage.LlmProviderIdentity;

/**
 * A resolved per-call image client paired with the provider that serves it; closing the holder
 * closes the client.
 *
 * @param generator the connected client; consume it, then {@link #close()}
 * @param provider  the provider that serves the call
 */
public record ResolvedImageGenerator(ImageGenerator generator, LlmProviderIdentity provider)
        implements AutoCloseable {

    @Override
    public void close() {
        // Declares no checked exception, so callers need no catch for closing.
        generator.close();
    }
}
