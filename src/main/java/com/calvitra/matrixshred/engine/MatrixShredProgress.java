/*
 * The progress ring of one Matrix Shred build: its phase and a percent. Reading documents fills
 * the ring from STARTED_PERCENT up to DOCUMENTS_END_PERCENT in proportion to the paragraphs read
 * out of the build's total; building the matrix takes it to BUILDING_MATRIX_PERCENT, and completion
 * to 100. The percent never goes backwards.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.entity.MatrixShredPhase;

public class MatrixShredProgress {

    /** Percent shown once the build has started. */
    static final int STARTED_PERCENT = 1;

    /** Percent the document phase ends at. */
    static final int DOCUMENTS_END_PERCENT = 95;

    /** Percent shown while the matrix is built. */
    static final int BUILDING_MATRIX_PERCENT = 97;

    private final long paragraphsTotal;
    private long paragraphsDone;
    private MatrixShredPhase phase = MatrixShredPhase.STARTING;
    private int percent;

    public MatrixShredProgress(long paragraphsTotal) {
        this.paragraphsTotal = Math.max(0, paragraphsTotal);
    }

    /**
     * The percent a build that has finished {@code documentsDone} of {@code documentCount}
     * documents has reached, estimated by documents rather than paragraphs.
     */
    public static int estimatedPercent(int documentsDone, int documentCount) {
        if (documentCount <= 0) {
            return STARTED_PERCENT;
        }
        int done = Math.min(Math.max(documentsDone, 0), documentCount);
        return STARTED_PERCENT + (int) ((long) (DOCUMENTS_END_PERCENT - STARTED_PERCENT) * done / documentCount);
    }

    /** The build started reading documents. */
    public synchronized void started() {
        phase = MatrixShredPhase.PROCESSING_DOCUMENTS;
        raiseTo(STARTED_PERCENT);
    }

    /** Resumes from an earlier attempt's phase and percent. */
    public synchronized void resumeFrom(MatrixShredPhase resumedPhase, int resumedPercent) {
        if (resumedPhase != null && resumedPhase.ordinal() > phase.ordinal()) {
            phase = resumedPhase;
        }
        raiseTo(Math.min(resumedPercent, DOCUMENTS_END_PERCENT));
    }

    /** Adds paragraphs (or workbook cells) read. */
    public synchronized void paragraphsDone(long paragraphs) {
        if (paragraphs <= 0) {
            return;
        }
        paragraphsDone = Math.min(paragraphsTotal, paragraphsDone + paragraphs);
        if (paragraphsTotal > 0) {
            raiseTo(STARTED_PERCENT
                    + (int) ((DOCUMENTS_END_PERCENT - STARTED_PERCENT) * paragraphsDone / paragraphsTotal));
        }
    }

    /** All documents are read; the matrix is being built. */
    public synchronized void buildingMatrix() {
        phase = MatrixShredPhase.BUILDING_MATRIX;
        raiseTo(BUILDING_MATRIX_PERCENT);
    }

    /** The build completed. */
    public synchronized void complete() {
        phase = MatrixShredPhase.COMPLETE;
        percent = 100;
    }

    public synchronized MatrixShredPhase phase() {
        return phase;
    }

    public synchronized int percent() {
        return percent;
    }

    private void raiseTo(int value) {
        percent = Math.max(percent, Math.min(value, 100));
    }
}
