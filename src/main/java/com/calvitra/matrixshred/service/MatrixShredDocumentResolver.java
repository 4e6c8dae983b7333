/*
 * Turns a request's list of document IDs into an ordered list of ResolvedDocument entries for a
 * Matrix Shred, checking everything before building any output. resolve runs cheap list checks
 * first, then one repository lookup scoped to the workspace, then per-document checks against that
 * lookup map, and only then the workbook validator. Each check throws a MatrixShredException
 * naming every offending ID, not just the first. The map built in resolve is handed to the private
 * helpers, which rely on every requested ID already being present in it.
 */
package com.calvitra.matrixshred.service;

import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.matrixshred.exception.MatrixShredErrorCode;
import com.calvitra.matrixshred.exception.MatrixShredException;
import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.nextgen.service.shredding.validation.ExcelSourceRejection;
import com.calvitra.nextgen.service.shredding.validation.ExcelSourceValidator;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves the documents a Matrix Shred will compare into an ordered list. All-or-nothing: every
 * requested ID must resolve to a document reachable from the active workspace, or the whole request
 * is rejected.
 */
@Component
@RequiredArgsConstructor
public class MatrixShredDocumentResolver {

    /**
     * A null list, a list shorter than two, or a list holding any null ID all fail with
     * TOO_FEW_DOCUMENTS, so later steps can assume at least two non-null IDs.
     */
    private static final int MINIMUM_DOCUMENTS = 2;

    /**
     * Sources whose output the user can edit in place; documents from these sources are not supported.
     */
    private static final Set<String> EDITABLE_SOURCES = Set.of(
            FileSourceEnum.VT_EDITOR.name(), FileSourceEnum.ADDIN.name());

    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ExcelSourceValidator excelSourceValidator;

    /**
     * @throws MatrixShredException with TOO_FEW_DOCUMENTS, DOCUMENT_NOT_FOUND, DUPLICATE_DOCUMENT,
     *     DOCUMENT_NOT_SUPPORTED or a workbook rejection code when the request cannot be satisfied as a whole.
     */
    public List<ResolvedDocument> resolve(List<Integer> nextgenDocumentIds, int workspaceId) throws MatrixShredException {
        // The null-element check runs before the HashSet and the repository call, so neither ever
        // sees a null ID.
        if (nextgenDocumentIds == null || nextgenDocumentIds.size() < MINIMUM_DOCUMENTS
                || nextgenDocumentIds.stream().anyMatch(Objects::isNull)) {
            throw new MatrixShredException(MatrixShredErrorCode.TOO_FEW_DOCUMENTS);
        }
        // A set drops repeats, so a smaller size means a duplicate: for [4, 4, 7] the set has 2
        // entries against a list of 3.
        if (new HashSet<>(nextgenDocumentIds).size() != nextgenDocumentIds.size()) {
            throw new MatrixShredException(MatrixShredErrorCode.DUPLICATE_DOCUMENT);
        }

        // One query returns only the requested documents the workspace can reach; IDs it leaves
        // out are treated as not found below, whether they don't exist or belong elsewhere.
        Map<Integer, NextgenDocument> reachable = nextgenDocumentRepository
                .findReachableFromWorkspace(nextgenDocumentIds, workspaceId)
                .stream()
                .collect(Collectors.toMap(NextgenDocument::getId, Function.identity()));

        // Collects every unreachable ID in request order, so the error details list all of them,
        // for example "Not found: [9, 12]".
        List<Integer> missing = nextgenDocumentIds.stream()
                .filter(id -> !reachable.containsKey(id))
                .toList();
        if (!missing.isEmpty()) {
            MatrixShredErrorCode code = MatrixShredErrorCode.DOCUMENT_NOT_FOUND;
            throw new MatrixShredException(code, code.getDefaultMessage(), "Not found: " + missing);
        }

        // Every ID is in the map at this point, so reachable.get never returns null here or in the
        // later steps.
        List<Integer> editable = nextgenDocumentIds.stream()
                .filter(id -> isEditableInPlace(reachable.get(id)))
                .toList();
        if (!editable.isEmpty()) {
            MatrixShredErrorCode code = MatrixShredErrorCode.DOCUMENT_NOT_SUPPORTED;
            throw new MatrixShredException(code, code.getDefaultMessage(), "Not supported: " + editable);
        }

        // Runs last because it calls the validator once per analyzed document, which is the
        // costliest check.
        rejectUnusableWorkbooks(nextgenDocumentIds, reachable);

        List<ResolvedDocument> resolved = new ArrayList<>(nextgenDocumentIds.size());
        // Iterating the request list rather than the map keeps the caller's order, and
        // resolved.size() before each add gives positions 0, 1, 2 and so on.
        for (Integer id : nextgenDocumentIds) {
            NextgenDocument document = reachable.get(id);
            // Position = the document's index in the requested order.
            resolved.add(new ResolvedDocument(
                    resolved.size(), id, document.getName(), document.getFileType()));
        }
        return resolved;
    }

