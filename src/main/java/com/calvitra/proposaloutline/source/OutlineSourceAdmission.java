/*
 * Decides which selected documents may feed outline generation. Each document id is looked up and
 * classified by format. Only converted sources are ever read; paragraph sources and unknown ids
 * pass without a read. Every public check funnels into requireAllReadable. It reads each source
 * through the request-path or the worker-path reader and collects all failures before throwing, so
 * one exception lists every bad source. It then applies the run-wide limit to the readable set.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;
import com.calvitra.proposaloutline.exception.OutlineSourceException;
import com.calvitra.proposaloutline.repository.ProposalOutlineDocumentRepository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Admits selected outline sources at the request boundary and checks converted sources are readable before use.
 * Paragraph sources pass through untouched. An unsupported source is refused.
 */
@Slf4j
@Component
@AllArgsConstructor
public class OutlineSourceAdmission {

    private final ConvertedSourceDocumentRepository documents;
    private final ConvertedOutlineSourceReader reader;
    /**
     * Applied only after every source in a check has read successfully.
     */
    private final ConvertedSourceLimits limits;
    private final FeatureFlagService featureFlagService;
    /**
     * Supplies the sources already attached to an outline; used only by the resume check.
     */
    private final ProposalOutlineDocumentRepository outlineDocuments;

    /**
     * Whether any of the selected sources is not a paragraph source and so must pass admission.
     */
    public boolean requiresAdmission(final List<Integer> documentIds) {

        // Unknown document ids do not require admission.
        return documentIds.stream().anyMatch(
                id -> documents.findDocument(id).map(document -> document.format() != OutlineSourceFormat.PARAGRAPHS)
                        .orElse(false));
    }

    /**
     * Refuses unsupported sources, and Office sources while the flag is off; otherwise requires every converted
     * source to be readable on the request path.
     *
     * @throws OutlineSourceException listing the refused or unreadable sources.
     */
    public void admit(final List<Integer> documentIds) {

        // Each id is looked up once; ids with no document are skipped silently, matching
        // requiresAdmission.
        var unsupportedFormat = new ArrayList<ConvertedSourceDocument>();
        var convertedSources = new ArrayList<ConvertedSourceDocument>();
        for (Integer documentId : documentIds) {
            var document = documents.findDocument(documentId);
            if (document.isEmpty()) {
                continue;
            }
            switch (document.get().format()) {
                case UNSUPPORTED -> unsupportedFormat.add(document.get());
                case CONVERTED -> convertedSources.add(document.get());
                case PARAGRAPHS -> { /* Paragraph content needs no conversion. */ }
            }
        }

        // Unsupported sources are refused before the flag is consulted, so a request that mixes an
        // unsupported file with an Office file reports only the unsupported one, and nothing is
        // read.
        if (!unsupportedFormat.isEmpty()) {
            throw OutlineSourceException.unsupported(unsupportedSources(unsupportedFormat));
        }
        // A request with only paragraph sources skips the flag lookup and every read.
        if (convertedSources.isEmpty()) {
            return;
        }

        // Office sources are refused as unsupported while the feature flag is off.
        if (!featureFlagService.isEnabled(FeatureFlag.OUTLINE_OFFICE_SOURCES)) {
            log.info("Refusing outline admission: {} Office source(s) selected while {} is off",
                    convertedSources.size(), FeatureFlag.OUTLINE_OFFICE_SOURCES.getPublicName());
            // With the flag off, converted sources are reported as UNSUPPORTED_FORMAT, the same
            // reason used for genuinely unsupported ones.
            throw OutlineSourceException.unsupported(unsupportedSources(convertedSources));
        }

        // The converted ids are passed straight through here, unlike requireConvertedReadable,
        // which filters by looking each id up again.
        requireAllReadable(convertedSources.stream().map(ConvertedSourceDocument::id).toList(),
                reader::readOnRequestPath);
    }

    /** Requires every non-paragraph source to be readable on the worker path. */
    public void requireReadableForContinuation(final List<Integer> documentIds) {

        // Worker-path reads of the converted sources; the read results themselves are discarded.
        requireConvertedReadable(documentIds, reader::readOnWorkerPath);
    }

