package com.calvitra.document.service;

import com.calvitra.document.repository.CellRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.repository.FolderNounGroupRepository;
import com.calvitra.document.repository.NounPhraseRepository;
import com.calvitra.document.repository.ParagraphRepository;
import com.calvitra.settings.repository.DocumentReadabilityWhitelistRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes a legacy library document with everything stored for it: paragraphs, cells, whitelist
 * hits, noun phrases and the document row with its stored file. A document id of zero or less (an
 * upload that never got a record) removes nothing.
 */
@Service
@RequiredArgsConstructor
public class DocumentDeletionService {

    private final DocumentRepository documentRepository;
    private final ParagraphRepository paragraphRepository;
    private final CellRepository cellRepository;
    private final DocumentReadabilityWhitelistRepository documentReadabilityWhitelistRepository;
    private final NounPhraseRepository nounPhraseRepository;
    private final FolderNounGroupRepository folderNounGroupRepository;

    @Transactional(rollbackFor = SQLException.class)
    public void deleteDocumentData(Integer folderId, int documentId) throws SQLException {
        if (documentId <= 0 || folderId == null) {
            return;
        }
        paragraphRepository.deleteParagraphs(documentId);
        cellRepository.deleteCells(documentId);
        documentReadabilityWhitelistRepository.deleteDocumentReadabilityWhitelist(documentId);
        nounPhraseRepository.deleteNounPhrases(folderId, documentId);
        folderNounGroupRepository.deleteDocNounGroups(folderId, documentId);
        documentRepository.deleteDocument(folderId, documentId);
    }
}
