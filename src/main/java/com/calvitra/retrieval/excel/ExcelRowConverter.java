/*
 * Chooses a workbook reader by file extension and has it feed rows to an ExcelRecordEmitter
 * writing to the given sink. Encrypted OOXML files are rejected first, and every failure is turned
 * into a conversion exception that names the file.
 */
package com.calvitra.retrieval.excel;

import com.calvitra.retrieval.EncryptedDocuments;
import com.calvitra.retrieval.MalformedDocumentConversionException;
import com.calvitra.retrieval.RecordSink;
import com.calvitra.retrieval.RetrievalConversionException;
import com.calvitra.retrieval.RetrievalConverter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.EncryptedDocumentException;

public final class ExcelRowConverter implements RetrievalConverter {
    private static final String NOT_READABLE = "Not a readable Excel workbook: ";

    @Override
    public void convertRecords(
            final File source, final String fileName, final RecordSink sink) throws IOException {
        // Lower-casing with Locale.ROOT lets ".XLSX" match the same case under any default locale.
        final String extension = FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT);
        final ExcelRecordEmitter emitter = ExcelRecordEmitter.forRecords(sink);
        try {
            switch (extension) {
                case "xlsx", "xlsm" -> {
                    // The encryption check runs before the streaming reader opens the file.
                    EncryptedDocuments.rejectEncryptedOoxml(source, fileName);
                    new XlsxStreamingReader().read(source, emitter);
                }
                case "xls" -> new XlsWorkbookReader().read(source, emitter);
                // Any other extension, an empty one included, is refused.
                default -> throw new MalformedDocumentConversionException(
                        "Excel ." + extension + " workbooks cannot be made searchable: " + fileName);
            }
        } catch (final RetrievalConversionException | UncheckedIOException exception) {
            // Exceptions already in conversion form are rethrown unchanged, so the broad last
            // clause does not wrap them again.
            throw exception;
        } catch (final ExcelEmissionFailure exception) {
            // The failure that the emission failure carries becomes the cause.
            throw new RetrievalConversionException(NOT_READABLE + fileName, exception.failure());
        } catch (final EncryptedDocumentException exception) {
            throw EncryptedDocuments.encrypted(fileName, exception);
        } catch (final RuntimeException exception) {
            // Any other runtime failure means the workbook could not be read.
            throw new MalformedDocumentConversionException(
                    NOT_READABLE + fileName, exception);
        }
    }
}
