/*
 * One extracted piece of a source, carrying its position, kind, optional page and section, and the
 * spans of its authored text.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.retrieval.SourceRecordKind;
import com.calvitra.retrieval.TextSpan;

import java.util.List;

/**
 * One extracted source record. {@code authoredSpans} are spans of this record's {@code text}.
 */
public record OutlineSourceRecord(
    int ordinal,
    SourceRecordKind kind,
    String text,
    Integer pageNumber,
    String sectionRef,
    List<TextSpan> authoredSpans
) {

    public OutlineSourceRecord {
        // A defensive copy; a null list or a null span throws here.
        authoredSpans = List.copyOf(authoredSpans);
    }

    public List<String> authoredStrings() {

        // Resolves each span against this record's own text, in span order.
        return authoredSpans.stream().map(span -> span.of(text)).toList();
    }
}
