/*
 * Re-runs document analysis over the folders of a workspace and records progress as status strings
 * on the workspace property, the folder and each document. reanalyseExampleFolders feeds each
 * subfolder of the first root folder to the public reanalyseFolder. That method resolves the
 * folder and workspace, initialises the thread's context and calls the @AdvisoryLock overload. The
 * overload marks statuses, analyses each document in turn and always resets the workspace and
 * folder to "Complete". A failure on one document marks only that document "Error" and the loop
 * continues.
 */
package com.calvitra.systemadmin.service;

import com.calvitra.analysis.DocumentAnalysisService;
import com.calvitra.aspect.AdvisoryLock;
import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.WorkspaceRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.Context;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.folder.FolderRepository;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.usermanagement.Workspace;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("SystemAdminDocumentService")
public class DocumentService {
    private final FolderRepository folderRepository;
    private final DocumentRepository documentRepository;
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final WorkspaceRepository workspaceRepository;
    private final DocumentAnalysisService documentAnalysisService;

    /**
     * Status values written back by this class; any status passed in by a caller is replaced by
     * COMPLETE once work ends.
     */
    private static final String COMPLETE = "Complete";
    private static final String ERROR = "Error";

    @Autowired
    public DocumentService(
            FolderRepository folderRepository,
            DocumentRepository documentRepository,
            WorkspacePropertiesRepository workspacePropertiesRepository,
            WorkspaceRepository workspaceRepository,
            @Lazy DocumentAnalysisService documentAnalysisService) {
        this.folderRepository = folderRepository;
        this.documentRepository = documentRepository;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.workspaceRepository = workspaceRepository;
        this.documentAnalysisService = documentAnalysisService;
    }

    /**
     * The first entry returned by getRootFolders is taken as the examples folder; an empty list
     * throws IndexOutOfBoundsException out of this method. Only direct subfolders are visited,
     * each as user "System" with status "Setup".
     */
    public void reanalyseExampleFolders(Context ctx) throws SQLException {
        List<Folder> rootFolders = folderRepository.getRootFolders(ctx.getWorkspaceId());
        Folder examplesFolder = rootFolders.get(0);

        List<Folder> subFolders = folderRepository.getSubFolders(examplesFolder.getId());
        for (Folder f : subFolders) {
            reanalyseFolder(f.getId().intValue(), "System", ctx, "Setup");
        }
    }

    /**
     * Every exception, whether from the lookups, the context setup or the analysis, is logged and
     * swallowed, so callers never learn that reanalysis failed.
     */
    public void reanalyseFolder(int folderId, String username, Context ctx, String status) {
        try {
            Folder folder = folderRepository.getFolder(ctx.getWorkspaceId(), folderId);
            int workspaceId = folder.getWorkspaceId();
            Workspace workspace = workspaceRepository.getWorkspaceDetails(workspaceId);

            // The log line is written before the @AdvisoryLock overload is entered, not after the
            // lock is held.
            log.info("Getting write lock - ReanalyseFolder. User : {}@{}, Request# {}",
                username,
                Thread.currentThread().getId(),
                ctx.getDebugRequestId());

            // The context is initialised with this user, the resolved workspace and the request id
            // before the locked overload is called.
            ContextManager.initContext(username, workspace, ctx.getDebugRequestId());

            reanalyseFolder(folderId, username, status, folder, workspaceId);
        } catch (Exception e) {
            log.error(CommonUtils.getStackTrace(e));
        }
    }

    /**
     * The finally block resets the workspace and folder status to COMPLETE and clears the
     * reanalyse-discovery flag even when listing documents fails. The folder therefore ends
     * "Complete" even if some documents ended in "Error". Errors during the reset are only logged.
     */
    @AdvisoryLock
    public void reanalyseFolder(int folderId, String username, String status, Folder folder, int workspaceId) throws SQLException {
        try {
            workspacePropertiesRepository.setPropertyValue(workspaceId, WorkspaceProperties.STATUS, status);
            folderRepository.updateFolderStatus(folderId, status);

            List<VTDocument> docs = documentRepository.getDocumentsInFolder(folderId);
            for (VTDocument doc : docs) {
                reanalyseDocument(username, status, folder, doc, workspaceId);
            }
        } finally {
            try {
                workspacePropertiesRepository.setPropertyValue(workspaceId, WorkspaceProperties.STATUS, COMPLETE);
                folderRepository.updateFolderStatus(folderId, COMPLETE);
                folderRepository.setFolderReanalyseDiscovery(folderId, false);
            } catch (Exception e) {
                log.error("Error reanalyzing folder", e);
            }
        }
    }

    /**
     * A document moves from the given status to COMPLETE, or to ERROR if analysis throws. If
     * writing ERROR itself fails, that SQLException leaves the folder loop, and the caller's
     * finally block still runs.
     */
    private void reanalyseDocument(String username, String status, Folder folder, VTDocument doc, int workspaceId) throws SQLException {
        try {
            documentRepository.updateDocumentStatus(doc.getId(), status);

            String threadId = Integer.toString(2);

            documentAnalysisService.analyseFileRouted(folder, doc.getName(), threadId, username, workspaceId);

            documentRepository.updateDocumentStatus(doc.getId(), COMPLETE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            documentRepository.updateDocumentStatus(doc.getId(), ERROR);
        }
    }
}
