/*
 * Writes one run and its snapshot through the repositories inside a single Spring transaction,
 * then asks the dispatcher to start the run once that transaction commits.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.matrixshred.engine.MatrixShredRunDispatcher;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.matrixshred.repository.MatrixShredRepository;
import com.calvitra.matrixshred.repository.MatrixShredSnapshotRepository;
import com.calvitra.matrixshred.repository.NewMatrixShredRun;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persists the run, its snapshot and its document list in one transaction, then schedules the run for dispatch
 * after commit.
 */
@Component
@RequiredArgsConstructor
public class MatrixShredCreateWriter {

    private final MatrixShredRepository runRepository;
    private final MatrixShredSnapshotRepository snapshotRepository;
    private final MatrixShredRunDispatcher dispatcher;

    /**
     * By default Spring rolls back only on unchecked exceptions, so listing these checked types
     * makes a failure in any insert undo the whole run.
     */
    @Transactional(rollbackFor = {SQLException.class, MatrixShredException.class})
    public int persist(NewMatrixShredRun run,
                       DictionarySnapshot snapshot,
                       List<ResolvedDocument> documents) throws MatrixShredException {
        // The run row is inserted first because every later row refers to its generated id.
        int matrixShredId = runRepository.insertRun(run);

        Map<Integer, Integer> categoryIds = snapshotRepository.insertCategories(matrixShredId, snapshot.categories());
        Map<Integer, Integer> termIds = snapshotRepository.insertTerms(matrixShredId, snapshot.terms());
        // Placements come after categories and terms because they are keyed through the ids those
        // two inserts returned.
        snapshotRepository.insertPlacements(snapshot.placements(), categoryIds, termIds);
        snapshotRepository.insertDocuments(matrixShredId, documents);

        // dispatch only once the commit has made the snapshot visible to the engine
        dispatcher.dispatchAfterCommit(matrixShredId, run.workspaceId(), documents.size());
        return matrixShredId;
    }
}
