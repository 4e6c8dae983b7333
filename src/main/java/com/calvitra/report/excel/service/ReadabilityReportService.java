/*
 * Builds the readability Excel export. For each document the report selects, it fills a sheet
 * keyed by the document name with a header and a table of paragraph elements, then writes word and
 * count rows into a shared Long Words sheet. createReport drives the work and calls initReport per
 * document; the header, summary and long-word helpers read the state that initReport leaves on the
 * ReadabilityReport. Every write goes through modifySheet, so each sheet is created or selected
 * before the call that fills it.
 */
package com.calvitra.report.excel.service;

import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.folder.FolderRepository;
import com.calvitra.macros.service.MacroService;
import com.calvitra.plainlanguage.PlainLanguageStats;
import com.calvitra.report.Report;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.impl.readability.ReadabilityReport;
import com.calvitra.report.excel.model.components.report_table.ReportTable;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElement;
import com.calvitra.report.excel.model.components.report_table.elements.BaseElementContext;
import com.calvitra.report.excel.model.components.report_table.elements.ElementGroup;
import com.calvitra.report.excel.model.components.report_table.mapper.ParagraphInfoMapper;
import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleInteger;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.model.dto.ExcelExportInstance;
import com.calvitra.report.excel.model.spreadsheet.sheet.ExcelSheetParameters;
import com.calvitra.report.excel.model.spreadsheet.sheet.SheetProperties;
import com.calvitra.report.excel.style.ExcelStylesEnum;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceMap;
import com.calvitra.utils.DisplayDateFormats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("readabilityReportService")
public class ReadabilityReportService extends ExcelReportService {

    /**
     * Serves both as the tab name and as the key for the existence check, so rows from every
     * document go to one sheet.
     */
    public static final String LONG_WORDS = "Long Words";

    /**
     * Loaded once at class initialisation from report.properties, resolved relative to the Report
     * class. An IOException is only logged at debug level and leaves the properties empty, so
     * later lookups return null.
     */
    static Properties reportProperties = new Properties();
    static {
        try (InputStream in = Report.class.getResourceAsStream("report.properties")) {
            reportProperties.load(in);
        } catch (IOException e) {
            log.debug("Failed to load report properties", e);
        }
    }

    @Autowired
    public ReadabilityReportService(FolderRepository folderRepository, DocumentRepository documentRepository, MacroService macroService) {
        super(folderRepository, documentRepository, macroService);
    }

    @Override
    protected String getReportURLName(ExcelReport excelReport, File reportFile) {
        // The report parameter picks the key; for example, a value of readability reads
        // readability-filename-prefix. The prefix, a space, the context's document value and .xlsx
        // form the download name, which is URL-encoded in UTF-8 so spaces become plus signs.
        String reportName = excelReport.getReportContext().getParameter("report");
        String reportFileName = reportProperties.getProperty(reportName + "-filename-prefix") + " " + excelReport.getReportContext().getDoc() + ".xlsx";
        return "/report?filename=" + reportFile.getName() + "&downloadFilename=" + URLEncoder.encode(reportFileName, StandardCharsets.UTF_8);
    }

    @Override
    protected void createReport(ExcelExportInstance excelExportInstance) throws Exception {
        ReadabilityReport readabilityReport = (ReadabilityReport) excelExportInstance.getExcelReport();
        // Must run before the file list and per-document state are read, because getSummary and
        // getLongWords rely on getReadabilityParameters.
        readabilityReport.initReadabilityParameters();

        List<VTDocument> setOfFiles = readabilityReport.getListOfFilesToAnalyze(documentRepository);
        for (VTDocument theDoc : setOfFiles) {
            // initReport moves the report to this document, so the paragraph infos, title and
            // summary read afterwards all describe it.
            readabilityReport.initReport(theDoc);
            List<ParagraphInfo> paragraphInfos = readabilityReport.getReportParagraphInfos();
            Map<ElementGroup, List<BaseElement>> elements = generateBaseElements(readabilityReport, paragraphInfos);
            // Creates or selects the document's sheet before modifySheet, so the table lands
            // there.
            createReadabilityExcelSheet(theDoc.getName(), excelExportInstance);
            ReportTable table = new ReportTable(readabilityReport.getColumns());
            // Only the DEFAULT group of the mapped elements is displayed.
            table.addElements(elements.get(ElementGroup.DEFAULT));
            excelExportInstance.getExcelWorkbookService().modifySheet(excelSheetInterface -> {
                excelSheetInterface.displayComponent(table);
            });
            // Selecting Long Words after the table sends the next modifySheet writes there. The
            // next iteration then selects that document's own sheet again.
            createLongWordExcelSheet(excelExportInstance);
            Map<String, Integer> longWordsFrequency = getLongWords(readabilityReport, paragraphInfos);
            populateLongWordSheet(excelExportInstance, longWordsFrequency);
        }

    }

