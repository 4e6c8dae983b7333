/*
 * Builds one insert into the VT insights records table per call through the injected jOOQ context;
 * nothing is read back and no state is kept between calls.
 */
package com.calvitra.repository;

import static com.calvitra.documentstore.db.Tables.VT_INSIGHTS_RECORDS;

import com.calvitra.entity.ResultStatistics;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.jooq.DSLContext;
import org.springframework.stereotype.Repository;

/** Records document usage events with the document's readability statistics (VT insights). */
@Repository("vtInsightsRecordsRepository")
@RequiredArgsConstructor
public class VTInsightsRecordsRepository {

    private final DSLContext dslContext;

    /**
     * Every call adds a new row, so repeated events for one document stay separate records.
     * DOC_TYPE is the text after the name's last dot: "report.v2.docx" gives "docx", and a name
     * without a dot gives an empty string. A null statistics object stores null, and STORE_DATE is
     * the server's local time at the call.
     */
    public void logDocumentUpload(int workspaceId, int documentId, String documentName, String eventType,
                                  String username, ResultStatistics statistics, String languageDetected) {
        dslContext.insertInto(VT_INSIGHTS_RECORDS)
                .set(VT_INSIGHTS_RECORDS.USERNAME, username)
                .set(VT_INSIGHTS_RECORDS.WORKSPACE_ID, workspaceId)
                .set(VT_INSIGHTS_RECORDS.DOCUMENT_ID, documentId)
                .set(VT_INSIGHTS_RECORDS.DOCUMENT_NAME, documentName)
                .set(VT_INSIGHTS_RECORDS.EVENT_TYPE, eventType)
                .set(VT_INSIGHTS_RECORDS.STATISTICS, statistics == null ? null : statistics.getResultStatisticsAsJSON())
                .set(VT_INSIGHTS_RECORDS.DOC_TYPE, FilenameUtils.getExtension(documentName))
                .set(VT_INSIGHTS_RECORDS.LANGUAGE_DETECTED, languageDetected)
                .set(VT_INSIGHTS_RECORDS.STORE_DATE, LocalDateTime.now())
                .execute();
    }
}
