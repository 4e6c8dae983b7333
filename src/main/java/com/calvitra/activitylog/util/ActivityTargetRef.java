/*
 * Builds the kebab-case route reference for an activity row's detail page. The steps run in a
 * fixed order: a textual targetRef in the metadata wins, then config entity types get a type-only
 * or type/id reference, then the owner type and id form the base, which gets a detail segment when
 * the event concerns a different entity. Without an owner and without a config type, no reference
 * is produced.
 */
package com.calvitra.activitylog.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the kebab-case {@code targetRef} for an activity row.
 */
public final class ActivityTargetRef {

    private static final String SEPARATOR = "/";
    private static final String METADATA_TARGET_REF = "targetRef";

    /**
     * Entity types missing here get no detail segment, so their rows link to the owner page alone.
     */
    private static final Map<String, String> DETAIL_TOKEN_BY_ENTITY_TYPE = Map.of(
        "SHRED_REPORT", "shred-report",
        "AMENDMENT", "compare-report",
        "ACRONYM_REPORT", "acronym-report",
        "OUTLINE", "outline",
        "OUTLINE_ITEM", "outline-section",
        "TECHNICAL_ALIGNMENT", "technical-alignment",
        "DOCUMENT", "outline-document",
        "MATRIX_SHRED", "matrix-shred");

    /** Compound {@code AMENDMENT} flows with dedicated detail routes. */
    private static final String AMENDMENT_ENTITY_TYPE = "AMENDMENT";
    private static final String COMPARE_EXCEL_SUB_AREA = "COMPARE_EXCEL";
    private static final String COMPARE_EXCEL_TOKEN = "compare-excel";

    private static final Set<String> CONFIG_ENTITY_TYPES = Set.of(
            "COLLECTION",
            "DICTIONARY",
            "PROMPT",
            "STYLE_GUIDE",
            "WATCHWORD",
            "LLM_CONNECTION",
            "LLM_FEATURE_ASSIGNMENT");

    /**
     * These config types route only to their list page, so their id is dropped.
     */
    private static final Set<String> CONFIG_ENTITY_TYPES_WITH_NO_ITEM_ROUTE = Set.of(
            "LLM_CONNECTION",
            "LLM_FEATURE_ASSIGNMENT");

    private ActivityTargetRef() { }

    /**
     * Build the {@code targetRef} for an entity detail page route.
     *
     * @return the {@code targetRef} stored in the metadata when present; for config entities
     *         {@code {entityType}} or {@code {entityType}/{entityId}}; otherwise
     *         {@code {ownerType}/{ownerId}} when the event is on the entity itself, else
     *         {@code {ownerType}/{ownerId}/{detailToken}/{entityId}}, or {@code null} when no
     *         owner is known
     */
    public static String derive(
            String ownerType,
            String ownerId,
            String entityType,
            String entityId,
            String subArea,
            JsonNode metadata
    ) {
        String storedRef = storedRef(metadata);
        if (storedRef != null) {
            return storedRef;
        }
        // Config entities are checked before the owner, so they resolve even when the owner is
        // null.
        if (entityType != null && CONFIG_ENTITY_TYPES.contains(entityType)) {
            return configRef(entityType, entityId);
        }
        if (ownerType == null || ownerId == null) {
            return null;
        }
        // Only the type is kebab-cased and the id is kept as stored, e.g. owner "PROPOSAL"/"12"
        // gives "proposal/12".
        String ownerRef = kebab(ownerType) + SEPARATOR + ownerId;
        String detailToken = detailTokenFor(ownerType, ownerId, entityType, entityId, subArea);
        // For owner "PROPOSAL"/"12" and entity "OUTLINE_ITEM"/"7", the result is
        // "proposal/12/outline-section/7"; with an unmapped entity type it is just "proposal/12".
        return detailToken == null ? ownerRef : ownerRef + SEPARATOR + detailToken + SEPARATOR + entityId;
    }

    private static String detailTokenFor(
            String ownerType,
            String ownerId,
            String entityType,
            String entityId,
            String subArea
    ) {
        // An event on the owner itself, such as owner and entity both "OUTLINE"/"5", links to
        // "outline/5" with no detail segment; a null entity id also suppresses the segment.
        if (entityType == null || entityId == null || isOwnEvent(ownerType, ownerId, entityType, entityId)) {
            return null;
        }
        // An AMENDMENT in the COMPARE_EXCEL sub-area gets "compare-excel" instead of the mapped
        // "compare-report".
        if (AMENDMENT_ENTITY_TYPE.equals(entityType) && COMPARE_EXCEL_SUB_AREA.equals(subArea)) {
            return COMPARE_EXCEL_TOKEN;
        }
        return DETAIL_TOKEN_BY_ENTITY_TYPE.get(entityType);
    }

    private static boolean isOwnEvent(String ownerType, String ownerId, String entityType, String entityId) {
        // Owner type and entity type are compared exactly as stored, and the comparison is
        // case-sensitive.
        return ownerType.equals(entityType) && ownerId.equals(entityId);
    }

    private static String configRef(String entityType, String entityId) {
        String typeToken = kebab(entityType);
        // "PROMPT"/"3" gives "prompt/3", while "LLM_CONNECTION"/"3" gives just "llm-connection".
        if (entityId == null || CONFIG_ENTITY_TYPES_WITH_NO_ITEM_ROUTE.contains(entityType)) {
            return typeToken;
        }
        return typeToken + SEPARATOR + entityId;
    }

    private static String storedRef(JsonNode metadata) {
        // path returns a missing node rather than null for an absent field, so only a null
        // metadata leaves node null.
        JsonNode node = metadata == null ? null : metadata.path(METADATA_TARGET_REF);
        // Non-text values, such as a number stored under targetRef, are ignored and derivation
        // continues.
        return node != null && node.isTextual() ? node.asText() : null;
    }

    private static String kebab(String value) {
        return value.toLowerCase(Locale.ROOT).replace('_', '-');
    }

}