    private Map<String, Integer> getLongWords(ReadabilityReport readabilityReport, List<ParagraphInfo> paragraphInfos) {
        final String[] metrics = readabilityReport.getReportContext().getParameterValues("metricsToShow[]");
        // When LongWord was among the requested metrics, the paragraph infos already carry
        // long-word tags. Otherwise a separate PlainLanguageStats run supplies them, asking only
        // for LongWord with the folder id, document name and detected language.
        if (Arrays.asList(metrics).contains("LongWord")) {
            return extractLongWordFromParagraphs(paragraphInfos);
        } else {
            final PlainLanguageStats stats = new PlainLanguageStats(readabilityReport.getReportContext().getDocumentContext().getFolder().getId().intValue(), readabilityReport.getDocument().getName(), new String[]{"LongWord"}, readabilityReport.getReadabilityParameters().getLanguageDetected());
            return extractLongWordFromParagraphs(stats.getParagraphInstances());
        }
    }

    private Map<String, Integer> extractLongWordFromParagraphs(List<ParagraphInfo> paragraphInfos) {
        // LinkedHashMap keeps first-seen order, and the stable sort in populateLongWordSheet
        // preserves it among words with equal counts.
        Map<String, Integer> longWordsFrequency = new LinkedHashMap<>();
        for (ParagraphInfo paragraphInfo : paragraphInfos)
            for (TermInstanceMap startTag : paragraphInfo.startTags) {
                // Null tags and tags without a highlight class are skipped. Text is matched
                // exactly, so case variants are counted separately.
                if (startTag != null && startTag.highlightClass != null && startTag.highlightClass.equals("long-word")) {
                    // The two calls together count occurrences. On the first sighting of a word no
                    // key exists, so only putIfAbsent acts and stores 1. On a second sighting
                    // computeIfPresent returns 2 and putIfAbsent does nothing.
                    longWordsFrequency.computeIfPresent(startTag.text, (s, integer) -> integer += 1);
                    longWordsFrequency.putIfAbsent(startTag.text, 1);
                }
            }
        return longWordsFrequency;
    }

    private void populateLongWordSheet(ExcelExportInstance excelExportInstance, Map<String, Integer> longWordsFrequency) {
        excelExportInstance.getExcelWorkbookService().modifySheet(excelSheetInterface -> {
            excelSheetInterface.modifyColumnWidth(60);
            // Entries are written in descending count order, so {plan=1, strategy=3} gives
            // strategy then plan. Each entry puts the word in one cell, moves right for the count,
            // then starts a new row.
            longWordsFrequency.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEachOrdered(
                    entry -> {
                        excelSheetInterface.createCell(new SimpleString(entry.getKey()), new SimpleStyle(ExcelStylesEnum.Cell.DEFAULT_CELL));
                        excelSheetInterface.moveRight();
                        excelSheetInterface.createCell(new SimpleInteger(entry.getValue()), new SimpleStyle(ExcelStylesEnum.Cell.DEFAULT_CELL));
                        excelSheetInterface.createNewRow();
                    });
        });
    }

    private Map<ElementGroup, List<BaseElement>> generateBaseElements(ReadabilityReport readabilityReport, List<ParagraphInfo> paragraphInfos) {
        // The context carries the current document for the mapper, which returns elements grouped
        // by ElementGroup.
        BaseElementContext baseElementContext = new BaseElementContext();
        baseElementContext.setDocument(readabilityReport.getDocument());
        return new ParagraphInfoMapper().setBaseElementContext(baseElementContext).from(paragraphInfos);
    }

