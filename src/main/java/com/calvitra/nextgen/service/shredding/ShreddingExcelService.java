/*
 * Builds a shredding Excel workbook for a document and returns a download URL for it, either on a
 * worker thread tracked in an async job store or synchronously for the caller. Both entry points
 * set up the user context and request attributes, call buildExcelReport, and reset the request
 * attributes afterwards. buildExcelReport loads dictionary terms and paragraph rows and assembles
 * an ordered column list, with template columns placed just before the final Review Notes column.
 * It then writes a header, group bands, the table and whole-number rules onto a main sheet,
 * optionally repeats this on an excluded-content sheet, and saves the workbook to a temp file.
 * Comma-separated page and text options become a predicate that routes matching rows to the
 * excluded group.
 */
package com.calvitra.nextgen.service.shredding;

import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.common.ContextManager;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.VTStreamingWorkbook;
import com.calvitra.currency.CurrencyService;
import com.calvitra.dictionary.dto.DictionaryTerm;
import com.calvitra.dictionary.helper.DictionaryHelper;
import com.calvitra.dictionary.service.DictionaryService;
import com.calvitra.discovery.dto.ShredOptionsRequest;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.exception.dictionary.DictionaryNotFoundException;
import com.calvitra.macros.service.MacroService;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.exception.ShredReviewValidationException;
import com.calvitra.nextgen.exception.ShreddingExcelExportException;
import com.calvitra.nextgen.service.documenteditor.DocumentTitleRules;
import com.calvitra.nextgen.service.shredding.export.ShredTemplateExcelColumns;
import com.calvitra.nextgen.service.shredding.export.ShredTemplateExcelGroupBands;
import com.calvitra.nextgen.service.shredding.export.ShredTemplateExcelWholeNumbers;
import com.calvitra.report.ReportType;
import com.calvitra.report.excel.model.components.report_table.ReportTable;
import com.calvitra.report.excel.model.components.report_table.ReportTableFormatterUtils;
import com.calvitra.report.excel.model.components.report_table.column.Column;
import com.calvitra.report.excel.model.components.report_table.column.ColumnUtils;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElementContext;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.components.report_table.mapper.ParagraphInfoMapper;
import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheetParameters;
import com.calvitra.report.excel.model.spreadsheet.sheet.SheetProperties;
import com.calvitra.report.excel.service.spreadsheet.ExcelWorkbookService;
import com.calvitra.report.excel.style.ExcelStylesEnum;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.service.dictionary.model.Dictionary;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.usermanagement.UserManagementException;
import com.calvitra.utils.BackgroundJobRequestAttributes;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.FileUtils;
import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobHelper;
import com.calvitra.workers.AsyncJobStore;
import com.calvitra.workers.WorkerThreadPool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Generates the Simple Shred / Category Shred Excel report for a shredding
 * report, sourcing its rows from the {@link ShreddingParagraphInfoLoader}.
 */
@Slf4j
@Service
@AllArgsConstructor
public class ShreddingExcelService {

    /**
     * Tab name used when sanitizing leaves nothing, for example a document name made only of
     * brackets, quotes and spaces.
     */
    private static final String FALLBACK_SHEET_NAME = "Document";

    /**
     * Supplies the user and workspace for the job, and re-initialises the context on the worker
     * thread or the sync path.
     */
    private final ContextManagerService contextManagerService;
    private final DictionaryService dictionaryService;
    private final MacroService macroService;
    /**
     * One call yields the rows, the template copy and the people map used for the template
     * columns.
     */
    private final ShreddingParagraphInfoLoader paragraphInfoLoader;
    private final CurrencyService currencyService;

    /**
     * Reads the job store from the servlet context attribute "asyncJobStore" and delegates; the
     * cast assumes that attribute holds an AsyncJobStore.
     */
    public JobStoreStatus generateShreddingExcel(HttpServletRequest httpRequest,
            ShreddingReport shreddingReport,
            NextgenDocument nextgenDocument,
            ReportType reportType,
            ShredOptionsRequest shredOptions) {
        AsyncJobStore jobStore = (AsyncJobStore) httpRequest.getServletContext().getAttribute("asyncJobStore");
        return generateShreddingExcel(jobStore, shreddingReport, nextgenDocument, reportType, shredOptions);
    }

