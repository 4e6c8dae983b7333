/*
 * Collects one document's converted records, throwing a checked exception from accept once their
 * summed text length passes the cap.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.retrieval.RecordSink;
import com.calvitra.retrieval.SourceRecord;

import java.util.ArrayList;
import java.util.List;

/** Collects converted records while enforcing the rendered-character budget found by real conversion. */
final class CharLimitedRecordSink implements RecordSink {

    private final long maxChars;
    private final List<SourceRecord> records = new ArrayList<>();
    private long chars;

    CharLimitedRecordSink(long maxChars) {
        this.maxChars = maxChars;
    }

    @Override
    public void accept(SourceRecord record) throws ConvertedSourceLimitExceededException {
        // Counting before the check keeps the crossing record out: with a cap of 10, records of 6
        // then 5 characters keep only the first.
        chars += record.written().text().length();
        if (chars > maxChars) {
            throw new ConvertedSourceLimitExceededException(maxChars);
        }
        records.add(record);
    }

    List<SourceRecord> records() {
        return records;
    }
}
