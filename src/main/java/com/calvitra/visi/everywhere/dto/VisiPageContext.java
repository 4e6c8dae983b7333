/*
 * Carries the page snapshot the host sends and the rules applied to it before use. normalized
 * trims the page id and drops entries with a null key or value. validate and withoutStateKeys work
 * from that normalized form, so null entries never count toward the limits. intParam instead reads
 * the raw params and trims the value itself.
 */
package com.calvitra.visi.everywhere.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The host app's snapshot of a page: its id, its {@code params} (identifiers) and its {@code state} (content).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record VisiPageContext(
        String pageId,
        Map<String, String> params,
        Map<String, Object> state) {

    /** Upper bound on state entries. */
    public static final int MAX_STATE_ENTRIES = 40;
    /** Upper bound on params entries. */
    public static final int MAX_PARAMS = 20;
    /** Upper bound on pageId length. */
    public static final int MAX_PAGE_ID_LENGTH = 100;

    /**
     * Returns this context with a trimmed {@code pageId} and entries with null keys or values dropped from
     * {@code params}/{@code state}. Blank values are kept.
     */
    public VisiPageContext normalized() {
        // trimToEmpty turns a null page id into an empty one, which validate then rejects as
        // blank.
        return new VisiPageContext(
                StringUtils.trimToEmpty(pageId),
                withoutNullValues(params),
                withoutNullValues(state));
    }

    /**
     * The normalized snapshot with {@code stateKeys} removed from the state. Keys not present are ignored.
     */
    public VisiPageContext withoutStateKeys(List<String> stateKeys) {
        var context = normalized();
        if (stateKeys == null || stateKeys.isEmpty()) {
            // The normalized context is returned even when there is nothing to remove, so callers
            // always get maps free of nulls.
            return context;
        }
        var volatileState = new LinkedHashMap<>(context.state());
        stateKeys.forEach(volatileState::remove);
        // Removing a key that is not present does nothing; Map.copyOf keeps the result immutable,
        // as normalized does.
        return new VisiPageContext(context.pageId(), context.params(), Map.copyOf(volatileState));
    }

    public void validate() {
        VisiPageContext ctx = normalized();
        // The id is already trimmed, so isEmpty also rejects a whitespace-only id.
        if (StringUtils.isEmpty(ctx.pageId())) {
            throw new IllegalArgumentException("pageId must not be blank");
        }
        if (ctx.pageId().length() > MAX_PAGE_ID_LENGTH) {
            throw new IllegalArgumentException("pageId exceeds " + MAX_PAGE_ID_LENGTH + " chars");
        }
        // Counts are taken after null entries are dropped, so 21 params with one null value pass.
        if (ctx.params().size() > MAX_PARAMS) {
            throw new IllegalArgumentException("params exceeds " + MAX_PARAMS + " entries");
        }
        if (ctx.state().size() > MAX_STATE_ENTRIES) {
            throw new IllegalArgumentException("state exceeds " + MAX_STATE_ENTRIES + " entries");
        }
    }

    private static <V> Map<String, V> withoutNullValues(Map<String, V> source) {
        if (source == null) return Map.of();
        // The result is unmodifiable and does not keep the source map's order.
        return source.entrySet().stream()
                .filter(e -> e.getKey() != null && e.getValue() != null)
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Reads a param as an integer, ignoring surrounding whitespace.
     *
     * @return the value, or {@code null} when the param is absent, blank or not a number
     */
    public Integer intParam(String name) {
        String raw = params == null ? null : params.get(name);
        if (StringUtils.isBlank(raw)) {
            return null;
        }
        try {
            // " 42 " gives 42, while "4.2", "abc" and values outside int range give null.
            return Integer.valueOf(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
