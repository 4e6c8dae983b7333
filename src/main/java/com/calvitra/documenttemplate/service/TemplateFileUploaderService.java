/*
 * Stores .docx templates that come either from SharePoint or as local chunked uploads, after name,
 * size, virus and .docx structure checks. SharePoint files are downloaded, checked and saved
 * inside initializeUpload. Local files only get pending upload rows there; their chunks go through
 * saveChunk into the inherited chunk processing, and the overridden triggerAssemblyListeners
 * assembles, checks and saves the finished file. Both paths pick a name that is unique within the
 * workspace, scan a temporary file that a finally block always deletes, and report rejections as
 * DocumentTemplateValidationException with a message for the user.
 */
package com.calvitra.documenttemplate.service;

import com.calvitra.collection.exception.SharepointPolicyException;
import com.calvitra.collection.service.ConnectorService;
import com.calvitra.collection.service.SharepointContentAccessService;
import com.calvitra.common.service.InstanceInfoProvider;
import com.calvitra.docrepostarter.exceptions.ApiRequestException;
import com.calvitra.docrepostarter.responses.AccessTokenResponse;
import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.documenttemplate.domain.TemplateSourceType;
import com.calvitra.documenttemplate.exception.DocumentTemplateValidationException;
import com.calvitra.documenttemplate.repository.DocumentTemplateRepository;
import com.calvitra.docx.exception.CyclicDocxStyleException;
import com.calvitra.docx.impl.DocxStyleCycleGuard;
import com.calvitra.properties.FileUploadProperties;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.domain.enums.FileSourceEnum;
import com.calvitra.queue.repository.FileUploadChunkRepository;
import com.calvitra.queue.repository.FileUploadRepository;
import com.calvitra.queue.service.AbstractFileUploader;
import com.calvitra.queue.service.UploadFileStorageService;
import com.calvitra.queue.util.QueueUtil;
import com.calvitra.security.FileSecurity;
import com.calvitra.security.VirusScanService;
import com.calvitra.security.exception.VirusScanException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.FileTooLargeException;
import org.docx4j.openpackaging.exceptions.PartTooLargeException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Saves an uploaded .docx document template.
 *
 * <p>Templates arrive either from SharePoint, downloaded and saved in
 * {@link #initializeUpload}, or as local files through the chunked upload flow
 * ({@link #initializeUpload} plus {@link #saveChunk(SaveChunkParameters)}).
 * Each template is checked for name, size, viruses and .docx structure before
 * it is stored.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TemplateFileUploaderService extends AbstractFileUploader {

    /**
     * The limit works out to 25 * 1024 * 1024 = 26,214,400 bytes; the check uses a strict
     * greater-than, so a file of exactly that size passes.
     */
    private static final long MAX_FILE_SIZE_MB = 25;
    private static final long MAX_FILE_SIZE = MAX_FILE_SIZE_MB * 1024 * 1024;
    private static final String DOCX_EXTENSION = ".docx";

    /**
     * Passed to DocumentTemplateValidationException by validateDocxContent when the style cycle
     * guard rejects a package.
     */
    static final String CYCLIC_STYLES_MESSAGE =
            "The uploaded template has styles that are based on each other in a loop and cannot be used";
    /**
     * Used when docx4j's part or file size limits are hit while unzipping, even if the compressed
     * file was under MAX_FILE_SIZE.
     */
    static final String TOO_LARGE_ONCE_UNZIPPED_MESSAGE =
            "The uploaded template is too large to process once unzipped. Reduce its content and try again";

    private final FileUploadRepository fileUploadRepository;

    private final FileUploadChunkRepository fileUploadChunkRepository;

    private final UploadFileStorageService uploadFileStorageService;

    private final InstanceInfoProvider instanceInfoProvider;

    private final FileUploadProperties properties;

    private final VirusScanService virusScanService;

    private final DocumentTemplateRepository documentTemplateRepository;

    @Lazy
    @Autowired
    private ConnectorService connectorService;

    @Lazy
    @Autowired
    private SharepointContentAccessService contentAccessService;

    /**
     * These getters hand the constructor-injected collaborators to the inherited upload logic in
     * AbstractFileUploader.
     */
    @Override
    protected FileUploadChunkRepository getFileUploadChunkRepository() {
        return fileUploadChunkRepository;
    }

    @Override
    protected FileUploadRepository getFileUploadRepository() {
        return fileUploadRepository;
    }

    @Override
    protected UploadFileStorageService getUploadFileStorageService() {
        return uploadFileStorageService;
    }

    @Override
    protected InstanceInfoProvider getInstanceInfoProvider() {
        return instanceInfoProvider;
    }

    /**
     * Registers file metadata for a new template upload before chunks arrive.
     * SharePoint files are uploaded synchronously; only local (chunked) files
     * create a pending {@link FileUpload} row that {@link #saveChunk} completes later.
     *
     * @return the pending local uploads — empty when there are no local files
     */
    public List<FileUpload> initializeUpload(List<FileUploadDTO> files, AccessTokenResponse tokens, int workspaceId, String username) {
        // Files whose source is neither SHAREPOINT nor LOCAL fall into neither list and are
        // ignored.
        List<FileUploadDTO> sharepointFiles = files.stream()
                .filter(f -> f.getFileSourceEnum() == FileSourceEnum.SHAREPOINT)
                .toList();
        List<FileUploadDTO> localFiles = files.stream()
                .filter(f -> f.getFileSourceEnum() == FileSourceEnum.LOCAL)
                .toList();

        // The policy check covers the whole SharePoint batch before any download, so if it throws,
        // no file from this call is stored and no local uploads are created.
        contentAccessService.requireUploadsAllowed(workspaceId, sharepointFiles);

        // Files are handled one at a time; an exception leaves earlier files stored and skips the
        // remaining SharePoint files and all local uploads.
        for (FileUploadDTO spFile : sharepointFiles) {
            uploadSharepointFile(spFile, tokens, workspaceId, username);
        }

        return localFiles.isEmpty() ? List.of() : createSaveNewFileUploads(localFiles, username);
    }

    private void uploadSharepointFile(FileUploadDTO file, AccessTokenResponse tokens, int workspaceId, String username) {
        validateFileName(file.getFileName());
        // The name is resolved before the download, from the templates already stored in the
        // workspace at this point.
        String uniqueName = resolveUniqueName(file.getFileName(), workspaceId);

        // A declared size is optional; checking it here skips the download of a file that is
        // already known to be too large.
        if (file.getFileSize() != null) {
            validateFileSize(file.getFileSize(), file.getFileName());
        }

        File tempFile = null;
        try {
            SharepointContentAccessService.DownloadTarget target = contentAccessService.downloadTarget(
                    workspaceId,
                    file.getSharepointHost(),
                    file.getSharepointSitePath(),
                    file.getSharepointFilePathFromSite()
            );

            byte[] content = connectorService.getDocument(
                    target.filePath(),
                    target.site(),
                    tokens.getAccessToken(),
                    tokens.getRefreshToken()
            ).getDocumentBytes();

            // Checks the real byte count again, because the declared size may be missing or may
            // not match the content.
            validateFileSize(content.length, file.getFileName());

            // The scanner takes a File, so the bytes are written to a temporary file first.
            tempFile = uploadFileStorageService.createFileFromBytes(content, file.getFileName(), username);
            virusScanService.scan(tempFile);
            // Parsing with docx4j happens only after the virus scan has passed.
            validateDocxContent(content);

            documentTemplateRepository.save(uniqueName, content, content.length, null, TemplateSourceType.SHAREPOINT.name(), workspaceId, username);
            log.info("Template '{}' uploaded from SharePoint by user {} in workspace {}", file.getFileName(), username, workspaceId);
        } catch (DocumentTemplateValidationException | SharepointPolicyException e) {
            throw e;
        } catch (VirusScanException e) {
            log.warn("Virus scan rejected SharePoint template '{}': {}", file.getFileName(), e.getMessage());
            throw e;
        } catch (ApiRequestException e) {
            log.error("SharePoint API error downloading '{}': {}", file.getFileName(), e.getMessage(), e);
            throw new DocumentTemplateValidationException("Failed to download template from SharePoint — check your SharePoint connection");
        } catch (Exception e) {
            log.error("Unexpected error uploading SharePoint template '{}': {}", file.getFileName(), e.getMessage(), e);
            throw new DocumentTemplateValidationException("Failed to upload template from SharePoint");
        } finally {
            // Runs on success and failure; tempFile is still null when the failure came before the
            // file was created.
            deleteTempFile(tempFile);
        }
    }

    /**
     * Saves a single chunk after checking the file name and the declared file
     * size. Failures other than validation errors mark the chunk as failed.
     */
    public void saveChunk(SaveChunkParameters parameters) {
        // Checked outside the try, so a bad name throws without marking the chunk as failed.
        validateFileName(parameters.getFileName());
        try {
            FileUpload fileUpload = findFileUpload(parameters.getFileUploadId());

            // Only the size recorded on the upload row is known at this point; the actual size is
            // checked after assembly.
            if (fileUpload.getFileSize() != null) {
                validateFileSize(fileUpload.getFileSize(), parameters.getFileName());
            }

            processChunk(parameters, fileUpload);
        } catch (DocumentTemplateValidationException e) {
            throw e;
        } catch (VirusScanException e) {
            markChunkFailed(parameters, e);
            throw e;
        } catch (Exception ex) {
            log.error("Error saving template chunk: {}", ex.getMessage(), ex);
            markChunkFailed(parameters, ex);
            throw new DocumentTemplateValidationException("Failed to upload template '" + parameters.getFileName() + "'");
        }
    }

    /**
     * Errors while recording the failure are only logged, so the caller still gets the original
     * exception.
     */
    private void markChunkFailed(SaveChunkParameters parameters, Exception cause) {
        try {
            handleChunkError(parameters, cause);
        } catch (Exception e) {
            log.error("Error updating chunk status: {}", e.getMessage(), e);
        }
    }

    @Override
    public void triggerAssemblyListeners(FileUpload fileUpload, List<FileUploadChunk> chunks, SaveChunkParameters parameters) {
        File assembledFile = null;

        try {
            assembledFile = uploadFileStorageService.assembleAndReturnFileFromChunksWithTimeout(chunks, fileUpload);

            // The assembled file's real length is checked, since the declared size on the upload
            // row may be null.
            validateFileSize(assembledFile.length(), parameters.getFileName());
            virusScanService.scan(assembledFile);
            byte[] content = Files.readAllBytes(assembledFile.toPath());
            validateDocxContent(content);

            // The unique name is resolved only once the content has passed every check, right
            // before saving.
            String uniqueName = resolveUniqueName(parameters.getFileName(), parameters.getWorkspaceId());

            documentTemplateRepository.save(
                    uniqueName,
                    content,
                    content.length,
                    null,
                    TemplateSourceType.FILE_SYSTEM.name(),
                    parameters.getWorkspaceId(),
                    parameters.getUsername()
            );

            log.info("Template '{}' uploaded successfully by user {} in workspace {}",
                    uniqueName, parameters.getUsername(), parameters.getWorkspaceId());
        } catch (IOException e) {
            log.error("Failed to read assembled template file: {}", e.getMessage(), e);
            throw new IllegalStateException("Failed to process template upload", e);
        } finally {
            // The assembled file is deleted whether saving succeeded or not.
            deleteTempFile(assembledFile);
        }
    }

    /**
     * The existence check uses the trimmed name, but a free name is returned as given; when taken,
     * the newest LIKE match is incremented, or the given name itself if no match is found.
     */
    private String resolveUniqueName(String fileName, int workspaceId) {
        if (!documentTemplateRepository.existsByNameAndWorkspaceId(fileName.trim(), workspaceId)) {
            return fileName;
        }
        String likePattern = QueueUtil.appendLikeFilter(fileName);
        Optional<String> latestMatch = documentTemplateRepository.findByNameLikeLatestFirst(likePattern, workspaceId);
        return QueueUtil.incrementFileName(latestMatch.orElse(fileName));
    }

    private void validateFileName(String fileName) {
        // Case-insensitive, so "Report.DOCX" is accepted; null is rejected before FileSecurity
        // sees it.
        if (fileName == null || !fileName.toLowerCase().endsWith(DOCX_EXTENSION)) {
            throw new DocumentTemplateValidationException("Only .docx files are supported");
        }
        FileSecurity.checkFilename(fileName);
    }

    private void validateFileSize(long sizeInBytes, String fileName) {
        if (sizeInBytes > MAX_FILE_SIZE) {
            throw new DocumentTemplateValidationException(
                    "Template '" + fileName + "' exceeds the maximum size of " + MAX_FILE_SIZE_MB + " MB");
        }
    }

    /**
     * Deletion failures are logged rather than thrown, so cleanup in a finally block never
     * replaces the exception already in flight.
     */
    private static void deleteTempFile(File file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            log.warn("Could not delete temporary template file {}: {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Loads the .docx package and rejects it if it cannot be loaded, if it is
     * too large to unzip ({@link PartTooLargeException} or
     * {@link FileTooLargeException} anywhere in the cause chain), or if any
     * style has cyclic inheritance.
     */
    private void validateDocxContent(byte[] content) {
        // Loading the full package is what detects both corrupt files and oversize parts; the
        // stream is closed by try-with-resources.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(content)) {
            WordprocessingMLPackage wordPackage = WordprocessingMLPackage.load(bis);
            DocxStyleCycleGuard.checkPackageHasNoCyclicStyles(wordPackage);
        } catch (CyclicDocxStyleException e) {
            log.warn("Template .docx rejected: {}", e.getMessage());
            throw new DocumentTemplateValidationException(CYCLIC_STYLES_MESSAGE);
        } catch (Exception e) {
            // docx4j may wrap the size exception, hence the search through the cause chain rather
            // than a plain instanceof test.
            if (exceedsDocx4jUnzipLimit(e)) {
                log.warn("Template .docx rejected as too large once unzipped: {}", e.getMessage());
                throw new DocumentTemplateValidationException(TOO_LARGE_ONCE_UNZIPPED_MESSAGE);
            }
            log.warn("Template .docx validation failed: {}", e.getMessage());
            throw new DocumentTemplateValidationException("The uploaded file is not a valid Word document");
        }
    }

    private static boolean exceedsDocx4jUnzipLimit(Throwable error) {
        // Walks from the thrown exception through each getCause() until null, returning on the
        // first size-limit exception.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof PartTooLargeException || cause instanceof FileTooLargeException) {
                return true;
            }
        }
        return false;
    }
}
