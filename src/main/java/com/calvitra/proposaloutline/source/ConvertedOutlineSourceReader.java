/*
 * Turns one document id into a converted outline source or a failure reason. Both read paths run
 * preflight first, which refuses from the row alone (missing, unsupported format, stored size too
 * large) without taking a gate permit. Otherwise the gate runs convert, which copies the content
 * to a temp file, re-checks the copied size, checks the uncompressed package size, hashes the
 * identity and runs the Excel or PowerPoint converter into a character-capped sink. identityOf
 * reuses the same copy and size checks without the gate or parsing. Each temp file is created and
 * deleted by the method that uses it.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.proposaloutline.exception.OutlineSourceException;
import com.calvitra.retrieval.EncryptedDocumentConversionException;
import com.calvitra.retrieval.RetrievalConversionException;
import com.calvitra.retrieval.RetrievalConverter;
import com.calvitra.retrieval.RetrievalLines;
import com.calvitra.retrieval.SourceRecord;
import com.calvitra.retrieval.SourceRecordKind;
import com.calvitra.retrieval.excel.ExcelRowConverter;
import com.calvitra.retrieval.powerpoint.SlideCardConverter;
import com.calvitra.utils.FileTypeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Turns one selected Office source document into outline records held only in memory.
 *
 * <p>
 * <b>Transaction discipline.</b> {@link #readOnRequestPath} and {@link #readOnWorkerPath} must be called with NO
 * database transaction open: the gate wait and the conversion happen here and must not hold a database connection.
 *
 * <p>
 * <b>Spilling and cleanup.</b> The content is streamed to a temp file, and identity hashing and conversion read that
 * file. The temp file is deleted on every outcome. The copy is size-checked both from the row's stored length before
 * streaming and from the copied length afterwards.
 *
 * <p>
 * <b>Failures, not exceptions, for bad supplied documents.</b> Unsupported, encrypted, oversized, contentless and
 * unreadable documents come back as {@linkplain ConvertedSourceRead#failed failed reads}. Operational failures
 * propagate.
 */
@Slf4j
@Service
public class ConvertedOutlineSourceReader {

    /** Longest section reference kept for a record. */
    static final int MAX_SECTION_REF_CHARS = 100;

    private static final String TEMP_FILE_PREFIX = "outline-source-";
    private static final String TEMP_FILE_SUFFIX = ".office";
    private static final String SEPARATOR = " · ";

    /**
     * Used for content-free row lookups, both in preflight and to re-check a row after a failed
     * copy.
     */
    private final ConvertedSourceDocumentRepository documents;
    /**
     * Source of the content bytes, which are streamed straight into a temp file.
     */
    private final NextgenDocumentRepository nextgenDocumentRepository;
    private final ConvertedSourceLimits limits;
    private final ConvertedSourceGate gate;
    private final Path tempDirectory;
    private final RetrievalConverter excelConverter;
    private final RetrievalConverter powerPointConverter;

    @Autowired
    public ConvertedOutlineSourceReader(ConvertedSourceDocumentRepository documents,
                                        NextgenDocumentRepository nextgenDocumentRepository,
                                        ConvertedSourceLimits limits,
                                        ConvertedSourceGate gate) {
        // Uses the JVM's temp directory and the default converters; the package-private
        // constructors accept a temp directory and converters instead.
        this(documents, nextgenDocumentRepository, limits, gate, Path.of(System.getProperty("java.io.tmpdir")));
    }

    ConvertedOutlineSourceReader(ConvertedSourceDocumentRepository documents,
                                 NextgenDocumentRepository nextgenDocumentRepository,
                                 ConvertedSourceLimits limits,
                                 ConvertedSourceGate gate,
                                 Path tempDirectory) {
        this(documents, nextgenDocumentRepository, limits, gate, tempDirectory,
                new ExcelRowConverter(), new SlideCardConverter());
    }

    ConvertedOutlineSourceReader(ConvertedSourceDocumentRepository documents,
                                 NextgenDocumentRepository nextgenDocumentRepository,
                                 ConvertedSourceLimits limits,
                                 ConvertedSourceGate gate,
                                 Path tempDirectory,
                                 RetrievalConverter excelConverter,
                                 RetrievalConverter powerPointConverter) {
        this.documents = documents;
        this.nextgenDocumentRepository = nextgenDocumentRepository;
        this.limits = limits;
        this.gate = gate;
        this.tempDirectory = tempDirectory;
        this.excelConverter = excelConverter;
        this.powerPointConverter = powerPointConverter;
    }

