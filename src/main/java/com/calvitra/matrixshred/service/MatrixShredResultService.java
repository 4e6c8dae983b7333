/*
 * Reads the stored result of a finished Matrix Shred under the entity named in the path. Both
 * public reads go through one header lookup that asserts workspace access and requires the
 * header's owner to match the path's type and entity. That lookup also insists on COMPLETE status
 * before anything else is read. The get method then joins the header fields with the category,
 * term, placement, document and count lists, each read by shred id inside one read-only
 * REPEATABLE_READ transaction.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.dto.MatrixShredResultResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredResultReadRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/** Read-only reads of a {@code COMPLETE} Matrix Shred's persisted result. */
@Service
@RequiredArgsConstructor
public class MatrixShredResultService {

    private final MatrixShredEntityAdapters adapters;
    private final MatrixShredResultReadRepository readRepository;
    private final ContextManagerService contextManagerService;

    /** The run's finished-at as an ISO instant. */
    @Transactional(readOnly = true,
            isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public String analysedAt(MatrixShredEntityType type, int entityId, int matrixShredId)
            throws MatrixShredException {
        // Uses the header's finishedAt, so it fails the same way as a full read when the shred is
        // missing, foreign or not yet COMPLETE.
        return MatrixShredTimes.iso(completeHeader(type, entityId, matrixShredId).finishedAt());
    }

    /** The full persisted result of a {@code COMPLETE} Matrix Shred. */
    @Transactional(readOnly = true,
            isolation = Isolation.REPEATABLE_READ,
            rollbackFor = {SQLException.class, MatrixShredException.class})
    public MatrixShredResultResponse get(MatrixShredEntityType type, int entityId, int matrixShredId)
            throws MatrixShredException {
        // The header check runs first. The child lists below are then read by matrixShredId alone,
        // because ownership and workspace were already proven here.
        MatrixShredResultReadRepository.ResultHeader header = completeHeader(type, entityId, matrixShredId);
        return MatrixShredResultResponse.builder()
                .id(matrixShredId)
                .name(header.name())
                .orientation(header.orientation())
                .dictionary(new MatrixShredResultResponse.Dictionary(header.dictionaryId(), header.dictionaryName()))
                .createdAt(MatrixShredTimes.iso(header.createdAt()))
                .createdByDisplayName(header.createdByDisplayName())
                .totalHits(header.totalHits())
                .categories(readRepository.findCategories(matrixShredId))
                .terms(readRepository.findTerms(matrixShredId))
                .placements(readRepository.findPlacements(matrixShredId))
                .documents(readRepository.findDocuments(matrixShredId))
                .counts(readRepository.findCounts(matrixShredId))
                .build();
    }

    /** Resolves a {@code COMPLETE} result reachable under the path's entity, or names why it is not. */
    private MatrixShredResultReadRepository.ResultHeader completeHeader(
            MatrixShredEntityType type, int entityId, int matrixShredId) throws MatrixShredException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        adapters.forType(type).assertAccess(workspaceId, entityId);
        // A missing header and a header owned by another entity both throw MATRIX_SHRED_NOT_FOUND.
        MatrixShredResultReadRepository.ResultHeader header = readRepository.findHeader(matrixShredId, workspaceId)
                .filter(found -> found.owner().equals(new MatrixShredRunRepository.Owner(type, entityId)))
                .orElseThrow(() -> new MatrixShredException(MatrixShredErrorCode.MATRIX_SHRED_NOT_FOUND));
        // Status is checked only after ownership, so a shred on another entity reports not found
        // rather than RESULT_NOT_READY.
        if (header.status() != MatrixShredStatus.COMPLETE) {
            throw new MatrixShredException(MatrixShredErrorCode.RESULT_NOT_READY);
        }
        return header;
    }
}
