/*
 * Turns comment creation and bulk imports into activity log events. Both public entry points
 * funnel into recordEvent, which derives area, sub-area, description, entity type and owner type
 * from the container's owner type and surface through exhaustive switches. It formats the
 * description with the item label and attaches metadata. Metadata always carries the item label
 * under "name" plus either the comment id or the batch size. It gains a target reference when one
 * can be built from the item reference. The class holds no state beyond the injected log service.
 */
package com.calvitra.comment.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.enums.CommentOwnerType;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.notification.CommentNotificationTarget;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Writes comment activity rows into the activity log.
 *
 * <p>The area, sub-area, description and entity type are fixed per owner type and
 * {@code surface}; only the item label varies at the call site. Writing is delegated to
 * {@link ActivityLogService}.
 */
@Component
@RequiredArgsConstructor
public class CommentActivityRecorder {

    /**
     * Keys of the event metadata map; the first three are set by the public methods, and the last
     * is set by withTargetRef.
     */
    private static final String METADATA_NAME = "name";
    private static final String METADATA_COMMENT_ID = "commentId";
    private static final String METADATA_ITEM_COUNT = "itemCount";
    private static final String METADATA_TARGET_REF = "targetRef";

    private final ActivityLogService activityLogService;

    /**
     * Records the creation of a single comment.
     *
     * @param itemRef   the comment's target; used to build the recipients' resolvable link
     * @param itemLabel the item the comment was added to, rendered into the description
     * @param actor     the user who wrote the comment
     */
    public void recordCreate(CommentContainer container,
                             ItemRef itemRef,
                             String itemLabel,
                             long commentId,
                             String actor) {

        // Map.of rejects null keys and values, so a null itemLabel throws NullPointerException
        // here before anything is logged.
        recordEvent(container, itemRef, itemLabel, actor,
                Map.of(METADATA_NAME, itemLabel, METADATA_COMMENT_ID, commentId));
    }

    /**
     * Records the import of a bulk batch.
     *
     * <p>One entry covers the whole batch.
     *
     * @param itemRef   target of one comment in the batch, used for the recipients' link
     * @param itemLabel the item the batch was imported into
     * @param itemCount the number of comments imported
     * @param actor     the user who ran the import
     */
    public void recordBulk(CommentContainer container,
                           ItemRef itemRef,
                           String itemLabel,
                           int itemCount,
                           String actor) {

        // Only the batch size is stored, not individual comment ids; itemRef names just one
        // comment of the batch, so any link built from it points at that one target.
        recordEvent(container, itemRef, itemLabel, actor,
                Map.of(METADATA_NAME, itemLabel, METADATA_ITEM_COUNT, itemCount));
    }

    private void recordEvent(CommentContainer container,
                             ItemRef itemRef,
                             String itemLabel,
                             String actor,
                             Map<String, Object> metadata) {

        // The surface decides sub-area, description and entity type, while the owner type decides
        // area and owner entity; for example a SHRED_CELL comment on a PROPOSAL yields
        // Area.PROPOSALS, SubArea.SHREDDING and ActivityEntityType.SHRED_REPORT keyed by the
        // container id.
        activityLogService.record(ActivityEvent.builder()
                .actor(actor)
                .workspace(container.workspaceId())
                .area(areaOf(container.ownerType()))
                .subArea(subAreaOf(container.surface()))
                .action(ActionType.COMMENT)
                .description(descriptionOf(container.surface()).format(itemLabel))
                .entity(entityTypeOf(container.surface()), container.containerId())
                .owner(ownerTypeOf(container.ownerType()), container.ownerId())
                .metadata(withTargetRef(container, itemRef, metadata))
                .build());
    }

