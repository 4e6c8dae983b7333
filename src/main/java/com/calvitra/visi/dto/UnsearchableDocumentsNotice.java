/*
 * A versioned notice listing documents that could not be searched; of() fixes the type and version
 * and takes an unmodifiable copy of the names.
 */
package com.calvitra.visi.dto;

import java.util.List;

public record UnsearchableDocumentsNotice(String type, int version, List<String> documentNames) {

  public static final String TYPE_UNSEARCHABLE_DOCUMENTS = "UNSEARCHABLE_DOCUMENTS";

  public static final int NOTICE_VERSION = 1;

  /**
   * List.copyOf throws NullPointerException for a null list or a null name.
   */
  public static UnsearchableDocumentsNotice of(List<String> documentNames) {
    return new UnsearchableDocumentsNotice(
        TYPE_UNSEARCHABLE_DOCUMENTS, NOTICE_VERSION, List.copyOf(documentNames));
  }
}
