/*
 * Accepts uploaded documents, screens them, and hands them to background analysis. For a single
 * upload, processDocumentUpload validates the name, copies the upload to a temp file, virus-scans
 * it and rejects unsupported PDFs through checkSupportedPDF. It then queues processDocument on the
 * worker pool and returns the job id at once. processDocument creates the document record under a
 * unique name, stores the file, runs analysis, and reports progress and outcome on the AsyncJob in
 * the store. processDocuments runs the same record, store and analyse steps for a batch without a
 * job, so one document's failure does not stop the others.
 */
package com.calvitra.docupload;

import com.calvitra.analysis.DocumentAnalysisService;
import com.calvitra.aspect.AdvisoryLock;
import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.WorkspaceActivityRepository;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.document.service.DocumentDeletionService;
import com.calvitra.documentstore.Folder;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.entity.AnalysisEvent;
import com.calvitra.entity.Context;
import com.calvitra.exception.GenericBadRequestException;
import com.calvitra.folder.FolderRepository;
import com.calvitra.security.FileSecurity;
import com.calvitra.security.VirusScanService;
import com.calvitra.systemadmin.repository.BigFileRepository;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Component
public class FileUploadHelper {
    public final static String UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD = "Unexpected Error creating document record in Database";
    public final static String EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD = "Exception thrown while in file analysis worker thread";


    /**
     * Text the job carries from creation until the worker sets its status to RUNNING with the
     * "Analyzing.." message.
     */
    public final static String INIT_JOB_MESSAGE = "Upload Complete. Queued for analysis.";
    public final static String ERROR = "error";

    /**
     * Lazy injection means the analysis service is only resolved when the worker first calls it,
     * not when this component is built.
     */
    @Lazy
    @Autowired
    private DocumentAnalysisService documentAnalysisService;

    @Lazy
    @Autowired
    private DocumentRepository documentRepository;

    @Autowired
    private FolderRepository folderRepository;

    @Autowired
    private DocumentDeletionService documentDeletionService;

    @Autowired
    private VirusScanService virusScanService;

    /**
     * Returns as soon as the job is queued, so the returned id refers to work that is still
     * running; callers follow progress through the AsyncJobStore, not this return value. An empty
     * upload is rejected before any file is written.
     */
    public long processDocumentUpload(MultipartFile file, Integer docSetId, AsyncJobStore asyncJobStore) throws Exception {
        long jobId = -1;
        if (!file.isEmpty()) {
            int docId = -1;
            Context ctx = ContextManager.getContext();
            String username = ctx.getUsername();

            // The name is validated before anything touches the disk, so a bad or unsupported name
            // fails without leaving a temp file.
            String fileName = getAndValidateFileName(file);

            try {
                // The original file name becomes the temp file prefix; File.createTempFile throws
                // IllegalArgumentException for a prefix shorter than three characters.
                File uploadedFile = File.createTempFile(fileName, null);
                try {
                    file.transferTo(uploadedFile);
                    // The scan runs before the PDF check, so PDFBox never parses a file that fails the
                    // scan.
                    virusScanService.scan(uploadedFile);
                }
                catch (Exception e) {
                    FileSystemUtils.delete(uploadedFile);
                    throw e;
                }

                if (FileTypeUtils.isPdfFile(fileName)) {
                    try {
                        checkSupportedPDF(uploadedFile);
                    }
                    catch (FileUploadException e) {
                        // The temp file is removed here because this rejection happens before any
                        // worker owns it; the outer catch then rethrows to the caller.
                        FileSystemUtils.delete(uploadedFile);
                        throw e;
                    }
                }


                UploadedDocument uploadedDoc = new UploadedDocument();
                uploadedDoc.setUploadedFile(uploadedFile);
                uploadedDoc.setWorkspaceId(ctx.getWorkspaceId());
                uploadedDoc.setUsername(ctx.getUsername());
                // docId is still -1 at this point, which makes processDocument create the document
                // record itself (it checks for an id of zero or less).
                uploadedDoc.setDocId(docId);
                uploadedDoc.setFolderId(docSetId);
                uploadedDoc.setDocRef(fileName);

                final AsyncJob theJob = AsyncJobHelper.createJob(asyncJobStore, username, ctx.getWorkspaceId(), AsyncJob.JobType.FILE_UPLOAD, INIT_JOB_MESSAGE);

                // The task runs on another thread, so it captures the username and workspace in
                // uploadedDoc and rebuilds the context from them before processing. Errors here
                // are only logged; processDocument records its own failures on the job.
                WorkerThreadPool.runTask(() -> {
                    try {
                        ContextManager.initContext(uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());
                        processDocument(theJob, uploadedDoc, asyncJobStore);
                    }
                    catch (Exception ex) {
                        log.error("Exception thrown while initializing context, unable to process document", ex);
                    }
                });
                jobId = theJob.getJobId();
            }
            catch (FileUploadException e) {
                try {
                    documentDeletionService.deleteDocumentData(docSetId, docId);
                }
                catch (Exception e1) {
                    log.info("Exception deleting document which failed to upload : {}", e1.getMessage());
                }
                throw (e);
            }
        }
        else {
            throw new GenericBadRequestException("Document is Empty");
        }
        return jobId;
    }

