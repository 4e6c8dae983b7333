/*
 * A field of a response that names a user (an "actor", such as who tracked or started an item):
 * how to read it and how to replace it with the resolved user.
 */
package com.calvitra.user.service;

import com.calvitra.user.dto.UserSummary;

import java.util.function.BiConsumer;
import java.util.function.Function;

public record ActorField<T>(Function<T, UserSummary> getter, BiConsumer<T, UserSummary> setter) {

    public static <T> ActorField<T> of(Function<T, UserSummary> getter, BiConsumer<T, UserSummary> setter) {
        return new ActorField<>(getter, setter);
    }
}