    /**
     * Returns at once with the job id; the report's outcome is only visible through the job store.
     * User name and workspace are read here, on the calling thread, because the worker has no
     * context until initContext runs inside the task.
     */
    public JobStoreStatus generateShreddingExcel(AsyncJobStore asyncJobStore,
            ShreddingReport shreddingReport,
            NextgenDocument nextgenDocument,
            ReportType reportType,
            ShredOptionsRequest shredOptions) {
        String userName = contextManagerService.getContext().getUsername();
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        AsyncJob job = AsyncJobHelper.createJob(asyncJobStore, userName, workspaceId, AsyncJob.JobType.REPORT, "Job queued.");
        // Captures the activity source while still on the request thread, so the worker can
        // restore it through determineFrom(job).
        job.setActivitySourceType(ActivityRequestSource.current());
        WorkerThreadPool.runTask(() -> {
            // Marking the job RUNNING and saving it before any work lets pollers see progress even
            // if the build fails later.
            job.setStatus(AsyncJob.JobStatus.RUNNING);
            asyncJobStore.updateJob(job);
            BackgroundJobRequestAttributes.determineFrom(job);
            // Any exception, checked or not, is logged and turns into a failed job; nothing
            // escapes the worker task.
            try {
                contextManagerService.initContext(userName, workspaceId);
                String url = buildExcelReport(shreddingReport, nextgenDocument, reportType, shredOptions, workspaceId);
                AsyncJobHelper.updateCompletedJob(asyncJobStore, job, url);
            } catch (Exception e) {
                log.error(CommonUtils.getStackTrace(e));
                AsyncJobHelper.updateFailedJob(asyncJobStore, job);
            } finally {
                // Clears the request attributes bound by determineFrom so they do not stay bound
                // to the worker thread after this task.
                RequestContextHolder.resetRequestAttributes();
            }
        });
        // "success" means the job was queued, not that the report was built.
        return new JobStoreStatus(job.getJobId(), "success");
    }