    /**
     * Throws GenericBadRequestException for a missing or empty name and SecurityException for a
     * type analysis cannot handle; otherwise returns the name unchanged.
     */
    @NotNull
    private static String getAndValidateFileName(MultipartFile file) throws Exception {
        String fileName = file.getOriginalFilename();

        if(fileName == null || fileName.isEmpty()) {
            throw new GenericBadRequestException("Document name not provided");
        }

        FileSecurity.checkFilename(fileName);

        if (!FileTypeUtils.isAnalysisFileSupported(fileName)) {
            throw new SecurityException("File type not supported");
        }
        return fileName;
    }

    /**
     * Rejects PDFs that analysis cannot read: portfolios, files with a Collection entry in the
     * catalog, and encrypted files whose text cannot be extracted. Any embedded .pdf attachment is
     * also written out and virus-scanned. Every failure, including a scan failure of an
     * attachment, leaves as a FileUploadException with one of three messages, and the document is
     * always closed.
     */
    public void checkSupportedPDF ( File uploadedFile ) throws FileUploadException {
        PDDocument doc = null;
        COSBase collection = null;
        try {
            doc = Loader.loadPDF(uploadedFile);
            // The Collection lookup is done before any other check so the catch block below can
            // still tell a portfolio apart from other failures.
            collection = doc.getDocumentCatalog ( ).getCOSObject ( ).getItem ( COSName.getPDFName ( "Collection" ) );

            PDEmbeddedFilesNameTreeNode embeddedFiles = null;
            if(doc.getDocumentCatalog().getNames() != null) {
                embeddedFiles = doc.getDocumentCatalog().getNames().getEmbeddedFiles();

                if (embeddedFiles != null) {
                    for (String embeddedFilename : collectEmbeddedNames(embeddedFiles)) {
                        // Only attachments whose name ends in .pdf, ignoring case, are extracted
                        // and scanned; other embedded files are left alone.
                        if (embeddedFilename.toLowerCase().endsWith(".pdf")) {
                            // Each embedded file gets its own newly created file in /tmp and is scanned like the upload itself
                            File tpdf = File.createTempFile("embedded", ".pdf", new File("/tmp/"));
                            try (FileOutputStream fos = new FileOutputStream(tpdf)) {
                                // Assumes each name-tree value is a PDComplexFileSpecification;
                                // any other type raises ClassCastException, which the catch below
                                // turns into the generic "Could not read/analyze document."
                                // message.
                                fos.write(embeddedFiles.getValue(embeddedFilename).getEmbeddedFile().toByteArray());
                            }
                            try {
                                virusScanService.scan(tpdf);
                            }
                            catch (Exception e) {
                                FileSystemUtils.delete(tpdf);
                                throw e;
                            }
                            FileSystemUtils.delete(tpdf);
                        }
                    }
                }
            }
            // This exception is also caught by the Throwable handler below, where collection is
            // non-null, so it comes out again with the same portfolio message.
            if (collection != null) {
                throw new FileUploadException("Could not read/analyze document. PDF Portfolio documents are not supported.");
            }
            // An encrypted file that yields its text passes the check; only a failed extraction
            // drops into the catch and is reported as a secure PDF.
            if (doc.isEncrypted()) {
                // Extracting text fails for PDFs whose content is protected
                PDFTextStripper pdfParser = new PDFTextStripper ( );
                StringWriter writer = new StringWriter() ;
                pdfParser.writeText ( doc, writer ) ;

            }
        }
        catch ( Throwable e ) {
            // Trace for a password-protected file: Loader.loadPDF throws InvalidPasswordException
            // while doc is still null, so only the first test can match. For an encrypted file
            // that opens but whose text cannot be extracted, doc is set, collection is null and
            // isEncrypted is true, so the second test matches.
            if (e instanceof InvalidPasswordException || (doc != null && collection == null && doc.isEncrypted())) {
                throw new FileUploadException("Could not read/analyze document. Secure PDFs are not supported.");
            }
            if (collection != null) {
                throw new FileUploadException("Could not read/analyze document. PDF Portfolio documents are not supported.");
            }
            // Reached for any other failure, such as an unparseable file or a rejected embedded
            // attachment.
            throw new FileUploadException("Could not read/analyze document.");
        }
        finally {
            if (doc != null) {
                try {
                    doc.close ( );
                }
                catch ( IOException ignored ) {
                    log.info ( "Error closing document", ignored );
                }
            }

        }
    }


