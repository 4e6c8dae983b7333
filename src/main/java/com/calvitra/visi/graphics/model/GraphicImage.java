/*
 * Immutable image payload; toString is overridden so that logs show the size but never the encoded
 * bytes.
 */
package com.calvitra.visi.graphics.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An image: its {@code mime} type and its bytes, base64-encoded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record GraphicImage(String mime, String base64) {

    /** Shows the length of the encoded image, never its content. */
    @Override
    public String toString() {
        // A null base64 reports 0. For example, image/png with 12 characters gives
        // GraphicImage[mime=image/png, base64Chars=12].
        return "GraphicImage[mime=" + mime + ", base64Chars=" + (base64 == null ? 0 : base64.length()) + "]";
    }
}
