/*
 * Stores the images met while a .docx is converted to editor HTML, one stored image per picture,
 * for the given document (or staged when the document does not exist yet), and gives the converter
 * the reference to put in the <img>. A picture that cannot be stored is left out of the HTML and
 * its name is remembered so the caller can warn about it.
 */
package com.calvitra.nextgen.service.documenteditor;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.model.images.AbstractWordXmlPicture;
import org.docx4j.model.images.ConversionImageHandler;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.relationships.Relationship;

@Slf4j
public class DocxImageImportHandler implements ConversionImageHandler {

    private final DocumentEditorImageService documentEditorImageService;
    private final Integer documentId;
    private final int workspaceId;
    private final String username;

    @Getter
    private final List<String> skippedImageNames = new ArrayList<>();

    public DocxImageImportHandler(DocumentEditorImageService documentEditorImageService, Integer documentId,
                                  int workspaceId, String username) {
        this.documentEditorImageService = documentEditorImageService;
        this.documentId = documentId;
        this.workspaceId = workspaceId;
        this.username = username;
    }

    @Override
    public String handleImage(AbstractWordXmlPicture picture, Relationship relationship, BinaryPart binaryPart) {
        String name = binaryPart == null || binaryPart.getPartName() == null ? "image"
                : binaryPart.getPartName().getName();
        try {
            byte[] bytes = binaryPart == null ? null : binaryPart.getBytes();
            if (bytes == null || bytes.length == 0) {
                skippedImageNames.add(name);
                return null;
            }
            int id = documentEditorImageService.storeImage(documentId, workspaceId, fileName(name),
                    binaryPart.getContentType(), bytes, username);
            return DocumentEditorImageService.imageReference(id);
        } catch (RuntimeException e) {
            log.warn("Could not store image {} of an imported document: {}", name, e.getMessage());
            skippedImageNames.add(name);
            return null;
        }
    }

    private static String fileName(String partName) {
        int slash = partName.lastIndexOf('/');
        return slash >= 0 ? partName.substring(slash + 1) : partName;
    }
}
