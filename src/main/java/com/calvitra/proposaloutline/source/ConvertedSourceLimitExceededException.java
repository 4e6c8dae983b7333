/*
 * Extends IOException so RecordSink.accept can throw it as a checked exception; the reader catches
 * it ahead of its general IOException handler.
 */
package com.calvitra.proposaloutline.source;

import java.io.IOException;

/** Signals the per-document rendered budget from inside a record sink, where checked exceptions flow. */
final class ConvertedSourceLimitExceededException extends IOException {

    ConvertedSourceLimitExceededException(long maxChars) {
        super("Converted source exceeded " + maxChars + " rendered characters");
    }
}
