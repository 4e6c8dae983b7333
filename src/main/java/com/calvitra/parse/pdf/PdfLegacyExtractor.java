/*
 * The original PDF extraction, kept behind the pdf-legacy-parser feature flag: plain text page by
 * page with PDFBox's text stripper, one paragraph per block of lines, no table detection. Without
 * headers and footers, the first and last line of each page are left out when the page has more
 * than two lines.
 */
package com.calvitra.parse.pdf;

import com.calvitra.analysis.parser.model.ParsedParagraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfLegacyExtractor implements PdfExtractor {

    private static final String PARAGRAPH_END = "\u2029";

    private boolean includeHeadersFooters = true;

    @Override
    public void setIncludeHeadersFooters(boolean include) {
        this.includeHeadersFooters = include;
    }

    @Override
    public List<ParsedParagraph> extract(PDDocument doc) throws IOException {
        List<ParsedParagraph> paragraphs = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setSortByPosition(true);
        stripper.setParagraphEnd(PARAGRAPH_END);
        for (int page = 1; page <= doc.getNumberOfPages(); page++) {
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            String text = stripper.getText(doc);
            if (!includeHeadersFooters) {
                List<String> lines = new ArrayList<>(Arrays.asList(text.split("\\r?\\n")));
                if (lines.size() > 2) {
                    lines.remove(lines.size() - 1);
                    lines.remove(0);
                }
                text = String.join("\n", lines);
            }
            for (String block : text.split(PARAGRAPH_END + "|\\r?\\n\\s*\\r?\\n")) {
                String paragraph = PdfUtils.clean(block.replaceAll("\\s*\\r?\\n\\s*", " "));
                if (paragraph == null || paragraph.isBlank()) {
                    continue;
                }
                ParsedParagraph parsed = ParsedParagraph.builder().text(paragraph.trim()).pageNo(page).build();
                parsed.setIndex(paragraphs.size());
                paragraphs.add(parsed);
            }
        }
        return paragraphs;
    }
}
