/*
 * Helpers of the prompt library: shaping a stored category into the view one user gets (system,
 * owned or shared with them), merging the saved order of a workspace's categories, converting
 * prompts and display contexts to the JSONB the table stores, and building the Visi responses for
 * one display context.
 */
package com.calvitra.prompts.utils;

import com.calvitra.common.dto.WorkspaceUserWithId;
import com.calvitra.prompts.dto.CategoryType;
import com.calvitra.prompts.dto.DisplayContext;
import com.calvitra.prompts.dto.PromptCat;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.dto.PromptCategoryResponse;
import com.calvitra.prompts.dto.PromptCategoryShare;
import com.calvitra.prompts.dto.PromptResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jooq.JSONB;

public final class PromptCategoryUtil {

    private PromptCategoryUtil() {
    }

    /** A workspace (system) category: no owner, editable when {@code canEdit}. */
    public static void assembleSystemView(PromptCategory category, boolean canEdit) {
        category.setCategoryType(CategoryType.SYSTEM);
        category.setCanEdit(canEdit);
        category.setOwner(null);
        category.setShares(List.of());
        category.setSharedWith(List.of());
        category.setIsSharedWithAll(true);
    }

    /** The user's own category: editable, SHARED when it has shares, otherwise PRIVATE. */
    public static void assembleOwnedView(PromptCategory category, String username, List<PromptCategoryShare> shares) {
        List<PromptCategoryShare> safe = shares == null ? List.of() : shares;
        category.setCategoryType(safe.isEmpty() ? CategoryType.PRIVATE : CategoryType.SHARED);
        category.setCanEdit(true);
        category.setOwner(username);
        category.setShares(sharedWithIds(safe));
        category.setSharedOn(sharedOn(safe));
        category.setIsSharedWithAll(false);
    }

    /** A category another user shared with this one: read only, with its owner's name. */
    public static void assembleSharedWithMeView(PromptCategory category, String ownerName,
                                                List<PromptCategoryShare> shares) {
        List<PromptCategoryShare> safe = shares == null ? List.of() : shares;
        category.setCategoryType(CategoryType.SHARED);
        category.setCanEdit(false);
        category.setOwner(ownerName);
        category.setShares(sharedWithIds(safe));
        category.setSharedOn(sharedOn(safe));
        category.setIsSharedWithAll(false);
    }

    /**
     * The workspace's categories in their new order, numbered 1..n. Categories the save request
     * listed (tempOrder set) take the slots the listed categories held, in request order; the others
     * keep their slots.
     */
    public static List<PromptCat> mergePromptCategories(List<PromptCat> promptCats) {
        List<PromptCat> byStoredOrder = new ArrayList<>(promptCats);
        byStoredOrder.sort(Comparator.comparing(PromptCat::getOrder, Comparator.nullsFirst(Integer::compareTo)));
        List<PromptCat> requested = byStoredOrder.stream().filter(p -> p.getTempOrder() != null)
                .sorted(Comparator.comparing(PromptCat::getTempOrder)).toList();
        List<PromptCat> merged = new ArrayList<>(byStoredOrder.size());
        int next = 0;
        for (PromptCat cat : byStoredOrder) {
            merged.add(cat.getTempOrder() != null ? requested.get(next++) : cat);
        }
        for (int i = 0; i < merged.size(); i++) {
            merged.get(i).setOrder(i + 1);
        }
        return merged;
    }

    /** One JSONB object per prompt; an empty array when there are none. */
    public static JSONB[] convertPromptsToJsonb(List<PromptResponse> prompts, ObjectMapper objectMapper) {
        if (prompts == null) {
            return new JSONB[0];
        }
        return prompts.stream().filter(Objects::nonNull).map(prompt -> toJsonb(prompt, objectMapper))
                .toArray(JSONB[]::new);
    }

    /** The display contexts as one JSONB array. */
    public static JSONB convertDisplayContextsToJson(List<DisplayContext> displayContexts, ObjectMapper objectMapper) {
        return toJsonb(displayContexts == null ? List.of() : displayContexts, objectMapper);
    }

    /**
     * The categories offered in a display context (a category with no display context is offered in
     * every context), as Visi responses with their sharing details.
     */
    public static List<PromptCategoryResponse> convertToPromptCategoryResponse(List<PromptCategory> categories,
                                                                              DisplayContext displayContext,
                                                                              Map<Integer, String> userIdToUsername,
                                                                              int totalUsers) {
        List<PromptCategoryResponse> responses = new ArrayList<>();
        for (PromptCategory category : categories) {
            List<DisplayContext> contexts = category.getDisplayContexts();
            if (displayContext != null && contexts != null && !contexts.isEmpty() && !contexts.contains(displayContext)) {
                continue;
            }
            List<Integer> shareIds = category.getShares() == null ? List.of() : category.getShares();
            List<WorkspaceUserWithId> sharedWith = shareIds.stream().filter(Objects::nonNull)
                    .map(id -> new WorkspaceUserWithId(id, userIdToUsername.get(id))).toList();
            boolean system = category.getCategoryType() == CategoryType.SYSTEM;
            // Shared with every other workspace user counts as shared with all.
            boolean withAll = system || (!sharedWith.isEmpty() && sharedWith.size() >= totalUsers - 1);
            responses.add(new PromptCategoryResponse(category.getId(), category.getName(),
                    category.getPrompts() == null ? List.of() : category.getPrompts(),
                    system || !sharedWith.isEmpty(), category.getOwner(), category.getSharedOn(), sharedWith,
                    withAll, contexts == null ? List.of() : contexts));
        }
        return responses;
    }

    private static List<Integer> sharedWithIds(List<PromptCategoryShare> shares) {
        return shares.stream().map(PromptCategoryShare::getSharedWithUserId).filter(Objects::nonNull).distinct().toList();
    }

    private static String sharedOn(List<PromptCategoryShare> shares) {
        return shares.stream().map(PromptCategoryShare::getCreatedAt).filter(Objects::nonNull)
                .min(Comparator.naturalOrder()).map(OffsetDateTime::toString).orElse(null);
    }

    private static JSONB toJsonb(Object value, ObjectMapper objectMapper) {
        try {
            return JSONB.valueOf(objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Prompt category content could not be serialized", e);
        }
    }
}
