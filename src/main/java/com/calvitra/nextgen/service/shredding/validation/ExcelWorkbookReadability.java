/*
 * Tests whether a stored workbook can be parsed. Its content is copied from the repository to a
 * temporary file, and the Excel row converter runs over that file while every record is discarded.
 * Any IO or runtime failure from the converter counts as unreadable, while a failure to make the
 * copy is rethrown unchecked.
 */
package com.calvitra.nextgen.service.shredding.validation;

import com.calvitra.nextgen.repository.NextgenDocumentRepository;
import com.calvitra.retrieval.RetrievalConverter;
import com.calvitra.retrieval.excel.ExcelRowConverter;
import com.calvitra.utils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class ExcelWorkbookReadability {

  private static final RetrievalConverter EXCEL_CONVERTER = new ExcelRowConverter();

  private final NextgenDocumentRepository nextgenDocumentRepository;

  public boolean isReadable(int nextgenDocumentId, String fileName) {
    // A document with no stored content counts as unreadable without any temporary file being
    // created.
    if (!nextgenDocumentRepository.hasContent(nextgenDocumentId)) {
      log.info("Workbook {} has no stored content to read", fileName);
      return false;
    }
    File copy = null;
    try {
      copy = FileSystemUtils.createTempFile(nextgenDocumentId);
      nextgenDocumentRepository.streamDocumentContentToFile(nextgenDocumentId, copy);
      return isReadable(copy, fileName);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not copy document " + nextgenDocumentId + " to check that it can be read", e);
    } finally {
      // Runs on every path, including a failed copy; copy is still null if createTempFile threw,
      // which deleteQuietly accepts.
      FileUtils.deleteQuietly(copy);
    }
  }

  boolean isReadable(File workbook, String fileName) {
    try {
      // The empty consumer drops each record; only whether conversion completes without throwing
      // matters.
      EXCEL_CONVERTER.convertRecords(workbook, fileName, sourceRecord -> {
      });
      return true;
    } catch (IOException | RuntimeException e) {
      log.info("Workbook {} can't be read: {}", fileName, e.getMessage());
      return false;
    }
  }
}
