/*
 * Uploads documents to a library folder through the shared LibraryTest helpers and checks what the
 * analysis reports. It covers which files in a bulk upload are accepted, a workbook, and a PDF
 * whose table row runs over a page break. It also checks paragraph counts, readability issues and
 * the folder and document activity feeds in JSON and CSV. Each test makes its own workspace and
 * folder. The split-table PDF is drawn with PDFBox helpers that measure positions from the top of
 * the page.
 */
package com.calvitra.document;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/** Bulk upload, readability review and document activity. */
class LibraryDocumentsTest extends LibraryTest {

    /**
     * One long sentence in the passive voice, used as the second paragraph so that readability has
     * exactly one paragraph to flag.
     */
    private static final String PASSIVE_LONG = "The proposal was reviewed by the committee and the final decision "
            + "regarding the allocation of the remaining funds was postponed by the board until the auditors had "
            + "completed their examination of every account that had been opened during the previous financial year.";

    @Test
    void bulkUploadAnalysesTheSupportedFilesOfTheZip() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Bids", null);
        // The .exe file is not accepted as a document, so only the docx yields an id. Its path
        // "a/plan.docx" is stored under the bare name "plan.docx".
        List<Integer> ids = upload(session, folderId,
                "a/plan.docx", docx("Our plan is simple.", "We deliver on time."),
                "notes.exe", "not a document".getBytes(StandardCharsets.UTF_8));

        assertThat(ids).hasSize(1);
        mockMvc.perform(get("/folders/" + folderId + "/" + ids.get(0)).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.docName").value("plan.docx"))
                .andExpect(jsonPath("$.wordCount").value(greaterThan(5)))
                .andExpect(jsonPath("$.paragraphCount").value(2));
    }