    /**
     * Never throws. Every failure ends with the job marked failed through AsyncJobHelper, carrying
     * the exception message, so the job record is the only channel back to the user.
     */
    public void processDocument(AsyncJob theJob, UploadedDocument uploadedDoc, AsyncJobStore jobStore) {
        HashMap<String, String> metInfo = new HashMap<>();
        Folder folder = null;

        try {
            // A missing or inaccessible folder fails the job before it is marked RUNNING, with a
            // message about the browser being out of sync rather than the exception text.
            folder = folderRepository.getFolder(uploadedDoc.getWorkspaceId(), uploadedDoc.getFolderId());
            uploadedDoc.setDocSet(folder.getName());
        }
        catch (Exception ex) {
            log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
            AsyncJobHelper.updateFailedJob(jobStore, theJob, "Your browser is out of synch");
            FileSystemUtils.delete(uploadedDoc.getUploadedFile());
            return;
        }

        try {
            metInfo.put("message", "Analyzing..");
            theJob.parseJobMetaInfo(metInfo);
            theJob.setStatus(AsyncJob.JobStatus.RUNNING);
            jobStore.updateJob(theJob);


            // Uploads from processDocumentUpload always arrive with docId -1, so this branch
            // creates the record and stores the file; a caller that passes a positive id skips
            // straight to analysis.
            if(uploadedDoc.getDocId() <= 0) {
                try {
                    createDocumentAndSaveFile(uploadedDoc, folder);
                }
                catch (Exception e) {
                    if (uploadedDoc.getDocId() > 0) {
                        deleteNewRecord(uploadedDoc);
                    }
                    FileSystemUtils.delete(uploadedDoc.getUploadedFile());
                    throw e;
                }
            }


            Folder f;
            try {
                f = folderRepository.getFolder(uploadedDoc.getWorkspaceId(), uploadedDoc.getFolderId());
                // The folder is read again after the document record exists, and analysis receives
                // the docRef, which may by now carry a " (n)" suffix, together with the fixed
                // string "1".
                documentAnalysisService.analyseFileRouted(f, uploadedDoc.getDocRef(), Integer.toString(1), uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());
                metInfo = new HashMap<>();
                // On success the job meta info is replaced, not extended: it now holds only the
                // new document id and its final, possibly renamed, name.
                metInfo.put("vtid", Integer.toString(uploadedDoc.getDocId()));
                metInfo.put("docName", uploadedDoc.getDocRef());
                theJob.complete(metInfo);
                jobStore.updateJob(theJob);
                log.info("Release  write lock in upload worker thread for user : {}}@{}", uploadedDoc.getUsername(), Thread.currentThread().getId());
            }
            catch (Exception e) {
                // Removes the half-created document when analysis fails; a failure of that removal
                // is logged so the original error is still the one reported.
                try {
                    documentDeletionService.deleteDocumentData(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
                }
                catch (Exception e1) {
                    log.error(e1.getMessage(), e1);
                }
                // Caught by the handler just below, so the job's failure message becomes "Error
                // reading/analyzing document.".
                throw new FileUploadException("Error reading/analyzing document.", e);
            }
        }
        catch ( Exception ex ) {
            log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
            AsyncJobHelper.updateFailedJob(jobStore, theJob, ex.getMessage());
        }
        catch ( Throwable th ) {
            log.error("Error thrown while in file analysis worker thread", th);
            AsyncJobHelper.updateFailedJob(jobStore, theJob, th.getMessage());
        }
        finally {
            log.info ( "After Free: {} Max: {} Total: {}" , Runtime.getRuntime ( ).freeMemory (), Runtime.getRuntime ( ).maxMemory (), Runtime.getRuntime ( ).totalMemory ( ) );
        }
    }

    @AdvisoryLock
    public void processDocuments(List<UploadedDocument> uploadedDocs) {
        List<UploadedDocument> successful = new ArrayList<UploadedDocument>();
        List<UploadedDocument> failed = new ArrayList<UploadedDocument>();

        try {
            int folderId = uploadedDocs.get(0).getFolderId();

            for(UploadedDocument uploadedDoc: uploadedDocs){
                Folder folder = null;

                // A failed folder lookup moves to the next document, so one bad entry does not
                // stop the batch.
                try {
                    folder = folderRepository.getFolder(uploadedDoc.getWorkspaceId(), folderId);
                    uploadedDoc.setDocSet(folder.getName());
                } catch (Exception ex) {
                    log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
                    FileSystemUtils.delete(uploadedDoc.getUploadedFile());
                    failed.add(uploadedDoc);
                    continue;
                }

                try {
                    // On a name clash, retry with a numbered name such as "name (1).ext"
                    boolean retry = true;
                    int retryCount = 0;
                    // Base name and extension are taken once from the original name, so repeated
                    // clashes give "report (1).docx", then "report (2).docx", never "report (1)
                    // (2).docx".
                    String baseDocRef = FilenameUtils.getBaseName(uploadedDoc.getDocRef());
                    String extension = FilenameUtils.getExtension(uploadedDoc.getDocRef());
                    while(retry) {
                        try {
                            VTDocument vtDocument = buildVTDocument(uploadedDoc.getWorkspaceId(), folder, uploadedDoc.getDocRef());
                            int docId = documentRepository.createDocument(vtDocument);
                            uploadedDoc.setDocId(docId);
                            retry = false;
                        } catch (SQLException sqlException) {
                            // Only a cause whose message contains "unique" counts as a name clash;
                            // any other SQL error ends the loop and fails this document.
                            if (sqlException.getCause().getMessage().contains("unique")) {
                                retryCount++;
                                uploadedDoc.setDocRef(baseDocRef + " (" + retryCount + ")." + extension);
                            } else {
                                log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, sqlException);
                                throw sqlException;
                            }
                        } catch (Exception e) {
                            log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, e);
                            throw e;
                        }
                    }


                    // The repository is fetched from the application context on each call rather
                    // than injected.
                    BigFileRepository bigFileRepository = ApplicationContextUtils.getApplicationContext().getBean(BigFileRepository.class);
                    bigFileRepository.save(uploadedDoc.getFolderId(), uploadedDoc.getDocId(), uploadedDoc.getUploadedFile());
                    // The check runs only when the system property fileIntegrityCheck is exactly
                    // "true". It compares the stored copy with the temp file and only logs the
                    // result; a mismatch does not fail the upload.
                    boolean fileIntegrityCheck = System.getProperties ( ).getProperty ( "fileIntegrityCheck", "false" ).equals ( "true" );
                    if ( fileIntegrityCheck ) {
                        File proxy = FileSystemUtils.proxy(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
                        boolean filesEquals = FileUtils.contentEquals(proxy, uploadedDoc.getUploadedFile());
                        FileSystemUtils.release(proxy);
                        log.info("fileIntegrityCheck {}", filesEquals ? "OK" : "FAILED");
                    }
                    // The temp file is released and the reference cleared once the stored copy
                    // exists, so later steps cannot read the temp file.
                    FileSystemUtils.release(uploadedDoc.getUploadedFile());
                    uploadedDoc.setUploadedFile(null);

                    Folder f;
                    try {
                        f = folderRepository.getFolder(uploadedDoc.getWorkspaceId(), uploadedDoc.getFolderId());
                        documentAnalysisService.analyseFileRouted(f, uploadedDoc.getDocRef(), Integer.toString(1), uploadedDoc.getUsername(), uploadedDoc.getWorkspaceId());

                        try {
                            WorkspaceActivityRepository workspaceActivityRepository = ApplicationContextUtils.getApplicationContext().getBean(WorkspaceActivityRepository.class);
                            // The activity entry uses the workspace id from the current thread's
                            // context, not the one on uploadedDoc. Logging failures are only
                            // warned about, so they never undo a successful analysis.
                            workspaceActivityRepository.logActivity(ContextManager.getContext().getWorkspaceDetails().getWorkspaceId(), uploadedDoc.getUsername(), 1, AnalysisEvent.generateEventDescription(1, uploadedDoc.getDocRef(), "", "", uploadedDoc.getUsername()), uploadedDoc.getDocId(), uploadedDoc.getFolderId());
                        } catch (Exception ex) {
                            log.warn("Problem logging event for documnet upload: {}", CommonUtils.getStackTrace(ex));
                        }
                    }
                    catch (Exception e) {
                        // Unlike processDocument, a failure of this delete is not caught
                        // separately; it propagates to the handler below, which still marks the
                        // document failed.
                        documentDeletionService.deleteDocumentData(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
                        throw new Exception("Error reading/analysing document.", e);
                    }

                } catch (Exception ex) {
                    log.error(EXCEPTION_THROWN_WHILE_IN_FILE_ANALYSIS_WORKER_THREAD, ex);
                    // A temp file still held means storing failed: the new record goes with it.
                    if (uploadedDoc.getUploadedFile() != null && uploadedDoc.getDocId() > 0) {
                        deleteNewRecord(uploadedDoc);
                    }
                    FileSystemUtils.delete(uploadedDoc.getUploadedFile());
                    failed.add(uploadedDoc);
                } catch (Throwable th) {
                    log.error("Error thrown while in file analysis worker thread", th);
                    failed.add(uploadedDoc);
                }

                successful.add(uploadedDoc);
            }
        }
        catch(Exception e) {
            log.error("Error during bulk document upload", e);
        }
    }

    /**
     * Gives the document a record id, retrying with numbered names on a unique-name clash, then
     * moves the temp file into storage. On return docId and docRef hold their final values and
     * uploadedFile is null.
     */
    private void createDocumentAndSaveFile(UploadedDocument uploadedDoc, Folder folder) throws Exception {
        // On a name clash, retry with a numbered name such as "name (1).ext"
        boolean retry = true;
        int retryCount = 0;
        String baseDocRef = FilenameUtils.getBaseName(uploadedDoc.getDocRef());
        String extension = FilenameUtils.getExtension(uploadedDoc.getDocRef());
        while (retry) {
            try {
                // Each attempt uses the current docRef, which the catch below rewrites before the
                // next pass; a clash on "a.pdf" retries as "a (1).pdf", then "a (2).pdf".
                uploadedDoc.setDocId(FileSystemUtils.createDocumentId(uploadedDoc.getWorkspaceId(), folder, uploadedDoc.getDocRef()));
                retry = false;
            }
            catch (SQLException sqlException) {
                if (sqlException.getCause().getMessage().contains("unique")) {
                    retryCount++;
                    uploadedDoc.setDocRef(baseDocRef + " (" + retryCount + ")." + extension);
                }
                else {
                    log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, sqlException);
                    throw sqlException;
                }
            }
            catch (Exception e) {
                log.error(UNEXPECTED_ERROR_CREATING_DOCUMENT_RECORD, e);
                throw e;
            }

        }


        BigFileRepository bigFileRepository = ApplicationContextUtils.getApplicationContext().getBean(BigFileRepository.class);
        // Storage is keyed by folder and document id, so it must follow the loop that fixes the
        // id.
        bigFileRepository.save(uploadedDoc.getFolderId(), uploadedDoc.getDocId(), uploadedDoc.getUploadedFile());
        boolean fileIntegrityCheck = System.getProperties ( ).getProperty ( "fileIntegrityCheck", "false" ).equals ( "true" );
        if ( fileIntegrityCheck ) {
            File proxy = FileSystemUtils.proxy(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
            boolean filesEquals = FileUtils.contentEquals(proxy, uploadedDoc.getUploadedFile());
            FileSystemUtils.release(proxy);
            log.info("fileIntegrityCheck {}", filesEquals ? "OK" : "FAILED");
        }
        FileSystemUtils.release(uploadedDoc.getUploadedFile());
        uploadedDoc.setUploadedFile(null);
    }

    /** Deletes the record made for a document whose file was not stored; a failure is only logged. */
    private void deleteNewRecord(UploadedDocument uploadedDoc) {
        try {
            documentDeletionService.deleteDocumentData(uploadedDoc.getFolderId(), uploadedDoc.getDocId());
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private static Set<String> collectEmbeddedNames(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        Set<String> result = new LinkedHashSet<>();
        Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            result.addAll(names.keySet());
        }
        List<PDNameTreeNode<PDComplexFileSpecification>> kids = node.getKids();
        if (kids != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : kids) {
                result.addAll(collectEmbeddedNames(kid));
            }
        }
        return result;
    }

    /**
     * The folder supplies both the folder id and its dictionary id for the new record; no id is
     * set, so documentRepository.createDocument provides one.
     */
    private static VTDocument buildVTDocument(int workspaceId, Folder folder, String document){
        VTDocument doc = new VTDocument();
        doc.setName(document);
        doc.setFolderId(folder.getId());
        doc.setDictionaryId(folder.getDictionaryId());
        doc.setWorkspaceId(workspaceId);
        return doc;
    }
}