    /**
     * Adds the {@code targetRef} the notification list uses to label and resolve the comment.
     *
     * <p>Omitted when there is no item reference or no target reference is built.
     */
    private static Map<String, Object> withTargetRef(CommentContainer container,
                                                     ItemRef itemRef,
                                                     Map<String, Object> metadata) {

        // With no item reference there is nothing to link, so the caller's map is returned as is.
        if (itemRef == null) {
            return metadata;
        }
        // The incoming map comes from Map.of and is immutable, so a HashMap copy is made before
        // adding targetRef; when from yields empty, the original map is passed on unchanged.
        return CommentNotificationTarget.from(container, itemRef)
                .map(target -> {
                    Map<String, Object> merged = new HashMap<>(metadata);
                    merged.put(METADATA_TARGET_REF, target.targetRef());
                    return merged;
                })
                .orElse(metadata);
    }

    private static Area areaOf(CommentOwnerType ownerType) {

        // Enum switch expressions without a default must cover every constant, so adding a
        // CommentOwnerType constant stops compilation here and in ownerTypeOf until it is mapped.
        return switch (ownerType) {
            case PROPOSAL -> Area.PROPOSALS;
            case OPPORTUNITY -> Area.BD_CAPTURE;
            case MISC_ANALYSIS -> Area.MISC_ANALYSIS;
            case CONTRACT -> Area.CONTRACTS;
        };
    }

    /**
     * Maps the owner type to the entity type recorded as the event's owner, paired with the
     * container's owner id.
     */
    private static ActivityEntityType ownerTypeOf(CommentOwnerType ownerType) {

        return switch (ownerType) {
            case PROPOSAL -> ActivityEntityType.PROPOSAL;
            case OPPORTUNITY -> ActivityEntityType.OPPORTUNITY;
            case MISC_ANALYSIS -> ActivityEntityType.MISC_ANALYSIS;
            case CONTRACT -> ActivityEntityType.CONTRACT;
        };
    }

    private static SubArea subAreaOf(CommentSurface surface) {

        // All four plain shredding surfaces share one sub-area, entity type and description; the
        // matrix shredding hit is mapped separately in each of these three switches.
        return switch (surface) {
            case SHRED_PARAGRAPH, SHRED_SENTENCE, SHRED_CELL, SHRED_CELL_SENTENCE -> SubArea.SHREDDING;
            case COMPARE_RESULT -> SubArea.COMPARE_DOCS;
            case ACRONYM_ENTRY -> SubArea.ACRONYM;
            case OUTLINE_SECTION -> SubArea.OUTLINE;
            case MATRIX_SHRED_HIT -> SubArea.MATRIX_SHRED;
        };
    }

    /**
     * The entity type chosen here is paired with containerId, so for COMPARE_RESULT the container
     * is logged as an AMENDMENT.
     */
    private static ActivityEntityType entityTypeOf(CommentSurface surface) {

        return switch (surface) {
            case SHRED_PARAGRAPH, SHRED_SENTENCE, SHRED_CELL, SHRED_CELL_SENTENCE -> ActivityEntityType.SHRED_REPORT;
            case COMPARE_RESULT -> ActivityEntityType.AMENDMENT;
            case ACRONYM_ENTRY -> ActivityEntityType.ACRONYM_REPORT;
            case OUTLINE_SECTION -> ActivityEntityType.OUTLINE;
            case MATRIX_SHRED_HIT -> ActivityEntityType.MATRIX_SHRED;
        };
    }

    private static ActivityEventDescription descriptionOf(CommentSurface surface) {

        return switch (surface) {
            case SHRED_PARAGRAPH, SHRED_SENTENCE, SHRED_CELL, SHRED_CELL_SENTENCE -> ActivityEventDescription.SHREDDING_COMMENT;
            case COMPARE_RESULT -> ActivityEventDescription.AMENDMENT_COMMENT;
            case ACRONYM_ENTRY -> ActivityEventDescription.ACRONYM_COMMENT;
            case OUTLINE_SECTION -> ActivityEventDescription.OUTLINE_COMMENT;
            case MATRIX_SHRED_HIT -> ActivityEventDescription.MATRIX_SHRED_COMMENT;
        };
    }
}
