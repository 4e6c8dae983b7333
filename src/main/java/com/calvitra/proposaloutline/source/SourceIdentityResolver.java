/*
 * Returns the identity string for a selected document, looking the document up once and choosing
 * the lookup by its format.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.nextgen.repository.NextgenDocumentParagraphRepository;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves the identity under which a source is addressed: a converted document through the converted source reader,
 * any other document through its paragraph identity.
 */
@Component
@AllArgsConstructor
public class SourceIdentityResolver {

    private final ConvertedSourceDocumentRepository documents;
    private final NextgenDocumentParagraphRepository paragraphRepository;
    private final ConvertedOutlineSourceReader convertedSourceReader;

    /**
     * The identity of a source.
     *
     * @param documentId the selected nextgen document
     * @return the converted source's identity, or the paragraph identity for any other document
     */
    public String identityOf(final Integer documentId) {

        var source = documents.findDocument(documentId);
        // Only CONVERTED documents go to the reader; PARAGRAPHS, UNSUPPORTED and unknown ids all
        // fall back to the paragraph repository.
        if (source.isPresent() && source.get().format() == OutlineSourceFormat.CONVERTED) {
            return convertedSourceReader.identityOf(source.get());
        }
        // An id with no document record is still passed to the paragraph lookup, and the
        // repository decides what it returns.
        return paragraphRepository.findParagraphIdentity(documentId);
    }

}
