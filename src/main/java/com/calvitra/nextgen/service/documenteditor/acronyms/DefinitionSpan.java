package com.calvitra.nextgen.service.documenteditor.acronyms;

/**
 * Where a definition sits in its occurrence's paragraph.
 *
 * <p>{@code text} is the paragraph text at those offsets and {@code expansion} the definition's
 * content.
 */
public record DefinitionSpan(int start, int end, String text, String expansion) {
}
