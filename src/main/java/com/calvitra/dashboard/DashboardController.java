/*
 * The web app's start-up information and its workspace switch. GET /dashboard/info is open
 * before sign-in, so a client can read the session's CSRF token (header, parameter and value) and
 * post the sign-in form with it; the user part is null until a user is signed in. POST
 * /dashboard/setWorkspace switches the signed-in user to the workspace named by its workspaceId
 * parameter and answers the URL to go to; a workspace the user is not a member of is refused
 * (403).
 */
package com.calvitra.dashboard;

import com.calvitra.common.ContextManagerService;
import com.calvitra.dto.ApplicationInfo;
import com.calvitra.dto.CSRFInfo;
import com.calvitra.dto.UserInfo;
import com.calvitra.dto.VersionInfo;
import com.calvitra.entity.Context;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/dashboard", produces = MediaType.APPLICATION_JSON_VALUE)
@RequiredArgsConstructor
public class DashboardController {

    private final DashboardService dashboardService;
    private final ContextManagerService contextManagerService;

    /** What the web app reads at start-up; userInfo is null before sign-in. */
    public record StartupInfo(UserInfo userInfo, ApplicationInfo applicationInfo, CSRFInfo csrfInfo,
                              VersionInfo versionInfo, String authType) {
    }

    @GetMapping("/info")
    public StartupInfo getStartupInfo(HttpServletRequest request)
            throws SQLException, NoSuchAlgorithmException, InvalidKeyException {
        Context context = contextManagerService.getContext();
        UserInfo userInfo = context == null ? null
                : dashboardService.getUserInfo(context.getWorkspaceId(), context.getUsername());
        return new StartupInfo(userInfo,
                dashboardService.getApplicationInfo(userInfo != null ? userInfo : new UserInfo()),
                dashboardService.getCSRFInfo(request),
                dashboardService.getVersionInfo(request),
                dashboardService.getAuthType());
    }

    @PostMapping("/setWorkspace")
    public Map<String, String> setWorkspace(HttpServletRequest request, HttpServletResponse response) {
        return Map.of("redirect", request.getContextPath() + dashboardService.setWorkspace(request, response));
    }
}
