/*
 * Options of an annotated-document export: which criticality marks to include (all when empty)
 * and whether each comment is authored by its term's category.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

public record AnnotatedDocumentExportRequest(List<String> criticalityFilters, boolean categoryAsCommentAuthor) {
}
