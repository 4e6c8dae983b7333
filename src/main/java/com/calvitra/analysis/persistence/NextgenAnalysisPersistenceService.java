/*
 * Persists paragraph and spreadsheet analysis through the utilities service's nextgen methods.
 * Thresholds come from the caller's settings instead of a stored service, and any IOException is
 * rethrown as SQLException so both persistence implementations fail the same way.
 */
package com.calvitra.analysis.persistence;

import com.calvitra.db.AnalysisPersistenceUtilsService;
import com.calvitra.entity.NounFrequencyList;
import com.calvitra.properties.ThresholdSettings;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NextgenAnalysisPersistenceService implements AnalysisPersistenceService {

    private final AnalysisPersistenceUtilsService analysisPersistenceUtilsService;

    @Override
    public void persistParagraphs(int targetId, List<String> analysisJsonList, List<String> whitelist, ThresholdSettings thresholds) throws SQLException {
        try {
            // The caller's threshold properties are converted to ReadabilityThresholdSettings
            // here, so thresholds must not be null.
            ReadabilityThresholdSettings thresholdSettings = ReadabilityThresholdSettings.mapPropertiesToReadabilityThresholdSettings(thresholds.getThresoldSettings());
            analysisPersistenceUtilsService.persistParagraphsAnalysisNextgen(targetId, whitelist, thresholdSettings, analysisJsonList);
        } catch (IOException e) {
            // The message names nextgen paragraphs, which tells this failure apart from the one
            // the legacy implementation throws.
            throw new SQLException("Failed to persist nextgen paragraphs", e);
        }
    }

    @Override
    public void persistExcelCells(int targetId, List<String> analysisJsonList) throws SQLException {
        try {
            // Spreadsheet results go to the nextgen method of the same utilities service the
            // paragraphs use.
            analysisPersistenceUtilsService.persistExcelAnalysisNextgen(targetId, analysisJsonList);
        } catch (IOException e) {
            throw new SQLException("Failed to persist nextgen excel cells", e);
        }
    }

    @Override
    public void deleteParagraphs(int targetId) {
    }

    @Override
    public String getLanguageSample(List<String> analysisJsonList) {
        return "";
    }

    @Override
    public void persistNounPhrases(int documentId, int folderId, NounFrequencyList termFrequency) {
    }
}
