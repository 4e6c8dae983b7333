/*
 * Turns an effective style guide into the ScanOptions sent with a VT API scan. Both public entry
 * points share scanOptions, which copies the guide's sentence-length cutoffs, its non-empty
 * readability-ignore and hyphenation-exception term lists, and its language name. They differ only
 * in the watchword lists and the proofing-checks flag. The full build resolves each watchword list
 * reference through the repository for the workspace and user. It then reshapes each list's JSON
 * into the entries node the options carry.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanTermList;
import com.calvitra.vtapi.model.ScanWatchwordList;
import com.calvitra.watchwords.dto.WatchWordListResponse;
import com.calvitra.watchwords.mapper.WatchWordListMapper;
import com.calvitra.watchwords.repository.WatchWordListRepository;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Builds the VT API scan options for a scan from the effective style guide.
 */
@Component
@RequiredArgsConstructor
public class ScanOptionsFactory {

    /**
     * The field read out of the JSON that WatchWordListMapper produces; only that node of each
     * list is sent.
     */
    private static final String ENTRIES = "entries";

    private final WatchWordListRepository watchWordListRepository;
    /**
     * A private mapper with Java time and Optional support, used both to write the watchword JSON
     * and to read it back.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module());

    public ScanOptions build(EffectiveStyleGuide guide, int workspaceId, String username) {
        // Proofing checks are switched on only on this path.
        return scanOptions(guide, watchwordLists(guide, workspaceId, username), true);
    }

    /** Readability-only options: no watchwords, no proofing checks. */
    public ScanOptions buildForReadabilityOnly(EffectiveStyleGuide guide) {
        return scanOptions(guide, List.of(), false);
    }

    private static ScanOptions scanOptions(EffectiveStyleGuide guide,
                                           List<ScanWatchwordList> watchwordLists,
                                           boolean proofingChecks) {
        ReadabilityThresholdSettings thresholds = guide.thresholds();
        return new ScanOptions(
                thresholds.getLongSentenceCutoff(),
                thresholds.getVeryLongSentenceCutoff(),
                termLists(guide.readabilityIgnoreTerms()),
                watchwordLists,
                proofingChecks,
                termLists(guide.hyphenationExceptionTerms()),
                guide.language().name());
    }

    private static List<ScanTermList> termLists(List<EffectiveStyleGuide.ResolvedTermList> lists) {
        // Lists with no terms are dropped, so an empty term list never reaches the options; the
        // guide's list order is kept.
        return lists.stream()
                .filter(list -> !list.terms().isEmpty())
                .map(list -> new ScanTermList(list.list().id(), list.list().name(), list.terms()))
                .toList();
    }

    private List<ScanWatchwordList> watchwordLists(EffectiveStyleGuide guide,
                                                   int workspaceId, String username) {
        List<EffectiveStyleGuide.ListRef> refs = guide.watchwordLists();
        // With no references, the repository is not called at all.
        if (refs.isEmpty()) {
            return List.of();
        }
        // All referenced lists are fetched in one call keyed by UUID. A reference id that is not a
        // valid UUID makes UUID.fromString throw IllegalArgumentException before the fetch.
        Map<UUID, WatchWordListResponse> lists = watchWordListRepository.getWatchWordListsByIds(
                workspaceId, username, refs.stream().map(ScanOptionsFactory::uuidOf).toList());
        // The output follows the guide's reference order and keeps each reference's own id and
        // name. Entries are looked up by the id parsed again as a UUID.
        return refs.stream()
                .map(ref -> new ScanWatchwordList(ref.id(), ref.name(),
                        entriesOf(lists.get(uuidOf(ref)))))
                .toList();
    }

    private static UUID uuidOf(EffectiveStyleGuide.ListRef ref) {
        return UUID.fromString(ref.id());
    }

    private JsonNode entriesOf(WatchWordListResponse list) {
        try {
            // The list is serialized to the API's JSON and parsed back into a tree so that only
            // its entries node is taken. If that field is absent, JsonNode.get returns null.
            return objectMapper.readTree(
                            WatchWordListMapper.toVtApiWatchwordsJson(list, objectMapper))
                    .get(ENTRIES);
        } catch (JsonProcessingException e) {
            // The checked parse failure is rethrown unchecked, so build declares no checked
            // exception.
            throw new IllegalStateException("failed to read watchword entries", e);
        }
    }
}
