/*
 * Value object describing one paragraph read: the table, the parent, the ordering, whether raw
 * stats are returned, extra predicates and a page size. Both the streaming reader and the pager
 * build their WHERE clause from it, and ParagraphProjection uses it to decide which columns are
 * selected and how text is obtained.
 */
package com.calvitra.paragraphs;

import java.util.List;

import org.jooq.Condition;

/**
 * One statement that reads paragraphs — the value object both
 * {@link ParagraphCursorReader} (stream it) and {@link ParagraphPager} (page
 * it) execute.
 *
 * @param source          which physical table and column expressions to read
 * @param parentId        the parent entity whose paragraphs to read
 * @param ordering        the {@code ORDER BY} of the read
 * @param projection      whether raw stats are returned on each paragraph
 * @param extraConditions additional predicates ANDed onto
 *                        {@code source.parentIdEquals(parentId)}
 * @param pageSize        page size for paged reads; streaming reads fetch in
 *                        {@link ParagraphCursorReader}'s chunk size regardless.
 * @param degradeQuietly  whether a read failure should degrade quietly rather
 *                        than propagate
 */
public record ParagraphQuerySpec(
        ParagraphSource source,
        long parentId,
        ReadOrdering ordering,
        Projection projection,
        List<Condition> extraConditions,
        int pageSize,
        boolean degradeQuietly) {

    /**
     * ParagraphProjection also selects stats for client-side text extraction whatever this says;
     * this only decides whether they reach the Paragraph.
     */
    public enum Projection {
        /** Text only; raw stats are not returned on the paragraph. */
        TEXT_ONLY,
        /** The raw stats JSON is returned on each paragraph too. */
        RAW_STATS
    }

    public ParagraphQuerySpec {
        // Copying protects the spec from later changes to the caller's list, and List.copyOf
        // rejects a null list or null predicates.
        extraConditions = List.copyOf(extraConditions);
    }

    /** {@code parentIdEquals(parentId)} AND every extra predicate in order. */
    public Condition whereClause() {
        // Rebuilt on every call. With two extra predicates the result is parentIdEquals(parentId)
        // AND e1 AND e2; with none it is just the parent match.
        Condition condition = source.parentIdEquals(parentId);
        for (var extra : extraConditions) {
            condition = condition.and(extra);
        }
        return condition;
    }

    public boolean needsRawStats() {
        return projection == Projection.RAW_STATS;
    }
}
