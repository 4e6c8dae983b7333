/*
 * Fixed bounds for clarification blocks: at most 3 rounds, each with at most 4 questions, and each
 * question with 2 to 4 options.
 */
package com.calvitra.visi.graphics.model;

/**
 * Limits on a graphic clarification block.
 */
public final class GraphicQuestionLimits {

    /** Maximum clarification rounds. */
    public static final int MAX_ROUNDS = 3;

    /** Maximum questions in one round. */
    public static final int MAX_QUESTIONS_PER_ROUND = 4;

    /** Minimum options per question. */
    public static final int MIN_OPTIONS = 2;

    /** Maximum options per question. */
    public static final int MAX_OPTIONS = 4;

    /**
     * Private constructor, so this constants holder is never instantiated.
     */
    private GraphicQuestionLimits() {
    }
}
