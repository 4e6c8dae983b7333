/*
 * Accepts .pptx and .pptm regardless of case. parse only confirms that the file opens as a
 * presentation package, then returns an empty result with a paragraph count of 0.
 */
package com.calvitra.analysis.parser;

import com.calvitra.analysis.parser.model.ParsedDocument;
import com.calvitra.utils.OoxmlPackageTypes;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;

/**
 * Parser for PowerPoint 2007+ decks (.pptx, .pptm).
 *
 * The deck must open as a valid OOXML package whose main part is a presentation;
 * the returned {@link ParsedDocument} carries no paragraphs.
 *
 * {@link OPCPackage} is opened with PackageAccess.READ inside a
 * try-with-resources and closed before {@link #parse} returns.
 */
public class PowerPointDocumentParser implements DocumentParser {

    private static final Set<String> EXTENSIONS = Set.of("pptx", "pptm");

    @Override
    public ParsedDocument parse(File file, String filename) {
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            requirePresentation(pkg);
        } catch (IOException | InvalidFormatException | RuntimeException e) {
            throw new IllegalStateException("Not a readable PowerPoint deck: " + filename, e);
        }
        return ParsedDocument.builder()
                .paragraphs(List.of())
                .paragraphCount(0)
                .build();
    }

    @Override
    public boolean supports(String extension) {
        // Lowercasing makes the check case-insensitive, so "PPTM" matches as well as "pptm".
        return EXTENSIONS.contains(extension.toLowerCase());
    }

    private void requirePresentation(OPCPackage pkg) throws InvalidFormatException {
        // A package with no main part yields "none", which is what the check and the error message
        // then see.
        String contentType = OoxmlPackageTypes.mainPartContentType(pkg).orElse("none");
        if (!OoxmlPackageTypes.isPresentation(contentType)) {
            throw new InvalidFormatException("Main part is " + contentType + ", not a presentation");
        }
    }
}
