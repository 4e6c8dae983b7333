/*
 * Collects the names of documents whose RAG conversion failed, from two sources. The first is the
 * documents attached to one entity in one workspace, checked against their latest RAG states in a
 * single batch. The second is the unsearchable names already carried by resolved collection
 * sources. Both feed one sorted set, so the result is ordered and free of exact repeats.
 */
package com.calvitra.visi.service;

import com.calvitra.collection.domain.RagDocumentState;
import com.calvitra.collection.domain.ResolvedCollectionSources;
import com.calvitra.collection.repository.RagDocumentRepository;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.visi.dto.VisiDocumentDto;
import com.calvitra.visi.repository.VisiDocumentRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds the documents a conversation cannot read from at all: the ones whose
 * conversion into the RAG index failed.
 *
 * <p>Only conversion failures are reported.
 */
@Service
@RequiredArgsConstructor
public class UnsearchableDocumentsService {

    /**
     * Names are compared case-insensitively first, then in natural order as a tie-break. So
     * "Report" and "report" are both kept and sort next to each other; only identical names
     * collapse in the TreeSet.
     */
    private static final Comparator<String> NAME_ORDER =
            String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    private final VisiDocumentRepository visiDocumentRepository;
    private final RagDocumentRepository ragDocumentRepository;

    /**
     * The names of the failed-conversion documents of the given entity,
     * together with the unsearchable documents of the given collection sources.
     *
     * @param entityType        the entity's enum literal, or {@code null} when there is none
     * @param entityId          the entity id, or {@code null} when there is no entity
     * @param workspaceId       the workspace scope, or {@code null}
     * @param collectionSources the resolved collection sources, or {@code null}
     * @return the deduplicated, name-ordered list of document names
     */
    public List<String> findUnsearchableDocumentNames(String entityType, Integer entityId,
                                                      Integer workspaceId,
                                                      ResolvedCollectionSources collectionSources) {
        Set<String> names = new TreeSet<>(NAME_ORDER);
        // The entity lookup runs even when collectionSources is null, and it returns nothing
        // unless entity type, id and workspace are all present.
        names.addAll(entityDocumentNames(entityType, entityId, workspaceId));
        if (collectionSources != null) {
            names.addAll(collectionSources.unsearchableDocumentNames());
        }
        return List.copyOf(names);
    }

    private List<String> entityDocumentNames(String entityType, Integer entityId, Integer workspaceId) {
        // The literal is resolved to the enum before any query, and a null result is handled the
        // same as a missing type.
        DocumentEntityType resolved = entityType == null
                ? null
                : DocumentEntityType.lookupLiteral(entityType);
        if (resolved == null || entityId == null || workspaceId == null) {
            return List.of();
        }
        // The entity's documents are listed within the given workspace only.
        List<VisiDocumentDto> documents = visiDocumentRepository
                .findDocumentsByEntityAndWorkspace(resolved, entityId, workspaceId).stream()
                .filter(doc -> doc.getHash() != null && doc.getName() != null)
                .toList();
        // A single batched lookup covers all hashes instead of one query per document.
        Map<String, RagDocumentState> states = ragDocumentRepository
                .findLatestStates(documents.stream().map(VisiDocumentDto::getHash).toList());
        // A document with no recorded state is not reported; only a state that reports a
        // conversion failure counts.
        return documents.stream()
                .filter(doc -> failedConversion(states.get(doc.getHash())))
                .map(VisiDocumentDto::getName)
                .toList();
    }

    private static boolean failedConversion(RagDocumentState state) {
        return state != null && state.isConversionFailure();
    }
}