    /**
     * Reads one selected document on a request thread. Must be called with no transaction open.
     *
     * @throws com.calvitra.proposaloutline.exception.OutlineServiceBusyException
     *             if no conversion permit is free within the gate's wait window
     */
    public ConvertedSourceRead readOnRequestPath(Integer documentId) {
        Preflight preflight = preflight(documentId);
        return preflight.refused() != null
                ? preflight.refused()
                : gate.onRequestPath(() -> convert(preflight.document()));
    }

    /** Reads one selected document on a run worker; blocks for its turn in the shared gate. */
    public ConvertedSourceRead readOnWorkerPath(Integer documentId) throws InterruptedException {
        // Same preflight as the request path; only the gate wait differs, blocking until a permit
        // frees or the thread is interrupted.
        Preflight preflight = preflight(documentId);
        return preflight.refused() != null
                ? preflight.refused()
                : gate.onWorkerPath(() -> convert(preflight.document()));
    }

    /**
     * Streams the content (no gate, no parsing) and returns its {@link OutlineSourceIdentity}.
     *
     * @throws OutlineSourceException
     *             if the content is missing or too large
     */
    public String identityOf(ConvertedSourceDocument document) {
        // Refusals here throw rather than return a failed read, because this method returns the
        // identity string itself.
        Optional<SourceFailureReason> refusal = refusalBeforeStreaming(document);
        if (refusal.isPresent()) {
            throw OutlineSourceException.unreadable(
                    List.of(new FailedSource(document.id(), document.name(), refusal.get())));
        }
        // The file is created only after the stored-size refusal passes, and the finally block
        // deletes it on success, refusal and IO failure alike.
        File content = createTempFile();
        try {
            Optional<SourceFailureReason> copyRefusal = copyContent(document, content);
            if (copyRefusal.isPresent()) {
                throw OutlineSourceException.unreadable(
                        List.of(new FailedSource(document.id(), document.name(), copyRefusal.get())));
            }
            // Uses the same OutlineSourceIdentity.of call on the copied file and the name as
            // convertCopied does.
            return OutlineSourceIdentity.of(content.toPath(), document.name());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not hash the content of document " + document.id(), e);
        } finally {
            delete(content);
        }
    }

    /**
     * Exactly one component is non-null: a document to convert, or a failed read to return as is.
     */
    private record Preflight(ConvertedSourceDocument document, ConvertedSourceRead refused) {
    }

