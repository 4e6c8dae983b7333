/*
 * Reports a read's outcome as the number of paragraphs delivered, an optional expected count and a
 * completeness flag. The factories keep expected equal to read for complete results.
 */
package com.calvitra.paragraphs;

import java.util.OptionalInt;

/**
 * The outcome of a paragraph read: how many paragraphs came back, how many
 * were expected (when known), and whether the read is considered complete.
 */
public record ParagraphReadResult(
        int paragraphsRead,
        OptionalInt paragraphsExpected,
        boolean complete) {

    /**
     * A complete read: as many paragraphs were expected as were read.
     */
    public static ParagraphReadResult complete(int paragraphsRead) {
        // Expected is set equal to read, so paragraphsMissed() is 0 for every result built here.
        return new ParagraphReadResult(paragraphsRead, OptionalInt.of(paragraphsRead), true);
    }

    /**
     * An incomplete read. {@link #paragraphsMissed()} reports how many were not
     * delivered when the expected count is known.
     */
    public static ParagraphReadResult incomplete(int paragraphsRead, OptionalInt paragraphsExpected) {
        // The expected count is taken as given and may be empty when it could not be counted.
        return new ParagraphReadResult(paragraphsRead, paragraphsExpected, false);
    }

    /** Paragraphs expected that the read did not deliver (0 when complete or unknown). */
    public int paragraphsMissed() {
        if (paragraphsExpected.isEmpty()) {
            return 0;
        }
        // Clamped at zero, so over-delivery never reports a negative. For example, expected 10 and
        // read 7 gives 3, while expected 10 and read 12 gives 0.
        return Math.max(0, paragraphsExpected.getAsInt() - paragraphsRead);
    }
}
