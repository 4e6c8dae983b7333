/*
 * Fits a list of metadata entries into a character budget measured on their JSON form. fit keeps
 * entries in order while they fit (each entry after the first also costs its separating comma);
 * the first entry that does not fit is offered to the shrink function with the space left, its
 * shortened form is kept when one comes back, and everything after it is dropped. The result says
 * whether anything was cut or shortened.
 */
package com.calvitra.activitylog.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

public final class ActivityMetadataBudget {

    private static final ObjectMapper MAPPER = new ObjectMapper().findAndRegisterModules();

    private ActivityMetadataBudget() {
    }

    /** The entries kept, and whether any entry was dropped or shortened. */
    public record Fitted<T>(List<T> kept, boolean truncated) {
    }

    /** Length of the value's JSON text. */
    public static int serializedLength(Object value) {
        try {
            return MAPPER.writeValueAsString(value).length();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Activity metadata cannot be serialized", e);
        }
    }

    public static <T> Fitted<T> fit(int budget, List<T> entries, ToIntFunction<T> length,
                                    BiFunction<T, Integer, T> shrink) {
        List<T> kept = new ArrayList<>();
        int remaining = budget;
        for (T entry : entries) {
            int separator = kept.isEmpty() ? 0 : 1;
            int size = length.applyAsInt(entry) + separator;
            if (size <= remaining) {
                kept.add(entry);
                remaining -= size;
                continue;
            }
            T shrunk = shrink.apply(entry, remaining - separator);
            if (shrunk != null) {
                kept.add(shrunk);
            }
            return new Fitted<>(kept, true);
        }
        return new Fitted<>(kept, false);
    }
}
