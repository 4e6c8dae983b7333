/*
 * Carries a document row's name, type fields and stored byte count, deriving its outline format
 * from source, file type and name.
 */
package com.calvitra.proposaloutline.source;

/** What a selected document row can answer without its content: name, declared format, and size. */
public record ConvertedSourceDocument(
        Integer id,
        String name,
        String fileType,
        String source,
        Long storedBytes) {

    public OutlineSourceFormat format() {
        return OutlineSourceFormat.of(source, fileType, name);
    }
}
