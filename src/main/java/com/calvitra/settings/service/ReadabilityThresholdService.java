/*
 * Loads the workspace's default-guide readability thresholds. The fixed list of property names
 * from getReadabilityThresholdPropertyNames is passed to the repository query. The properties it
 * returns go to ReadabilityThresholdSettings.mapPropertiesToReadabilityThresholdSettings, which
 * builds the settings object. The workspace id is taken from the current request context rather
 * than from a parameter.
 */
package com.calvitra.settings.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.styleguide.repository.StyleGuideThresholdRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ReadabilityThresholdService {

    private final StyleGuideThresholdRepository styleGuideThresholdRepository;
    private final ContextManagerService contextManagerService;

    public ReadabilityThresholdService(StyleGuideThresholdRepository styleGuideThresholdRepository, ContextManagerService contextManagerService) {
        this.styleGuideThresholdRepository = styleGuideThresholdRepository;
        this.contextManagerService = contextManagerService;
    }

    /**
     * Fetches the workspace's default guide readability thresholds from the database and maps
     * them into readability threshold settings.
     * @return Current readability settings for the workspace
     * @throws SQLException
     */
    public ReadabilityThresholdSettings getReadabilityThresholdSettings() throws SQLException {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        // Only the property names from getReadabilityThresholdPropertyNames are passed to the
        // query, so a threshold added to the settings mapping must also be added to that list to
        // be requested.
        return ReadabilityThresholdSettings.mapPropertiesToReadabilityThresholdSettings(
        styleGuideThresholdRepository.findDefaultGuideThresholds(workspaceId,
                getReadabilityThresholdPropertyNames()));
    }

    /**
     * @return List of all readability-related workspace property enums
     */
    public static List<WorkspaceProperties> getReadabilityThresholdPropertyNames() {
        // A new mutable list is built on every call, so a caller may change its own copy without
        // affecting any other caller. Being static, the method can be used without a service
        // instance.
        List<WorkspaceProperties> propNames = new ArrayList<>();
        propNames.add(WorkspaceProperties.TRESHOLD_LONG_SENTENCE_LOWER);
        propNames.add(WorkspaceProperties.TRESHOLD_LONG_SENTENCE_UPPER);
        propNames.add(WorkspaceProperties.TRESHOLD_AVG_SENTENCE_LOWER);
        propNames.add(WorkspaceProperties.TRESHOLD_AVG_SENTENCE_UPPER);
        propNames.add(WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_LOWER);
        propNames.add(WorkspaceProperties.TRESHOLD_PASSIVE_VOICE_UPPER);
        propNames.add(WorkspaceProperties.TRESHOLD_READABILITY_LOWER);
        propNames.add(WorkspaceProperties.TRESHOLD_READABILITY_UPPER);
        propNames.add(WorkspaceProperties.TRESHOLD_LIX_READABILITY_LOWER);
        propNames.add(WorkspaceProperties.TRESHOLD_LIX_READABILITY_UPPER);
        propNames.add(WorkspaceProperties.TRESHOLD_GRADE_LEVEL_UPPER);
        propNames.add(WorkspaceProperties.TRESHOLD_GRADE_LEVEL_LOWER);
        // Fifteen names are requested in total: lower and upper bounds for each metric, the two
        // sentence cutoffs and IS_LIX_ALWAYS_ENABLED. For grade level, the upper bound is added
        // before the lower one.
        propNames.add(WorkspaceProperties.LONG_SENTENCE_CUTOFF);
        propNames.add(WorkspaceProperties.VERY_LONG_SENTENCE_CUTOFF);
        propNames.add(WorkspaceProperties.IS_LIX_ALWAYS_ENABLED);
        return propNames;
    }

}