    /**
     * The format and size refusals that need no content bytes — answered from the row's stored length, so a doomed
     * document never takes a gate permit. A null or zero size is refused as missing content.
     */
    private Preflight preflight(Integer documentId) {
        // Checked before any lookup, so a caller inside a transaction fails immediately whatever
        // document it asks for.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            // The conversion must never hold a database connection.
            throw new IllegalStateException(
                    "Office outline sources must not be converted inside a database transaction");
        }
        Optional<ConvertedSourceDocument> found = documents.findDocument(documentId);
        if (found.isEmpty()) {
            // A missing row has no name to report, so the failure carries null as the name.
            return new Preflight(null, ConvertedSourceRead.failed(documentId, null,
                    SourceFailureReason.CONTENT_MISSING));
        }
        ConvertedSourceDocument document = found.get();
        // The format is decided from the row's source, file type and name, before any size check.
        if (document.format() != OutlineSourceFormat.CONVERTED) {
            return new Preflight(null, failed(document, SourceFailureReason.UNSUPPORTED_FORMAT));
        }
        // Stored-size refusals apply only to converted-format rows, and a row that passes them
        // becomes the document to convert.
        return refusalBeforeStreaming(document)
                .<Preflight>map(reason -> new Preflight(null, failed(document, reason)))
                .orElseGet(() -> new Preflight(document, null));
    }

    private Optional<SourceFailureReason> refusalBeforeStreaming(ConvertedSourceDocument document) {
        // Null and zero both mean there is nothing to convert. Example: 0 bytes gives
        // CONTENT_MISSING, and 60,000,000 bytes against the 52,428,800 default gives TOO_LARGE.
        if (document.storedBytes() == null || document.storedBytes() == 0) {
            return Optional.of(SourceFailureReason.CONTENT_MISSING);
        }
        // Only strictly greater fails, so a length equal to the cap still goes on to streaming.
        if (document.storedBytes() > limits.maxInputBytes()) {
            return Optional.of(SourceFailureReason.TOO_LARGE);
        }
        return Optional.empty();
    }

    private ConvertedSourceRead convert(ConvertedSourceDocument document) {
        // A fresh temp file per conversion, so concurrent conversions under the gate never share a
        // file; finally deletes it whatever convertCopied returns or throws.
        File content = createTempFile();
        try {
            Optional<SourceFailureReason> copyRefusal = copyContent(document, content);
            if (copyRefusal.isPresent()) {
                return failed(document, copyRefusal.get());
            }
            return convertCopied(document, content);
        } finally {
            delete(content);
        }
    }

    /**
     * The streaming copy with its size checks on the copied length, classifying content that vanished between
     * preflight and stream as a contentless failure.
     */
    private Optional<SourceFailureReason> copyContent(ConvertedSourceDocument document, File target) {
        try {
            // The content can change between preflight and this copy, which is why the size checks
            // below repeat on the copied file.
            nextgenDocumentRepository.streamDocumentContentToFile(document.id(), target);
        } catch (RuntimeException e) {
            // Only a failure whose row is now gone or empty becomes a failed read; any other copy
            // failure propagates unchanged.
            if (contentIsGone(document, e)) {
                log.info("Content of outline source documentId={} disappeared while it was copied", document.id());
                return Optional.of(SourceFailureReason.CONTENT_MISSING);
            }
            throw e;
        }
        long copiedBytes = sizeOf(document, target);
        // An empty copy counts as missing content even though preflight saw a non-zero stored
        // length.
        if (copiedBytes == 0) {
            return Optional.of(SourceFailureReason.CONTENT_MISSING);
        }
        // Repeats the cap against the bytes actually written, because the content may have grown
        // since the row was measured.
        if (copiedBytes > limits.maxInputBytes()) {
            return Optional.of(SourceFailureReason.TOO_LARGE);
        }
        return Optional.empty();
    }

    /**
     * True when the document row is gone or has no content bytes now, after the copy failed.
     */
    private boolean contentIsGone(ConvertedSourceDocument document, RuntimeException copyFailure) {
        try {
            // A row that no longer exists counts as gone, through orElse(true).
            return documents.findDocument(document.id())
                    .map(current -> current.storedBytes() == null || current.storedBytes() == 0)
                    .orElse(true);
        } catch (RuntimeException recheckFailure) {
            // A failing re-check must not replace the original cause; the copy failure stays the signal.
            copyFailure.addSuppressed(recheckFailure);
            // Returning false makes copyContent rethrow the original copy failure, which now
            // carries the re-check failure as suppressed.
            return false;
        }
    }

    private static long sizeOf(ConvertedSourceDocument document, File copied) {
        try {
            // Measured on disk rather than taken from the row, because the row's length may be
            // stale.
            return Files.size(copied.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not measure the copied content of document " + document.id(), e);
        }
    }

    private ConvertedSourceRead convertCopied(ConvertedSourceDocument document, File content) {
        try {
            // The compressed size does not bound the conversion's allocations; the uncompressed package
            // size is checked before conversion.
            Optional<SourceFailureReason> packageRefusal =
                    OfficePackageSize.refusal(content, limits.maxUncompressedBytes());
            if (packageRefusal.isPresent()) {
                return failed(document, packageRefusal.get());
            }
            // Hashing happens only after the package check passes, so oversized packages are
            // refused without being hashed.
            String identity = OutlineSourceIdentity.of(content.toPath(), document.name());
            return convertRecords(document, content, identity);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "Could not read the copied content of document " + document.id(), e);
        }
    }

    private ConvertedSourceRead convertRecords(ConvertedSourceDocument document, File content, String identity) {
        // A new sink per document, so the per-document character count always starts at zero.
        CharLimitedRecordSink sink = new CharLimitedRecordSink(limits.maxCharsPerDocument());
        try {
            converterFor(document).convertRecords(content, document.name(), sink);
        } catch (ConvertedSourceLimitExceededException e) {
            return failed(document, SourceFailureReason.TOO_LARGE);
        } catch (EncryptedDocumentConversionException e) {
            return failed(document, SourceFailureReason.ENCRYPTED);
        } catch (RetrievalConversionException e) {
            // Conversion and IO failures go to the classifier along with the copied file;
            // unrecognized ones surface as operational exceptions, with IO failures wrapped as
            // unchecked.
            return refusedOrRethrow(document, content, e, e);
        } catch (IOException e) {
            return refusedOrRethrow(document, content, e,
                    new UncheckedIOException("Could not convert the copied content of document " + document.id(), e));
        }
        // Reached only when the converter finished within the cap; the records keep the
        // converter's emission order.
        return toRead(document, identity, sink.records());
    }

    /**
     * A reason the classifier recognizes becomes a failed read; anything else is rethrown as the given operational
     * exception.
     */
    private static ConvertedSourceRead refusedOrRethrow(ConvertedSourceDocument document, File content,
                                                        Exception failure, RuntimeException operational) {
        // orElseThrow throws the given operational exception as is, so a
        // RetrievalConversionException keeps its own type.
        SourceFailureReason reason = SourceFailureClassifier.reasonFor(failure, content.toPath())
                .orElseThrow(() -> operational);
        log.warn("Could not convert outline source documentId={}: {}", document.id(), reason, failure);
        return failed(document, reason);
    }

    private RetrievalConverter converterFor(ConvertedSourceDocument document) {
        // Every doc type other than POWERPOINT goes to the Excel converter.
        return FileTypeUtils.getDocType(document.name()) == FileTypeUtils.DocType.POWERPOINT
                ? powerPointConverter
                : excelConverter;
    }

    private static ConvertedSourceRead toRead(ConvertedSourceDocument document, String identity,
                                              List<SourceRecord> records) {
        // A document is readable only if at least one record carries authored text.
        boolean readable = records.stream()
                .anyMatch(record -> record.kind() == SourceRecordKind.RECORD && record.hasAuthoredText());
        // Records of other kinds, or records without authored text, do not count; a document made
        // only of such records fails as NO_READABLE_CONTENT.
        if (!readable) {
            return failed(document, SourceFailureReason.NO_READABLE_CONTENT);
        }
        List<OutlineSourceRecord> outlineRecords = new ArrayList<>(records.size());
        for (SourceRecord record : records) {
            // The index is the list size before adding, which numbers the records 0, 1, 2 in
            // converter order.
            outlineRecords.add(new OutlineSourceRecord(outlineRecords.size(), record.kind(),
                    record.written().text(), record.slide(), sectionRefOf(record),
                    record.written().authoredSpans()));
        }
        return ConvertedSourceRead.readable(new ConvertedOutlineSource(document.id(), document.name(), identity,
                outlineRecords));
    }

    static String sectionRefOf(SourceRecord record) {
        String reference;
        // Precedence is slide, then sheet with row, then sheet with table, then sheet alone; for
        // example slide 3 gives "Slide 3", and sheet Budget with table Revenue and no row gives
        // "Budget · Revenue".
        if (record.slide() != null) {
            reference = "Slide " + record.slide();
        } else if (record.sheet() != null && record.row() != null) {
            reference = rowReference(record);
        } else if (record.sheet() != null && record.table() != null) {
            reference = record.sheet() + SEPARATOR + record.table();
        } else {
            // A record with neither a slide nor a sheet gets a null reference.
            reference = record.sheet();
        }
        // References are capped at 100 characters; null stays null.
        return reference == null ? null : RetrievalLines.truncate(reference, MAX_SECTION_REF_CHARS);
    }

    /** Part framing joins its row: "Budget · row 5 · Revenue · part 1/3". */
    private static String rowReference(SourceRecord record) {
        StringBuilder reference = new StringBuilder(record.sheet())
                .append(SEPARATOR).append("row ").append(record.row());
        // Table and part framing are each optional, so a plain row gives "Budget · row 5".
        if (record.table() != null) {
            reference.append(SEPARATOR).append(record.table());
        }
        if (record.partCount() != null) {
            reference.append(SEPARATOR).append("part ").append(record.part())
                    .append('/').append(record.partCount());
        }
        return reference.toString();
    }

    /**
     * Every failed read built here is logged at info with its reason, so refusals are visible
     * without being logged as errors.
     */
    private static ConvertedSourceRead failed(ConvertedSourceDocument document, SourceFailureReason reason) {
        log.info("Outline source documentId={} is not usable: {}", document.id(), reason);
        return ConvertedSourceRead.failed(document.id(), document.name(), reason);
    }

    private File createTempFile() {
        try {
            // Created in the configured directory with a random name between the fixed prefix and
            // suffix.
            return Files.createTempFile(tempDirectory, TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create a temporary file for an outline source", e);
        }
    }

    private static void delete(File file) {
        try {
            // deleteIfExists tolerates a file that is already gone; other IO failures are only
            // logged, so cleanup never masks the read's outcome.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            // A leaked temp file does not fail the read.
            log.warn("Could not delete outline source temporary file {}: {}", file, e.getMessage());
        }
    }
}