    /**
     * Generates the shredding Excel report synchronously and returns the download
     * URL, initialising the context for {@code username} first.
     */
    public String generateShreddingExcelSync(ShreddingReport shreddingReport,
            NextgenDocument nextgenDocument,
            ReportType reportType,
            ShredOptionsRequest shredOptions,
            String username,
            int workspaceId,
            ActivitySourceType activitySourceType)
            throws SQLException, DictionaryNotFoundException, XMLStreamException, IOException,
            ShreddingExcelExportException, UserManagementException, ShredReviewValidationException {
        // Unlike the async path, the workspace id is passed to initContext explicitly, and every
        // checked exception propagates to the caller.
        contextManagerService.initContext(username, workspaceId);
        // Binds request attributes from the given activity source type; the finally block below
        // unbinds them.
        BackgroundJobRequestAttributes.determineFrom(activitySourceType);
        try {
            return buildExcelReport(shreddingReport, nextgenDocument, reportType, shredOptions, workspaceId);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    private String buildExcelReport(ShreddingReport shreddingReport,
            NextgenDocument nextgenDocument,
            ReportType reportType,
            ShredOptionsRequest shredOptions,
            int workspaceId)
            throws SQLException, DictionaryNotFoundException, XMLStreamException, IOException,
            ShreddingExcelExportException, ShredReviewValidationException {

        // The same dictionary id is read in two forms: the service model gives term ids for the
        // loader, the file form gives BP terms, its name and categories.
        Dictionary dictionary = dictionaryService.getDictionaryById(shreddingReport.getDictionaryId());
        com.calvitra.dictionary.Dictionary.File dictionaryFile =
                com.calvitra.dictionary.Dictionary.getFile(shreddingReport.getDictionaryId());
        Map<String, DictionaryTerm> bpTerms = DictionaryHelper.getBPTerms(dictionaryFile);
        // The TreeSet sorts and de-duplicates, so terms tagged {Risk, Cost} and {Cost} give the
        // category columns Cost, Risk in that order.
        Set<String> bpCategories = extractCategories(bpTerms);

        List<String> allTermNames = extractAllTermNames(dictionary);

        // One templated fetch yielding the rows, the template copy and the people map.
        ShreddingParagraphInfoLoader.LoadedRows loaded = paragraphInfoLoader.loadWithTemplate(
                shreddingReport, nextgenDocument, allTermNames, shredOptions, workspaceId);
        List<ParagraphInfo> paragraphInfos = loaded.rows();
        // The workspace's default currency symbol is shared by the template columns and the
        // whole-number rules so both format amounts alike.
        final String currencySymbol = currencyService.getDefaultCurrency(workspaceId).getSymbol();

        // Formula trees are parsed once and handed to both the column builder and the whole-number
        // rules.
        Map<String, FormulaNode> formulaTrees = ShredTemplateExcelColumns.formulaTreesOf(loaded.copy());

        // The lambda defers building template columns until buildColumns knows the index at which
        // they start.
        ExportColumns exportColumns = buildColumns(reportType, nextgenDocument.getName(), bpCategories,
                extractMaxWordTableColumn(nextgenDocument), loaded.copy(),
                firstTemplateColumn -> ShredTemplateExcelColumns.forCopy(
                        loaded.copy(), loaded.people(), currencySymbol, firstTemplateColumn, formulaTrees));
        List<Column> columns = exportColumns.columns();

        // Group header bands over the template columns, offset by where those columns start.
        List<ShredTemplateExcelGroupBands.GroupBand> groupBands =
                ShredTemplateExcelGroupBands.forCopy(loaded.copy(), exportColumns.firstTemplateColumn());
        List<ShredTemplateExcelWholeNumbers.Rule> wholeNumberRules = ShredTemplateExcelWholeNumbers.forCopy(
                loaded.copy(), currencySymbol, exportColumns.firstTemplateColumn(), formulaTrees);

        // A new workbook service per report, so no sheet or style state is shared between reports.
        ExcelWorkbookService workbookService = new ExcelWorkbookService();
        // Custom colour styles are registered before any sheet or cell is created.
        loadDictionaryTermColourFonts(bpTerms.values(), workbookService);

        // Sheet creation comes before the header, so writeHeader's title and subtitle rows land on
        // this sheet above the table.
        createSheet(workbookService, nextgenDocument.getName(), shredOptions.isShowGridlines());
        writeHeader(workbookService, reportType, nextgenDocument.getName(), dictionaryFile, shredOptions.isMacroEnabled());

        // Split the rows into the default group and, when pages/text to ignore are set, the excluded group
        Map<ElementGroup, List<BaseElement>> processedData = mapToBaseElements(
                paragraphInfos, nextgenDocument.getName(), dictionaryFile, bpTerms, shredOptions);
        // Both the main and the excluded table use this same column list, so bands and
        // whole-number rules computed once apply to both.
        ReportTable reportTable = createTable(columns);
        // Only rows in the DEFAULT group go on the main sheet.
        reportTable.addElements(processedData.get(ElementGroup.DEFAULT));

        // draw group bands first, then the table
        workbookService.modifySheet(excelSheet -> ShredTemplateExcelGroupBands.write(excelSheet, groupBands));
        workbookService.modifySheet(excelSheet -> excelSheet.displayComponent(reportTable));
        // whole-number formatting is applied after the table has been written
        workbookService.modifySheet(excelSheet -> ShredTemplateExcelWholeNumbers.write(excelSheet, wholeNumberRules));

        // The excluded sheet is added only when an ignore option is set and at least one row
        // actually matched it.
        if (hasExcludedContent(shredOptions)) {
            List<BaseElement> excludedElements = processedData.get(ElementGroup.EXCLUDED);
            if (excludedElements != null && !excludedElements.isEmpty()) {
                createExcludedSheet(workbookService, nextgenDocument.getName(), shredOptions, excludedElements.size());
                ReportTable excludedTable = createTable(columns);
                excludedTable.addElements(excludedElements);
                // The same group bands and whole-number rules are written on the excluded sheet,
                // in the same order as on the main sheet.
                workbookService.modifySheet(sheet -> ShredTemplateExcelGroupBands.write(sheet, groupBands));
                workbookService.modifySheet(sheet -> sheet.displayComponent(excludedTable));
                workbookService.modifySheet(sheet -> ShredTemplateExcelWholeNumbers.write(sheet, wholeNumberRules));
            }
        }

        // Formula recalculation is requested only when the template copy has formula columns.
        File reportFile = writeWorkbook(workbookService, shredOptions.isMacroEnabled(), workspaceId,
                ShredTemplateExcelColumns.hasFormulas(loaded.copy()));
        return buildReportUrl(reportFile, reportType, nextgenDocument.getName(), shredOptions.isMacroEnabled());
    }

    /**
     * Collects every term id as a string across all dictionary groups, in group order; duplicates
     * are kept. These ids are what the loader is given as term names.
     */
    List<String> extractAllTermNames(Dictionary dictionary) {
        return dictionary.getDictionaryContent().getDictionaryGroups().stream()
                .flatMap(group -> group.getDictionaryTerms().stream())
                .map(term -> term.getId().toString())
                .toList();
    }

    private Set<String> extractCategories(Map<String, DictionaryTerm> bpTerms) {
        // Each BP term contributes all of its categories.
        return bpTerms.values().stream()
                .map(DictionaryTerm::getCategories)
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Builds the full, ordered column list: location, content, optional Term data,
     * then the template columns, then the always-last Review Notes column.
     * {@code templateColumnsStartingAt} is handed the index at which the template
     * columns begin.
     */
    ExportColumns buildColumns(ReportType reportType, String documentName, Set<String> bpCategories,
            int maxWordTableColumn, ShredReportTemplate copy,
            IntFunction<List<Column>> templateColumnsStartingAt) {
        // Example: a PDF, category shred, categories {Cost, Risk}, maxWordTableColumn 0, copy null
        // gives Page, Para No, Content, Category, Term, Term Description, Cost, Risk, so
        // firstTemplateColumn is 8, then the template columns, then Review Notes.
        List<Column> columns = new ArrayList<>();
        // Location columns are left out when hidden on the copy.
        if (copy == null || !copy.isPageHidden()) {
            columns.add(locationColumnFor(documentName));
        }
        if (copy == null || !copy.isParaHidden()) {
            // Spreadsheet sources get a row number column instead of a paragraph number.
            columns.add(FileTypeUtils.isExcelFile(documentName) ? ColumnUtils.ROW_NUMBER : ColumnUtils.PARA_NO);
        }
        // A positive count yields that many nested content columns; 0 or less falls back to one
        // plain content column.
        if (maxWordTableColumn > 0) {
            columns.addAll(ColumnUtils.getMultipleContentColumns(
                    maxWordTableColumn, ExcelStylesEnum.Font.CUSTOM_HIT_FONT_BOLD));
        } else {
            columns.add(ColumnUtils.SIMPLE_CONTENT.apply(ExcelStylesEnum.Font.CUSTOM_HIT_FONT_BOLD));
        }

        // Term data and one responsibility column per category appear only for the category shred;
        // every other report type skips them.
        if (reportType == ReportType.EXCEL_CATEGORY_SHRED) {
            columns.add(ColumnUtils.CATEGORY);
            columns.add(ColumnUtils.TERM);
            columns.add(ColumnUtils.TERM_DESCRIPTION);
            for (String category : bpCategories) {
                columns.add(ColumnUtils.RESPONSIBILITY_CATEGORY.apply(category));
            }
        }

        // Taken before the template columns are added, so it equals the zero-based index of the
        // first template column.
        int firstTemplateColumn = columns.size();
        columns.addAll(templateColumnsStartingAt.apply(firstTemplateColumn));
        // Review Notes is always present and always last.
        columns.add(ColumnUtils.REVIEW_NOTES);
        // The index is returned with the list so group bands and whole-number rules can offset
        // their columns by it.
        return new ExportColumns(columns, firstTemplateColumn);
    }

    /** The columns list plus the index at which the template columns start. */
    record ExportColumns(List<Column> columns, int firstTemplateColumn) {}

    /** The location column for the resolved file type: PageNo (PDF), Worksheet (Excel) or Heading. */
    private static Column locationColumnFor(String documentName) {
        // The PDF test runs first; a name that matches neither PDF nor Excel gets the Heading
        // column.
        if (FileTypeUtils.isPdfFile(documentName)) {
            return ColumnUtils.PAGE;
        } else if (FileTypeUtils.isExcelFile(documentName)) {
            return ColumnUtils.WORKSHEET;
        } else {
            return ColumnUtils.HEADING;
        }
    }

    /**
     * maxWordTableColumn drives the number of nested Content columns - read it from
     * the document's analysis. A document without analysis yields 0, which falls back
     * to a single plain Content column.
     */
    private int extractMaxWordTableColumn(NextgenDocument nextgenDocument) {
        // A document with no analysis gives 0, meaning one plain content column.
        if (nextgenDocument.getAnalysis() == null) {
            return 0;
        }
        try {
            return DocumentAnalysis.mapRecordToDocumentAnalysis(nextgenDocument.getAnalysis().data()).getMaxWordTableColumn();
        } catch (Exception e) {
            log.warn("Unable to read maxWordTableColumn for nextgen document {}", nextgenDocument.getId(), e);
            return 0;
        }
    }

    private void loadDictionaryTermColourFonts(Collection<DictionaryTerm> dictionaryTerms, ExcelWorkbookService workbookService) {
        // One custom style is requested per term colour; a colour shared by several terms is
        // requested once per term.
        for (DictionaryTerm term : dictionaryTerms) {
            workbookService.getSpreadSheet().getExcelStyle().generateCustomStyle(term.getColour());
        }
    }

    /**
     * The report tab name for a document: square brackets removed, leading/trailing
     * quotes and spaces stripped, and a long name truncated plus a {@code ...} suffix.
     */
    static String sheetNameFor(String documentName) {
        // Example: "[Draft] 'Bid' " loses its brackets to give "Draft 'Bid' ", then quotes and
        // spaces are stripped from both ends only, giving "Draft 'Bid".
        String sanitizedName = StringUtils.strip(documentName.replaceAll("[\\[\\]]", ""), "' ");
        if (sanitizedName.isEmpty()) {
            return FALLBACK_SHEET_NAME;
        }
        // Excel caps sheet names at 31 characters; a name of 31 or more is cut with
        // DocumentTitleRules.truncate at 27 and given a "..." suffix.
        if (sanitizedName.length() >= 31) {
            sanitizedName = DocumentTitleRules.truncate(sanitizedName, 27) + "...";
        }
        return sanitizedName;
    }

    private void createSheet(ExcelWorkbookService workbookService, String tabName, boolean showGridlines) {
        // The sanitized name serves both as the sheet's key and as its tab name.
        String sanitizedName = sheetNameFor(tabName);
        ExcelSheetParameters params = ExcelSheetParameters.builder()
                .tabName(sanitizedName)
                .id(1)
                .sheetProperties(new SheetProperties.Builder()
                        .displayGridlines(showGridlines)
                        .build())
                .build();
        workbookService.createExcelSheet(sanitizedName, params);
    }

    private void writeHeader(ExcelWorkbookService workbookService, ReportType reportType, String documentName,
            com.calvitra.dictionary.Dictionary.File dictionaryFile, boolean macroEnabled) {
        // Writes a title row, then a subtitle row, then starts the row after the subtitle, which
        // is twice the default height when macros are enabled.
        workbookService.modifySheet(excelSheet -> {
            // Create Title
            ComplexString title = buildTitle(reportType, documentName);
            excelSheet.createCell(title, new SimpleStyle(ExcelStylesEnum.Cell.TITLE_CELL));
            excelSheet.createNewRow();

            // Create Subtitle
            ComplexString subtitle = buildSubtitle(dictionaryFile);
            excelSheet.createCell(subtitle, new SimpleStyle(ExcelStylesEnum.Cell.NOTE_TITLE));

            if (macroEnabled) {
                excelSheet.createNewRowWithHeight(defaultHeight -> defaultHeight * 2);
            } else {
                excelSheet.createNewRow();
            }
        });
    }

    private ComplexString buildTitle(ReportType reportType, String documentName) {
        // Any report type other than EXCEL_CATEGORY_SHRED is titled Simple Shred.
        String reportTitle = reportType == ReportType.EXCEL_CATEGORY_SHRED ? "Category Shred" : "Simple Shred";
        ComplexString title = new ComplexString();
        title.append("CalviTra " + reportTitle + " for \"");
        // Only the document name takes the bold title font; the surrounding text and quotes use
        // the cell's style.
        title.append(documentName, ExcelStylesEnum.Font.TITLE_FONT_BOLD);
        title.append("\"");
        return title;
    }

    private ComplexString buildSubtitle(com.calvitra.dictionary.Dictionary.File dictionaryFile) {
        ComplexString subtitle = new ComplexString();
        subtitle.append("Generated By: ");
        // Reads the static ContextManager, so it relies on the context set by initContext in the
        // entry points, on the worker thread for the async path.
        subtitle.append(ContextManager.getContext().getUsername(), ExcelStylesEnum.Font.NOTE_FONT_DATA);
        subtitle.append(" using '");
        subtitle.append(dictionaryFile.getName(), ExcelStylesEnum.Font.NOTE_FONT_DATA);
        subtitle.append("'");
        subtitle.append(" on ");
        // The timestamp is taken when the header is written, in the DisplayDateFormats.DATE_TIME
        // pattern.
        subtitle.append(LocalDateTime.now().format(DisplayDateFormats.DATE_TIME), ExcelStylesEnum.Font.NOTE_FONT_DATA);
        return subtitle;
    }

    private Map<ElementGroup, List<BaseElement>> mapToBaseElements(List<ParagraphInfo> paragraphInfos,
            String documentName,
            com.calvitra.dictionary.Dictionary.File dictionaryFile,
            Map<String, DictionaryTerm> bpTerms,
            ShredOptionsRequest shredOptions) {
        // The element context's document carries only the name.
        VTDocument vtDocumentStub = new VTDocument();
        vtDocumentStub.setName(documentName);
        BaseElementContext context = new BaseElementContext();
        context.setDocument(vtDocumentStub);
        context.setDictionary(dictionaryFile);
        context.setBpTerms(bpTerms);
        // Term colouring stays on, table header cells are coloured, and text wrapping follows the
        // request's wrap option.
        context.getFormattingContext().setColorDisabled(false);
        context.getFormattingContext().setTableElementHeaderColored(true);
        context.getFormattingContext().setWrapAllTableText(shredOptions.isWrapText());
        ParagraphInfoMapper mapper = new ParagraphInfoMapper();
        mapper.setBaseElementContext(context);
        // With no ignore options no EXCLUDED predicate is registered on the mapper.
        if (hasExcludedContent(shredOptions)) {
            mapper.addGroupPredicate(ElementGroup.EXCLUDED, buildExcludedPredicate(shredOptions));
        }
        return mapper.from(paragraphInfos);
    }

    private Predicate<ParagraphInfo> buildExcludedPredicate(ShredOptionsRequest shredOptions) {
        // Both parsers read the same pagesToIgnore string: one keeps the single pages, the other
        // keeps the ranges.
        List<Integer> excludedPages = parsePagesToIgnore(shredOptions.getPagesToIgnore());
        List<int[]> excludedPageRanges = parsePageRangesToIgnore(shredOptions.getPagesToIgnore());
        List<String> excludedTexts = parseTextToIgnore(shredOptions.getTextToIgnore());
        Pattern excludedPattern = buildExcludedPattern(excludedTexts);
        return paragraphInfo -> {
            // The text check runs first, so a paragraph containing an ignored phrase is excluded
            // whatever its page.
            if (!excludedTexts.isEmpty() && excludedPattern != null) {
                if (excludedPattern.matcher(paragraphInfo.plainTextParagraph).find()) {
                    return true;
                }
            }
            // Rows without a page number can only be excluded by text.
            if (StringUtils.isEmpty(paragraphInfo.getPageNo())) {
                return false;
            }
            // Example: pagesToIgnore "3, 7-9" excludes pages 3, 7, 8 and 9 and keeps page 10.
            int page = Integer.parseInt(paragraphInfo.getPageNo());
            return excludedPages.contains(page)
                    || excludedPageRanges.stream().anyMatch(range -> range[0] <= page && page <= range[1]);
        };
    }

    private List<int[]> parsePageRangesToIgnore(String pagesToIgnore) {
        List<int[]> ranges = new ArrayList<>();
        if (StringUtils.isEmpty(pagesToIgnore)) {
            return ranges;
        }
        // Example: "2, 5-8, x-9, 10-4" gives the range 5-8 only: x-9 fails to parse and 10-4 has
        // from greater than to; 2 is left to parsePagesToIgnore.
        for (String part : pagesToIgnore.split(",")) {
            String trimmed = part.trim();
            if (trimmed.contains("-")) {
                String[] range = trimmed.split("-");
                // Entries that do not split into exactly two parts, such as "1-2-3", are skipped;
                // "-5" splits into "" and "5", and the empty part fails to parse.
                if (range.length == 2) {
                    try {
                        int from = Integer.parseInt(range[0].trim());
                        int to = Integer.parseInt(range[1].trim());
                        if (from <= to) {
                            ranges.add(new int[] {from, to});
                        }
                    } catch (NumberFormatException e) {
                        // ignore non-integer entries
                    }
                }
            }
        }
        return ranges;
    }

    private List<Integer> parsePagesToIgnore(String pagesToIgnore) {
        List<Integer> pages = new ArrayList<>();
        if (StringUtils.isEmpty(pagesToIgnore)) {
            return pages;
        }
        for (String part : pagesToIgnore.split(",")) {
            String trimmed = part.trim();
            // Entries with a dash are left to the range parser; empty entries such as the middle
            // of "1,,2" and words such as "abc" fail to parse and are dropped.
            if (!trimmed.contains("-")) {
                try {
                    pages.add(Integer.parseInt(trimmed));
                } catch (NumberFormatException e) {
                    // ignore non-integer entries
                }
            }
        }
        return pages;
    }

    private List<String> parseTextToIgnore(String textToIgnore) {
        List<String> texts = new ArrayList<>();
        if (StringUtils.isEmpty(textToIgnore)) {
            return texts;
        }
        // Phrases are comma-separated, so an ignored phrase cannot itself contain a comma; blank
        // entries are dropped.
        for (String part : textToIgnore.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                texts.add(trimmed);
            }
        }
        return texts;
    }

    /**
     * Returns null for an empty list; the predicate checks both emptiness and null before using
     * the pattern.
     */
    private Pattern buildExcludedPattern(List<String> excludedTexts) {
        if (excludedTexts.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < excludedTexts.size(); i++) {
            if (i > 0) {
                sb.append("|");
            }
            // Pattern.quote makes each phrase literal, so "a.b" matches only a dot; the
            // lookarounds make "net 30" match "Net 30 days" but not "net 300".
            sb.append("(?<!\\w)").append(Pattern.quote(excludedTexts.get(i))).append("(?!\\w)");
        }
        sb.append(")");
        // CASE_INSENSITIVE without UNICODE_CASE folds case for ASCII letters only.
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    private ReportTable createTable(List<Column> columns) {
        ReportTable table = new ReportTable(columns);
        // Header cells of columns for which containsTags("Content", "Multiple") holds are merged
        // under one header.
        table.addHeaderFormatting(ReportTableFormatterUtils.mergeColumnsHeader(
                column -> column.containsTags("Content", "Multiple")));
        return table;
    }

    private boolean hasExcludedContent(ShredOptionsRequest shredOptions) {
        // Either option being non-empty counts, even a value such as " , " that parses to no pages
        // or phrases.
        return StringUtils.isNotEmpty(shredOptions.getPagesToIgnore())
                || StringUtils.isNotEmpty(shredOptions.getTextToIgnore());
    }

    private void createExcludedSheet(ExcelWorkbookService workbookService, String documentName, ShredOptionsRequest shredOptions,
            int excludedCount) {
        // Example: 12 excluded rows from a non-spreadsheet source give the tab "Excluded
        // Paragraphs (12)".
        String tabName = FileTypeUtils.isExcelFile(documentName) ? "Excluded Cells" : "Excluded Paragraphs";
        tabName = tabName + (excludedCount == 0 ? " (None)" : " (" + excludedCount + ")");
        ExcelSheetParameters params = ExcelSheetParameters.builder()
                .tabName(tabName)
                .id(1)
                .sheetProperties(new SheetProperties.Builder()
                        .displayGridlines(shredOptions.isShowGridlines())
                        .build())
                .build();
        // Created as a linked sheet, and later modifySheet calls draw the excluded table on it.
        workbookService.createLinkedExcelSheet(params);
    }

    private File writeWorkbook(ExcelWorkbookService workbookService, boolean macroEnabled, int workspaceId,
            boolean hasFormulas) throws ShreddingExcelExportException {
        try {
            VTStreamingWorkbook workbook = workbookService.getSpreadSheet().getWorkbook();
            // Have Excel recalculate formulas on open when the copy has formula columns.
            if (hasFormulas) {
                // Excel recomputes the formula columns when the file is opened.
                workbook.getXSSFWorkbook().setForceFormulaRecalculation(true);
            }
            // Reports go in a "reports" folder under the JVM temp directory, created on first use.
            String reportsPath = System.getProperty("java.io.tmpdir") + File.separator + "reports";
            if (Files.notExists(Paths.get(reportsPath))) {
                Files.createDirectories(Paths.get(reportsPath));
            }
            // createTempFile picks a unique name, so concurrent reports do not overwrite each
            // other; that name becomes the filename in the URL.
            File reportFile = File.createTempFile("Excel", ".xlsx", new File(reportsPath));
            // try-with-resources closes the stream before the finally block runs, so macros are
            // added to a file already written and closed.
            try (OutputStream os = new FileOutputStream(reportFile)) {
                workbook.write(os);
            } finally {
                // The workbook is closed and any macros are merged even when writing throws.
                workbook.close(workbook);
                if (macroEnabled) {
                    File macros = macroService.getMacro(workspaceId);
                    macroService.moveMacros(macros, reportFile);
                    // The macro file's parent directory is deleted once the macros have been moved
                    // into the report.
                    FileUtils.deleteDirectory(macros.toPath().getParent());
                }
            }
            return reportFile;
        } catch (Exception e) {
            // Any failure, including macro handling, is wrapped in ShreddingExcelExportException
            // with the cause kept.
            throw new ShreddingExcelExportException("Failed to write shredding Excel workbook", e);
        }
    }

    private String buildReportUrl(File reportFile, ReportType reportType, String documentName, boolean macroEnabled) {
        String reportTitle = reportType == ReportType.EXCEL_CATEGORY_SHRED ? "Category Shred" : "Simple Shred";
        String extension = macroEnabled ? ".xlsm" : ".xlsx";
        // Example: "Bid [v2]" as a simple shred without macros gives "Simple Shred - Bid v2.xlsx";
        // the stored temp file keeps its .xlsx name whatever the download extension.
        String downloadFilename = reportTitle + " - " + documentName.replaceAll("[\\[\\]]", "") + extension;
        // URLEncoder uses form encoding, so spaces in the download name become '+'.
        return "/report?filename=" + reportFile.getName() + "&downloadFilename="
                + URLEncoder.encode(downloadFilename, StandardCharsets.UTF_8);
    }

}