    /**
     * Requires every non-paragraph source to be readable on the request path and returns the read sources.
     *
     * @throws OutlineSourceException listing the unreadable sources.
     */
    public List<ConvertedOutlineSource> requireReadableOnRequestPath(final List<Integer> documentIds) {

        // When no id needs admission, an empty list is returned without reading anything or
        // checking the run limit.
        return requireConvertedReadable(documentIds, reader::readOnRequestPath);
    }

    /**
     * Readability check for an outline resume: the resent sources plus every source already attached to the outline.
     *
     * @throws OutlineSourceException listing the unreadable sources.
     */
    public void requireReadableForResume(
            final Integer outlineId, final Integer workspaceId, final List<Integer> resentDocumentIds) {

        // A document that appears more than once is read only once.
        var sources = new LinkedHashSet<>(resentDocumentIds);
        // Resent ids keep their order and come first; attached documents are appended only if they
        // are not already present. Example: resent [3, 5] and attached [5, 7] give [3, 5, 7].
        outlineDocuments.findByOutlineId(outlineId, workspaceId)
                .forEach(document -> sources.add(document.getNextgenDocumentId()));
        // The resume check therefore uses the worker-path reader, not the request-path one.
        requireReadableForContinuation(List.copyOf(sources));
    }

    /**
     * Reads one source on the request path for coverage.
     *
     * @throws OutlineSourceException if the source is unreadable.
     */
    public ConvertedOutlineSource readForCoverage(final Integer documentId) {

        // Unlike the list checks, this reads the id without checking its format and applies no run
        // limit.
        var result = reader.readOnRequestPath(documentId);
        if (!result.isReadable()) {
            throw OutlineSourceException.unreadable(List.of(result.failedSource()));
        }
        return result.source();
    }

    private List<ConvertedOutlineSource> requireConvertedReadable(
            final List<Integer> documentIds, final SourceRead sourceRead) {

        // Each id is checked on its own through requiresAdmission, so unknown ids and paragraph
        // sources drop out while the caller's order is kept.
        var convertedSources = documentIds.stream().filter(id -> requiresAdmission(List.of(id))).toList();
        return convertedSources.isEmpty() ? List.of() : requireAllReadable(convertedSources, sourceRead);
    }

    private List<ConvertedOutlineSource> requireAllReadable(
            final List<Integer> documentIds, final SourceRead sourceRead) {

        var usable = new ArrayList<ConvertedOutlineSource>();
        var failures = new ArrayList<FailedSource>();
        for (Integer documentId : documentIds) {
            // Reads run one after another, and a failed read does not stop the later ones, so
            // every failing source is collected.
            var result = readInterruptibly(documentId, sourceRead);
            if (result.isReadable()) {
                usable.add(result.source());
            } else {
                failures.add(result.failedSource());
            }
        }
        if (!failures.isEmpty()) {
            throw OutlineSourceException.unreadable(failures);
        }
        // The run limit sees only a set in which every read succeeded; it is not reached when any
        // read failed.
        limits.requireWithinRunLimit(usable);
        return List.copyOf(usable);
    }

    @FunctionalInterface
    private interface SourceRead {
        /**
         * Lets both reader methods, which may throw InterruptedException, be passed as method
         * references.
         */
        ConvertedSourceRead read(Integer documentId) throws InterruptedException;
    }

    private static ConvertedSourceRead readInterruptibly(final Integer documentId, final SourceRead sourceRead) {

        try {
            return sourceRead.read(documentId);
        } catch (InterruptedException interrupted) {
            // Restore the interrupt flag and fail the read.
            Thread.currentThread().interrupt();
            // The unchecked exception leaves the admission call, so any remaining sources are not
            // read.
            throw new IllegalStateException(
                    "Interrupted while converting outline source documentId=" + documentId, interrupted);
        }
    }

    private static List<FailedSource> unsupportedSources(final List<ConvertedSourceDocument> unsupported) {

        // Every entry carries UNSUPPORTED_FORMAT, whether it was refused for its format or because
        // the flag is off.
        return unsupported.stream().map(d -> new FailedSource(d.id(), d.name(), SourceFailureReason.UNSUPPORTED_FORMAT)).toList();
    }

}
