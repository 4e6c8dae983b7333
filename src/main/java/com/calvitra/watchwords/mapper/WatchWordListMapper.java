/*
 * Converts between WATCH_WORD_LISTS rows, the API objects and the JSON stored in the CATEGORIES
 * column, and builds the watchword JSON the VT API scan reads. The stored JSON is the list of
 * categories, each with its id, name and terms; every category and term gets an id when it has
 * none, so edits can refer to them.
 */
package com.calvitra.watchwords.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.documentstore.db.tables.records.WatchWordListsRecord;
import com.calvitra.exception.JsonBuilderException;
import com.calvitra.watchwords.dto.CreateWatchWordListRequest;
import com.calvitra.watchwords.dto.WatchWordListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds only static conversions and cannot be instantiated; every JSON step uses the ObjectMapper
 * passed in by the caller, and a JsonProcessingException is rethrown as JsonBuilderException with
 * the original message.
 */
public final class WatchWordListMapper {

    /**
     * Key of the single top-level array in the JSON that toVtApiWatchwordsJson builds.
     */
    private static final String ENTRIES = "entries";

    private WatchWordListMapper() {
    }

    /**
     * Maps one stored row to the API object and parses the CATEGORIES JSON through readCategories;
     * types and usedBy are not set here, so they stay the builder's empty lists.
     */
    public static WatchWordListResponse toWatchWordListResponse(String username, WatchWordListsRecord dbRecord,
                                                                ObjectMapper objectMapper) {
        // A null LOCKED value counts as unlocked, and lockedBy is reported only for a locked row;
        // lockedByCurrentUser is true only when that name equals the given username exactly.
        boolean locked = Boolean.TRUE.equals(dbRecord.getLocked());
        String lockedBy = locked ? dbRecord.getLockedBy() : null;
        return WatchWordListResponse.builder()
                .id(dbRecord.getWatchWordListId())
                .internalId(dbRecord.getId())
                .name(dbRecord.getName())
                .description(dbRecord.getDescription())
                .categories(readCategories(dbRecord.getCategories() == null ? null : dbRecord.getCategories().data(),
                        objectMapper))
                .defaultList(Boolean.TRUE.equals(dbRecord.getDefaultList()))
                .locked(locked)
                .lockedBy(lockedBy)
                .lockedByCurrentUser(lockedBy != null && lockedBy.equals(username))
                .createdBy(dbRecord.getCreatedBy())
                .updatedBy(dbRecord.getUpdatedBy())
                .updatedOn(dbRecord.getUpdatedOn())
                .build();
    }

    /** The categories of a new list as stored JSON, with fresh ids for every category and term. */
    public static String extractWatchWordCategoriesToJson(CreateWatchWordListRequest request, ObjectMapper objectMapper) {
        // With no categories the stored JSON is "[]".
        List<WatchWordListResponse.WatchWordCategory> categories = request.getCategories() == null
                ? List.of() : request.getCategories();
        // Clears ids on the request's own objects, so convertUpdateCategoriesToJson gives every
        // category and term a fresh random UUID even when the client sent ids; null categories and
        // terms are skipped here and dropped there.
        categories.stream().filter(Objects::nonNull).forEach(category -> {
            category.setId(null);
            if (category.getTerms() != null) {
                category.getTerms().stream().filter(Objects::nonNull).forEach(term -> term.setId(null));
            }
        });
        // Shares the normalising and serialising of edits, so a new list and an edited list are
        // stored in the same shape.
        return convertUpdateCategoriesToJson(categories, objectMapper);
    }

