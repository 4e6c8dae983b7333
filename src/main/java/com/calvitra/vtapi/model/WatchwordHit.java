package com.calvitra.vtapi.model;

import java.util.List;

/**
 * One watchword match found in the paragraph.
 */
public record WatchwordHit(
        int start,
        int end,
        String pattern,
        String description,
        List<String> changeTo,
        List<String> group,
        String hint,
        String text,
        boolean ignored,
        int occurrences,
        String listId,
        String listName) {
}
