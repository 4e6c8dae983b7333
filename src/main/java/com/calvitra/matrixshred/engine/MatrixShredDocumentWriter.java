/*
 * Stores one document's scan results for a build, in one transaction and only while the build's
 * attempt still owns it: the hit paragraphs, every hit numbered in reading order, the hit count of
 * each term, the document's PROCESSED mark with its total, and the build's done and hit counters.
 * A document's hits count once per category a term is placed in, as the matrix shows them. Losing
 * ownership on the way rolls everything back and raises MatrixShredOwnershipLostException.
 */
package com.calvitra.matrixshred.engine;

import com.calvitra.matrixshred.exception.MatrixShredOwnershipLostException;
import com.calvitra.matrixshred.repository.MatrixShredResultRepository;
import com.calvitra.matrixshred.repository.MatrixShredRunRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@Component
@RequiredArgsConstructor
public class MatrixShredDocumentWriter {

    private final MatrixShredResultRepository resultRepository;
    private final MatrixShredRunRepository runRepository;
    private final TransactionTemplate transactionTemplate;

    /** What a stored document adds to its build: its hits as the matrix counts them. */
    public record DocumentHits(int buildHits) {
    }

    /** Stores the document's hits and marks it processed. */
    public DocumentHits write(int matrixShredId, UUID attemptId, int documentId, List<HitParagraph> hitParagraphs,
                              Map<Integer, Integer> placementCountByTermId) {
        List<HitParagraph> paragraphs = hitParagraphs.stream()
                .sorted(Comparator.comparingInt(HitParagraph::paragraphIndex))
                .toList();
        return transactionTemplate.execute(status -> {
            requireOwnership(runRepository.heartbeat(matrixShredId, attemptId), matrixShredId, attemptId);
            Map<Integer, Integer> paragraphIds = resultRepository.insertParagraphs(documentId, paragraphs);
            List<MatrixShredResultRepository.NewHit> hits = new ArrayList<>();
            Map<Integer, Integer> countByTermId = new LinkedHashMap<>();
            int buildHits = 0;
            for (HitParagraph paragraph : paragraphs) {
                Integer paragraphId = paragraphIds.get(paragraph.paragraphIndex());
                List<MatrixTermMatcher.TermMatch> matches = paragraph.matches().stream()
                        .sorted(Comparator.comparingInt(MatrixTermMatcher.TermMatch::start))
                        .toList();
                for (MatrixTermMatcher.TermMatch match : matches) {
                    hits.add(new MatrixShredResultRepository.NewHit(hits.size(), match.termId(), paragraphId,
                            match.start(), match.end()));
                    countByTermId.merge(match.termId(), 1, Integer::sum);
                    buildHits += placementCountByTermId.getOrDefault(match.termId(), 0);
                }
            }
            resultRepository.insertHits(documentId, hits);
            resultRepository.insertCounts(documentId, countByTermId);
            requireOwnership(resultRepository.markDocumentProcessed(documentId, buildHits), matrixShredId, attemptId);
            requireOwnership(runRepository.recordDocumentDone(matrixShredId, attemptId, buildHits),
                    matrixShredId, attemptId);
            return new DocumentHits(buildHits);
        });
    }

    /** Marks the document failed; it still counts as done for the build. */
    public void writeFailed(int matrixShredId, UUID attemptId, int documentId) {
        transactionTemplate.executeWithoutResult(status -> {
            requireOwnership(resultRepository.markDocumentFailed(documentId), matrixShredId, attemptId);
            requireOwnership(runRepository.recordDocumentDone(matrixShredId, attemptId, 0), matrixShredId, attemptId);
        });
    }

    private static void requireOwnership(boolean owned, int matrixShredId, UUID attemptId) {
        if (!owned) {
            throw new MatrixShredOwnershipLostException(matrixShredId, attemptId);
        }
    }
}
