/*
 * Maps an exception thrown while opening a source to a failure reason, or to empty when the caller
 * should rethrow it. The cause chain is flattened once. Checks then run in a fixed priority: a
 * size refusal anywhere, then a file-access failure anywhere, then tests on the root cause alone,
 * then malformed content anywhere. Reordering them changes results; for example, a chain holding
 * both a zip-bomb IOException and a ZipException yields TOO_LARGE, not CORRUPT. The only side
 * effect is the re-read for untyped I/O.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.retrieval.MalformedDocumentConversionException;
import com.calvitra.retrieval.OversizedDocumentConversionException;

import java.io.CharConversionException;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipException;

import org.apache.poi.EmptyFileException;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JRuntimeException;
import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.util.RecordFormatException;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.xml.sax.SAXException;

/**
 * Classifies a source opening failure through its complete causal chain, whatever wrapper is on top. Size refusals
 * (including POI's zip-bomb refusal) are too large; POI's OLE2 block-size refusal and malformed content are corrupt.
 * File-access failures and untyped I/O at the root are not classified; for untyped I/O the source is re-read once and
 * any failure of that read is recorded as suppressed.
 */
final class SourceFailureClassifier {

    private SourceFailureClassifier() {}

    /**
     * Matched by prefix on any IOException in the chain, including subclasses.
     */
    private static final String POI_ZIP_BOMB_REFUSAL = "Zip bomb detected!";

    // Message prefix of POI's OLE2 block-size refusal, matched only on a plain IOException root cause.
    private static final String POI_OLE2_BLOCK_SIZE_REFUSAL = "Unsupported blocksize";

    /**
     * Matched with isInstance, so subclasses count too. EOFException and CharConversionException
     * are IOException subclasses, and listing them keeps isUntypedIo from treating them as storage
     * failures.
     */
    private static final List<Class<? extends Throwable>> MALFORMED_CONTENT = List.of(
        UnsupportedFileFormatException.class,
        EmptyFileException.class,
        NotOLE2FileException.class,
        RecordFormatException.class,
        RecordInputStream.LeftoverDataException.class,
        XmlException.class,
        XmlValueOutOfRangeException.class,
        SAXException.class,
        ZipException.class,
        EOFException.class,
        CharConversionException.class);

    // POI wrappers count as malformed content only when they carry no cause.
    private static final List<Class<? extends Throwable>> POI_WRAPPERS = List.of(
        OpenXML4JException.class,
        OpenXML4JRuntimeException.class,
        POIXMLException.class);

    // File-access failures anywhere in the chain are never classified.
    private static final List<Class<? extends Throwable>> FILE_ACCESS = List.of(
        FileNotFoundException.class,
        FileSystemException.class);

    /** Empty means the failure is not classified and the original exception should propagate. */
    static Optional<SourceFailureReason> reasonFor(final Throwable failure, final Path source) {

        var chain = causeChain(failure);
        // Walk the whole chain: a size refusal may be wrapped.
        if (chain.stream().anyMatch(SourceFailureClassifier::isSizeRefusal)) {
            return Optional.of(SourceFailureReason.TOO_LARGE);
        }

        // Checked before the root-cause tests, so a file-access failure wrapped around a
        // malformed-content cause still propagates instead of becoming CORRUPT.
        if (chain.stream().anyMatch(cause -> isAny(cause, FILE_ACCESS))) {
            return Optional.empty();
        }

        // For a non-null failure the chain holds at least that failure, so the last element always
        // exists.
        var rootCause = chain.get(chain.size() - 1);
        // Only the exact IOException class counts here, so a subclass with the same message prefix
        // is not made CORRUPT by this test.
        if (isPoiOle2BlockSizeRefusal(rootCause)) {
            return Optional.of(SourceFailureReason.CORRUPT);
        }
        // An untyped IOException at the root is treated as storage I/O rather than a fault of the file.
        if (isUntypedIo(rootCause)) {
            // The re-read only attaches evidence; its outcome never changes the empty result.
            recordRereadFailure(source, failure);
            return Optional.empty();
        }
        // Example: a POIXMLException wrapping an XmlException is CORRUPT through the XmlException,
        // and a bare POIXMLException with no cause is CORRUPT on its own.
        if (chain.stream().anyMatch(SourceFailureClassifier::isMalformedContent)) {
            return Optional.of(SourceFailureReason.CORRUPT);
        }
        return Optional.empty();
    }

    private static void recordRereadFailure(final Path source, final Throwable failure) {

        // Reads the whole file, so a large source costs one full pass over its bytes.
        try (var content = Files.newInputStream(source)) {
            // The bytes are discarded; only whether the read fails matters.
            content.transferTo(OutputStream.nullOutputStream());
        } catch (IOException | RuntimeException rereadFailure) {
            // Kept as suppressed so the original failure is not replaced.
            failure.addSuppressed(rereadFailure);
        }
    }

    private static boolean isSizeRefusal(final Throwable cause) {

        return cause instanceof OversizedDocumentConversionException || isPoiZipBombRefusal(cause);
    }

    private static boolean isPoiZipBombRefusal(final Throwable cause) {

        return cause instanceof IOException
                && cause.getMessage() != null
                && cause.getMessage().startsWith(POI_ZIP_BOMB_REFUSAL);
    }

    private static boolean isPoiOle2BlockSizeRefusal(final Throwable rootCause) {

        return rootCause.getClass() == IOException.class
                && rootCause.getMessage() != null
                && rootCause.getMessage().startsWith(POI_OLE2_BLOCK_SIZE_REFUSAL);
    }

    private static boolean isMalformedContent(final Throwable cause) {

        if (cause instanceof MalformedDocumentConversionException) {
            return true;
        }
        // A POI wrapper counts only when it has no underlying cause.
        if (isAny(cause, POI_WRAPPERS)) {
            // A wrapper that has a cause defers to that cause, which the chain walk tests
            // separately.
            return cause.getCause() == null;
        }
        return isAny(cause, MALFORMED_CONTENT);
    }

    private static boolean isUntypedIo(final Throwable rootCause) {

        // Example: a root ZipException is not untyped, because it is in MALFORMED_CONTENT, and it
        // falls through to CORRUPT; a plain IOException root with any message other than the
        // block-size prefix is untyped.
        return rootCause instanceof IOException && !isAny(rootCause, MALFORMED_CONTENT);
    }

    private static List<Throwable> causeChain(final Throwable failure) {

        var chain = new ArrayList<Throwable>();
        // Tracking by identity stops the walk on a cyclic cause chain, so each exception appears
        // once and the loop always ends; the chain runs from the outermost wrapper to the root.
        var seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable cause = failure;
        while (cause != null && seen.add(cause)) {
            chain.add(cause);
            cause = cause.getCause();
        }
        return chain;
    }

    private static boolean isAny(final Throwable cause, final List<Class<? extends Throwable>> types) {

        return types.stream().anyMatch(type -> type.isInstance(cause));
    }

}
