/*
 * Reports the analysis state of a folder, or of one document in it, for the workspace in the
 * current context. Both public methods share state. state asks DocumentRepository whether the
 * folder is reanalysing, and whether reanalysis is needed against the workspace's current
 * readability hash.
 */
package com.calvitra.folder.analysisstate;

import com.calvitra.common.ContextManagerService;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.settings.repository.ReadabilityConfigurationRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FolderAnalysisStateService {

    private final DocumentRepository documentRepository;
    private final ReadabilityConfigurationRepository readabilityConfigurationRepository;
    private final ContextManagerService contextManagerService;

    public FolderAnalysisState folderState(int folderId) throws SQLException {
        return state(folderId, null);
    }

    public FolderAnalysisState documentState(int folderId, int documentId) throws SQLException {
        return state(folderId, documentId);
    }

    /**
     * documentId is boxed so that folderState can pass null; documentState always passes a real
     * id.
     */
    private FolderAnalysisState state(int folderId, Integer documentId) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        boolean running = documentRepository.isFolderReanalysing(workspaceId, folderId);

        // The hash is read on every call, so a changed readability configuration shows up in the
        // very next check.
        String readabilityHash = readabilityConfigurationRepository.getReadabilityHash(workspaceId);
        boolean required = documentRepository.needsReanalysis(workspaceId, folderId, documentId, readabilityHash);

        return new FolderAnalysisState(required, running);
    }
}
