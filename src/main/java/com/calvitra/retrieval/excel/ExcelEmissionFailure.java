/*
 * Runs an emission and sorts its runtime failures: retrieval conversion failures and unchecked I/O
 * errors escape unchanged, a checked IOException propagates through the throws clause, and any
 * other runtime failure is wrapped so the caller can recover it with failure().
 */
package com.calvitra.retrieval.excel;

import com.calvitra.retrieval.RetrievalConversionException;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Wraps runtime failures raised while running an emission, so callers can tell them apart from
 * retrieval conversion failures and I/O errors, which pass through unwrapped.
 */
final class ExcelEmissionFailure extends RuntimeException {

    private ExcelEmissionFailure(RuntimeException failure) {
        super(failure);
    }

    /**
     * Runs the emission, passing retrieval conversion failures and unchecked I/O errors through
     * undisturbed and wrapping every other runtime failure.
     */
    static void emit(Emission emission) throws IOException {
        try {
            emission.run();
        } catch (RetrievalConversionException | UncheckedIOException e) {
            // This catch sits before the RuntimeException one, so these subtypes are never
            // wrapped.
            throw e;
        } catch (RuntimeException e) {
            throw new ExcelEmissionFailure(e);
        }
    }

    RuntimeException failure() {
        // The cast cannot fail, because the only constructor takes a RuntimeException and passes
        // it as the cause.
        return (RuntimeException) getCause();
    }

    @FunctionalInterface
    interface Emission {
        void run() throws IOException;
    }
}
