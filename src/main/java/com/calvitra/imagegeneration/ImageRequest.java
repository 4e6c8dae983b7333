/*
 * Carries the prompt, pixel size, quality tier and aspect ratio to any backend unchanged; the
 * overridden toString leaves the prompt out of logs.
 */
package com.calvitra.imagegeneration;

/**
 * One generation call's options, kept provider-neutral.
 */
public record ImageRequest(String prompt, String size, String quality, String aspectRatio) {

    /** Without this, the record's generated toString would print the full prompt into every log line. */
    @Override
    public String toString() {
        return "ImageRequest[size=" + size + ", quality=" + quality
                + ", aspectRatio=" + aspectRatio + "]";
    }
}
