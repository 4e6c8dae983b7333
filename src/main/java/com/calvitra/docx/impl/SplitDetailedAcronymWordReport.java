/*
 * Builds the detailed acronym report, in which acronyms are spread over several tables. It
 * supplies the header, the split table builder, and an extractor that has already been run over
 * the requested folder and document. Before the report is saved, it puts a warning at the top of
 * the body when more than one table was produced.
 */
package com.calvitra.docx.impl;

import com.calvitra.acronym.AcronymExtractor;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.docx.AbstractAcronymWordReport;
import com.calvitra.docx.AcronymWordHeader;
import com.calvitra.docx.AcronymWordTable;
import com.calvitra.docx.Config;
import com.calvitra.docx.exception.WordReportException;
import com.calvitra.report.TermListManager;
import com.calvitra.report.excel.model.dto.context.ReportContext;
import com.calvitra.utils.ApplicationContextUtils;
import com.calvitra.utils.CommonUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;

@Slf4j
public class SplitDetailedAcronymWordReport extends AbstractAcronymWordReport {
    /**
     * Passed through to the table builder, which uses it to choose which acronyms to fetch.
     */
    private final boolean inconsistentEnabled;

    public SplitDetailedAcronymWordReport(ReportContext reportContext, TermListManager manager,
                                          DocumentRepository documentRepository, Config config, boolean inconsistentEnabled) {
        super(reportContext, manager, documentRepository, config);
        this.inconsistentEnabled = inconsistentEnabled;
    }


    @Override
    protected AcronymWordTable<AcronymExtractor, List<Tbl>> table() {
        return new SplitDetailedAcronymWordTable(config.getTableConfig(), inconsistentEnabled);
    }

    @Override
    protected AcronymWordHeader header() {
        return new SimpleAcronymWordHeader(reportContext, documentRepository);
    }

    @Override
    protected AcronymExtractor dataProvider() {
        // The extractor is a bean from the application context and is filled by extractAcronyms
        // before it is returned.
        AcronymExtractor extractor = ApplicationContextUtils.getApplicationContext().getBean(AcronymExtractor.class);
        // These parameters are parsed outside the try block, so a missing or non-numeric docId or
        // folderId fails the report instead of being logged.
        Integer docId = Integer.valueOf(reportContext.getParameter("docId"));
        Integer folderId = Integer.valueOf(reportContext.getParameter("folderId"));
        try {
            extractor.extractAcronyms(folderId, docId, manager);
        } catch (Exception e) {
            // An extraction failure is only logged; the extractor is still returned and the table
            // is built from whatever it holds.
            log.error("Error trying to extract acronyms: {}", CommonUtils.getStackTrace(e));
        }

        return extractor;
    }

    @Override
    public void beforeSaving(MainDocumentPart document) throws WordReportException {
        // Counts only the tables that sit directly in the body; tables nested inside other content
        // are not counted.
        Long tableCount = document.getContent()
                .stream()
                .filter(Tbl.class::isInstance)
                .count();
        // Example: with splitAt set to 50 and 120 acronyms there are three tables, so the warning
        // is built from 50 and 3.
        if (tableCount > 1) {
            P warningParagraph = AcronymDocUtils.splitTablesWarning(config.getTableConfig().splitAt(), tableCount);
            try {
                document.getContents()
                        .getBody()
                        .getContent()
                        .add(0, warningParagraph);
            } catch (Docx4JException e) {
                throw new WordReportException("Unable to retreive document contents", e);
            }
        }
    }

}
