/*
 * The dictionaries of the caller's workspace: every user lists and reads them, holders of the
 * dictionary role create, change and delete them (DictionaryService). After a dictionary changes,
 * a folder's documents are re-checked against the folder's dictionary as it now stands
 * (DictionaryReanalyzeService); a shredding report is refreshed through its own refreshStats route.
 */
package com.calvitra.dictionary.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dictionary.service.DictionaryReanalyzeService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.entity.AnalysisEvent;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.response.ErrorResponse;
import com.calvitra.service.dictionary.model.Dictionary;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The exception handler at the end covers only the handler methods of this controller.
 */
@RestController
@RequestMapping("/dictionary")
@RequiredArgsConstructor
public class DictionaryController {

    /**
     * Only create, update and delete carry this role check; listing, reading and folder reanalysis
     * are not annotated here.
     */
    private static final String DICTIONARY_ROLE = "ROLE_DICTIONARY";

    private final DictionaryService dictionaryService;
    private final DictionaryReanalyzeService dictionaryReanalyzeService;
    private final FolderRepository folderRepository;
    private final DocumentRepository documentRepository;
    private final ContextManagerService contextManagerService;

    @GetMapping("/list")
    public ResponseEntity<List<Dictionary>> getDictionaries() {
        return ResponseEntity.ok(dictionaryService.getDictionaries());
    }

    /**
     * A missing dictionary surfaces as DictionaryNotFoundException and is answered 404 by the
     * handler below.
     */
    @GetMapping("/{dictionaryId}")
    public ResponseEntity<Dictionary> getDictionary(@PathVariable Integer dictionaryId) throws DictionaryNotFoundException {
        return ResponseEntity.ok(dictionaryService.getDictionaryById(dictionaryId));
    }

    @Secured(DICTIONARY_ROLE)
    @PostMapping
    public ResponseEntity<Dictionary> createDictionary(@RequestBody Dictionary dictionary) throws DictionaryNotFoundException {
        // Answers 201 Created with the dictionary the service returns, not the request body as
        // sent.
        return ResponseEntity.status(HttpStatus.CREATED).body(dictionaryService.createDictionary(dictionary));
    }

    @Secured(DICTIONARY_ROLE)
    @PutMapping("/{dictionaryId}")
    public ResponseEntity<Dictionary> updateDictionary(@PathVariable Integer dictionaryId, @RequestBody Dictionary dictionary)
            throws DictionaryNotFoundException {
        // The path id and the request body are passed to the service separately.
        return ResponseEntity.ok(dictionaryService.updateDictionary(dictionaryId, dictionary));
    }

    @Secured(DICTIONARY_ROLE)
    @DeleteMapping("/{dictionaryId}")
    public ResponseEntity<Void> deleteDictionary(@PathVariable Integer dictionaryId) throws DictionaryNotFoundException {
        dictionaryService.deleteDictionary(dictionaryId);
        // Answers 204 with no body once the service returns without throwing.
        return ResponseEntity.noContent().build();
    }

    /** Re-checks the folder's documents against the folder's dictionary (the workspace default when it has none). */
    @PostMapping("/reanalyse/folder/{folderId}")
    public ResponseEntity<Void> reanalyseFolder(@PathVariable int folderId) throws DictionaryNotFoundException {
        // The folder and its documents are looked up within the caller's workspace id, taken from
        // the request context.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        Folder folder = folderRepository.getFolder(workspaceId, folderId);
        // The dictionary is resolved from the folder's own dictionary id at call time, so the
        // reanalysis uses its current contents. The FOLDER_DICTIONARY_UPDATED event is passed as
        // the reason for the run.
        dictionaryReanalyzeService.reanalyzeStatsForFolder(folder,
                dictionaryService.getDictionaryWithDefaultDictionaryById(folder.getDictionaryId()),
                contextManagerService.getContext().getUsername(),
                documentRepository.getDocumentsInFolder(workspaceId, folderId),
                workspaceId, AnalysisEvent.FOLDER_DICTIONARY_UPDATED);
        // Answers 200 with an empty body after the reanalysis call returns.
        return ResponseEntity.ok().build();
    }

    @ExceptionHandler(DictionaryNotFoundException.class)
    public ResponseEntity<ErrorResponse> handleDictionaryNotFound(DictionaryNotFoundException exception) {
        // The error body carries no code (null) and the exception's message.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorResponse(null, exception.getMessage()));
    }
}
