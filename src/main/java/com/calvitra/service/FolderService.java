/*
 * Service layer for a workspace's folders and their document lists. Most operations take the
 * current workspace from the request context and delegate storage to the folder and document
 * repositories. Creating a folder builds it with the default dictionary and initial stats XML,
 * relies on the database unique constraint to reject duplicate names, and on success notifies
 * Intercom and the activity log. Reading a folder combines its stats XML, which supplies the
 * change user, creation date and document order, with a single size query for all its documents.
 * Moving a folder retries under numbered names inside one transaction until the constraint accepts
 * it.
 */
package com.calvitra.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActionType;
import com.calvitra.activitylog.enums.ActivityEventDescription;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.enums.SubArea;
import com.calvitra.activitylog.service.ActivityLogService;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.exception.DocumentNotFoundException;
import com.calvitra.common.exception.FolderException;
import com.calvitra.common.service.WorkspaceActivityService;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.docset.DocSet;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.service.DocumentService;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.Documents;
import com.calvitra.dto.DocumentInfo;
import com.calvitra.dto.FolderInfo;
import com.calvitra.entity.Context;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.FolderUtils;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.intercom.service.IntercomService;
import com.calvitra.response.FolderResponse;
import com.calvitra.response.MoveDocumentResponse;
import com.calvitra.security.InputValidation;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.XMLUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.w3c.dom.Element;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class FolderService {

    private final DocumentRepository documentRepository;
    private final FolderRepository folderRepository;
    private final ContextManagerService contextManagerService;
    private final DictionaryService dictionaryService;
    private final IntercomService intercomService;
    private final WorkspaceActivityService workspaceActivityService;
    private final DocumentService documentService;
    private final ActivityLogService activityLogService;

    public List<MoveDocumentResponse> moveDocumentPosition(int sourceFolderId, int sourceVtid, int destinationVtid, boolean isMoveBefore) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Validate the folder and both documents against the current workspace so a
        // forged/cross-workspace id cannot reposition another workspace's documents.
        folderRepository.getFolder(workspaceId, sourceFolderId);
        requireDocumentInFolder(workspaceId, sourceFolderId, sourceVtid);
        requireDocumentInFolder(workspaceId, sourceFolderId, destinationVtid);
        // The repository call takes only the folder and document ids, so the three workspace
        // checks above must stay before it. Each returned document becomes one id-and-position
        // pair, kept in the order the repository returns them.
        List<VTDocument> docs = documentRepository.moveDocumentPosition(sourceFolderId, sourceVtid, destinationVtid, isMoveBefore);
        List<MoveDocumentResponse> moveDocumentResponses = new ArrayList<>();
        docs.forEach(vtDocument -> {
            MoveDocumentResponse moveDocumentResponse = new MoveDocumentResponse();
            moveDocumentResponse.setVtid(vtDocument.getId());
            moveDocumentResponse.setPosition(vtDocument.getPosition());
            moveDocumentResponses.add(moveDocumentResponse);
        });
        return moveDocumentResponses;
    }

    private void requireDocumentInFolder(int workspaceId, int folderId, int vtid) throws SQLException {
        if (!documentRepository.documentExistsInFolder(workspaceId, folderId, vtid)) {
            throw new DocumentNotFoundException(workspaceId, folderId, vtid);
        }
    }

    public long getFolderSize(int folderIdToDownload, int workspaceId) throws SQLException {
        return folderRepository.getFolderDocumentsSize(folderIdToDownload, workspaceId);
    }

    public long getRootFolderSize(int workspaceId) throws SQLException {
        // Runs one size query per root folder; a workspace with no root folders yields 0.
        long folderToDownloadSize = 0;
        List<Folder> folders = folderRepository.getRootFolders(workspaceId);
        for (Folder folder : folders) {
            folderToDownloadSize += getFolderSize(folder.getId(), workspaceId);
        }
        return folderToDownloadSize;
    }

    public long checkUsableSpaceOfServerDirectory(String directory) {
        File partition = new File(directory);
        // File.getUsableSpace returns 0 when the path does not name a partition, so a 0 result
        // does not by itself mean the disk is full.
        return partition.getUsableSpace();
    }

    public List<Folder> getFolders(int workspaceId) throws SQLException {
        return folderRepository.getFolders(workspaceId);
    }

    /**
     * Scoped to the context's workspace, unlike getFolders, which takes the workspace id from its
     * caller.
     */
    public Folder getFolder(int id) throws SQLException {
        Context ctx = contextManagerService.getContext();
        return folderRepository.getFolder(ctx.getWorkspaceId(), id);
    }

    private void validateFolderName(String folderName) throws FolderException {
        if (!InputValidation.isValidName(folderName)) {
            throw new FolderException("Folder name contains invalid characters");
        }
    }

    public FolderResponse createFolder(String folderName, Integer parentId) throws FolderException {
        FolderResponse folderResponse;
        // Validation runs before anything is written, so an invalid name never reaches the
        // repository.
        validateFolderName(folderName);
        Optional<Integer> folderId = createDocSet(folderName, parentId);
        // Any empty result is reported as a duplicate name. createDocSet also returns empty on
        // other failures, which it logs, so those failures surface with the same message.
        if (folderId.isPresent()) {
            folderResponse = FolderResponse.builder()
                    .id(folderId.get())
                    .build();
            // The Intercom event and the activity record happen only after the folder exists;
            // neither runs on the exception path.
            Context ctx = contextManagerService.getContext();
            intercomService.sendUserEvent(ctx.getUsername(), IntercomEvents.CREATEDDOCSET.toString(), new Date());
            activityLogService.record(
                    ActivityEvent.builder()
                            .actor(ctx.getUsername())
                            .workspace(ctx.getWorkspaceId())
                            .area(Area.VT_DOCS_LEGACY)
                            .subArea(SubArea.FOLDER)
                            .action(ActionType.CREATE)
                            .describedAs(ActivityEventDescription.VT_DOCS_LEGACY_FOLDER_CREATE, folderName)
                            .build());
        } else {
            throw new FolderException("A Folder with the name '" + folderName + "' already exists");
        }
        return folderResponse;
    }

    public Optional<Integer> createDocSet(String docSet, Integer parentId) {
        Context ctx = contextManagerService.getContext();
        return createDocSet(ctx.getWorkspaceId(), docSet, parentId);
    }

    /**
     * Takes the workspace explicitly and so needs no request context; the overload above supplies
     * the current workspace.
     */
    public Optional<Integer> createDocSet(int workspaceId, String docSet, Integer parentId) {
        Folder folder = new Folder();
        folder.setName(docSet);
        folder.setParentId(parentId);
        folder.setWorkspaceId(workspaceId);
        // Every failure, whether from the dictionary lookup, the stats XML or the insert, is
        // caught and turned into an empty result instead of being thrown.
        try {
            folder.setDictionaryId(dictionaryService.getDefaultDictionaryId());
            folder.setStats(XMLUtils.convertDocToString(FolderUtils.createNewFolderStats(docSet), false));
            int folderId = folderRepository.createFolder(folder);
            return Optional.of(folderId);
        }
        catch (Exception e) {
            // 23505: unique constraint violation, i.e. the folder name is already taken
            if (!(e.getCause() instanceof SQLException sqlexception) || !sqlexception.getSQLState().equals("23505")) {
                log.error(CommonUtils.getStackTrace(e));
            }
            return Optional.empty();
        }

    }

    public FolderInfo getFolderInfo(Integer folderId) throws Exception {
        Integer workspaceId = contextManagerService.getContext().getWorkspaceId();
        Folder folder = folderRepository.getFolder(workspaceId, folderId);
        // Only the first DocSet element in the stats XML is read; its change node supplies the
        // user and creation date.
        Element docSetNode = (Element) folder.getStatsAsDoc().getElementsByTagName("DocSet").item(0);
        Element changeNode = FolderUtils.getChangeNode(docSetNode);

        List<VTDocument> docs = documentRepository.getDocumentsInFolder(workspaceId, folderId);
        // Keys are document names in the order the stats XML gives. The returned document list
        // follows that order, and the count comes from these nodes rather than from docs.
        LinkedHashMap<String, Element> docNodes = DocSet.getOrderedDocumentNodes(docSetNode, folder.getId(), docs);
        // Content sizes for all documents via one aggregated query.
        List<Integer> docIds = docs.stream().map(Documents::getId).collect(Collectors.toList());
        // Documents missing from this map get size 0 in fetchDocumentInfo.
        Map<Integer, Integer> contentSizes = documentRepository.queryDocumentsContentSizes(folderId, docIds);

        FolderInfo info = FolderInfo.builder()
                .folderId(folderId).folderName(folder.getName())
                .docCountDisplay(docNodes.size() + (docNodes.size() == 1 ? " document" : " documents"))
                .username(changeNode.getAttribute("user"))
                .creationDate(FolderUtils.getChangeNodeCreationDate(changeNode))
                .documents(docNodes.keySet().stream().map(docName -> fetchDocumentInfo(docName, docNodes, contentSizes, folder)).collect(Collectors.toList()))
                .build();
        return info;
    }

    private DocumentInfo fetchDocumentInfo(String docName, LinkedHashMap<String, Element> docNodes,
                                           Map<Integer, Integer> contentSizes, Folder folder) {
        try {
            // The id comes from the node's id attribute. A missing or non-numeric value raises
            // NumberFormatException, which is wrapped below like any other failure.
            int docId = Integer.parseInt(docNodes.get(docName).getAttribute("id"));
            int size = contentSizes.getOrDefault(docId, 0);
            return documentService.getDocumentInfo(folder.getId(), docId, size, true);
        } catch (Exception e) {
            // The stream lambda cannot throw checked exceptions, so any failure is rethrown
            // unchecked and aborts the whole getFolderInfo call.
            throw new RuntimeException(e);
        }
    }

    @Transactional(rollbackFor = SQLException.class)
    public void moveFolder(Integer id, Integer parentId) throws SQLException {
        String newParentName;
        // -1 stands for the root: the parent becomes null and the history and log text name it
        // "Root". Any other id must be a folder in the current workspace.
        if (parentId != -1) {
            Folder parentFolder = folderRepository.getFolder(contextManagerService.getContext().getWorkspaceId(), parentId);
            newParentName = parentFolder.getName();
        }
        else {
            newParentName = "Root";
            parentId = null;
        }
        boolean attemptMove = true;
        int folderUniqueNumber = 0;
        while (attemptMove) {
            // The folder is re-read on every attempt, so the suffix applies to the stored name
            // instead of accumulating: Reports, then Reports(1), then Reports(2).
            Folder folder = folderRepository.getFolder(contextManagerService.getContext().getWorkspaceId(), id);
            folder.setParentId(parentId);
            if (folderUniqueNumber > 0) {
                folder.setName(folder.getName() + "(" + folderUniqueNumber + ")");
            }
            try {
                // History is added to the freshly read copy, so an entry from a failed attempt is
                // not carried into the next one.
                DocSet.addMoveFolderChangeHistory(folder, newParentName);
                folderRepository.updateFolder(folder);
                workspaceActivityService.logFolderEvent(16,
                        String.format("Moved Folder '%s' to '%s'", folder.getName(), newParentName));
                attemptMove = false;
            } catch (Exception e) {
                // Name clash in the target folder: retry with a numbered suffix
                if (e.getCause() instanceof SQLException sqlexception && sqlexception.getSQLState().equals("23505")) {
                    folderUniqueNumber++;
                    continue;
                }
                // Other failures are rethrown as SQLException, the type named in rollbackFor, so
                // the transaction also rolls back on them.
                throw new SQLException(String.format("Problem moving folder %d to %d", id, parentId), e);
            }
        }
    }

    public void renameFolder(Integer id, String name) throws FolderException, SQLException {
        validateFolderName(name);
        // The name is validated here as in createFolder, and the repository receives the workspace
        // together with the id.
        folderRepository.renameFolder(contextManagerService.getContext().getWorkspaceId(), id, name);
    }

    public void deleteFolder(Integer id) throws SQLException {
        // The result is unused: the delete call takes only the id, and this lookup against the
        // current workspace runs first, the same pattern that moveDocumentPosition uses.
        folderRepository.getFolder(contextManagerService.getContext().getWorkspaceId(), id);
        folderRepository.deleteFolder(id);
    }
}
