/*
 * Writes the compare report into workbook sheets. createReport writes the comparison stored in the
 * report when it has any parts. Otherwise it loads the documents named by docId1 and docId2, reads
 * their paragraphs, and stores their comparison under DOCUMENT_PART. Each part then becomes its
 * own sheet, numbered from 1 and drawn by writeSheet. compare aligns the two paragraph lists with
 * a longest common subsequence table, and flush pairs the unmatched runs found between matches.
 */
package com.calvitra.report.excel.service;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.folder.FolderRepository;
import com.calvitra.macros.service.MacroService;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.impl.compare.CompareReport;
import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.model.dto.ExcelExportInstance;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheetParameters;
import com.calvitra.report.excel.service.spreadsheet.ExcelWorkbookService;
import com.calvitra.report.excel.style.ExcelStylesEnum;
import com.calvitra.terms.CompareContent;
import com.calvitra.terms.ComparedParagraphInfo;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.RowStatus;
import com.calvitra.utils.FileTypeUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * The legacy compare report of two library documents (docId1, the old version, and docId2): their
 * paragraphs are matched in order (longest common subsequence of the texts), and each row shows the
 * old and new text and whether the paragraph is unchanged, modified (an unmatched old paragraph
 * facing an unmatched new one), deleted or added.
 */
@Service
public class CompareReportService extends ExcelReportService {

    /** The key of a document's compared paragraphs (workbooks use their sheet names). */
    static final String DOCUMENT_PART = "Document";

    public CompareReportService(FolderRepository folderRepository, DocumentRepository documentRepository, MacroService macroService) {
        super(folderRepository, documentRepository, macroService);
    }

    @Override
    protected void createReport(ExcelExportInstance excelExportInstance) throws Exception {
        // The cast requires the export instance to carry a CompareReport.
        CompareReport report = (CompareReport) excelExportInstance.getExcelReport();
        // A stored comparison (one entry per part) is written as it is; only a report without rows
        // compares the two library documents.
        if (report.getComparedParagraphInfos().isEmpty()) {
            ReportContext context = report.getReportContext();
            // Integer.parseInt throws when docId1 or docId2 is missing or not a number, so both
            // parameters are required on this path.
            VTDocument oldDoc = documentRepository.getDocument(context.getWorkspaceId(), Integer.parseInt(context.getParameter("docId1")));
            VTDocument newDoc = documentRepository.getDocument(context.getWorkspaceId(), Integer.parseInt(context.getParameter("docId2")));
            TermListManager manager = new TermListManager(context.getUserName());
            List<ParagraphInfo> oldParagraphs = manager.getDocumentParagraphs(FileTypeUtils.getDocType(oldDoc.getName()), null,
                    oldDoc.getFolderId(), oldDoc.getName());
            List<ParagraphInfo> newParagraphs = manager.getDocumentParagraphs(FileTypeUtils.getDocType(newDoc.getName()), null,
                    newDoc.getFolderId(), newDoc.getName());
            // These names feed the sheet title, the column headers and the download name built in
            // getReportURLName.
            report.setOldFilename(oldDoc.getName());
            report.setNewFilename(newDoc.getName());
            report.getComparedParagraphInfos().put(DOCUMENT_PART, compare(oldParagraphs, newParagraphs));
        }

        var workbook = excelExportInstance.getExcelWorkbookService();
        // Sheet ids start at 1 and rise by one per part, in the map's iteration order.
        int sheetId = 1;
        for (var part : report.getComparedParagraphInfos().entrySet()) {
            // The DOCUMENT_PART key becomes the tab "Compare"; any other part uses its key as the
            // tab name.
            String tabName = DOCUMENT_PART.equals(part.getKey()) ? "Compare" : part.getKey();
            List<ComparedParagraphInfo> rows = part.getValue();
            workbook.createExcelSheet(tabName, ExcelSheetParameters.builder().tabName(tabName).id(sheetId++).build());
            writeSheet(workbook, report.getOldFilename(), report.getNewFilename(), rows);
        }
    }

    /**
     * Draws a title row, a header row with both file names and "Status", then one row per
     * comparison row. Columns 0 and 1 are set to width 70, column 2 to 15.
     */
    private static void writeSheet(ExcelWorkbookService workbook, String oldName, String newName, List<ComparedParagraphInfo> rows) {
        workbook.modifySheet(sheet -> {
            sheet.createCell(new ComplexString().append("Comparison of ").append(oldName, ExcelStylesEnum.Font.COMPARE_DOC_TITLE)
                    .append(" and ").append(newName, ExcelStylesEnum.Font.COMPARE_DOC_TITLE), new SimpleStyle(ExcelStylesEnum.Cell.COMPARE_TITLE));
            sheet.createNewRow();
            String[] headers = {oldName, newName, "Status"};
            for (int i = 0; i < headers.length; i++) {
                sheet.changeColumn(i);
                sheet.createCell(new SimpleString(headers[i]), new SimpleStyle(ExcelStylesEnum.Cell.ROW_HEADER));
                sheet.modifyColumnWidth(i == 2 ? 15 : 70);
            }
            for (ComparedParagraphInfo row : rows) {
                sheet.createNewRow();
                // All three cells of a row share one style chosen by status. Any status other than
                // UNCHANGED and MODIFIED, such as DELETED or ADDED, gets the red style.
                ExcelStylesEnum.Cell style = switch (row.getStatus()) {
                    case UNCHANGED -> ExcelStylesEnum.Cell.COMPARE_IDENTICAL;
                    case MODIFIED -> ExcelStylesEnum.Cell.COMPARE_MODIFIED;
                    default -> ExcelStylesEnum.Cell.COMPARE_MODIFIED_RED;
                };
                sheet.changeColumn(0);
                // A missing side (an added or deleted paragraph) shows as an empty cell.
                sheet.createCell(new SimpleString(row.getOldContent() == null ? "" : row.getOldContent().getContent()), new SimpleStyle(style));
                sheet.changeColumn(1);
                sheet.createCell(new SimpleString(row.getNewContent() == null ? "" : row.getNewContent().getContent()), new SimpleStyle(style));
                sheet.changeColumn(2);
                sheet.createCell(new SimpleString(row.getStatus().name()), new SimpleStyle(style));
            }
        });
    }

