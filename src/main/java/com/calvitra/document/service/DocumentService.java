/*
 * Document operations of the legacy document library that work on several documents or on a
 * folder at once: bulk upload from a zip, moving and removing documents, document information, and
 * re-analysis of a folder. Everything is scoped by the workspace of the current context; a folder
 * or document of another workspace reads as not found. The bean is named CommonDocumentService
 * because the system admin area has its own DocumentService bean.
 */
package com.calvitra.document.service;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.SentenceStatistics;
import com.calvitra.common.ContextManagerService;
import com.calvitra.docupload.FileUploadHelper;
import com.calvitra.docupload.UploadedDocument;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.docset.DocSet;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.dto.DocumentInfo;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.security.VirusScanService;
import com.calvitra.service.ZipService;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.XMLUtils;
import com.calvitra.workers.WorkerThreadPool;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Slf4j
@Service("CommonDocumentService")
public class DocumentService {

    private final DocumentRepository documentRepository;
    private final FolderRepository folderRepository;
    private final ContextManagerService contextManagerService;
    private final DocumentDeletionService documentDeletionService;
    private final ZipService zipService;
    private final VirusScanService virusScanService;
    private final FileUploadHelper fileUploadHelper;
    /**
     * The system admin DocumentService, used only by reanalyseFolder to do the actual re-analysis
     * work.
     */
    private final com.calvitra.systemadmin.service.DocumentService folderReanalyser;

    public DocumentService(DocumentRepository documentRepository,
                           FolderRepository folderRepository,
                           ContextManagerService contextManagerService,
                           DocumentDeletionService documentDeletionService,
                           ZipService zipService,
                           VirusScanService virusScanService,
                           @Lazy FileUploadHelper fileUploadHelper,
                           @Lazy com.calvitra.systemadmin.service.DocumentService folderReanalyser) {
        this.documentRepository = documentRepository;
        this.folderRepository = folderRepository;
        this.contextManagerService = contextManagerService;
        this.documentDeletionService = documentDeletionService;
        this.zipService = zipService;
        this.virusScanService = virusScanService;
        this.fileUploadHelper = fileUploadHelper;
        this.folderReanalyser = folderReanalyser;
    }

    /**
     * Adds every supported document of the zip to the folder, in name order, and analyses each;
     * returns when all are done. Entries of a type analysis cannot read are skipped, and a name
     * already in the folder gets a numbered name. A document that fails is left out; the others
     * still go in.
     */
    public void bulkUploadFromZip(int folderId, MultipartFile zipFile) throws IOException {
        Context ctx = contextManagerService.getContext();
        // The folder is checked before the zip, so a folder of another workspace reads as not
        // found even when the zip is empty.
        Folder folder = folderRepository.getFolder(ctx.getWorkspaceId(), folderId);
        if (zipFile == null || zipFile.isEmpty()) {
            throw new GenericBadRequestException("The zip file is empty");
        }
        // The TreeMap sorts entries by their full path inside the zip, not by the bare file name.
        // For example, "b/a.docx" comes after "a/z.docx". This order is the upload order.
        Map<String, File> files = new TreeMap<>(zipService.extractFilesFromZip(zipFile));
        List<UploadedDocument> uploads = new ArrayList<>();
        for (Map.Entry<String, File> entry : files.entrySet()) {
            // Drops directory parts, so "contracts/lease.docx" becomes "lease.docx". That bare
            // name is checked for type and becomes the document reference.
            String name = FilenameUtils.getName(entry.getKey());
            if (!FileTypeUtils.isAnalysisFileSupported(name)) {
                log.info("Bulk upload skips {}: file type not supported", name);
                // Unsupported entries are never processed, so their extracted files are deleted at
                // once.
                FileSystemUtils.delete(entry.getValue());
                continue;
            }
            // A failed scan deletes every extracted file and rethrows. The failure aborts the
            // whole upload: the uploads collected so far are only handed to processDocuments after
            // the loop, so none of them go in.
            try {
                virusScanService.scan(entry.getValue());
            } catch (Exception e) {
                files.values().forEach(FileSystemUtils::delete);
                throw e;
            }
            UploadedDocument upload = new UploadedDocument();
            upload.setWorkspaceId(ctx.getWorkspaceId());
            upload.setUsername(ctx.getUsername());
            upload.setFolderId(folder.getId());
            upload.setDocRef(name);
            // -1 marks a document that has no record yet.
            // DocumentDeletionService.deleteDocumentData ignores ids of zero or less.
            upload.setDocId(-1);
            // The extracted file is passed on as it is. It is not deleted here, because
            // processDocuments reads it later.
            upload.setUploadedFile(entry.getValue());
            uploads.add(upload);
        }
        // A zip holding only unsupported entries ends here without error and adds nothing.
        if (!uploads.isEmpty()) {
            fileUploadHelper.processDocuments(uploads);
        }
    }

