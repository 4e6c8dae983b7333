package com.calvitra.analysis.persistence;

import com.calvitra.entity.NounFrequencyList;
import com.calvitra.properties.ThresholdSettings;

import java.sql.SQLException;
import java.util.List;

/**
 * Stores the results of a document analysis for one kind of document (legacy library or nextgen):
 * the per-paragraph (or per-row) analysis JSON and the noun phrases.
 */
public interface AnalysisPersistenceService {

    void persistParagraphs(int targetId, List<String> analysisJsonList, List<String> whitelist,
                           ThresholdSettings thresholds) throws SQLException;

    void persistExcelCells(int targetId, List<String> analysisJsonList) throws SQLException;

    void deleteParagraphs(int targetId);

    String getLanguageSample(List<String> analysisJsonList);

    void persistNounPhrases(int documentId, int folderId, NounFrequencyList termFrequency) throws SQLException;
}
