/*
 * Reads and writes two workspace settings, which the repository stores as strings, and converts
 * them to boolean or integer. The anonymize flag uses the repository's default value with no
 * workspace id, while the password expiry period is read and written per workspace.
 */
package com.calvitra.service;

import com.calvitra.enums.WorkspaceProperties;
import com.calvitra.repository.WorkspacePropertiesRepository;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WorkspacePropertiesService {

    @Qualifier("commonWorkspacePropertiesRepository")
    private final WorkspacePropertiesRepository workspacePropertiesRepository;

    @Autowired
    public WorkspacePropertiesService(WorkspacePropertiesRepository workspacePropertiesRepository) {
        this.workspacePropertiesRepository = workspacePropertiesRepository;
    }

    public Boolean getAnonymizeUsersProperty() {
        // parseBoolean gives false for null or for anything other than a case-insensitive true, so
        // a missing value reads as false.
        return Boolean.parseBoolean(workspacePropertiesRepository.getDefaultPropertyValue(WorkspaceProperties.ANONYMIZE_USERS));
    }

    public void setAnonymizeUsersProperty(boolean anonymize) throws SQLException {
        workspacePropertiesRepository.setDefaultPropertyValue(WorkspaceProperties.ANONYMIZE_USERS, String.valueOf(anonymize));
    }

    public Integer getPasswordExpiryPeriod(int workspaceId) throws SQLException {
        // A null or non-numeric stored value throws NumberFormatException; no default is applied.
        return Integer.valueOf(workspacePropertiesRepository.getPropertyValue(workspaceId, WorkspaceProperties.PASSWORD_EXPIRY_PERIOD));
    }

    public void setPasswordExpiryPeriod(int workspaceId, Integer passwordExpiryPeriod) throws SQLException {
        // A null period throws NullPointerException before the repository is called.
        workspacePropertiesRepository.setPropertyValue(workspaceId, WorkspaceProperties.PASSWORD_EXPIRY_PERIOD, passwordExpiryPeriod.toString());
    }
}