    public DocumentInfo getDocumentInfo(Integer folderId, Integer documentId) throws SQLException {
        // A document missing from the sizes map gets size 0. The four-argument overload is then
        // called with analysis on.
        int size = documentRepository.queryDocumentsContentSizes(folderId, List.of(documentId)).getOrDefault(documentId, 0);
        return getDocumentInfo(folderId, documentId, size, true);
    }

    /**
     * The document's details; with analysis set, also the figures of its stored analysis (a
     * document without a readable analysis has none).
     */
    public DocumentInfo getDocumentInfo(int folderId, int documentId, int size, boolean analysis) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        VTDocument document = documentRepository.getDocument(workspaceId, documentId);
        // Comparing through Integer.valueOf gives false when the document has no folder id. A
        // document in another folder, or with none, therefore reads as not found.
        if (!Integer.valueOf(folderId).equals(document.getFolderId())) {
            throw new com.calvitra.exception.GenericNotFoundException("Document not found");
        }
        DocumentInfo.DocumentInfoBuilder info = DocumentInfo.builder()
                .docId(document.getId())
                .docName(document.getName())
                .folderId(document.getFolderId())
                .position(document.getPosition())
                .uploadedBy(document.getUploadedBy())
                .uploadDate(document.getUploadDate())
                .lastModified(document.getLastModified())
                .size(size)
                .status(document.getStatus())
                .wordCount(document.getWordCount())
                .paragraphCount(document.getParagraphCount())
                .languageDetected(document.getLanguageDetected())
                .analysisVersion(document.getAnalysisVersion());
        if (analysis && document.getAnalysis() != null) {
            try {
                // Parsing the stored analysis can throw IOException. It is caught below and only
                // logged, so the info is still returned, just without the sentence figures.
                SentenceStatistics stats = DocumentAnalysis.mapRecordToDocumentAnalysis(document.getAnalysis())
                        .getSentenceStatistics();
                // With no sentence statistics the figures stay unset in the builder.
                if (stats != null) {
                    info.averageSentenceLength(stats.getAverageSentenceLength())
                            .sentenceCount(stats.getCount())
                            .longSentenceCount(stats.getLongSentenceCount())
                            .passiveSentenceCount(stats.getPassiveSentenceCount())
                            .fleschReadingLevel(stats.getFleschReadingLevel())
                            .fleschKincaidReadingLevel(stats.getFleschKincaidReadingLevel())
                            .lixReadability(stats.getLixReadability());
                }
            } catch (IOException e) {
                log.warn("Document {} has an unreadable analysis: {}", documentId, e.getMessage());
            }
        }
        return info.build();
    }

    /** Moves documents of the source folder to the end of the destination folder. */
    @Transactional(rollbackFor = SQLException.class)
    public void moveMultipleDocuments(Integer sourceFolderId, Integer destinationFolderId, List<Integer> documentIds)
            throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Both folders are checked before the no-op test, so a request naming a foreign folder
        // fails as not found even when nothing would move.
        folderRepository.getFolder(workspaceId, sourceFolderId);
        folderRepository.getFolder(workspaceId, destinationFolderId);
        if (sourceFolderId.equals(destinationFolderId) || documentIds == null || documentIds.isEmpty()) {
            return;
        }
        // Every id is checked before anything changes, so one id outside the source folder leaves
        // all documents where they were.
        for (Integer documentId : documentIds) {
            if (!documentRepository.documentExistsInFolder(workspaceId, sourceFolderId, documentId)) {
                throw new com.calvitra.exception.GenericNotFoundException("Document not found");
            }
        }
        // Names are read before the move because the stats nodes are matched by their name
        // attribute, not by id.
        List<String> names = new ArrayList<>();
        for (Integer documentId : documentIds) {
            names.add(documentRepository.getDocument(workspaceId, documentId).getName());
        }
        // Spring rolls back on unchecked exceptions by default but not on a checked
        // TransformerException. Wrapping both in SQLException matches rollbackFor, so a failure
        // while rewriting the stats also undoes the row move.
        try {
            documentRepository.moveDocuments(sourceFolderId, destinationFolderId, documentIds);
            moveDocumentStats(workspaceId, sourceFolderId, destinationFolderId, names);
        } catch (RuntimeException | TransformerException e) {
            throw new SQLException("Could not move the documents to folder " + destinationFolderId, e);
        }
    }

    /** Moves the documents' nodes (their statistics and history) from the source folder's stats to the destination's. */
    private void moveDocumentStats(int workspaceId, int sourceFolderId, int destinationFolderId, List<String> names)
            throws SQLException, TransformerException {
        Folder source = folderRepository.getFolder(workspaceId, sourceFolderId);
        Folder destination = folderRepository.getFolder(workspaceId, destinationFolderId);
        Document sourceStats = source.getStatsAsDoc();
        Document destinationStats = destination.getStatsAsDoc();
        // Moved nodes are appended under the first DocSet element of the destination stats.
        Node destinationDocSet = destinationStats.getElementsByTagName("DocSet").item(0);
        // Here the rows have already moved; only the stats XML is left as it is.
        if (sourceStats == null || destinationDocSet == null) {
            return;
        }
        NodeList nodes = sourceStats.getElementsByTagName(DocSet.DOCUMENT);
        // Nodes are collected first because the NodeList from getElementsByTagName is live.
        // Removing nodes during that loop would shift the indexes and skip entries.
        List<Element> moved = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            if (names.contains(node.getAttribute("name"))) {
                moved.add(node);
            }
        }
        for (Element node : moved) {
            node.getParentNode().removeChild(node);
            // importNode makes a deep copy owned by the destination document. A DOM node cannot be
            // appended to a document other than the one that owns it.
            destinationDocSet.appendChild(destinationStats.importNode(node, true));
        }
        // Both folders' stats are written back, source first, each to its own folder id.
        folderRepository.saveFolderStats(XMLUtils.convertDocToString(sourceStats, false), sourceFolderId);
        folderRepository.saveFolderStats(XMLUtils.convertDocToString(destinationStats, false), destinationFolderId);
    }

    /**
     * Removes documents (with all their data) from the folder; true when every one of them was in
     * the folder and is gone.
     */
    @Transactional(rollbackFor = SQLException.class)
    public boolean removeFromFolder(Integer folderId, List<Integer> documentIds) throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        folderRepository.getFolder(workspaceId, folderId);
        boolean allRemoved = true;
        // A null list is treated as empty, which returns true.
        for (Integer documentId : documentIds == null ? List.<Integer>of() : documentIds) {
            // A null id, or one not in the folder, makes the result false but does not stop the
            // loop. The other documents are still removed, so false can mean a partial removal.
            if (documentId == null || !documentRepository.documentExistsInFolder(workspaceId, folderId, documentId)) {
                allRemoved = false;
                continue;
            }
            // deleteDocumentData is called through another bean's proxy, so it joins this
            // transaction under Spring's default REQUIRED propagation. An SQLException from any
            // document rolls back every deletion.
            documentDeletionService.deleteDocumentData(folderId, documentId);
        }
        return allRemoved;
    }

    /**
     * Starts re-analysing every document of the folder in the background and returns at once; the
     * folder reads as reanalysing until the work is done.
     */
    public void reanalyseFolder(int folderId) throws SQLException {
        // The context and username are read here, on the calling thread, and handed to the
        // background task.
        Context ctx = contextManagerService.getContext();
        Folder folder = folderRepository.getFolder(ctx.getWorkspaceId(), folderId);
        // The status is set before the task is queued, so reanalysing() lists the folder from the
        // moment this method returns.
        folderRepository.updateFolderStatus(folderId, DocumentRepository.REANALYSING);
        String username = ctx.getUsername();
        // runTask does not wait for the task, so errors in the re-analysis do not reach this
        // caller.
        WorkerThreadPool.runTask(() -> folderReanalyser.reanalyseFolder(folderId, username, ctx,
                DocumentRepository.REANALYSING));
        log.info("Re-analysis of folder {} ({}) started by {}", folderId, folder.getName(), username);
    }

    /** The workspace's folders being re-analysed, as {folderId, folderName}. */
    public List<Object[]> reanalysing() {
        // Filters the workspace's folders by the same REANALYSING status that reanalyseFolder
        // sets.
        return folderRepository.getReanalysingFolders(contextManagerService.getContext().getWorkspaceId(),
                DocumentRepository.REANALYSING);
    }

    public String getDocDetectedLanguage(int documentId) {
        return documentRepository.getDocDetectedLanguage(documentId);
    }
}