    /** The paragraphs of the two versions matched in order, with how each changed. */
    public static List<ComparedParagraphInfo> compare(List<ParagraphInfo> oldParagraphs, List<ParagraphInfo> newParagraphs) {
        int n = oldParagraphs.size();
        int m = newParagraphs.size();
        // common[i][j] is the length of the longest common subsequence of the old paragraphs from
        // i and the new ones from j. The extra row and column stay 0 as the empty-suffix case. The
        // table is filled backwards so each cell reads cells already computed below and to its
        // right; it takes (n+1)*(m+1) ints.
        int[][] common = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                common[i][j] = same(oldParagraphs.get(i), newParagraphs.get(j)) ? common[i + 1][j + 1] + 1
                        : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        List<ComparedParagraphInfo> rows = new ArrayList<>();
        List<ParagraphInfo> deleted = new ArrayList<>();
        List<ParagraphInfo> added = new ArrayList<>();
        int i = 0;
        int j = 0;
        // Equal heads become an UNCHANGED row after any pending runs are flushed. Otherwise the
        // step that keeps the longer common subsequence is taken, adding the new paragraph on a
        // tie. Example: old A, B, C against new A, X, C. A matches, then on the tie X is added, B
        // is deleted, and the match on C flushes B with X as MODIFIED. The rows are A unchanged,
        // B/X modified, C unchanged.
        while (i < n || j < m) {
            if (i < n && j < m && same(oldParagraphs.get(i), newParagraphs.get(j))) {
                flush(rows, deleted, added);
                rows.add(row(oldParagraphs.get(i), newParagraphs.get(j), RowStatus.UNCHANGED));
                i++;
                j++;
            } else if (j < m && (i == n || common[i][j + 1] >= common[i + 1][j])) {
                added.add(newParagraphs.get(j++));
            } else {
                // Reached when the new list is spent or deleting keeps the longer subsequence.
                deleted.add(oldParagraphs.get(i++));
            }
        }
        // Runs still pending after the last match are flushed here.
        flush(rows, deleted, added);
        return rows;
    }

    private static void flush(List<ComparedParagraphInfo> rows, List<ParagraphInfo> deleted, List<ParagraphInfo> added) {
        // Pairs the k-th deleted paragraph with the k-th added one as MODIFIED, then lists
        // leftover deletions before leftover additions. For example, 3 deleted and 1 added give 1
        // MODIFIED and 2 DELETED rows. Clearing both lists readies them for the next run.
        int pairs = Math.min(deleted.size(), added.size());
        for (int k = 0; k < pairs; k++) {
            rows.add(row(deleted.get(k), added.get(k), RowStatus.MODIFIED));
        }
        deleted.subList(pairs, deleted.size()).forEach(p -> rows.add(row(p, null, RowStatus.DELETED)));
        added.subList(pairs, added.size()).forEach(p -> rows.add(row(null, p, RowStatus.ADDED)));
        deleted.clear();
        added.clear();
    }

    private static boolean same(ParagraphInfo a, ParagraphInfo b) {
        // Texts are compared after stripping leading and trailing whitespace, so paragraphs that
        // differ only there count as unchanged.
        return Objects.equals(text(a).strip(), text(b).strip());
    }

    private static String text(ParagraphInfo p) {
        // Prefers the plain text, then falls back to the paragraph's string form, or to an empty
        // string when both are null.
        return p.getPlainTextParagraph() != null ? p.getPlainTextParagraph() : Objects.toString(p.getParagraph(), "");
    }

    private static ComparedParagraphInfo row(ParagraphInfo oldParagraph, ParagraphInfo newParagraph, RowStatus status) {
        ComparedParagraphInfo row = new ComparedParagraphInfo();
        // Each side keeps its text and paragraph index; a missing side stays null, which
        // writeSheet shows as an empty cell.
        row.setOldContent(oldParagraph == null ? null : new CompareContent(text(oldParagraph), oldParagraph.getParagraphIndex()));
        row.setNewContent(newParagraph == null ? null : new CompareContent(text(newParagraph), newParagraph.getParagraphIndex()));
        row.setStatus(status);
        return row;
    }

    @Override
    protected String getReportURLName(ExcelReport excelReport, File reportFile) {
        CompareReport report = (CompareReport) excelReport;
        String name = "Compare " + report.getOldFilename() + " - " + report.getNewFilename() + ".xlsx";
        // Links to the report endpoint with the stored file name and a UTF-8 URL-encoded download
        // name such as "Compare a.docx - b.docx.xlsx", where the encoding turns spaces into "+".
        return "/report?filename=" + reportFile.getName() + "&downloadFilename=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }
}
