/*
 * Carries a conversation's display data. empty() gives null ids and titles, which NON_NULL leaves
 * out of the JSON, while pageParams and turns are still written as an empty object and an empty
 * array.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * A conversation's history as shown to the user: its id and title, the page it belongs to, and its turns.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiEverywhereHistory(Integer conversationId, String title, String pageId, String pageTitle,
        Map<String, String> pageParams, List<VisiEverywhereHistoryTurn> turns) {

    /** A history with no conversation and no turns. */
    public static VisiEverywhereHistory empty() {
        return new VisiEverywhereHistory(null, null, null, null, Map.of(), List.of());
    }
}
