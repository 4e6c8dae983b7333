/*
 * Creates, updates and deletes shredding report rows. Creation copies file type, language, counts
 * and analysis from a document, plus the dictionary's id and hash, into a new report. That report
 * is CREATED, unlocked, by paragraph and on table layout version 1, and it is inserted through the
 * generated DAO. Later changes either write a whole report pojo or set selected columns by report
 * id.
 */
package com.calvitra.nextgen.repository.shredding;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.documentstore.db.tables.daos.ShreddingReportDao;
import com.calvitra.documentstore.db.tables.pojos.NextgenDocument;
import com.calvitra.documentstore.db.tables.pojos.ShreddingReport;
import com.calvitra.documentstore.db.tables.records.ShreddingReportRecord;
import com.calvitra.nextgen.domain.enums.ReportStatus;
import com.calvitra.service.dictionary.model.Dictionary;

import java.time.OffsetDateTime;

import org.jooq.DSLContext;
import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ShreddingReportRepository {

    private final DSLContext dslContext;
    /**
     * The DAO is built from the same configuration as dslContext, so DAO calls and direct queries
     * share connection settings.
     */
    private final ShreddingReportDao dao;

    @Autowired
    public ShreddingReportRepository(final DSLContext dslContext) {
        this.dslContext = dslContext;
        dao = new ShreddingReportDao(this.dslContext.configuration());
    }

    public ShreddingReport createShredReport(final String reportName,
                                             final String username,
                                             final Dictionary dictionary,
                                             final NextgenDocument document) {
        // The creating user is also recorded as the last updater, and the creation time is taken
        // from the local clock.
        final ShreddingReport report = new ShreddingReport();
        report.setName(reportName);
        report.setCreatedBy(username);
        report.setCreatedDate(OffsetDateTime.now());
        report.setStatus(ReportStatus.CREATED.name());
        report.setFileType(document.getFileType());
        report.setDictionaryId(dictionary.getId());
        report.setDictionaryHash(dictionary.getHash());
        report.setNextgenDocumentId(document.getId());
        report.setLanguageDetected(document.getLanguageDetected());
        report.setWordCount(document.getWordCount());
        report.setParagraphCount(document.getParagraphCount());
        report.setAnalysis(document.getAnalysis());
        report.setLocked(false);
        report.setUpdatedBy(username);
        report.setIsByParagraph(true);
        report.setTableLayoutVersion(1);

        // The pojo that was inserted is the one returned to the caller.
        dao.insert(report);

        return report;
    }

    public void updateShredReport(final ShreddingReport report) {
        // Writes the given pojo over the existing row, matched by its primary key.
        dao.update(report);
    }

    public ShreddingReport updateDocumentAnalysis(int id, String analysisString, int wordCount) {

        // returning() makes the update hand back the changed row. For an unknown id, fetchOne
        // yields null and the into call below throws a NullPointerException.
        final ShreddingReportRecord record = dslContext
                .update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.ANALYSIS, JSONB.valueOf(analysisString))
                .set(Tables.SHREDDING_REPORT.WORD_COUNT, wordCount)
                .where(Tables.SHREDDING_REPORT.ID.eq(id))
                .returning()
                .fetchOne();
        return record.into(ShreddingReport.class);
    }

    /**
     * A null dictionary id is written as-is, clearing the report's dictionary id column.
     */
    public void syncWithDictionary(final int reportId, final String hash, final Integer id) {
        dslContext
                .update(Tables.SHREDDING_REPORT)
                .set(Tables.SHREDDING_REPORT.DICTIONARY_HASH, hash)
                .set(Tables.SHREDDING_REPORT.DICTIONARY_ID, id)
                .where(Tables.SHREDDING_REPORT.ID.equal(reportId))
                .execute();
    }

    /**
     * Returns true only if a row with this id existed and was deleted. An unknown id returns
     * false.
     */
    public boolean deleteShredReport(final int id) {
        return dslContext.deleteFrom(Tables.SHREDDING_REPORT)
                .where(Tables.SHREDDING_REPORT.ID.equal(id))
                .execute() > 0;
    }


}