    @Test
    void bulkUploadAnalysesAWorkbook() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Prices", null);
        // A workbook of one sheet with a single text cell, written to memory. One id back shows
        // the upload accepted it.
        ByteArrayOutputStream workbook = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet("Prices").createRow(0).createCell(0).setCellValue("Dredging");
            book.write(workbook);
        }
        assertThat(upload(session, folderId, "prices.xlsx", workbook.toByteArray())).hasSize(1);
    }

    @Test
    void aTableRowSplitOverAPageBreakIsReadOnce() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Tables", null);
        // Each number in splitTablePdf is a position in points measured from the top of the page,
        // whose height is 792.
        int documentId = upload(session, folderId, "prices.pdf", splitTablePdf()).get(0);

        // a paragraph, the table's three rows of two cells with the split row joined, and a paragraph
        mockMvc.perform(get("/folders/" + folderId + "/" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.paragraphCount").value(8));
    }

    @Test
    void readabilityReviewFindsTheLongPassiveSentence() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Review", null);
        // The short paragraph comes first and the long passive one second.
        int documentId = upload(session, folderId, "r.docx", docx("Short and clear.", PASSIVE_LONG)).get(0);

        mockMvc.perform(get("/document/readability/summary/" + folderId).session(session))
                .andExpect(jsonPath("$.thresholdSettings").isNotEmpty());
        // Only PASSIVE_LONG has an issue by default, so the count is 1 and the one paragraph
        // returned is the second, reported with index 2.
        mockMvc.perform(get("/document/readability/summary/" + folderId + "/" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.issuesCount").value(1));
        mockMvc.perform(get("/document/readability/paragraphs/" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].index").value(2))
                .andExpect(jsonPath("$[0].issues").isNotEmpty());
        // With allIssues=true both paragraphs come back, the short one included.
        mockMvc.perform(get("/document/readability/paragraphs/" + documentId).param("allIssues", "true").session(session))
                .andExpect(jsonPath("$.length()").value(2));
    }

    @Test
    void readabilityMarksEachLongWordOnce() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "Words", null);
        int documentId = upload(session, folderId, "w.docx",
                docx("The implementation team reviews the implementation of the plan every week.")).get(0);

        // The one paragraph must have exactly two longWords hits; the sentence contains the word
        // implementation twice.
        mockMvc.perform(get("/document/readability/paragraphs/" + documentId).param("allIssues", "true").session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].issues[?(@.issueType == 'longWords')].hits.length()").value(2));
    }

    @Test
    void documentActivityListsTheUploadAsJsonAndCsv() throws Exception {
        MockHttpSession session = session(createWorkspace());
        int folderId = createFolder(session, "History", null);
        int documentId = upload(session, folderId, "h.docx", docx("Some text here.")).get(0);

        // The upload event names the file, so the document's activity, its CSV export and the
        // folder's activity all contain h.docx.
        mockMvc.perform(get("/document/documentActivity").param("folderId", "" + folderId)
                        .param("documentId", "" + documentId).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].event", hasItem(org.hamcrest.Matchers.containsString("h.docx"))));
        // The CSV export also needs a filter, a sort column, a sort order and a timezone.
        String csv = mockMvc.perform(get("/document/documentActivity/csv").param("folderId", "" + folderId)
                        .param("documentId", "" + documentId).param("filter", "").param("column", "EVENT_TIMESTAMP")
                        .param("order", "DESC").param("timezone", "Europe/Dublin").session(session))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(csv).contains("h.docx");
        mockMvc.perform(get("/folders/folderActivity").param("folderId", "" + folderId).session(session))
                .andExpect(jsonPath("$[*].event", hasItem(org.hamcrest.Matchers.containsString("h.docx"))));
    }

    /**
     * Two pages: a ruled two-column table at the foot of the first whose last row runs on, open
     * at the bottom, and on the second only the rest of that row, open at the top.
     */
    private static byte[] splitTablePdf() throws IOException {
        // The page streams must be closed before save, which the inner try blocks ensure. The
        // saved bytes are taken from the stream before it closes.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            try (PDPageContentStream page = newPage(document)) {
                text(page, font, 72, 100, "The prices are listed below.");
                // Horizontal rules at 600, 640 and 680 with no rule at 740, so the last row, from
                // 680 to 740, is left open at the foot of the page.
                for (float y : new float[] {600, 640, 680}) {
                    line(page, 72, y, 540, y);
                }
                for (float x : new float[] {72, 306, 540}) {
                    line(page, x, 600, x, 740);
                }
                text(page, font, 80, 625, "Item");
                text(page, font, 314, 625, "Cost");
                text(page, font, 80, 665, "Alpha");
                text(page, font, 314, 665, "ten");
                text(page, font, 80, 705, "Beta part one");
                text(page, font, 314, 705, "twenty");
            }
            // On the second page the vertical rules run from 50 to a closing rule at 90, with no
            // rule at the top, so "Beta part two" and "dollars" continue the open row.
            try (PDPageContentStream page = newPage(document)) {
                line(page, 72, 90, 540, 90);
                for (float x : new float[] {72, 306, 540}) {
                    line(page, x, 50, x, 90);
                }
                text(page, font, 80, 75, "Beta part two");
                text(page, font, 314, 75, "dollars");
                text(page, font, 72, 200, "Closing text follows the table.");
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * The new page is added to the document at once; the returned stream draws on it and is closed
     * by the caller.
     */
    private static PDPageContentStream newPage(PDDocument document) throws IOException {
        PDPage page = new PDPage(PDRectangle.LETTER);
        document.addPage(page);
        return new PDPageContentStream(document, page);
    }

    /** A line between two points measured from the top of the page. */
    private static void line(PDPageContentStream page, float x1, float y1, float x2, float y2) throws IOException {
        // Converts the top-based y to PDF's bottom-based coordinates; for example, y = 600 on a
        // page 792 points high becomes 192.
        page.moveTo(x1, PDRectangle.LETTER.getHeight() - y1);
        page.lineTo(x2, PDRectangle.LETTER.getHeight() - y2);
        page.stroke();
    }

    private static void text(PDPageContentStream page, PDType1Font font, float x, float y, String text) throws IOException {
        page.beginText();
        page.setFont(font, 11);
        // Inside a fresh text block the offset starts from the page origin, so x and the converted
        // y place the text at an absolute position in 11-point type.
        page.newLineAtOffset(x, PDRectangle.LETTER.getHeight() - y);
        page.showText(text);
        page.endText();
    }
}
