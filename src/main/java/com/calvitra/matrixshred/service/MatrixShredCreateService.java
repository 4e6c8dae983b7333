/*
 * Creates a Matrix Shred run for an entity of a given type. It first checks that the caller may
 * read and write the entity, then validates the request, snapshots the chosen dictionary and
 * resolves the requested documents. Only then does it pass everything to MatrixShredCreateWriter
 * in a single call. No run is written before that call, so a failure in any check or lookup stores
 * nothing.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.entity.Context;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapter;
import com.calvitra.matrixshred.adapter.MatrixShredEntityAdapters;
import com.calvitra.matrixshred.dto.CreateMatrixShredRequest;
import com.calvitra.matrixshred.dto.CreateMatrixShredResponse;
import com.calvitra.matrixshred.entity.MatrixShredEntityType;
import com.calvitra.matrixshred.entity.MatrixShredStatus;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.NewMatrixShredRun;
import com.calvitra.service.dictionary.model.Dictionary;

import java.sql.SQLException;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Validates a create request and hands persistence off to {@link MatrixShredCreateWriter}.
 */
@Service
public class MatrixShredCreateService {

    private final MatrixShredEntityAdapters adapters;
    private final MatrixShredNames names;
    private final DictionaryService dictionaryService;
    private final DictionarySnapshotBuilder snapshotBuilder;
    private final MatrixShredDocumentResolver documentResolver;
    private final MatrixShredCreateWriter writer;
    private final ContextManagerService contextManagerService;

    public MatrixShredCreateService(MatrixShredEntityAdapters adapters,
                                    MatrixShredNames names,
                                    @Lazy DictionaryService dictionaryService,
                                    DictionarySnapshotBuilder snapshotBuilder,
                                    MatrixShredDocumentResolver documentResolver,
                                    MatrixShredCreateWriter writer,
                                    ContextManagerService contextManagerService) {
        this.adapters = adapters;
        this.names = names;
        this.dictionaryService = dictionaryService;
        this.snapshotBuilder = snapshotBuilder;
        this.documentResolver = documentResolver;
        this.writer = writer;
        this.contextManagerService = contextManagerService;
    }

    public CreateMatrixShredResponse create(MatrixShredEntityType entityType, int entityId,
                                            CreateMatrixShredRequest request)
            throws MatrixShredException, SQLException {

        // Both the workspace and the creating username come from the current request context, not
        // from the request body.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();

        MatrixShredEntityAdapter adapter = adapters.forType(entityType);
        // Access is checked before writability, and both checks run before any field of the
        // request is examined.
        adapter.assertAccess(workspaceId, entityId);
        adapter.assertWritable(workspaceId, entityId);

        // The name is validated first, then the orientation, then the dictionary, so a request
        // with several missing fields reports the first one in this order.
        String name = names.validName(request.name());
        if (request.orientation() == null) {
            throw new MatrixShredException(MatrixShredErrorCode.ORIENTATION_REQUIRED);
        }
        Dictionary dictionary = dictionaryOf(request.dictionaryId());

        // The snapshot is taken now, so later edits to the dictionary do not change this run.
        DictionarySnapshot snapshot = snapshotBuilder.build(dictionary);
        List<ResolvedDocument> documents =
                documentResolver.resolve(request.nextgenDocumentIds(), workspaceId);

        // documentCount is the size of the resolved list, not of the requested id list, and
        // dictionaryName is the name captured in the snapshot.
        NewMatrixShredRun run = new NewMatrixShredRun(
                workspaceId, entityType, adapter.ownerColumn(), entityId, name, request.orientation(),
                request.dictionaryId(), snapshot.dictionaryName(), documents.size(), context.getUsername());

        int matrixShredId = writer.persist(run, snapshot, documents);
        // The response reports PENDING without reading the row back.
        return new CreateMatrixShredResponse(matrixShredId, MatrixShredStatus.PENDING);
    }

    /**
     * A null id raises DICTIONARY_REQUIRED. A null result and a DictionaryNotFoundException both
     * become DICTIONARY_NOT_FOUND, while an SQLException from the lookup propagates unchanged.
     */
    private Dictionary dictionaryOf(Integer dictionaryId) throws MatrixShredException, SQLException {
        if (dictionaryId == null) {
            throw new MatrixShredException(MatrixShredErrorCode.DICTIONARY_REQUIRED);
        }
        try {
            Dictionary dictionary = dictionaryService.getDictionaryById(dictionaryId);
            if (dictionary == null) {
                throw new MatrixShredException(MatrixShredErrorCode.DICTIONARY_NOT_FOUND);
            }
            return dictionary;
        } catch (DictionaryNotFoundException e) {
            throw new MatrixShredException(MatrixShredErrorCode.DICTIONARY_NOT_FOUND);
        }
    }

}
