/*
 * Serves documents that belong to no record (unlinked entities): each unlinked entity of a
 * workspace holds one document, and its id is resolved from the entity id for the requests that
 * name only the entity.
 */
package com.calvitra.nextgen.service.unlinked;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.exception.unlinked.UnlinkedEntityNotFoundException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class UnlinkedDocumentEditorService {

    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ContextManagerService contextManagerService;

    /**
     * The document of the unlinked entity in the current workspace (the first one should it hold
     * several); UnlinkedEntityNotFoundException when the entity is unknown or holds no document.
     */
    public int resolveDocumentId(int unlinkedEntityId) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<Integer> documentIds = nextgenDocumentRepository.findDocumentIdsByEntityIdAndType(
                unlinkedEntityId, DocumentEntityType.UNLINKED, workspaceId);
        if (documentIds.isEmpty()) {
            throw new UnlinkedEntityNotFoundException("Unlinked entity not found: " + unlinkedEntityId);
        }
        return documentIds.stream().min(Integer::compareTo).orElseThrow();
    }
}
