/*
 * Shared loop that turns a batch of stored anchor strings back into item references through a
 * per-surface parser, logging and leaving out any anchor the parser rejects.
 */
package com.calvitra.comment.resolver;

import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.enums.CommentSurface;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * The batch-describe shape: parse each anchor, keep the readable ones, and <em>warn (and
 * drop)</em> every anchor that cannot be turned back into an {@link ItemRefRequest}.
 */
@Slf4j
final class AnchorDescriptions {

    /**
     * Throws if it is ever reached, so the class is never instantiated and offers only its static
     * method.
     */
    private AnchorDescriptions() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Parse every anchor and keep the readable ones.
     *
     * @param surface the surface being described, named in the dropped-anchor warning
     * @param anchors stable anchor strings
     * @param toItemRef the surface's {@code Optional}-returning anchor parser
     * @return item-refs keyed by their originating anchor, dropped anchors warned and absent
     */
    static Map<String, ItemRefRequest> describe(
            CommentSurface surface,
            Collection<String> anchors,
            Function<String, Optional<ItemRefRequest>> toItemRef) {
        // The LinkedHashMap keeps request order. A repeated anchor is parsed again and overwrites
        // its own entry, so it appears once.
        Map<String, ItemRefRequest> described = new LinkedHashMap<>();
        for (String anchor : anchors) {
            Optional<ItemRefRequest> itemRef = toItemRef.apply(anchor);
            if (itemRef.isPresent()) {
                described.put(anchor, itemRef.get());
            } else {
                log.warn("Ignoring unreadable {} anchor: {}", surface, anchor);
            }
        }
        return described;
    }
}
