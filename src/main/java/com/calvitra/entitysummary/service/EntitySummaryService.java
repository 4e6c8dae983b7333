/*
 * Builds the summary for one entity in the caller's workspace: it checks access first, then reads
 * counts and document rows through EntitySummaryRepository and assembles the response. Documents
 * are grouped by type in the order the entity type declares and are sorted within each group by
 * SummaryDocumentOrder.
 */
package com.calvitra.entitysummary.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entitysummary.dto.EntitySummaryResponse;
import com.calvitra.entitysummary.exception.EntitySummaryErrorCode;
import com.calvitra.entitysummary.exception.EntitySummaryException;
import com.calvitra.entitysummary.repository.EntitySummaryRepository;
import com.calvitra.entitysummary.repository.SummaryCounts;
import com.calvitra.entitysummary.repository.SummaryDocumentRow;
import com.calvitra.entitysummary.type.SummaryEntityType;
import com.calvitra.nextgen.domain.enums.DocumentTypeEnum;
import com.calvitra.nextgen.miscanalysis.exception.MiscAnalysisNotFoundException;
import com.calvitra.nextgen.service.NextgenEntityManager;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class EntitySummaryService {

    private final ContextManagerService contextManagerService;
    private final NextgenEntityManager nextgenEntityManager;
    private final EntitySummaryRepository entitySummaryRepository;

    @Transactional(readOnly = true)
    public EntitySummaryResponse getSummary(SummaryEntityType entityType, int entityId) throws EntitySummaryException {
        // The workspace comes from the request context, not from a parameter, and the same id
        // scopes the access check and both repository reads.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Runs before any query, so when validation fails nothing is read.
        assertAccess(entityType, workspaceId, entityId);

        SummaryCounts counts = entitySummaryRepository.fetchCounts(entityType, workspaceId, entityId);
        List<SummaryDocumentRow> rows = entitySummaryRepository.fetchDocuments(entityType, workspaceId, entityId);

        return new EntitySummaryResponse(
                entityType.name(),
                entityId,
                counts.reportCounts(),
                counts.matrixShreds(),
                counts.outlineStatus(),
                counts.hasTechnicalAlignment(),
                groupDocuments(entityType, rows)
        );
    }

    private void assertAccess(SummaryEntityType entityType, int workspaceId, int entityId) throws EntitySummaryException {
        try {
            nextgenEntityManager.validateNextgenEntityAccess(workspaceId, entityId, entityType.getEntityTypeEnum());
        } catch (SQLException | MiscAnalysisNotFoundException e) {
            throw new EntitySummaryException(EntitySummaryErrorCode.ENTITY_NOT_FOUND);
        }
    }

    private static Map<String, List<EntitySummaryResponse.SummaryDocument>> groupDocuments(SummaryEntityType entityType,
                                                                                          List<SummaryDocumentRow> rows) {
        var rowsByType = rows.stream().collect(Collectors.groupingBy(SummaryDocumentRow::documentType));
        var grouped = new LinkedHashMap<String, List<EntitySummaryResponse.SummaryDocument>>();

        // Every group the entity type declares gets a key, even when it is empty, and the
        // LinkedHashMap keeps the declared order; rows whose type is not among the groups are
        // dropped. For example, groups [A, B] with rows of types B and C give {A: [], B: [sorted B
        // rows]}.
        for (DocumentTypeEnum documentType : entityType.getDocumentGroups()) {
            grouped.put(documentType.name(), rowsByType.getOrDefault(documentType.name(), List.of()).stream()
                    .sorted(SummaryDocumentOrder.forGroup(documentType))
                    .map(SummaryDocumentRow::toSummaryDocument)
                    .toList());
        }

        return grouped;
    }
}
