package com.calvitra.visi.everywhere.service;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Names the records a Visi Everywhere page shows, so conversation lists can say which record a
 * conversation was about. One labeller per page, registered as a bean.
 */
public interface VisiRecordLabeller {

    /** The page whose records this labeller names. */
    String pageId();

    /**
     * Display labels of the given records (each the page params identifying one record), keyed by
     * {@link #recordKey}. Records it cannot name are left out.
     */
    Map<String, String> labelsFor(int workspaceId, Collection<Map<String, String>> records);

    /**
     * The key of one record: its params sorted by name as {@code name=value} pairs joined with
     * {@code &}, so the same params give the same key whatever their order.
     */
    static String recordKey(Map<String, String> params) {
        return new TreeMap<>(params).entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }
}
