/*
 * Callers carry two values between calls: the last paragraph of the previous page as afterKey, and
 * the next position number. For example, with pageSize 100, nextPage(spec, null, 0) returns
 * positions 0 to 99; the next call passes that page's last paragraph and 100. An empty page means
 * no rows remain after afterKey. The separate count query may not match what the pages later
 * return.
 */
package com.calvitra.paragraphs;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.springframework.stereotype.Component;

/**
 * Reads paragraphs one bounded page at a time. Paging is keyset-based, not
 * OFFSET-based: each page after the first continues after the last paragraph
 * read, as defined by the spec's {@link ReadOrdering} (via
 * {@link ReadOrdering#after}). The first page ({@code afterKey == null}) adds
 * no such predicate. Row mapping goes through {@link ParagraphProjection}, the
 * same as the streaming reads.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ParagraphPager {

    private final DSLContext dslContext;
    private final ParagraphProjection paragraphProjection;

    /**
     * Reads the next page after {@code afterKey} (null for the first page),
     * numbering paragraphs from {@code startingPosition}.
     *
     * @param spec          the read spec (source, parent, order, page size)
     * @param afterKey      the last paragraph consumed, or {@code null} to read the first page
     * @param startingPosition the {@code Paragraph.position} of this page's first row
     * @return the page, possibly empty (end of parent reached)
     */
    public List<Paragraph> nextPage(ParagraphQuerySpec spec, Paragraph afterKey, int startingPosition) {
        var source = spec.source();
        // The keyset predicate is correct only when the ordering's after() agrees with the orderBy
        // used below; otherwise pages would skip or repeat rows.
        var condition = afterKey == null
                ? spec.whereClause()
                : spec.whereClause().and(spec.ordering().after(source, afterKey));
        var records = dslContext.select(paragraphProjection.selectFields(spec))
                .from(source.table())
                .where(condition)
                .orderBy(spec.ordering().orderBy(source))
                .limit(spec.pageSize())
                .fetch();
        var page = new ArrayList<Paragraph>(records.size());
        var position = startingPosition;
        for (var row : records) {
            // Post-increment numbers the rows startingPosition, startingPosition + 1, and so on,
            // in result order.
            page.add(paragraphProjection.toParagraph(spec, row, position++));
        }
        return page;
    }

    /**
     * Best-effort count of the paragraphs matching {@code spec}; a failure is
     * logged and reported as unknown.
     *
     * @return the total matching paragraphs, or empty when the count could not
     *         be determined
     */
    public OptionalInt countQuietly(ParagraphQuerySpec spec) {
        // Catches RuntimeException, which covers jOOQ's DataAccessException, so a failed count
        // never stops a read; only the message is logged, not the stack trace.
        try {
            Integer count = dslContext.selectCount()
                    .from(spec.source().table())
                    .where(spec.whereClause())
                    .fetchOne(0, Integer.class);
            // A null count is treated as unknown, the same as a failure.
            return count == null ? OptionalInt.empty() : OptionalInt.of(count);
        } catch (RuntimeException e) {
            log.warn("Could not count paragraphs for {} parentId={}: {}",
                    spec.source(), spec.parentId(), e.getMessage());
            return OptionalInt.empty();
        }
    }
}