    private void createLongWordExcelSheet(ExcelExportInstance excelExportInstance) {
        // The id is the current sheet count plus one, so two existing sheets give 3. It is
        // computed before the existence check below.
        ExcelSheetParameters excelSheetParameters = ExcelSheetParameters.builder().
                tabName(LONG_WORDS).
                id(excelExportInstance.getExcelWorkbookService().getSpreadSheet().getExcelSheets().size() + 1).
                sheetProperties(new SheetProperties.Builder()
                        .displayGridlines(true)
                        .zoom(new SheetProperties.Zoom(8, 10))
                        .build()
                ).build();
        // An existing Long Words sheet is reused, so word rows from several documents accumulate
        // in that one tab.
        if (excelExportInstance.getExcelWorkbookService().isExcelSheetExists(LONG_WORDS))
            excelExportInstance.getExcelWorkbookService().switchToExcelSheet(LONG_WORDS);
        else excelExportInstance.getExcelWorkbookService().createExcelSheet(LONG_WORDS, excelSheetParameters);

    }

    private void createReadabilityExcelSheet(String key, ExcelExportInstance excelExportInstance) {
        ExcelSheetParameters excelSheetParameters = ExcelSheetParameters.builder().
                tabName("Readability").
                id(excelExportInstance.getExcelWorkbookService().getSpreadSheet().getExcelSheets().size() + 1).
                sheetProperties(new SheetProperties.Builder()
                        .displayGridlines(true)
                        .zoom(new SheetProperties.Zoom(8, 10))
                        .build()
                ).build();

        // The sheet is keyed by the document name, while the parameters set the tab name
        // Readability. createHeader runs only for a new sheet, so selecting an existing one again
        // adds no second header.
        if (excelExportInstance.getExcelWorkbookService().isExcelSheetExists(key)) {
            excelExportInstance.getExcelWorkbookService().switchToExcelSheet(key);
        } else {
            excelExportInstance.getExcelWorkbookService().createExcelSheet(key, excelSheetParameters);
            createHeader(excelExportInstance);
        }
    }

    private void createHeader(ExcelExportInstance excelExportInstance) {
        ReadabilityReport readabilityReport = (ReadabilityReport) excelExportInstance.getExcelReport();
        ComplexString title = getTitle(readabilityReport);
        ComplexString summary = getSummary(readabilityReport);

        excelExportInstance.getExcelWorkbookService().modifySheet(excelSheetService -> {
            // Row height is scaled to five times its current value to fit the wrapped multi-line
            // text. The title takes the first cell and the summary starts one cell to the right.
            excelSheetService.modifyRowHeight(i -> i * 5);
            excelSheetService.createCell(title, new SimpleStyle(ExcelStylesEnum.Cell.WRAP));
            excelSheetService.moveRight();
            excelSheetService.startRowMerge();
            excelSheetService.createCell(summary, new SimpleStyle(ExcelStylesEnum.Cell.WRAP));
            // The merge that began at the summary cell ends at the current position plus two, so
            // the summary spans several columns. The next row is made twice its height.
            excelSheetService.endRowMerge(current -> current + 2);
            excelSheetService.createNewRowWithHeight(i -> i * 2);
        });
    }

    private ComplexString getSummary(ReadabilityReport readabilityReport) {
        ComplexString complexString = new ComplexString();
        // Flesch mode takes the Flesch reading level and grade level; otherwise the LIX
        // readability and LIX grade level are used.
        int readabilityStat = readabilityReport.getReadabilityParameters().isUseFlesch() ? readabilityReport.getReadabilityParameters().getPlainLanguageStats().getFleschReadingLevel() : readabilityReport.getReadabilityParameters().getPlainLanguageStats().getLixReadability();
        float gradeStat = readabilityReport.getReadabilityParameters().isUseFlesch() ? readabilityReport.getReadabilityParameters().getPlainLanguageStats().getGradeLevel() : readabilityReport.getReadabilityParameters().getPlainLanguageStats().getLixGradeLevel();
        int longSentenceCount = readabilityReport.getReadabilityParameters().getPlainLanguageStats().getLongSentenceCount();
        float longSentenceDensity = readabilityReport.getReadabilityParameters().getPlainLanguageStats().getLongSentenceDensity();
        int passiveSentenceCount = readabilityReport.getReadabilityParameters().getPlainLanguageStats().getPassiveSentenceCount();
        float passiveDensity = readabilityReport.getReadabilityParameters().getPlainLanguageStats().getPassiveSentenceDensity();
        // The long-sentence line comes first and has no leading newline. The passive line appears
        // only in Flesch mode, then the readability and grade lines follow, each starting with a
        // newline.
        addNumberLongSentences(readabilityReport, complexString, longSentenceCount, longSentenceDensity);
        if (readabilityReport.getReadabilityParameters().isUseFlesch()) {
            addNumberPassiveSentences(readabilityReport, complexString, passiveSentenceCount, passiveDensity);
        }
        addReadability(readabilityReport, complexString, readabilityStat);
        addGradeLevel(readabilityReport, complexString, gradeStat);

        return complexString;
    }

