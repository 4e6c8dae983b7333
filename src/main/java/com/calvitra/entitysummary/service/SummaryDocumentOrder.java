/*
 * Supplies the comparator that EntitySummaryService uses to sort each document group; all
 * comparators are shared constants built once.
 */
package com.calvitra.entitysummary.service;

import com.calvitra.entitysummary.repository.SummaryDocumentRow;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;

import java.util.Comparator;

import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingInt;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;

/**
 * Proposal writing documents follow the outline order, then title; every other group is ordered by
 * creation time, oldest first, with undated documents last.
 */
final class SummaryDocumentOrder {

    /**
     * Titles compare case-insensitively with null titles last, and the id tie-breaker keeps the
     * order stable when titles are equal.
     */
    private static final Comparator<SummaryDocumentRow> BY_TITLE = comparing(
            SummaryDocumentRow::title,
            nullsLast(String.CASE_INSENSITIVE_ORDER)
    ).thenComparingInt(SummaryDocumentRow::id);

    /**
     * A missing outline index becomes Integer.MAX_VALUE, so indices 2, null, 0 sort as 0, 2, null;
     * rows with equal indices, including all rows without one, then fall back to title order.
     */
    private static final Comparator<SummaryDocumentRow> BY_OUTLINE_THEN_TITLE =
            comparingInt((SummaryDocumentRow row) ->
                    row.outlineOrderIndex() == null ? Integer.MAX_VALUE : row.outlineOrderIndex())
                    .thenComparing(BY_TITLE);

    /**
     * The id tie-breaker fixes the order of documents with equal creation times, including
     * documents that are both undated.
     */
    private static final Comparator<SummaryDocumentRow> BY_CREATED_AT = comparing(
            SummaryDocumentRow::createdAt,
            nullsLast(naturalOrder())
    ).thenComparingInt(SummaryDocumentRow::id);

    private SummaryDocumentOrder() {
    }

    static Comparator<SummaryDocumentRow> forGroup(DocumentTypeEnum documentType) {
        return documentType == DocumentTypeEnum.PROPOSAL_WRITING
                ? BY_OUTLINE_THEN_TITLE
                : BY_CREATED_AT;
    }
}
