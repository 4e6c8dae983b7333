/*
 * Records whether a graphic request should get a text answer, a drawing, or a clarification. The
 * factories set a clarification block only for ASK and leave it null otherwise.
 */
package com.calvitra.visi.graphics.service;

import com.calvitra.visi.dto.ClarificationBlock;

public record GraphicIntentDecision(Intent intent, ClarificationBlock block) {

    public enum Intent { ANSWER, GRAPHIC, ASK }

    static GraphicIntentDecision answer() {
        return new GraphicIntentDecision(Intent.ANSWER, null);
    }

    static GraphicIntentDecision graphic() {
        return new GraphicIntentDecision(Intent.GRAPHIC, null);
    }

    static GraphicIntentDecision ask(ClarificationBlock block) {
        return new GraphicIntentDecision(Intent.ASK, block);
    }
}
