/*
 * Chooses a converter by file type (Excel or PowerPoint) and writes the converted lines into a
 * temporary .docx file. It returns a `PreparedDocument` that points at that file and is flagged as
 * converted. Files of any other type are returned unchanged and flagged false. The temporary file
 * is deleted unless conversion finishes with at least one line. An I/O failure from the writer
 * takes precedence over whatever exception the converter raises.
 */
package com.calvitra.retrieval;

import com.calvitra.retrieval.excel.ExcelRowConverter;
import com.calvitra.retrieval.powerpoint.SlideCardConverter;
import com.calvitra.utils.FileTypeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RetrievalDocumentPreparer {

  private static final String TEMP_FILE_PREFIX = "retrieval-";
  private static final String CONVERTED_SUFFIX = ".docx";

  /**
   * A lookup for any other type returns null, and `prepare` treats that as "no conversion".
   */
  private final Map<FileTypeUtils.DocType, RetrievalConverter> converters =
      Map.of(
          FileTypeUtils.DocType.Excel, new ExcelRowConverter(),
          FileTypeUtils.DocType.POWERPOINT, new SlideCardConverter());

  private final Path tempDirectory;

  public RetrievalDocumentPreparer() {
    // Uses the JVM temporary directory. The package-level constructor lets the caller choose
    // another directory.
    this(Path.of(System.getProperty("java.io.tmpdir")));
  }

  RetrievalDocumentPreparer(Path tempDirectory) {
    this.tempDirectory = tempDirectory;
  }

  public PreparedDocument prepare(String fileName, File original) {
    RetrievalConverter converter = converters.get(FileTypeUtils.getDocType(fileName));
    if (converter == null) {
      return new PreparedDocument(fileName, original, false);
    }

    File target = createTempFile(fileName);
    // `keep` runs only after a successful, non-empty conversion. On any exception or a zero-line
    // result, `close` deletes the target.
    try (DiscardUnlessKept pending = new DiscardUnlessKept(target)) {
      int lines = convert(converter, original, fileName, target);
      if (lines == 0) {
        throw new RetrievalConversionException(fileName + " has no text to index");
      }
      log.info("Converted {} into {} lines for search", fileName, lines);
      pending.keep();
      // The name gains the suffix, so "budget.xlsx" becomes "budget.xlsx.docx".
      return new PreparedDocument(fileName + CONVERTED_SUFFIX, target, true);
    }
  }

  private static int convert(
      RetrievalConverter converter, File original, String fileName, File target) {
    try (DocxLineWriter writer = new DocxLineWriter(target)) {
      convertInto(converter, original, fileName, new FailureRecordingSink(writer));
      // The line count is read before try-with-resources closes the writer.
      return writer.lineCount();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not write the searchable copy of " + fileName, e);
    }
  }

  private static void convertInto(
      RetrievalConverter converter, File original, String fileName, FailureRecordingSink sink)
      throws IOException {
    try {
      converter.convert(original, fileName, sink);
    } catch (IOException | RuntimeException e) {
      // If the writer failed, that `IOException` is rethrown here and wrapped as
      // `UncheckedIOException` by `convert`. This holds even when the converter swallowed or
      // wrapped it.
      sink.rethrowFailure();
      if (e instanceof RetrievalConversionException conversionFailure) {
        throw conversionFailure;
      }
      throw new RetrievalConversionException("Could not convert " + fileName + " for search", e);
    }
  }

  private File createTempFile(String fileName) {
    try {
      return Files.createTempFile(tempDirectory, TEMP_FILE_PREFIX, CONVERTED_SUFFIX).toFile();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not create a temporary file to convert " + fileName, e);
    }
  }

  private static final class FailureRecordingSink implements LineSink {

    private final LineSink target;
    /**
     * Holds the most recent write failure so `convertInto` can tell sink errors from converter
     * errors.
     */
    private IOException failure;

    private FailureRecordingSink(LineSink target) {
      this.target = target;
    }

    @Override
    public void accept(String line) throws IOException {
      try {
        target.accept(line);
      } catch (IOException e) {
        failure = e;
        throw e;
      }
    }

    private void rethrowFailure() throws IOException {
      if (failure != null) {
        throw failure;
      }
    }
  }

  private static final class DiscardUnlessKept implements AutoCloseable {

    private final File file;
    private boolean kept;

    private DiscardUnlessKept(File file) {
      this.file = file;
    }

    private void keep() {
      kept = true;
    }

    @Override
    public void close() {
      if (!kept) {
        PreparedDocument.deleteConvertedFile(file);
      }
    }
  }
}
