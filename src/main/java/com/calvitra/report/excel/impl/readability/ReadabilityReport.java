package com.calvitra.report.excel.impl.readability;

import com.calvitra.analysisschema.entity.DocumentAnalysis;
import com.calvitra.analysisschema.entity.SentenceStatistics;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.documentstore.VTDocument;
import com.calvitra.folder.FolderRepository;
import com.calvitra.plainlanguage.PlainLanguageStats;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.report.excel.impl.ExcelReport;
import com.calvitra.report.excel.model.components.report_table.column.Column;
import com.calvitra.report.excel.model.components.report_table.column.ColumnHeader;
import com.calvitra.report.excel.model.components.report_table.column.ColumnUtils;
import com.calvitra.report.excel.model.content.cell.impl.ComplexString;
import com.calvitra.report.excel.model.content.cell.impl.SimpleStyle;
import com.calvitra.report.excel.model.content.cell.impl.SimpleString;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.report.excel.style.ExcelStylesEnum;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.settings.service.ReadabilityThresholdService;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceMap;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.SystemUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import lombok.Getter;

/**
 * The plain-language (readability) Excel report of one document, or of every document of a folder:
 * per document its figures and its paragraphs with the chosen issues marked in the font.
 */
@Getter
public class ReadabilityReport extends ExcelReport {

    private ReadabilityParameters readabilityParameters;
    private VTDocument document;
    private List<ParagraphInfo> reportParagraphInfos = new ArrayList<>();

    /** Scoring by the document language (Flesch for English, LIX otherwise) and the workspace thresholds. */
    public void initReadabilityParameters() throws SQLException {
        ReportContext context = getReportContext();
        String language = context.getDocLanguageDetected() == null ? "EN" : context.getDocLanguageDetected();
        ReadabilityThresholdSettings thresholds = bean(ReadabilityThresholdService.class).getReadabilityThresholdSettings();
        readabilityParameters = ReadabilityParameters.builder()
                .useFlesch("EN".equalsIgnoreCase(language) || "UNKNOWN".equalsIgnoreCase(language))
                .thresholdSettings(ThresholdSettings.fromProperties(
                        ReadabilityThresholdSettings.mapReadabilityThresholdSettingsToProperties(thresholds)))
                .i18n(ResourceBundle.getBundle("com.calvitra.i18n.readability", SystemUtils.getLocale(language)))
                .languageDetected(language)
                .build();
    }

    /** The document asked for (documentId or docId), or else every document of the folder. */
    public List<VTDocument> getListOfFilesToAnalyze(DocumentRepository documentRepository) throws SQLException {
        ReportContext context = getReportContext();
        if (context.getDocId() != null) {
            return List.of(documentRepository.getDocument(context.getWorkspaceId(), context.getDocId()));
        }
        return documentRepository.getDocumentsInFolder(context.getWorkspaceId(), folderId());
    }

    private int folderId() {
        String folderId = getReportContext().getParameter("folderId");
        return Integer.parseInt(folderId != null ? folderId : getReportContext().getParameter("docSetId"));
    }

    /** Moves the report to the document: its folder, figures and marked paragraphs. */
    public void initReport(VTDocument theDoc) {
        ReportContext context = getReportContext();
        document = theDoc;
        context.getDocumentContext().setDocument(theDoc);
        context.getDocumentContext().setFolder(bean(FolderRepository.class).getFolder(context.getWorkspaceId(), theDoc.getFolderId()));
        readabilityParameters.setPlainLanguageStats(statsOf(theDoc));
        reportParagraphInfos = new PlainLanguageStats(theDoc.getFolderId(), theDoc.getName(),
                context.getParameterValues("metricsToShow[]"), readabilityParameters.getLanguageDetected()).getParagraphInstances();
    }

    private static PlainLanguageStats statsOf(VTDocument document) {
        SentenceStatistics stats = null;
        try {
            if (document.getAnalysis() != null) {
                stats = DocumentAnalysis.mapRecordToDocumentAnalysis(document.getAnalysis()).getSentenceStatistics();
            }
        } catch (Exception e) {
            stats = null;
        }
        if (stats == null) {
            stats = new SentenceStatistics();
        }
        int sentences = Math.max(1, stats.getCount());
        return PlainLanguageStats.builder()
                .fleschReadingLevel(stats.getFleschReadingLevel())
                .gradeLevel((float) stats.getFleschKincaidReadingLevel())
                .lixReadability(stats.getLixReadability())
                .lixGradeLevel((float) stats.getLixGradeLevel())
                .longSentenceCount(stats.getLongSentenceCount())
                .longSentenceDensity(100f * stats.getLongSentenceCount() / sentences)
                .passiveSentenceCount(stats.getPassiveSentenceCount())
                .passiveSentenceDensity(100f * stats.getPassiveSentenceCount() / sentences)
                .build();
    }

    /** Paragraph number, heading, and the text with its issues in their fonts. */
    public List<Column> getColumns() {
        Column text = new Column(new ColumnHeader.Builder().header(new SimpleString("Text")).width(100).build(),
                element -> marked(element.getContext()),
                (element, content) -> new SimpleStyle(ExcelStylesEnum.Cell.WRAP));
        return List.of(ColumnUtils.PARA_NO, ColumnUtils.HEADING, text);
    }

    private static ComplexString marked(ParagraphInfo paragraph) {
        String plain = paragraph.getPlainTextParagraph() == null ? "" : paragraph.getPlainTextParagraph();
        ComplexString text = new ComplexString();
        int position = 0;
        for (TermInstanceMap tag : paragraph.getStartTags() == null ? new TermInstanceMap[0] : paragraph.getStartTags()) {
            if (tag.start < position || tag.end > plain.length() || tag.end <= tag.start) {
                continue;
            }
            text.append(plain.substring(position, tag.start));
            text.append(plain.substring(tag.start, tag.end), fontOf(tag));
            position = tag.end;
        }
        return text.append(plain.substring(position));
    }

    private static ExcelStylesEnum.Font fontOf(TermInstanceMap tag) {
        if (tag.highlightClass != null && !tag.highlightClass.isEmpty()) {
            return ExcelStylesEnum.Font.LONG_WORD;
        }
        return switch (tag.colour == null ? "" : tag.colour) {
            case "Brown" -> ExcelStylesEnum.Font.PASSIVE_UNDERLINE;
            case "#006600" -> ExcelStylesEnum.Font.HIDDEN_VERB_UNDERLINE;
            case "#800080" -> ExcelStylesEnum.Font.VERY_LONG_SENTENCE;
            default -> ExcelStylesEnum.Font.LONG_SENTENCE_UNDERLINE;
        };
    }

    private static <T> T bean(Class<T> type) {
        return ApplicationContextUtils.getApplicationContext().getBean(type);
    }
}
