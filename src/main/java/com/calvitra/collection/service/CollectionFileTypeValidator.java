/*
 * Checks a batch of uploads by file-name extension, compared case-insensitively against a fixed
 * list, and rejects the whole batch if any name fails.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.exception.UnsupportedCollectionFileTypeException;
import com.calvitra.queue.domain.FileUploadDTO;

import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Component;

/**
 * Rejects uploads of file types that collections do not support.
 */
@Component
public class CollectionFileTypeValidator {

  public static final List<String> SUPPORTED_EXTENSIONS = List.of(
          "doc", "docx", "docm",
          "pdf",
          "xls", "xlsx", "xlsm",
          "pptx", "pptm");

  /**
   * Rejects the batch as a whole when any file is of an unsupported type, naming every offender so the
   * user can fix the upload in one go instead of file by file.
   */
  public void requireSupported(final List<FileUploadDTO> files) {
    // A null file name is unsupported and reported as an empty string; an empty batch passes.
    final var rejected = files.stream()
            .map(FileUploadDTO::getFileName)
            .filter(name -> !isSupported(name))
            .map(name -> name == null ? "" : name)
            .toList();

    if (!rejected.isEmpty()) {
      throw new UnsupportedCollectionFileTypeException(rejected);
    }
  }

  private boolean isSupported(final String fileName) {
    // Locale.ROOT keeps the lowercasing locale-independent, so "Report.PDF" passes, while a name
    // with no extension gives an empty extension and fails.
    return fileName != null
            && SUPPORTED_EXTENSIONS.contains(FilenameUtils.getExtension(fileName).toLowerCase(Locale.ROOT));
  }
}
