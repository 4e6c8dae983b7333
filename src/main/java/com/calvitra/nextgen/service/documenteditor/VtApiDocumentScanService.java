/*
 * Runs a VT API scan of a DOCX document and records the outcome on a document version. Both paths
 * build ScanOptions from the style guide, then scan, then store. The store step serializes the
 * scan result, runs the acronym step on it, and writes the JSON, the scan id, an options
 * fingerprint and the acronym columns in one repository update. The blocking path marks the
 * version failed and rethrows on error. The async path leaves failure handling to whoever holds
 * the returned future.
 */
package com.calvitra.nextgen.service.documenteditor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.nextgen.repository.AcronymScanColumns;
import com.calvitra.nextgen.repository.NextGenDocumentVersionRepository;
import com.calvitra.nextgen.service.documenteditor.acronyms.AcronymScanStep;
import com.calvitra.styleguide.service.EffectiveStyleGuide;
import com.calvitra.vtapi.exception.VtApiException;
import com.calvitra.vtapi.model.ScanInputFingerprint;
import com.calvitra.vtapi.model.ScanOptions;
import com.calvitra.vtapi.model.ScanResult;
import com.calvitra.vtapi.service.VtApiService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class VtApiDocumentScanService {

    private final VtApiService vtApiService;
    private final NextGenDocumentVersionRepository versionRepository;
    private final ScanOptionsFactory scanOptionsFactory;
    private final AcronymScanStep acronymScanStep;
    /**
     * Runs the async store step, so the store does not run on the thread that completed the scan
     * future unless the executor rejects it.
     */
    private final Executor vtApiExecutor;
    /**
     * Registered with Java time and Optional modules so that ScanResult serializes.
     */
    private ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .registerModule(new Jdk8Module());

    public VtApiDocumentScanService(VtApiService vtApiService,
                                    NextGenDocumentVersionRepository versionRepository,
                                    ScanOptionsFactory scanOptionsFactory,
                                    AcronymScanStep acronymScanStep,
                                    @Qualifier("vtApiExecutor") Executor vtApiExecutor) {
        this.vtApiService = vtApiService;
        this.versionRepository = versionRepository;
        this.scanOptionsFactory = scanOptionsFactory;
        this.acronymScanStep = acronymScanStep;
        this.vtApiExecutor = vtApiExecutor;
    }

    /**
     * Submits the document to the VT API, waits for the scan to complete, and writes the results
     * to the document version. On failure the version's scan is marked as failed and the error
     * is rethrown.
     */
    public void triggerScanBlocking(int versionId, byte[] docxBytes, String documentName,
                                    int workspaceId, String username,
                                    EffectiveStyleGuide guide) throws VtApiException {
        try {
            scanAndStore(versionId, docxBytes, documentName, workspaceId, username, guide);
        } catch (JsonProcessingException e) {
            log.warn("Failed to serialize VT scan result for versionId={}", versionId, e);
            versionRepository.updateVtScanFailed(versionId, failureReason(e));
            throw new VtApiException("VT scan result serialization failed", e);
        } catch (VtApiException e) {
            // Only the message is logged here; the original exception is rethrown unchanged once
            // the version is marked failed.
            log.warn("VT API scan failed for versionId={}: {}", versionId, e.getMessage());
            versionRepository.updateVtScanFailed(versionId, failureReason(e));
            throw e;
        }
    }

    /**
     * Runs the same scan asynchronously and stores the result once the scan completes; the store
     * step is handed to the VT API executor.
     */
    public CompletableFuture<Void> rescanAsync(int versionId, byte[] docxBytes, String documentName,
                                               int workspaceId, String username,
                                               EffectiveStyleGuide guide) {
        // Options are built on the calling thread before the scan starts. A failure resolving
        // watchword lists therefore throws here instead of completing the future exceptionally.
        ScanOptions options = scanOptionsFactory.build(guide, workspaceId, username);
        // The same options object reaches the store step, so the stored fingerprint matches what
        // was sent. This path never calls updateVtScanFailed: a failed scan or store only
        // completes the future exceptionally.
        return vtApiService.scanDocumentAsync(docxBytes, documentName, options)
                .thenAcceptAsync(result -> storeCompletedRescan(versionId, result, options, guide),
                        this::executeOffThePollThread);
    }

    /**
     * Runs the store step on the VT API executor, or on the completing thread when the executor
     * rejects it.
     */
    private void executeOffThePollThread(Runnable store) {
        try {
            vtApiExecutor.execute(store);
        } catch (RejectedExecutionException e) {
            log.warn("vtApiExecutor rejected a rescan store step; running it on the completing thread");
            store.run();
        }
    }

    private void scanAndStore(int versionId, byte[] docxBytes, String documentName,
                              int workspaceId, String username,
                              EffectiveStyleGuide guide) throws VtApiException, JsonProcessingException {
        ScanOptions options = scanOptionsFactory.build(guide, workspaceId, username);
        // scanDocument returns only once the result is available, so the store runs on the
        // caller's thread.
        ScanResult result = vtApiService.scanDocument(docxBytes, documentName, options);
        store(versionId, result, options, guide);
    }

    /**
     * Stores a completed rescan; a serialization failure completes the future exceptionally with
     * a {@link VtApiException}.
     */
    private void storeCompletedRescan(int versionId, ScanResult result, ScanOptions options,
                                      EffectiveStyleGuide guide) {
        try {
            // store throws a checked JsonProcessingException, which the async consumer cannot
            // throw. Wrapping it in CompletionException completes the future exceptionally with
            // the VtApiException as its cause.
            store(versionId, result, options, guide);
        } catch (JsonProcessingException e) {
            throw new CompletionException(new VtApiException("VT scan result serialization failed", e));
        }
    }

    private void store(int versionId, ScanResult result, ScanOptions options,
                       EffectiveStyleGuide guide) throws JsonProcessingException {
        // Serializing first means a failure here stops before the acronym step and before any
        // write.
        String scanJson = objectMapper.writeValueAsString(result);
        // AcronymScanStep.run catches its own failures and returns failed columns, so an acronym
        // failure never fails the scan store.
        AcronymScanColumns acronyms = acronymScanStep.run(result, guide);
        versionRepository.updateVtScanComplete(versionId, result.scanId(), scanJson,
                ScanInputFingerprint.of(options), acronyms);
    }

    private static String failureReason(Throwable e) {
        // An IllegalStateException with message "bad input" gives "IllegalStateException: bad
        // input". A null message becomes the text "null" through string concatenation.
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

}
