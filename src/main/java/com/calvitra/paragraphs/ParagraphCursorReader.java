/*
 * Streams every paragraph matching a spec to a consumer, in the spec's ordering, numbering
 * positions from 0 by emission count. The row mapping is shared with ParagraphPager through
 * ParagraphProjection.
 */
package com.calvitra.paragraphs;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.jooq.Cursor;
import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Streams paragraph rows through a lazy jOOQ cursor, fetched in chunks of
 * {@link #CURSOR_FETCH_SIZE}, inside a read-only transaction obtained via
 * {@link TransactionGate#inReadOnlyTransactionIfNone}.
 */
@Component
@RequiredArgsConstructor
public class ParagraphCursorReader {

    /**
     * JDBC fetch size hint: the number of rows the driver pulls per round trip while the cursor is
     * iterated.
     */
    static final int CURSOR_FETCH_SIZE = 1000;

    private final DSLContext dslContext;
    private final TransactionGate transactionGate;
    private final ParagraphProjection paragraphProjection;

    /**
     * Streams every matching paragraph for {@code spec} through {@code consumer},
     * then runs {@code onExhausted}.
     *
     * @return the number of paragraphs emitted to {@code consumer}
     */
    public int forEachRow(ParagraphQuerySpec spec, Consumer<Paragraph> consumer, Runnable onExhausted) {
        // The whole stream, including every consumer call, runs inside the gate's callback, and
        // the emitted count is passed back out as its result.
        return transactionGate.inReadOnlyTransactionIfNone(() -> stream(spec, consumer, onExhausted));
    }

    private int stream(ParagraphQuerySpec spec, Consumer<Paragraph> consumer, Runnable onExhausted) {
        var source = spec.source();
        var emitted = 0;

        // try-with-resources closes the cursor even when the consumer throws.
        try (Cursor<org.jooq.Record> cursor = dslContext.select(paragraphProjection.selectFields(spec))
                .from(source.table())
                .where(spec.whereClause())
                .orderBy(spec.ordering().orderBy(source))
                .fetchSize(CURSOR_FETCH_SIZE)
                .fetchLazy()) {
            for (var dbRecord : cursor) {
                // Position takes the count before it is incremented, so the first row gets 0 and
                // the n-th row gets n - 1.
                consumer.accept(paragraphProjection.toParagraph(spec, dbRecord, emitted));
                emitted++;
            }
        }

        // Cursor fully consumed.
        onExhausted.run();
        return emitted;
    }
}
