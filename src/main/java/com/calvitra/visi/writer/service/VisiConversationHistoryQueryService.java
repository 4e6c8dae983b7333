/*
 * Builds the merged Visi History list. visibleSurfaces turns two feature flags into the set of
 * surfaces that may be shown. listOwn takes that set, or any other set of surfaces, and pulls
 * Writer summaries and Everywhere summaries only for the surfaces it includes. Everywhere rows
 * pass through placed to gain a placement. Both streams are then concatenated and sorted by one
 * newest-first order.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.visi.conversation.dto.VisiConversationAvailability;
import com.calvitra.visi.conversation.dto.VisiConversationPlacement;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.conversation.dto.VisiConversationSurface;
import com.calvitra.visi.everywhere.service.VisiEverywhereService;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The core Visi History merge: Writer and Everywhere conversation summaries for the
 * requested surfaces, newest first.
 */
@Service
@RequiredArgsConstructor
public class VisiConversationHistoryQueryService {

    public static final Set<VisiConversationSurface> ALL_SURFACES =
            Set.of(VisiConversationSurface.EVERYWHERE, VisiConversationSurface.WRITER);

    /**
     * Sorts by updatedAt descending, with missing timestamps at the end. Ties fall back to id
     * descending, so rows with ids 5 and 9 at the same time come out as 9 then 5.
     */
    private static final Comparator<VisiConversationSummary> NEWEST_FIRST = Comparator
            .comparing(VisiConversationSummary::updatedAt,
                    Comparator.nullsLast(Comparator.reverseOrder()))
            .thenComparing(VisiConversationSummary::id, Comparator.reverseOrder());

    private final VisiWriterHistoryService writerHistory;
    private final VisiEverywhereService everywhere;
    private final FeatureFlagService featureFlagService;

    /** The surfaces whose feature flag is enabled. */
    public Set<VisiConversationSurface> visibleSurfaces() {
        // An empty set results when neither flag is on, and listOwn then returns an empty list.
        var visible = EnumSet.noneOf(VisiConversationSurface.class);
        if (featureFlagService.isEnabled(FeatureFlag.VISI_WRITER_HISTORY)) {
            visible.add(VisiConversationSurface.WRITER);
        }
        if (featureFlagService.isEnabled(FeatureFlag.VISI_EVERYWHERE)) {
            visible.add(VisiConversationSurface.EVERYWHERE);
        }
        // Returns an unmodifiable copy.
        return Set.copyOf(visible);
    }

    public List<VisiConversationSummary> listOwn(Set<VisiConversationSurface> surfaces) {
        // A null page asks the Writer history for all of the user's rows rather than one page's.
        var writerRows = surfaces.contains(VisiConversationSurface.WRITER)
                ? writerHistory.list(null).stream()
                : Stream.<VisiConversationSummary>empty();
        var everywhereRows = surfaces.contains(VisiConversationSurface.EVERYWHERE)
                ? everywhere.listOwnConversations().stream().map(VisiConversationHistoryQueryService::placed)
                : Stream.<VisiConversationSummary>empty();
        return Stream.concat(writerRows, everywhereRows).sorted(NEWEST_FIRST).toList();
    }

    /** Everywhere rows get a placement without a page; archived ones are not openable. */
    private static VisiConversationSummary placed(VisiConversationSummary summary) {
        // A null archived value counts as not archived, so the row stays openable.
        var availability = Boolean.TRUE.equals(summary.archived())
                ? VisiConversationAvailability.notOpenable("ARCHIVED")
                : VisiConversationAvailability.OPENABLE;
        return summary.withPlacement(new VisiConversationPlacement(null, availability, null));
    }
}
