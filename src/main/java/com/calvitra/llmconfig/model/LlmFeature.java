/*
 * Enumerates the LLM features. Each has a public name, a token-limit flow name and a required
 * modality, and the shorter constructors default the flow to the public name and the modality to
 * TEXT.
 */
package com.calvitra.llmconfig.model;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum LlmFeature {
    VISI_CHAT("visi-chat"),
    TECHNICAL_ALIGNMENT("technical-alignment"),
    PROPOSAL_OUTLINE("proposal-outline"),
    /**
     * Sends {@code visi-chat} as its token-limit flow rather than one of its own.
     */
    VISI_EVERYWHERE("visi-everywhere", "visi-chat"),
    /**
     * Runs on an {@link LlmModality#IMAGE} connection.
     */
    IMAGE_GENERATION("image-generation", "image-generation", LlmModality.IMAGE);

    private final String publicName;
    private final String tokenFlow;
    /**
     * The modality a provider must have to be used for this feature.
     */
    private final LlmModality modality;

    /**
     * For example, TECHNICAL_ALIGNMENT passes through here to get tokenFlow "technical-alignment"
     * and modality TEXT.
     */
    LlmFeature(String publicName) {
        this(publicName, publicName);
    }

    LlmFeature(String publicName, String tokenFlow) {
        this(publicName, tokenFlow, LlmModality.TEXT);
    }

    /**
     * Matching is exact and case-sensitive, so "Visi-Chat" gives an empty Optional. A null
     * argument also gives empty, because String.equals(null) returns false.
     */
    public static Optional<LlmFeature> fromPublicName(String publicName) {
        return Arrays.stream(values())
                .filter(feature -> feature.publicName.equals(publicName))
                .findFirst();
    }
}
