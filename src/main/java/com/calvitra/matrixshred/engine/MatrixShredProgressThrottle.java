/*
 * Keeps PROGRESS events of one build from flooding its stream: a percent is worth publishing only
 * when it moved at least MIN_STEP points past the last one published, or reached 100.
 */
package com.calvitra.matrixshred.engine;

public class MatrixShredProgressThrottle {

    /** Smallest move in percent that is published. */
    static final int MIN_STEP = 1;

    private int lastPublished = -1;

    /** Whether a PROGRESS event at this percent should be sent. */
    public synchronized boolean shouldPublish(int percent) {
        return lastPublished < 0 || percent >= 100 ? percent != lastPublished
                : percent - lastPublished >= MIN_STEP;
    }

    /** Records the percent of a PROGRESS event that is being sent. */
    public synchronized void published(int percent) {
        lastPublished = percent;
    }
}
