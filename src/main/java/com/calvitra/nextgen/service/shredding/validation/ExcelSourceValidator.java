/*
 * Decides whether a stored spreadsheet document is refused before shredding, returning empty when
 * it may proceed. Extension checks run first, then the stored cells are checked. Only when no
 * content cell exists is the workbook itself read, to tell an unreadable file from an empty one.
 */
package com.calvitra.nextgen.service.shredding.validation;

import com.calvitra.nextgen.repository.NextgenDocumentCellRepository;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ExcelSourceValidator {

  private static final Set<String> ACCEPTED_WORKBOOK_EXTENSIONS = Set.of("xls", "xlsx", "xlsm");

  private static final Set<String> REFUSED_SPREADSHEET_EXTENSIONS =
      Set.of("xlsb", "xlt", "xltx", "xltm", "xla", "xlam", "csv", "ods");

  private final ExcelWorkbookReadability readability;
  private final NextgenDocumentCellRepository cellRepository;

  public Optional<ExcelSourceRejection> check(int nextgenDocumentId, String documentName) {
    String extension = extensionOf(documentName);
    if (REFUSED_SPREADSHEET_EXTENSIONS.contains(extension)) {
      return Optional.of(ExcelSourceRejection.FILE_TYPE_NOT_SUPPORTED);
    }
    // Names with any other extension, or none, are not judged here and pass.
    if (!ACCEPTED_WORKBOOK_EXTENSIONS.contains(extension)) {
      return Optional.empty();
    }
    // Cells already stored prove there is content, which skips the costlier read of the file.
    if (cellRepository.hasContentCell(nextgenDocumentId)) {
      return Optional.empty();
    }
    if (!readability.isReadable(nextgenDocumentId, documentName)) {
      return Optional.of(ExcelSourceRejection.FILE_UNREADABLE);
    }
    return Optional.of(ExcelSourceRejection.NO_CONTENT_FOUND);
  }

  private static String extensionOf(String documentName) {
    // A null name gives an empty extension, which neither set holds, so check lets it pass.
    if (documentName == null) {
      return "";
    }
    return FilenameUtils.getExtension(documentName).toLowerCase(Locale.ROOT);
  }
}