    private void addGradeLevel(ReadabilityReport readabilityReport, ComplexString complexString, float gradeStat) {
        // A negative grade prints a dash, so -1.0 gives Grade Level: -, while 7.5 prints as 7.5.
        // The colour is still looked up from the raw value.
        String text = "\nGrade Level: " + (gradeStat >= 0.0 ? gradeStat : "-");
        String colorCode = readabilityReport.getReadabilityParameters().getThresholdSettings().getColorCode("treshold_grade_level", gradeStat);
        complexString.append(text, ExcelStylesEnum.getFontColor(colorCode));

    }

    private void addReadability(ReadabilityReport readabilityReport, ComplexString complexString, int readabilityStat) {
        // Flesch mode prints, for example, Readability (Flesch): 65/100, while LIX mode prints
        // Readability (LIX):  42 with no scale. The threshold key for the colour comes from
        // getReadabilityStatType.
        String text = "\nReadability" + (readabilityReport.getReadabilityParameters().isUseFlesch() ? " (Flesch): " + readabilityStat + "/100" : " (LIX):  " + readabilityStat);
        String colorCode = readabilityReport.getReadabilityParameters().getThresholdSettings().getColorCode(readabilityReport.getReadabilityParameters().getReadabilityStatType(), readabilityStat);
        complexString.append(text, ExcelStylesEnum.getFontColor(colorCode));
    }

    private void addNumberPassiveSentences(ReadabilityReport readabilityReport, ComplexString complexString, int passiveSentenceCount, float passiveDensity) {
        // A count of 3 with density 12.5 gives Number of Passive Sentences: 3 (12.50%). The
        // decimal separator follows the JVM default locale.
        String text = "\nNumber of Passive Sentences: " + passiveSentenceCount + " " + String.format("(%1$.2f%%)", passiveDensity);
        String colorCode = readabilityReport.getReadabilityParameters().getThresholdSettings().getColorCode("treshold_passive_voice", passiveDensity);
        complexString.append(text, ExcelStylesEnum.getFontColor(colorCode));
    }

    private void addNumberLongSentences(ReadabilityReport readabilityReport, ComplexString complexString, int longSentenceCount, float longSentenceDensity) {
        // This label comes from the i18n bundle, and the colour is chosen by long-sentence density
        // rather than by count.
        String text = readabilityReport.getReadabilityParameters().getI18n().getString("number-long-sentences") + ": " + longSentenceCount + " " + String.format("(%1$.2f%%)", longSentenceDensity);
        String colorCode = readabilityReport.getReadabilityParameters().getThresholdSettings().getColorCode("treshold_long_sentence", longSentenceDensity);
        complexString.append(text, ExcelStylesEnum.getFontColor(colorCode));
    }

    private ComplexString getTitle(ReadabilityReport readabilityReport) {
        ComplexString complexString = new ComplexString();
        // The title line uses the LOGO font. The second line, stamped with the current local time,
        // uses READ_TITLE.
        complexString.append("Examplesoft Readability report for " + readabilityReport.getDocument().getName(), ExcelStylesEnum.Font.LOGO);
        complexString.append("\nGenerated on " + LocalDateTime.now().format(DisplayDateFormats.DATE_TIME), ExcelStylesEnum.Font.READ_TITLE);
        return complexString;
    }

}
