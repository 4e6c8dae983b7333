/*
 * The identity of one cached requirement extraction: the document, its paragraph content identity,
 * a hash of the reading frame the extraction followed, the provider and model that ran it and the
 * extraction prompt version. Any change to one of them makes a different key.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.frame.DocumentFrame;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public record OutlineExtractionCacheKey(Integer documentId, String paragraphIdentity, String frameHash,
                                        String provider, String model, Integer promptVersion) {

    /** The key for an extraction of a document under a frame, provider, model and prompt version. */
    public static OutlineExtractionCacheKey of(Integer documentId, String paragraphIdentity, DocumentFrame frame,
                                               String provider, String model, int promptVersion) {
        return new OutlineExtractionCacheKey(documentId, paragraphIdentity, frameHash(frame), provider, model,
                promptVersion);
    }

    /** SHA-256 (hex) of the frame's type and three guidance texts; the label shown is not part of it. */
    static String frameHash(DocumentFrame frame) {
        if (frame == null) {
            return null;
        }
        String material = String.join("\u0000",
                frame.type() == null ? "" : frame.type().name(),
                String.valueOf(frame.howToRead()),
                String.valueOf(frame.whereRequiredPointsLive()),
                String.valueOf(frame.howToMapToOutline()));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(material.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
