/*
 * Picks the DocumentParser for an upload by its lowercased file extension, keeping one shared
 * instance of each parser for the life of the factory. Every constructor funnels into the private
 * one, which fixes the registration order. getParser then either returns the Word 2007 parser
 * directly or scans that list and returns the first parser whose supports accepts the extension.
 */
package com.calvitra.analysis.parser;

import com.calvitra.featureflag.FeatureFlag;
import com.calvitra.featureflag.FeatureFlagService;

import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Resolves the correct DocumentParser for a given filename/extension.
 * Adding a new format only requires registering a new parser in the list below.
 */
@Component
public class DocumentParserFactory {

    private final Word2007DocumentParser defaultParser = new Word2007DocumentParser();
    private final List<DocumentParser> parsers;

    /**
     * Spring-instantiated constructor. The {@code PdfDocumentParser} is constructed
     * by hand here (one instance shared across the factory) and closes over the feature-flag
     * service so the legacy toggle is re-read on every {@link PdfDocumentParser#parse} call
     * without the parser taking a Spring dependency itself. Headers/footers default to on
     * and can be disabled via the {@code vt.pdf.include-headers-footers} property.
     */
    @Autowired
    public DocumentParserFactory(
            FeatureFlagService featureFlags,
            @Value("${vt.pdf.include-headers-footers:true}") boolean includeHeadersFooters) {
        this(new PdfDocumentParser(
                () -> featureFlags.isEnabled(FeatureFlag.PDF_LEGACY_PARSER),
                includeHeadersFooters));
    }

    /**
     * Without Spring there is no flag service, so the PDF parser gets its own defaults: legacy
     * off, headers and footers on.
     */
    public DocumentParserFactory() {
        this(new PdfDocumentParser());
    }

    private DocumentParserFactory(PdfDocumentParser pdfParser) {
        // List order is the lookup order, so if two parsers accepted one extension, the earlier
        // one would win. defaultParser is the same object that getParser returns on its shortcut
        // path.
        this.parsers = List.of(
                defaultParser,
                new WordDocumentParser(),
                pdfParser,
                new RtfDocumentParser(),
                new Excel03DocumentParser(),
                new Excel07DocumentParser(),
                new PowerPointDocumentParser()
        );
    }

    public DocumentParser getParser(String filename, boolean isVtEditor) {
        // For example "Report.PDF" gives "pdf", and a name with no dot gives an empty string,
        // which the next check routes to defaultParser.
        String extension = FilenameUtils.getExtension(filename).toLowerCase();

        if (isVtEditor || extension.isEmpty()) {
            // VT editor content and extensionless files always use the modern parser
            return defaultParser;
        }

        // An extension that no parser supports fails with IllegalArgumentException carrying the
        // full filename, rather than returning null.
        return parsers.stream()
                .filter(p -> p.supports(extension))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No parser found for file: " + filename));
    }
}
