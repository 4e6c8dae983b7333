/*
 * Lists AI feature constants, each holding a string key, exposed through the Lombok getter getKey,
 * that matches the constant's own name exactly.
 */
package com.calvitra.systemaisettings.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum AiFeature {
    VISI_CHAT("VISI_CHAT"),
    ANALYSIS("ANALYSIS"),
    PROPOSAL_OUTLINE("PROPOSAL_OUTLINE"),
    TECHNICAL_ALIGNMENT("TECHNICAL_ALIGNMENT"),
    VISI_CHAT_STREAMING("VISI_CHAT_STREAMING"),
    VISI_EVERYWHERE("VISI_EVERYWHERE"),
    IMAGE_GENERATION("IMAGE_GENERATION");

    private final String key;
}