    /** Edited categories as stored JSON; categories and terms keep their ids, new ones get one. */
    public static String convertUpdateCategoriesToJson(List<WatchWordListResponse.WatchWordCategory> categories,
                                                       ObjectMapper objectMapper) {
        // Builds new category and term objects instead of changing the caller's, so the input list
        // is left as it was.
        List<WatchWordListResponse.WatchWordCategory> normalised = new ArrayList<>();
        if (categories != null) {
            for (WatchWordListResponse.WatchWordCategory category : categories) {
                // A null category is dropped, and a null categories argument gives "[]".
                if (category == null) {
                    continue;
                }
                List<WatchWordListResponse.WatchWord> terms = new ArrayList<>();
                if (category.getTerms() != null) {
                    for (WatchWordListResponse.WatchWord term : category.getTerms()) {
                        // Null terms and terms that are empty or all spaces are dropped, and the
                        // rest are trimmed, so " foo " is stored as "foo"; a category whose terms
                        // are all dropped is still kept, with an empty terms list.
                        if (term == null || term.getTerm() == null || term.getTerm().isBlank()) {
                            continue;
                        }
                        // A term that already has an id keeps it, so edits can refer to it;
                        // changeTo is copied into a new list, and null becomes an empty list.
                        terms.add(WatchWordListResponse.WatchWord.builder()
                                .id(term.getId() != null ? term.getId() : UUID.randomUUID().toString())
                                .term(term.getTerm().trim())
                                .description(term.getDescription())
                                .changeTo(term.getChangeTo() == null ? new ArrayList<>() : new ArrayList<>(term.getChangeTo()))
                                .caseSensitive(term.isCaseSensitive())
                                .language(term.getLanguage())
                                .build());
                    }
                }
                // The category name is stored as given, without trimming or a blank check.
                normalised.add(WatchWordListResponse.WatchWordCategory.builder()
                        .id(category.getId() != null ? category.getId() : UUID.randomUUID().toString())
                        .name(category.getName())
                        .terms(terms)
                        .build());
            }
        }
        try {
            return objectMapper.writeValueAsString(normalised);
        } catch (JsonProcessingException e) {
            throw new JsonBuilderException(e.getMessage());
        }
    }

    /**
     * The list as the VT API reads watchwords: {"entries": [...]}, one entry per watchword with its
     * pattern, description, suggestions, the category it belongs to, case sensitivity, language and
     * the owning list.
     */
    public static String toVtApiWatchwordsJson(WatchWordListResponse list, ObjectMapper objectMapper) {
        // The result is always an object with an "entries" array; a null list, or a list without
        // categories, gives {"entries":[]}.
        ObjectNode root = objectMapper.createObjectNode();
        ArrayNode entries = root.putArray(ENTRIES);
        if (list != null && list.getCategories() != null) {
            for (WatchWordListResponse.WatchWordCategory category : list.getCategories()) {
                // A category with a null terms list adds no entries.
                if (category.getTerms() == null) {
                    continue;
                }
                for (WatchWordListResponse.WatchWord term : category.getTerms()) {
                    // Categories are flattened into one array with one entry per term, so two
                    // categories with 3 and 1 terms give 4 entries.
                    ObjectNode entry = entries.addObject();
                    entry.put("pattern", term.getTerm());
                    entry.put("description", term.getDescription());
                    ArrayNode changeTo = entry.putArray("changeTo");
                    if (term.getChangeTo() != null) {
                        term.getChangeTo().forEach(changeTo::add);
                    }
                    // "group" is a one-element array holding the category name.
                    entry.putArray("group").add(category.getName());
                    entry.put("caseSensitive", term.isCaseSensitive());
                    entry.put("language", term.getLanguage());
                    // listId is the list UUID as a string, or JSON null when the list has no id.
                    entry.put("listId", list.getId() == null ? null : list.getId().toString());
                    entry.put("listName", list.getName());
                }
            }
        }
        try {
            return objectMapper.writeValueAsString(root);
        } catch (JsonProcessingException e) {
            throw new JsonBuilderException(e.getMessage());
        }
    }

    /**
     * Parses the stored CATEGORIES JSON into a mutable list; a null or blank column, or the JSON
     * literal null, gives an empty list.
     */
    private static List<WatchWordListResponse.WatchWordCategory> readCategories(String json, ObjectMapper objectMapper) {
        if (json == null || json.isBlank()) {
            return new ArrayList<>();
        }
        try {
            // The TypeReference keeps the element type, so each element becomes a
            // WatchWordCategory rather than a generic map.
            List<WatchWordListResponse.WatchWordCategory> categories = objectMapper.readValue(json,
                    new TypeReference<List<WatchWordListResponse.WatchWordCategory>>() {
                    });
            return categories == null ? new ArrayList<>() : categories;
        } catch (JsonProcessingException e) {
            throw new JsonBuilderException(e.getMessage());
        }
    }
}