    /**
     * Reject every analyzed workbook the validator flags, not just the first.
     */
    private void rejectUnusableWorkbooks(List<Integer> ids, Map<Integer, NextgenDocument> reachable)
            throws MatrixShredException {
        // EnumMap iterates in the enum's declaration order, so the "first" rejection below is the
        // earliest-declared one that occurred, not the one on the first document.
        Map<ExcelSourceRejection, List<Integer>> rejected = new EnumMap<>(ExcelSourceRejection.class);
        for (Integer id : ids) {
            NextgenDocument document = reachable.get(id);
            // Documents without an analysis are not checked.
            if (document.getAnalysis() == null) {
                continue;
            }
            // A document can fall under at most one rejection; IDs under each rejection stay in
            // request order.
            excelSourceValidator.check(id, document.getName())
                    .ifPresent(rejection -> rejected.computeIfAbsent(rejection, r -> new ArrayList<>()).add(id));
        }
        if (rejected.isEmpty()) {
            return;
        }
        // Report every failure, but lead with the first rejection's code.
        MatrixShredErrorCode code = toErrorCode(rejected.keySet().iterator().next());
        // One sentence group per rejection, joined by spaces, for example "<default message>
        // Affected files: a.xlsx, b.xlsx. <default message> Affected files: c.xlsx."
        String message = rejected.entrySet().stream()
                .map(entry -> nameRejected(toErrorCode(entry.getKey()), entry.getValue(), reachable))
                .collect(Collectors.joining(" "));
        // Machine-oriented details keyed by the validator's enum names, for example
        // "FILE_UNREADABLE: [3, 5]; NO_CONTENT_FOUND: [8]".
        String details = rejected.entrySet().stream()
                .map(entry -> entry.getKey().name() + ": " + entry.getValue())
                .collect(Collectors.joining("; "));
        throw new MatrixShredException(code, message, details);
    }

    /** Names the files a rejection affects. */
    private static String nameRejected(MatrixShredErrorCode code, List<Integer> ids,
                                       Map<Integer, NextgenDocument> reachable) {
        // Looks names up in the resolved map, so the IDs must come from it.
        String names = ids.stream()
                .map(id -> reachable.get(id).getName())
                .collect(Collectors.joining(", "));
        return code.getDefaultMessage() + " Affected files: " + names + ".";
    }

    private static MatrixShredErrorCode toErrorCode(ExcelSourceRejection rejection) {
        // With no default branch, a new ExcelSourceRejection constant stops this switch from
        // compiling until it gets a mapping.
        return switch (rejection) {
            case FILE_UNREADABLE -> MatrixShredErrorCode.FILE_UNREADABLE;
            case FILE_TYPE_NOT_SUPPORTED -> MatrixShredErrorCode.FILE_TYPE_NOT_SUPPORTED;
            case NO_CONTENT_FOUND -> MatrixShredErrorCode.NO_CONTENT_FOUND;
        };
    }

    /**
     * A document with no source is treated as not editable and passes this check.
     */
    private static boolean isEditableInPlace(NextgenDocument document) {
        return document.getSource() != null && EDITABLE_SOURCES.contains(document.getSource());
    }
}
