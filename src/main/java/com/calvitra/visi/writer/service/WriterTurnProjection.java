/*
 * Projects stored chat-turn JSONB into the DTOs shown when a chat is viewed or reopened. turns
 * reads each stored turn's sources, citations and graphic. It asks a WriterSourceAccess.Granted,
 * built beforehand from the same turns and selection, whether each cited item is usable. Unusable
 * items are marked UNAVAILABLE, with their identity replaced by a label from an
 * UnavailableSourceNames instance passed through every turn of the call. restore applies the same
 * rule to the saved selection, using current document hashes and current collection counts. A
 * stored graphic is version-checked and validated, and a failure drops only the graphic or its
 * diagram, never the turn.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.visi.graphics.model.GraphicDiagram;
import com.calvitra.visi.graphics.validation.GraphicDiagramValidator;
import com.calvitra.visi.writer.dto.VisiWriterConversationDetail;
import com.calvitra.visi.writer.dto.WriterSnapshot;
import com.calvitra.visi.writer.dto.WriterSourceSelection;
import com.calvitra.visi.writer.dto.WriterStoredCitations;
import com.calvitra.visi.writer.dto.WriterStoredGraphic;
import com.calvitra.visi.writer.dto.WriterTurnSources;
import com.calvitra.visi.writer.repository.VisiWriterConversationRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.stereotype.Component;

/**
 * Turns stored chat-turn JSONB into the shapes the GUI needs, including the availability judgment
 * for each source a turn cited.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WriterTurnProjection {

    /** Prefix of a stored turn's reference. */
    static final String TURN_REF_PREFIX = "stored:";

    /**
     * Prefixes keep document, collection and opaque identities apart, so document 5 and collection
     * 5 never share a label key.
     */
    private static final String DOCUMENT_IDENTITY = "document:";
    private static final String COLLECTION_IDENTITY = "collection:";
    private static final String OPAQUE_IDENTITY = "source:";

    private final WriterJson json;

    public WriterSnapshot snapshotOf(JSONB stored) {
        return json.read(stored, WriterSnapshot.class);
    }

    public WriterSourceSelection selectionOf(JSONB stored) {
        WriterSourceSelection selection = json.read(stored, WriterSourceSelection.class);
        // A missing selection becomes EMPTY, so restore can iterate without null checks.
        return selection == null ? WriterSourceSelection.EMPTY : selection;
    }

    public Map<String, String> pageParamsOf(JSONB stored) {
        return json.readStringMap(stored);
    }

    public List<WriterTurnSources> sourcesOf(List<VisiWriterConversationRepository.DetailTurn> stored) {
        // Yields one entry per stored turn, in the same order, with NONE standing in for turns
        // that recorded no sources.
        return stored.stream().map(t -> orNone(json.read(t.sources(), WriterTurnSources.class))).toList();
    }

    /**
     * Builds the whole transcript. The unavailable-source names are shared across turns,
     * so a source's label cannot differ from one turn to the next.
     */
    public List<VisiWriterConversationDetail.Turn> turns(
            int conversationId,
            List<VisiWriterConversationRepository.DetailTurn> stored,
            WriterSourceAccess.Granted granted) {
        UnavailableSourceNames unavailable = new UnavailableSourceNames();
        return stored.stream()
                .map(t -> turn(conversationId, t, granted, unavailable))
                .toList();
    }

    /**
     * What to prefill when a chat is reopened. Documents without a current hash and collections
     * that are no longer accessible are withheld by label.
     */
    public VisiWriterConversationDetail.RestoredSelection restore(
            WriterSourceSelection selection,
            WriterSourceAccess.Granted granted) {
        // restore uses its own naming instance, separate from the one turns creates.
        UnavailableSourceNames unavailable = new UnavailableSourceNames();
        List<String> withheld = new ArrayList<>();
        List<VisiWriterConversationDetail.SelectedDocument> documents = new ArrayList<>();
        for (WriterSourceSelection.Document document : selection.documents()) {
            String hash = granted.currentHash(document);
            // A null hash means the document is absent from Granted's live hashes, so it is
            // reported only by label and not prefilled.
            if (hash == null) {
                withheld.add(unavailable.labelFor(DOCUMENT_IDENTITY + document.documentId()));
            } else {
                // The current hash is sent rather than the one saved with the selection, so a
                // changed document is restored at its new content.
                documents.add(new VisiWriterConversationDetail.SelectedDocument(
                        document.documentId(), hash, document.label()));
            }
        }
        List<VisiWriterConversationDetail.SelectedCollection> collections = new ArrayList<>();
        for (WriterSourceSelection.Collection collection : selection.collections()) {
            if (granted.canUse(collection)) {
                collections.add(new VisiWriterConversationDetail.SelectedCollection(
                        collection.collectionId(),
                        collection.label(),
                        granted.documentCountIn(collection.collectionId())));
            } else {
                withheld.add(unavailable.labelFor(COLLECTION_IDENTITY + collection.collectionId()));
            }
        }
        return new VisiWriterConversationDetail.RestoredSelection(documents, collections, withheld);
    }

    public static String turnRef(int conversationId, int seq) {
        // For example, conversation 12 and seq 3 give "stored:12:3".
        return TURN_REF_PREFIX + conversationId + ":" + seq;
    }

    private VisiWriterConversationDetail.Turn turn(
            int conversationId,
            VisiWriterConversationRepository.DetailTurn raw,
            WriterSourceAccess.Granted granted,
            UnavailableSourceNames unavailable) {

        WriterTurnSources sources = orNone(json.read(raw.sources(), WriterTurnSources.class));
        WriterStoredCitations citations = json.read(raw.citations(), WriterStoredCitations.class);

        // Indexes the turn's sources so citations can find their item; for duplicate sourceRefs
        // the first item wins, and items without a sourceRef stay listed but cannot be cited.
        Map<String, WriterTurnSources.Item> bySourceRef = sources.items().stream()
                .filter(item -> item.sourceRef() != null)
                .collect(Collectors.toMap(WriterTurnSources.Item::sourceRef, Function.identity(), (a, b) -> a));

        return new VisiWriterConversationDetail.Turn(
                raw.seq(),
                turnRef(conversationId, raw.seq()),
                new VisiWriterConversationDetail.Exchange(
                        raw.question(), raw.answer(), json.readClarifications(raw.clarificationAnswers())),
                citations(citations, bySourceRef, granted, unavailable),
                sources(sources, granted, unavailable),
                raw.createdAt(),
                graphic(conversationId, raw));
    }

    /**
     * Resolves the graphic stored beside a turn.
     *
     * <p>A bad graphic never costs the turn: an unreadable record or one of an unsupported version
     * is logged and omitted, and an invalid diagram is dropped while the rest of the graphic stays.
     */
    private VisiWriterConversationDetail.Graphic graphic(int conversationId, VisiWriterConversationRepository.DetailTurn raw) {
        WriterStoredGraphic stored;
        try {
            // An unreadable record surfaces as IllegalStateException and costs only the graphic.
            stored = json.read(raw.graphic(), WriterStoredGraphic.class);
        } catch (IllegalStateException e) {
            log.warn("Skipping unreadable graphic on conversation {} turn {}", conversationId, raw.seq(), e);
            return null;
        }
        if (stored == null) {
            return null;
        }
        // The version is checked before the diagram is touched, so a newer shape is never
        // validated against version 1 rules.
        if (stored.version() != 1) {
            // Only version 1 is understood.
            log.warn("Skipping graphic with unsupported version {} on conversation {} turn {}",
                    stored.version(), conversationId, raw.seq());
            return null;
        }
        // A null diagram skips validation and passes through as null.
        if (stored.diagram() != null && !isDrawable(conversationId, raw.seq(), stored.diagram())) {
            // The category and origin survive; only the diagram is dropped.
            return new VisiWriterConversationDetail.Graphic(stored.family(), stored.origin(), null);
        }
        return new VisiWriterConversationDetail.Graphic(stored.family(), stored.origin(), stored.diagram());
    }

    /**
     * Whether a stored diagram passes validation; a diagram that cannot be validated counts as
     * not drawable.
     */
    private static boolean isDrawable(int conversationId, int seq, GraphicDiagram diagram) {
        try {
            // Drawable only when the validator reports no problem; a reported problem or a thrown
            // error both fall through to false.
            if (GraphicDiagramValidator.problem(diagram).isEmpty()) {
                return true;
            }
            log.warn("Dropping invalid stored diagram on conversation {} turn {}", conversationId, seq);
        } catch (RuntimeException e) {
            log.warn("Dropping stored diagram that could not be validated on conversation {} turn {}",
                    conversationId, seq, e);
        }
        return false;
    }

    /**
     * Stable identity for a cited source, so distinct unavailable sources get distinct labels
     * even when {@code sourceRef} is null.
     */
    private static String identityOf(WriterTurnSources.Item item, String fallback) {
        // A null item means the citation's sourceRef matched no recorded source, so the chunk's
        // own sourceRef serves as the identity.
        if (item == null) {
            return OPAQUE_IDENTITY + fallback;
        }
        if (item.collectionId() != null) {
            // The document id is part of the key, so two documents in one collection get separate
            // labels; for example "collection:4:17".
            return COLLECTION_IDENTITY + item.collectionId() + ":" + item.documentId();
        }
        if (item.documentId() != null) {
            return DOCUMENT_IDENTITY + item.documentId();
        }
        // With neither id, the sourceRef alone identifies the source, and a null sourceRef yields
        // "source:null".
        return OPAQUE_IDENTITY + item.sourceRef();
    }

    // ----- citations -------------------------------------------------------------------------

    private static List<VisiWriterConversationDetail.Citation> citations(
            WriterStoredCitations stored,
            Map<String, WriterTurnSources.Item> bySourceRef,
            WriterSourceAccess.Granted granted,
            UnavailableSourceNames unavailable) {
        // A turn with no stored citations produces an empty list instead of failing.
        if (stored == null) return List.of();
        // Sorting by citation number makes the output follow the numbering used in the answer
        // text, whatever the stored order.
        return stored.citationChunks().stream()
                .sorted(Comparator.comparingInt(WriterStoredCitations.Chunk::citationNumber))
                .map(c -> citation(c, bySourceRef.get(c.sourceRef()), granted, unavailable))
                .toList();
    }

    private static VisiWriterConversationDetail.Citation citation(
            WriterStoredCitations.Chunk chunk,
            WriterTurnSources.Item source,
            WriterSourceAccess.Granted granted,
            UnavailableSourceNames unavailable) {

        // A citation whose sourceRef matches no recorded item is always unavailable, even if the
        // document is still held.
        if (source != null && granted.canUse(source)) {
            return new VisiWriterConversationDetail.Citation(
                    chunk.citationNumber(), chunk.sourceRef(), source.kind(),
                    new VisiWriterConversationDetail.CitedDocument(source.documentId(), source.label()),
                    source.collectionId() == null ? null
                            : new VisiWriterConversationDetail.CitedCollection(
                                    source.collectionId(), source.collectionLabel()),
                    "AVAILABLE");
        }
        // The number is preserved so the answer text still lines up; identity is withheld.
        return new VisiWriterConversationDetail.Citation(
                chunk.citationNumber(),
                chunk.sourceRef(),
                null,
                new VisiWriterConversationDetail.CitedDocument(
                        null, unavailable.labelFor(identityOf(source, chunk.sourceRef()))),
                null,
                "UNAVAILABLE");
    }

    // ----- sources ---------------------------------------------------------------------------

    private static List<VisiWriterConversationDetail.Source> sources(
            WriterTurnSources sources,
            WriterSourceAccess.Granted granted,
            UnavailableSourceNames unavailable) {
        // The same canUse rule as for citations, so a source and the citations that point to it
        // agree on availability.
        return sources.items().stream()
                .map(item -> granted.canUse(item)
                        ? available(item)
                        : new VisiWriterConversationDetail.Source(
                                item.sourceRef(), null,
                                unavailable.labelFor(identityOf(item, item.sourceRef())),
                                null,
                                usageOf(item),
                                "UNAVAILABLE"))
                .toList();
    }

    /**
     * Sources exactly as recorded, without consulting availability.
     */
    public static List<VisiWriterConversationDetail.Source> availableSources(WriterTurnSources sources) {
        return sources.items().stream().map(WriterTurnProjection::available).toList();
    }

    /**
     * Exposes the recorded kind, label and collection label unchanged; only the status differs
     * from the unavailable form.
     */
    private static VisiWriterConversationDetail.Source available(WriterTurnSources.Item item) {
        return new VisiWriterConversationDetail.Source(
                item.sourceRef(), item.kind(), item.label(), item.collectionLabel(),
                usageOf(item), "AVAILABLE");
    }

    private static String usageOf(WriterTurnSources.Item item) {
        // Usage is sent as its enum name, or null when none was recorded.
        return item.usage() == null ? null : item.usage().name();
    }

    private static WriterTurnSources orNone(WriterTurnSources sources) {
        // A missing sources record becomes NONE, so callers can read items without null checks.
        return sources == null ? WriterTurnSources.NONE : sources;
    }
}
