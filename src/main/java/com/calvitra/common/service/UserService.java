/*
 * User-level operations shared by the sign-in paths and the dashboard: the user's default and
 * accessible workspaces, sign-in times, add-in settings, workspace banners and creating a user
 * with a hashed password.
 */
package com.calvitra.common.service;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.repository.WorkspaceRepository;
import com.calvitra.documentstore.db.tables.records.WorkspacesRecord;
import com.calvitra.dto.BannerProperties;
import com.calvitra.repository.WorkspacePropertiesRepository;
import com.calvitra.usermanagement.User;
import com.calvitra.usermanagement.Workspace;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service("CommonUserService")
public class UserService {

    private final UserRepository userRepository;
    private final WorkspaceRepository workspaceRepository;
    private final WorkspacePropertiesRepository workspacePropertiesRepository;
    private final WorkspaceService workspaceService;
    private final EncryptionService encryptionService;

    public UserService(@Qualifier("CommonUserRepository") UserRepository userRepository,
                       @Qualifier("CommonWorkspaceRepository") WorkspaceRepository workspaceRepository,
                       @Qualifier("commonWorkspacePropertiesRepository") WorkspacePropertiesRepository workspacePropertiesRepository,
                       @Qualifier("CommonWorkspaceService") WorkspaceService workspaceService,
                       EncryptionService encryptionService) {
        this.userRepository = userRepository;
        this.workspaceRepository = workspaceRepository;
        this.workspacePropertiesRepository = workspacePropertiesRepository;
        this.workspaceService = workspaceService;
        this.encryptionService = encryptionService;
    }

    /** Stores the user with the BCrypt hash of the given password. */
    public void createUser(User user, boolean oneTimePassword) throws SQLException {
        user.setPassword(encryptionService.encryptPasswordBCrypt(user.getPassword()));
        userRepository.createUser(user, oneTimePassword);
    }

    /**
     * The user's default workspace when the user can still work in it, otherwise the first
     * workspace the user can work in, or null when there is none.
     */
    public Integer getDefaultWorkspaceId(String username) throws SQLException {
        List<Integer> accessible = getAccessibleWorkspaceIds(username);
        Integer defaultWorkspace = userRepository.getDefaultWorkspace(username);
        if (defaultWorkspace != null && accessible.contains(defaultWorkspace)) {
            return defaultWorkspace;
        }
        return accessible.isEmpty() ? null : accessible.get(0);
    }

    /** Ids of the workspaces where the user holds the user or user-admin role. */
    public List<Integer> getAccessibleWorkspaceIds(String username) throws SQLException {
        return workspaceRepository.getUserWorkspaces(username).stream().map(WorkspacesRecord::getId).toList();
    }

    public List<Workspace> getUserWorkspaces(String username) throws SQLException {
        return workspaceService.populateWorkspaceFromRecordAsList(workspaceRepository.getUserWorkspaces(username));
    }

    /** Epoch milliseconds of the last add-in sign-in, 0 when there was none. */
    public long getAddinLastLoginAt(String username) throws SQLException {
        return userRepository.getAddinLastSignInTime(username);
    }

    public boolean isAddinAutosaveEnabled(String username) throws SQLException {
        return userRepository.isAddinAutosaveEnabled(username);
    }

    /** The workspace's banner, or null when it cannot be read. */
    public BannerProperties getBannerPropertiesOrNull(int workspaceId) {
        try {
            return workspacePropertiesRepository.getBannerProperties(workspaceId);
        } catch (Exception e) {
            log.warn("Could not read the banner of workspace {}: {}", workspaceId, e.getMessage());
            return null;
        }
    }

    public void updateUserAndWorkspaceLoginTime(String username, int workspaceId) throws SQLException {
        userRepository.setUserAndWorkspaceLastSignInTime(username, workspaceId);
    }

    public void updateUserLoginTime(String username) throws SQLException {
        userRepository.setWebLastSignInTime(username);
    }
}
