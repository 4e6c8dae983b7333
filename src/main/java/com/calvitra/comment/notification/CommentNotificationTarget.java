/*
 * Builds the notification target for a comment: the owning entity's type and id, plus a reference
 * string pointing at the exact item that was commented on. from reads the owner from the
 * container. targetRef then picks a reference shape from the concrete ItemRef subtype, nesting
 * report-based items under a reference built from the comment's container id.
 */
package com.calvitra.comment.notification;

import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.enums.CommentOwnerType;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.targetref.TargetRef;

import java.util.Optional;

public record CommentNotificationTarget(EntityType entityType, int entityId, String targetRef) {

    private static final String SHRED_REPORT_TOKEN = "shred-report";
    private static final String COMPARE_REPORT_TOKEN = "compare-report";
    private static final String ACRONYM_REPORT_TOKEN = "acronym-report";
    private static final String OUTLINE_SECTION_TOKEN = "outline-section";
    private static final String MATRIX_SHRED_TOKEN = "matrix-shred";

    private static final String SEPARATOR = "/";
    private static final String ABSENT_SEGMENT = "-";

    public static Optional<CommentNotificationTarget> from(CommentContainer container, ItemRef itemRef) {
        CommentOwnerType ownerType = container.ownerType();
        // A container with no owner type produces no target, and the notifier then raises nothing
        // for that comment.
        if (ownerType == null) {
            return Optional.empty();
        }
        // Depends on CommentOwnerType and EntityType sharing constant names; valueOf throws
        // IllegalArgumentException for an owner type with no matching entity type.
        EntityType entityType = EntityType.valueOf(ownerType.name());
        String entityRef = TargetRef.forEntity(entityType, container.ownerId());
        return Optional.of(new CommentNotificationTarget(
                entityType, container.ownerId(), targetRef(entityRef, container, itemRef)));
    }

    private static String targetRef(String entityRef, CommentContainer container, ItemRef itemRef) {
        // The checks run in this order and the first matching subtype wins. A null itemRef, or any
        // subtype not listed, matches none and falls through to the plain entity reference.
        // Outline sections hang directly off the entity reference, while every other item sits
        // under a report reference for the container.
        if (itemRef instanceof ItemRef.OutlineSectionItemRef sectionRef) {
            return TargetRef.forDetail(entityRef, OUTLINE_SECTION_TOKEN, sectionRef.outlineItemId());
        }
        if (itemRef instanceof ItemRef.ShredParagraphItemRef paragraphRef) {
            return TargetRef.forDetail(reportRef(entityRef, SHRED_REPORT_TOKEN, container),
                    "shred-paragraph", paragraphRef.paragraphId());
        }
        if (itemRef instanceof ItemRef.ShredSentenceItemRef sentenceRef) {
            // The sentence start offset is appended raw after a slash, so two sentences in the
            // same paragraph differ only in that final segment, for example offsets 0 and 42.
            return TargetRef.forDetail(reportRef(entityRef, SHRED_REPORT_TOKEN, container),
                    "shred-sentence", sentenceRef.paragraphId())
                    + SEPARATOR + sentenceRef.sentenceStartOffset();
        }
        if (itemRef instanceof ItemRef.ShredCellItemRef cellRef) {
            return TargetRef.forDetail(reportRef(entityRef, SHRED_REPORT_TOKEN, container),
                    "shred-cell", cellRef.cellId());
        }
        if (itemRef instanceof ItemRef.ShredCellSentenceItemRef cellSentenceRef) {
            return TargetRef.forDetail(reportRef(entityRef, SHRED_REPORT_TOKEN, container),
                    "shred-cell-sentence", cellSentenceRef.cellId())
                    + SEPARATOR + cellSentenceRef.sentenceStartOffset();
        }
        if (itemRef instanceof ItemRef.CompareResultItemRef compareRef) {
            return TargetRef.forDetail(reportRef(entityRef, COMPARE_REPORT_TOKEN, container),
                    "compare-result", compareRef.sheetName())
                    + SEPARATOR + compareRef.rawStartIndex();
        }
        if (itemRef instanceof ItemRef.MatrixShredHitItemRef hitRef) {
            return TargetRef.forDetail(reportRef(entityRef, MATRIX_SHRED_TOKEN, container),
                    "matrix-hit", hitRef.documentPosition())
                    + SEPARATOR + hitRef.ordinal();
        }
        if (itemRef instanceof ItemRef.AcronymEntryItemRef acronymRef) {
            // Paragraph index and location are optional on acronym entries, so each goes through
            // segment. That keeps both trailing slash-separated positions present even when a
            // value is missing.
            return TargetRef.forDetail(reportRef(entityRef, ACRONYM_REPORT_TOKEN, container),
                    "acronym-entry", acronymRef.name())
                    + SEPARATOR + segment(acronymRef.paragraphIndex())
                    + SEPARATOR + segment(acronymRef.location());
        }
        return entityRef;
    }

    /** The report detail reference for the comment's container. */
    private static String reportRef(String entityRef, String reportToken,
                                    CommentContainer container) {
        // The container id becomes the detail value, so all items commented within one report
        // share this prefix.
        return TargetRef.forDetail(entityRef, reportToken, container.containerId());
    }

    /**
     * A null or blank value becomes ABSENT_SEGMENT; anything else is converted with toString and
     * passed through TargetRef.encodeSegment.
     */
    private static String segment(Object value) {
        if (value == null || value.toString().isBlank()) {
            return ABSENT_SEGMENT;
        }
        return TargetRef.encodeSegment(value.toString());
    }
}
