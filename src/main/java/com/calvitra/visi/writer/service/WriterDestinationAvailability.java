/*
 * Resolves, for a batch of stored chat snapshots, whether each snapshot's owning record still
 * exists and still owns its document, and which current names to show. check first gathers owner
 * ids and document ids by owner type. It then makes one link lookup per type that has documents
 * and one owner lookup per type, and destinationOf classifies every snapshot from those in-memory
 * results. Any runtime failure during this work turns the whole batch UNVERIFIED instead of
 * propagating.
 */
package com.calvitra.visi.writer.service;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.visi.everywhere.repository.VisiRecordOwnerRepository;
import com.calvitra.visi.writer.dto.WriterSnapshot;
import com.calvitra.visi.writer.dto.WriterSubject;
import com.calvitra.visi.writer.repository.VisiWriterDestinationRepository;
import com.calvitra.visi.writer.repository.VisiWriterDestinationRepository.DocumentLink;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Decides, for a stored chat subject, whether Writer can resume text and where it belongs in the
 * workspace, with one lookup per owner type for any number of rows.
 * <p>
 * {@code RECORD_DELETED} and {@code NO_DOCUMENT} chats are not listed; {@code UNVERIFIED} means
 * the check itself failed. {@code UNAVAILABLE} means the record is live but does not own the
 * document; {@code ARCHIVED} that it does, but is archived.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class WriterDestinationAvailability {

    public enum State {
        AVAILABLE,
        ARCHIVED,
        UNAVAILABLE,
        NO_DOCUMENT,
        UNVERIFIED,
        RECORD_DELETED;

        /** Only an available destination can be opened. */
        public boolean isOpenable() {
            return this == AVAILABLE;
        }
    }

    /**
     * The names stay null when nothing was looked up, as for a deleted record; current reads them
     * to refresh the stored snapshot.
     */
    public record Destination(State state, String documentName, String recordName) {

        static Destination of(State state) {
            return new Destination(state, null, null);
        }

        /** A deleted record or a chat without a document has nowhere left to list. */
        public boolean isListed() {
            return state != State.RECORD_DELETED && state != State.NO_DOCUMENT;
        }

        /** The stored snapshot, with the names found now overlaid wherever both exist. */
        public WriterSnapshot current(WriterSnapshot stored) {
            // With no fresh names, the stored snapshot comes back as the same instance.
            if (stored == null || (documentName == null && recordName == null)) {
                return stored;
            }
            // Each name is replaced on its own, so a fresh record name with no document name keeps
            // the stored document name beside the new record name.
            return new WriterSnapshot(stored.version(), stored.subject(),
                    documentName == null ? stored.documentName() : documentName,
                    recordName == null ? stored.recordName() : recordName,
                    stored.location(), stored.draftContext());
        }
    }

    private final VisiWriterDestinationRepository destinations;
    private final VisiRecordOwnerRepository recordOwners;

    public Destination check(int workspaceId, WriterSnapshot snapshot) {
        // The single-snapshot form puts the snapshot under key 0 and reuses the batch path, so it
        // gets the same UNVERIFIED fallback.
        return check(workspaceId, Collections.singletonMap(0, snapshot)).get(0);
    }

    /** Verifies many subjects with one lookup per owner type and repository, whatever the row count. */
    public <K> Map<K, Destination> check(int workspaceId, Map<K, WriterSnapshot> snapshots) {
        try {
            Map<DocumentEntityType, Set<Integer>> documentsByType =
                    new EnumMap<>(DocumentEntityType.class);
            Map<DocumentEntityType, Set<Integer>> ownersByType =
                    new EnumMap<>(DocumentEntityType.class);
            // A snapshot whose subject has no known type is skipped here and later classed as
            // NO_DOCUMENT without any lookup.
            snapshots.values().stream()
                    .map(WriterDestinationAvailability::subjectOf)
                    .filter(subject -> subject.type() != null)
                    .forEach(subject -> {
                        // Every typed subject, draft or not, adds its owner id, because even a
                        // draft needs its record to exist.
                        ownersByType.computeIfAbsent(subject.type(), any -> new HashSet<>())
                                .add(subject.ownerId());
                        // Drafts have no document id, so a type with only drafts gets an owner
                        // lookup but no link lookup.
                        if (subject.documentId() != null) {
                            documentsByType.computeIfAbsent(subject.type(), any -> new HashSet<>())
                                    .add(subject.documentId());
                        }
                    });

            // A link missing from these maps makes its destination unavailable.
            Map<DocumentEntityType, Map<DocumentLink, String>> links =
                    new EnumMap<>(DocumentEntityType.class);
            // One existingLinks call is made per type, with that type's whole id set; three
            // proposals and one contract make two calls.
            documentsByType.forEach((type, ids) ->
                    links.put(type, destinations.existingLinks(workspaceId, type, ids)));
            Map<DocumentEntityType, Map<Integer, VisiRecordOwnerRepository.VisiRecordOwner>> owners =
                    new EnumMap<>(DocumentEntityType.class);
            ownersByType.forEach((type, ids) -> owners.put(type, fetchOwners(workspaceId, type, ids)));

            // Built fresh so that every input key, untyped ones included, gets exactly one
            // destination.
            Map<K, Destination> destinations = new HashMap<>();
            snapshots.forEach((key, snapshot) ->
                    destinations.put(key, destinationOf(snapshot, links, owners)));
            return destinations;
        } catch (RuntimeException failure) {
            // Mark every destination unverified rather than fail the whole call.
            log.warn("Could not check where Visi Writer chats belong: {}", failure.getMessage());
            // Keeps the caller's keys, so the result has the same shape as on success.
            Map<K, Destination> unverified = new HashMap<>();
            snapshots.keySet().forEach(key -> unverified.put(key, Destination.of(State.UNVERIFIED)));
            return unverified;
        }
    }

    /**
     * Classifies one snapshot in a fixed order: no known type, then a missing owner, then a draft,
     * then a missing link, then archived versus available. For example, a proposal whose record
     * exists but whose link to document 9 is absent becomes UNAVAILABLE with only the record name.
     */
    private static Destination destinationOf(WriterSnapshot snapshot,
                                          Map<DocumentEntityType, Map<DocumentLink, String>> links,
                                          Map<DocumentEntityType, Map<Integer, VisiRecordOwnerRepository.VisiRecordOwner>> owners) {
        Subject subject = subjectOf(snapshot);
        if (subject.type() == null) {
            return Destination.of(State.NO_DOCUMENT);
        }
        VisiRecordOwnerRepository.VisiRecordOwner owner =
                owners.getOrDefault(subject.type(), Map.of()).get(subject.ownerId());
        if (owner == null) {
            return Destination.of(State.RECORD_DELETED);
        }
        if (subject.documentId() == null) {
            // The draft has no document to find; its owning record is live, so its name stands.
            return new Destination(State.NO_DOCUMENT, null, owner.name());
        }
        // Links are keyed by owner id and document id together, so a document that exists under
        // another record still counts as unlinked here.
        DocumentLink link = new DocumentLink(subject.ownerId(), subject.documentId());
        Map<DocumentLink, String> linked = links.getOrDefault(subject.type(), Map.of());
        if (!linked.containsKey(link)) {
            return new Destination(State.UNAVAILABLE, null, owner.name());
        }
        // The link map's value is the document name shown for an archived or available
        // destination.
        return new Destination(owner.archived() ? State.ARCHIVED : State.AVAILABLE,
                linked.get(link), owner.name());
    }

    private Map<Integer, VisiRecordOwnerRepository.VisiRecordOwner> fetchOwners(
            int workspaceId, DocumentEntityType type, Collection<Integer> ids) {
        return switch (type) {
            case PROPOSAL -> recordOwners.fetchProposals(workspaceId, ids);
            case CONTRACT -> recordOwners.fetchContracts(workspaceId, ids);
            case OPPORTUNITY -> recordOwners.fetchOpportunities(workspaceId, ids);
            case MISC_ANALYSIS -> recordOwners.fetchMiscAnalyses(workspaceId, ids);
            // Types outside the four cases return no owners, so their chats read as
            // RECORD_DELETED.
            default -> Map.of();
        };
    }

    private static Subject subjectOf(WriterSnapshot snapshot) {
        WriterSubject identity = snapshot == null ? null : snapshot.subject();
        // A saved subject needs both a non-draft marker and an owner id; otherwise the draft
        // context is tried.
        if (identity != null && !identity.isDraft() && identity.ownerId() != null) {
            return Subject.of(identity.ownerType(), identity.ownerId(), identity.documentIdAsInt());
        }
        // A draft is found by the record it will belong to once it is saved.
        WriterSnapshot.DraftContext draft = snapshot == null ? null : snapshot.draftContext();
        if (draft != null && draft.ownerId() != null) {
            return Subject.of(draft.ownerType(), draft.ownerId(), null);
        }
        // With neither a saved subject nor a draft that has an owner, the snapshot ends up as
        // NO_DOCUMENT.
        return Subject.NONE;
    }

    /** A missing document id means the chat text has no permanent home. */
    private record Subject(DocumentEntityType type, Integer ownerId, Integer documentId) {

        static final Subject NONE = new Subject(null, null, null);

        static Subject of(String literal, Integer ownerId, Integer documentId) {
            // An unknown stored literal simply has no findable document.
            DocumentEntityType type = DocumentEntityType.lookupLiteral(literal);
            return type == null ? NONE : new Subject(type, ownerId, documentId);
        }
    }
}
