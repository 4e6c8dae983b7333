/*
 * Builds and runs streaming reads of paragraph rows for one parent. from() returns a ReadBuilder
 * that collects the parent id, filter conditions, ordering, projection, page size and failure
 * mode, and a terminal call (count, forEachParagraph, joinedText or a BatchBuilder's forEachBatch)
 * turns them into a ParagraphQuerySpec. Every read funnels through readRows, which takes either
 * the held-cursor path via ParagraphCursorReader or the default paged path via ParagraphPager,
 * with TransactionGate guarding the paged path. Each row goes to a RowSink whose false return ends
 * the read early. Consumer failures are kept apart from read failures, and every outcome ends in a
 * ParagraphReadResult checked against a separate count.
 */
package com.calvitra.paragraphs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.springframework.stereotype.Component;

/**
 * Reads paragraphs of one parent from a {@link ParagraphSource}. Obtain entry points through
 * {@link #from(ParagraphSource)}; the reader owns <em>how</em> a read runs (paging, batching, transaction
 * and failure handling), the caller owns <em>what</em> it reads.
 *
 * <p>Reads are coordinate-driven and streaming: they run under {@code (source, parentId)} and deliver
 * rows one at a time, or in batches, to callbacks rather than materializing the whole set.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ParagraphReader {

    /** Page size when a caller does not pick one. */
    private static final int DEFAULT_PAGE_SIZE = 500;

    /**
     * Runs page fetches and the quiet count query used both by count() and by every completeness
     * check.
     */
    private final ParagraphPager pager;
    /**
     * Backs the holdingConnection() path, where the whole walk runs on one open cursor.
     */
    private final ParagraphCursorReader cursorReader;
    /**
     * Consulted only by the paged path, which must not run inside an ambient transaction.
     */
    private final TransactionGate transactionGate;

    /** Begin a read against {@code source}. Add filters, ordering, projection, and a budget, then terminate. */
    public ReadBuilder from(ParagraphSource source) {
        // Each call returns a fresh builder, so state set for one read never leaks into another;
        // being an inner class, the builder uses this reader's collaborators.
        return new ReadBuilder(source);
    }

    /**
     * Wrap a failure of {@code work} in {@link ConsumerFailure}, so a cursor read can tell it apart from
     * a failure of the read itself.
     */
    private static Runnable wrapConsumerFailures(Runnable work) {
        // Applied to the onEmit callback of a cursor read, so a failure while flushing is
        // unwrapped and rethrown by cursorRead rather than caught as a cursor failure and
        // degraded.
        return () -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                throw new ConsumerFailure(e);
            }
        };
    }

    /**
     * Deliver one row, lifting a delivery failure into {@link ConsumerFailure} so it propagates rather
     * than being confused with a read failure on the same connection.
     */
    private static boolean deliver(RowSink sink, Paragraph paragraph) {
        // Used only on the cursor path; the paged path calls the sink directly because there the
        // fetch and the delivery already happen in separate steps.
        try {
            return sink.accept(paragraph);
        } catch (RuntimeException e) {
            throw new ConsumerFailure(e);
        }
    }

    /** Accumulates the read: where to read, which columns to pull back, and how to chunk the delivery. */
    public class ReadBuilder {

        /**
         * Fixed at creation; every filter method builds its condition from this source's columns.
         */
        private final ParagraphSource source;
        /**
         * Filter conditions in the order they were added; each filter call appends one, and
         * repeated calls add further conditions rather than replacing earlier ones.
         */
        private final List<Condition> conditions = new ArrayList<>();
        /**
         * Boxed so spec() can detect that forParent was never called; while it is null every
         * terminal call throws.
         */
        private Long parentId;
        /**
         * Ordering and projection each hold the value of the last setter called.
         */
        private ReadOrdering ordering = ReadOrdering.DOCUMENT;
        private ParagraphQuerySpec.Projection projection = ParagraphQuerySpec.Projection.TEXT_ONLY;
        /**
         * Validated by pageSize(int); the paged path also compares each page's size against it to
         * detect the last page.
         */
        private int pageSize = DEFAULT_PAGE_SIZE;
        /**
         * False rethrows a read failure; true turns it into a logged, non-complete result.
         */
        private boolean degradeQuietly;
        /** Default false: the connection is released between pages. */
        private boolean holdConnection;

        private ReadBuilder(ParagraphSource source) {
            this.source = source;
        }

        /** Read the paragraphs of one parent. Required; a read without it has nothing to match, which is an error. */
        public ReadBuilder forParent(long parentId) {
            // Calling again replaces the earlier parent: a read has exactly one coordinate.
            this.parentId = parentId;
            return this;
        }

        /** Only paragraphs of one structured table. */
        public ReadBuilder inTable(int tableId) {
            conditions.add(source.tableIdField().eq(tableId));
            return this;
        }

        /** Only these paragraph ids. */
        public ReadBuilder withIds(Collection<Long> paragraphIds) {
            // The collection is passed to jOOQ as given; an empty one is not rejected here.
            conditions.add(source.idField().in(paragraphIds));
            return this;
        }

        /** Only paragraphs with an index in {@code [fromInclusive, toInclusive]}. */
        public ReadBuilder betweenIndexes(int fromInclusive, int toInclusive) {
            // Both bounds are inclusive, as with SQL BETWEEN; a call with fromInclusive greater
            // than toInclusive matches no row.
            conditions.add(source.indexField().between(fromInclusive, toInclusive));
            return this;
        }

        /** Only paragraphs whose stats are populated. */
        public ReadBuilder skippingRowsWithoutStats() {
            // Delegates to the source so the null test targets that source's own stats column.
            conditions.add(source.statsPresent());
            return this;
        }

        /** Any additional condition over the source's columns. */
        public ReadBuilder where(Condition condition) {
            conditions.add(condition);
            return this;
        }

        /** Document order (default): keyset on the index-backed id. */
        public ReadBuilder inDocumentOrder() {
            this.ordering = ReadOrdering.DOCUMENT;
            return this;
        }

        /** Parser-index order. Correct, but not index-backed. */
        public ReadBuilder inIndexOrder() {
            // Only the last ordering call takes effect.
            this.ordering = ReadOrdering.INDEX;
            return this;
        }

        /** Table/row/cell-aware order. Correct, but not index-backed. */
        public ReadBuilder inTableCellOrder() {
            this.ordering = ReadOrdering.TABLE_CELL;
            return this;
        }

        /** Rendered text only, never {@code stats} (default). */
        public ReadBuilder textOnly() {
            this.projection = ParagraphQuerySpec.Projection.TEXT_ONLY;
            return this;
        }

        /** Also load the raw {@code stats} payload. Only for bounded callers: raw payloads are unbounded in size. */
        public ReadBuilder withRawStats() {
            // Only the last projection call takes effect.
            this.projection = ParagraphQuerySpec.Projection.RAW_STATS;
            return this;
        }

        /**
         * On a DB failure, stop with the rows delivered so far and a non-complete {@link ParagraphReadResult}
         * instead of throwing.
         */
        public ReadBuilder degradingQuietly() {
            // Affects only failures of the read itself; a consumer failure always propagates.
            this.degradeQuietly = true;
            return this;
        }

        /**
         * Keep one database connection checked out for the read and stream rows from a cursor, instead of
         * releasing the connection between pages. The SELECT stays open for the whole walk, so a slow
         * consumer holds it open.
         */
        public ReadBuilder holdingConnection() {
            // Holding a connection also skips the transaction check, since only the paged path
            // calls TransactionGate.
            this.holdConnection = true;
            return this;
        }

        /** Release the connection between pages (default), right for a slow consumer. */
        public ReadBuilder slowConsumer() {
            this.holdConnection = false;
            return this;
        }

        /**
         * Maximum rows fetched per page. Defaults to {@link #DEFAULT_PAGE_SIZE}. A small page releases the
         * connection between slow callbacks more often, a large one reduces round trips. Must be at least 1.
         */
        public ReadBuilder pageSize(int pageSize) {
            // Rejected here so the paged loop's short-page test, rows.size() < pageSize, has a
            // meaningful threshold.
            if (pageSize <= 0) {
                throw new IllegalArgumentException(
                        "A paragraph read needs a page size of at least 1, got " + pageSize
                        + ": a non-positive page size reads nothing and reports it as a finished read.");
            }
            this.pageSize = pageSize;
            return this;
        }

        /** Batch by total text characters. */
        public BatchBuilder inBatchesOfChars(int maxChars) {
            // The count limit is passed as Integer.MAX_VALUE, so the character budget is the one
            // the caller chose.
            requirePositiveBudget("char budget", maxChars);
            return new BatchBuilder(maxChars, Integer.MAX_VALUE);
        }

        /** Batch by paragraph count, with no character ceiling. */
        public BatchBuilder inBatchesOf(int maxParagraphs) {
            // The mirror of inBatchesOfChars: here the character limit is passed as
            // Integer.MAX_VALUE.
            requirePositiveBudget("paragraph count", maxParagraphs);
            return new BatchBuilder(Integer.MAX_VALUE, maxParagraphs);
        }

        /**
         * Count the paragraphs this read would deliver, under the same {@code (source, parentId)} coordinate
         * and additional conditions, without loading them. A count cannot report "unknown": if the count
         * query fails it throws.
         */
        public long count() {
            // spec() throws first when no parent was set; the quiet count reports failure as an
            // empty OptionalInt, turned back into an exception here because a count has no
            // incomplete form.
            OptionalInt count = pager.countQuietly(spec());
            if (count.isPresent()) {
                // The int total widens to the long return type.
                return count.getAsInt();
            }
            throw new IllegalStateException("Could not count paragraphs for " + describe()
                    + ": the count query failed and a count cannot report an unknown total.");
        }

        /** Stream every matching row to {@code consumer} with no accumulation. */
        public ParagraphReadResult forEachParagraph(Consumer<Paragraph> consumer) {
            // The sink always returns true, so this read ends only by exhaustion or failure, never
            // by the consumer declining.
            return readRows(row -> {
                consumer.accept(row);
                return true;
            });
        }

        /**
         * Join the matching paragraphs' text with {@code \n}, in delivery order, <strong>stopping at the
         * paragraph that would push the joined text past {@code maxChars}</strong>. Blank paragraphs are
         * skipped without consuming budget. On truncation the result is reported as incomplete, so the
         * caller learns the join is partial.
         */
        public JoinedTextResult joinedText(int maxChars) {
            // Example: maxChars 10 and paragraphs "hello", "", "abcd", "x" yield "hello\nabcd":
            // the blank is skipped, "abcd" fits exactly (5 + 1 + 4 = 10), and "x" would need 12,
            // so the read stops with truncated set.
            JoinedTextAccumulator accumulator = new JoinedTextAccumulator(maxChars);
            // The accumulator returning false is what stops the read: through StopRead on the
            // cursor path, or a short deliverPage on the paged path.
            ParagraphReadResult read = readRows(accumulator::accept);
            if (accumulator.truncated) {
                // Stopping on the budget is not exhausting the read: report the join as partial.
                read = ParagraphReadResult.incomplete(read.paragraphsRead(), read.paragraphsExpected());
            }
            return new JoinedTextResult(accumulator.text.toString(), read, accumulator.truncated);
        }

        /**
         * Drive the read through the configured mechanism, delivering each row to {@code onRow}: a held
         * cursor or connection-releasing pages. {@code onEmit} runs once the walk has ended.
         */
        private ParagraphReadResult readRows(RowSink onRow) {
            // The no-op emit suits callers with nothing buffered; only the batch path passes a
            // real flush.
            return readRows(onRow, () -> {});
        }

        private ParagraphReadResult readRows(RowSink onRow, Runnable onEmit) {
            // Chosen only by holdConnection; filters, ordering and projection reach both paths
            // through the same spec.
            return holdConnection ? cursorRead(onRow, onEmit) : pagedRead(onRow, onEmit);
        }

        /**
         * Cursor read on one held connection. A consumer that declines stops the read with the delivered
         * rows counted; a consumer failure is rethrown as-is.
         */
        private ParagraphReadResult cursorRead(RowSink onRow, Runnable onEmit) {
            // Built first so a missing parent fails before any row is read.
            ParagraphQuerySpec spec = spec();
            // A one-element array because the lambda below cannot assign a captured local.
            final int[] delivered = {0};
            Consumer<Paragraph> counting = row -> {
                // deliver wraps a sink exception as ConsumerFailure; a false return becomes
                // StopRead, the only way out of forEachRow early.
                if (!deliver(onRow, row)) {
                    throw new StopRead();
                }
                // Incremented only after acceptance, so a declined row is not counted.
                delivered[0]++;
            };
            try {
                // The walk ran to its end; as with the other outcomes, the delivered rows are
                // checked against the separate count.
                cursorReader.forEachRow(spec, counting, wrapConsumerFailures(onEmit));
                return completeness(spec, delivered[0], true);
            } catch (StopRead stopped) {
                // Java requires these subclass catches to precede the RuntimeException catch; that
                // order also keeps a decline and a consumer failure out of the degradation
                // handling below. A decline is never complete: exhausted is false.
                return completeness(spec, delivered[0], false);
            } catch (ConsumerFailure failure) {
                // The caller sees the consumer's own exception, not the wrapper.
                throw failure.unwrap();
            } catch (RuntimeException failure) {
                // The cursor failed after some rows were delivered. Delivered rows stay delivered and, as the
                // paged path does for a degraded page, the caller sees a non-complete result.
                if (!degradeQuietly) {
                    // Without degradingQuietly the cursor failure reaches the caller unchanged and
                    // onEmit does not run.
                    throw failure;
                }
                logDegraded(spec, delivered[0], failure);
                // The walk ended abnormally: still let the consumer finish what it holds.
                onEmit.run();
                return completeness(spec, delivered[0], false);
            }
        }

        /**
         * Connection-releasing pagination (default): each page is fetched separately and the next page
         * keysets past the last delivered row. A short page, or an empty page, means exhaustion. Refuses to
         * run inside an active transaction.
         *
         * <p>Two cases stop short of exhaustion while every delivered row still counts as read: a page that
         * could not be fetched (degraded, under {@link ReadBuilder#degradingQuietly()}), and one that could
         * only be partly delivered ({@link RowSink} declined).
         */
        private ParagraphReadResult pagedRead(RowSink onRow, Runnable onEmit) {
            // Built before the gate, so a missing parent is reported ahead of a transaction error.
            ParagraphQuerySpec spec = spec();
            // Throws before any page is fetched when a transaction is ambient on this thread.
            transactionGate.requireNoAmbientTransaction(describe());
            int delivered = 0;
            // The keyset anchor: null until the first full page has been delivered.
            Paragraph last = null;
            boolean exhausted = false;
            while (!exhausted) {
                // Example with pageSize 500: 1000 matching rows give two full pages and then an
                // empty third page that sets exhausted; 700 rows give a short second page of 200
                // that ends the loop.
                FetchedPage page = fetchPage(spec, last, delivered);
                if (page.failed()) {
                    // exhausted stays false here, so the result cannot be complete.
                    break; // degraded: stop with what was delivered, never skip past the failed page
                }
                List<Paragraph> rows = page.rows();
                if (rows.isEmpty()) {
                    // The source has nothing after here.
                    exhausted = true;
                    break;
                }
                // payed is the number of rows the sink accepted before it first returned false, or
                // the whole page.
                int payed = deliverPage(rows, onRow);
                delivered += payed;
                if (payed < rows.size()) {
                    break; // the consumer stopped inside a page
                }
                // Advanced only after the whole page was accepted, so the next fetch keysets past
                // the row actually delivered last.
                last = rows.get(rows.size() - 1);
                // A page shorter than pageSize has no rows after it, so the loop ends without an
                // extra query.
                exhausted = rows.size() < spec.pageSize();
            }
            // The walk has ended (exhausted, declined, or failed): let the consumer finish what it holds.
            onEmit.run();
            // Runs after onEmit, so the count query happens once the consumer has flushed.
            return completeness(spec, delivered, exhausted);
        }

        /** Deliver a page's rows in order, stopping at the first the consumer declines; return how many it accepted. */
        private int deliverPage(List<Paragraph> rows, RowSink onRow) {
            // The sink is called directly; an exception from it leaves pagedRead before onEmit
            // runs.
            int accepted = 0;
            for (Paragraph row : rows) {
                if (!onRow.accept(row)) {
                    return accepted;
                }
                accepted++;
            }
            return accepted;
        }

        private void requirePositiveBudget(String name, int budget) {
            // Shared by both batch entry points; it throws when the BatchBuilder is created,
            // before any read starts.
            if (budget <= 0) {
                throw new IllegalArgumentException(
                        "A batched paragraph read needs a " + name + " of at least 1, got " + budget
                        + ": no batch can satisfy a non-positive budget.");
            }
        }

        /** Fetch the next page after {@code last}, the keyset anchor; under quiet degradation a failure yields a failed page. */
        private FetchedPage fetchPage(ParagraphQuerySpec spec, Paragraph last, int delivered) {
            try {
                // The delivered count goes to the pager alongside the anchor; only a thrown
                // RuntimeException counts as a failed fetch.
                return new FetchedPage(pager.nextPage(spec, last, delivered), false);
            } catch (RuntimeException failure) {
                if (!degradeQuietly) {
                    throw failure;
                }
                logDegraded(spec, delivered, failure);
                // An empty list marked failed, so pagedRead can tell it apart from an empty page,
                // which means exhaustion.
                return new FetchedPage(List.of(), true);
            }
        }

        private void logDegraded(ParagraphQuerySpec spec, int delivered, RuntimeException failure) {
            // Four placeholders and five arguments: SLF4J treats the trailing exception as the
            // throwable and logs its stack trace.
            log.warn("Paragraph read for {} parentId={} stopped after {} paragraph(s): {}",
                    spec.source(), spec.parentId(), delivered, failure.getMessage(), failure);
        }

        /** Complete only when the source was exhausted and the delivered rows match the counted total. */
        private ParagraphReadResult completeness(ParagraphQuerySpec spec, int delivered, boolean exhausted) {
            // The count is a separate query run after the walk; if it fails, the result is
            // incomplete with an empty total.
            OptionalInt total = pager.countQuietly(spec);
            // Example: exhaustion after 700 rows with a count of 700 is complete; a count of 701,
            // or a failed count, makes it incomplete even though the walk reached the end.
            boolean complete = exhausted && total.isPresent() && delivered == total.getAsInt();
            return complete
                    ? new ParagraphReadResult(delivered, total, true)
                    : ParagraphReadResult.incomplete(delivered, total);
        }

        private String describe() {
            // Used in the messages thrown by count() and by the transaction gate.
            return "paragraph read of " + source + " parentId=" + parentId;
        }

        private ParagraphQuerySpec spec() {
            // Checked on every spec() call, so count() and every read fail the same way.
            if (parentId == null) {
                throw new IllegalStateException("A paragraph read of " + source
                        + " needs forParent(id): without it the read would match nothing and report it as a finished read.");
            }
            // A fresh spec per call, built from the builder's state at that moment.
            return new ParagraphQuerySpec(
                    source, parentId, ordering, projection, conditions, pageSize, degradeQuietly);
        }

        /** Terminates a batched read: fixes the budget, then runs. */
        public class BatchBuilder {

            private final int maxChars;
            private final int maxCount;

            private BatchBuilder(int maxChars, int maxCount) {
                this.maxChars = maxChars;
                this.maxCount = maxCount;
            }

            /** Stream budget-sized batches to {@code onBatch}. */
            public ParagraphReadResult forEachBatch(Consumer<ParagraphBatch> onBatch) {
                // A new batcher per call, so two forEachBatch calls never share a partial batch.
                ParagraphBatcher batcher = new ParagraphBatcher(maxChars, maxCount, onBatch);
                // flush() runs once the read has ended, publishing the last partly filled batch.
                return readRows(row -> {
                    batcher.accept(row);
                    return true;
                }, batcher::flush);
            }
        }
    }

    /**
     * One row delivered to the consumer, in order. Returns whether to keep reading: {@code false} stops
     * the read cleanly with everything delivered so far counted.
     */
    private interface RowSink {
        /**
         * Both read paths count exactly the rows for which this returned true.
         */
        boolean accept(Paragraph paragraph);
    }

    /** One fetched page, or notice that fetching it failed (so the read stops short rather than skipping). */
    private record FetchedPage(List<Paragraph> rows, boolean failed) {}

    /**
     * A consumer failure that escapes a cursor read: wrapped so it cannot be mistaken for a read failure,
     * unwrapped before it reaches the caller.
     */
    private static class ConsumerFailure extends RuntimeException {
        /**
         * Only RuntimeExceptions are wrapped, which keeps the cast in unwrap valid.
         */
        ConsumerFailure(RuntimeException cause) {
            super(cause);
        }

        RuntimeException unwrap() {
            // Cannot fail: the only constructor takes a RuntimeException cause.
            return (RuntimeException) getCause();
        }
    }

    /** Internal signal that the consumer declined to continue: the read ends cleanly, delivered rows count. */
    private static class StopRead extends RuntimeException {
    }

    /**
     * Bounded-by-{@code maxChars} text accumulator with a truncation flag: {@link #accept} returns
     * {@code false} (stop the read) the moment the next paragraph would overflow the budget. The single
     * {@code \n} join separator counts against the budget.
     */
    private static final class JoinedTextAccumulator {

        /**
         * Holds the joined text; its length is the budget already spent, separators included.
         */
        private final StringBuilder text = new StringBuilder();
        private final int maxChars;
        /**
         * Set when the first paragraph that does not fit is met; never cleared.
         */
        private boolean truncated;

        private JoinedTextAccumulator(int maxChars) {
            this.maxChars = maxChars;
        }

        private boolean accept(Paragraph paragraph) {
            // A blank paragraph also adds no separator.
            if (paragraph.isBlank()) {
                return true; // skipped blanks must not eat the budget
            }
            // No separator before the first paragraph, so a single paragraph of exactly maxChars
            // fits.
            int separator = text.isEmpty() ? 0 : 1;
            // A first paragraph longer than maxChars stops the read with empty text and truncated
            // set.
            if (text.length() + separator + paragraph.text().length() > maxChars) {
                truncated = true;
                return false; // stop: the next paragraph would push the joined text past maxChars
            }
            if (separator == 1) {
                text.append('\n');
            }
            text.append(paragraph.text());
            return true;
        }
    }
}
