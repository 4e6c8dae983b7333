/*
 * Builds the Spring Security user of a sign-in from the users table: the password hash, the
 * system roles (system_roles) and the roles the user holds in one workspace (user_roles of the
 * user's workspace_users row, through the licensed-role policy). The workspace is the one given,
 * or else the user's default workspace. The account counts as expired when no valid licence
 * applies to that workspace (the workspace's cloud licence, or the installation's licence
 * on-prem); a system administrator's account is not, but holds only the system roles then, so
 * the licence can be renewed and nothing else done.
 * setAuthentication re-issues the signed-in session's authentication for the workspace of the
 * current request context, after a switch of workspace.
 */
package com.calvitra.spring;

import com.calvitra.common.ContextManager;
import com.calvitra.common.repository.UserRepository;
import com.calvitra.common.repository.WorkspaceUsersRepository;
import com.calvitra.entity.Context;
import com.calvitra.enums.Roles;
import com.calvitra.license.entity.License;
import com.calvitra.license.service.LicenseService;
import com.calvitra.repository.SystemRolesRepository;
import com.calvitra.repository.UserRolesRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class VTUserDetailsServiceImpl {

    private final UserRepository userRepository;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final UserRolesRepository userRolesRepository;
    private final SystemRolesRepository systemRolesRepository;
    private final LicenseService licenseService;

    public VTUserDetailsServiceImpl(UserRepository userRepository,
                                    WorkspaceUsersRepository workspaceUsersRepository,
                                    UserRolesRepository userRolesRepository,
                                    SystemRolesRepository systemRolesRepository,
                                    LicenseService licenseService) {
        this.userRepository = userRepository;
        this.workspaceUsersRepository = workspaceUsersRepository;
        this.userRolesRepository = userRolesRepository;
        this.systemRolesRepository = systemRolesRepository;
        this.licenseService = licenseService;
    }

    /** The user in the default workspace (or in none, when no default is set). */
    public UserDetails loadUserByNameAndWorkspace(String username) {
        Integer workspaceId;
        try {
            workspaceId = userRepository.getDefaultWorkspace(username);
        } catch (Exception e) {
            throw new UsernameNotFoundException(username, e);
        }
        return loadUserByNameAndWorkspace(username, workspaceId);
    }

    public UserDetails loadUserByNameAndWorkspace(String username, Integer workspaceId) {
        String password;
        try {
            password = userRepository.getUserPassword(username);
        } catch (Exception e) {
            throw new UsernameNotFoundException(username, e);
        }

        List<GrantedAuthority> authorities = new ArrayList<>();
        List<Roles.SystemRoles> systemRoles = systemRolesRepository.getRolesForUser(username);
        systemRoles.forEach(role -> authorities.add(new SimpleGrantedAuthority(role.getAuthority())));

        boolean licensed = hasValidLicense(workspaceId);
        // Without a valid licence a system administrator keeps only the system roles (enough to
        // install a new licence); everyone else is refused as expired.
        if (licensed && workspaceId != null) {
            Optional<Integer> workspaceUserId = workspaceUsersRepository.findWorkspaceUserId(workspaceId, username);
            if (workspaceUserId.isPresent()) {
                try {
                    for (Roles.UserRoles role : userRolesRepository.getEffectiveUserRolesForWorkspaceUserId(workspaceUserId.get())) {
                        SimpleGrantedAuthority authority = new SimpleGrantedAuthority(role.getAuthority());
                        if (!authorities.contains(authority)) {
                            authorities.add(authority);
                        }
                    }
                } catch (Exception e) {
                    throw new UsernameNotFoundException(username, e);
                }
            }
        }

        boolean accountNonExpired = licensed || systemRoles.contains(Roles.SystemRoles.SYSTEM_ADMIN);
        return new User(username, password == null ? "" : password, true, accountNonExpired, true, true, authorities);
    }

    /**
     * Replaces the authentication of the signed-in session with one holding the user's roles in
     * the workspace of the current request context, and stores it in the HTTP session.
     */
    public void setAuthentication(HttpServletRequest request, HttpServletResponse response) {
        Context context = ContextManager.getContext();
        Authentication current = SecurityContextHolder.getContext().getAuthentication();
        if (context == null || context.getUsername() == null) {
            return;
        }
        UserDetails user = loadUserByNameAndWorkspace(context.getUsername(), context.getWorkspaceId());
        Object principal = current != null && current.getPrincipal() instanceof UserDetails ? user : user.getUsername();
        AbstractAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                principal, current == null ? null : current.getCredentials(), user.getAuthorities());
        authentication.setDetails(current == null ? null : current.getDetails());

        SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
        securityContext.setAuthentication(authentication);
        SecurityContextHolder.setContext(securityContext);
        new HttpSessionSecurityContextRepository().saveContext(securityContext, request, response);
    }

    private boolean hasValidLicense(Integer workspaceId) {
        try {
            Optional<? extends License> license = licenseService.findLicense(workspaceId);
            return license.isPresent() && !license.get().hasLicenseExpired();
        } catch (Exception e) {
            log.warn("Could not read the licence of workspace {}: {}", workspaceId, e.getMessage());
            return false;
        }
    }
}
