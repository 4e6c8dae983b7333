/*
 * Exposes the system authentication settings over HTTP: one read, two switches between
 * username/password and SSO, and a password-expiry update. Both switches go through
 * AuthenticationService.updateAuthType with the same four arguments in fixed positions. Those are
 * a password, two boolean flags set in opposite states, and an AuthenticationType, with whichever
 * slot a mode doesn't use left null. Password expiry bypasses the service, writes the system
 * property directly, then reads back the full settings.
 */
package com.calvitra.systemadmin.controller;

import com.calvitra.common.repository.SystemPropertiesRepository;
import com.calvitra.enums.SystemProperties;
import com.calvitra.systemadmin.dto.AuthenticationResponse;
import com.calvitra.systemadmin.dto.SSOAuthenticationRequest;
import com.calvitra.systemadmin.service.AuthenticationService;
import com.calvitra.workspace.AuthenticationType;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for managing system authentication settings. Endpoints are only reachable in non-GOV
 * mode — see the class-level {@link PreAuthorize} below.
 */
@PreAuthorize("!T(com.calvitra.utils.SystemUtils).isGovMode()")
@Controller
@RequestMapping("/authentication")
@RequiredArgsConstructor
public class AuthenticationController {
    private final AuthenticationService authenticationService;
    /**
     * Used only by the password-expiry endpoint, which stores its value without going through the
     * service.
     */
    private final SystemPropertiesRepository systemPropertiesRepository;

    /**
     * Get the current authentication settings.
     *
     * @return Current authentication settings
     */
    @GetMapping
    public ResponseEntity<AuthenticationResponse> getAuthentication() throws SQLException {
        return ResponseEntity.ok()
                .body(authenticationService.getAuthentication());
    }

    /**
     * Set the authentication type to username/password.
     *
     * @param password Password passed to the authentication update
     * @return Confirmation of successful authentication update
     */
    @PostMapping("/usernamePassword")
    public ResponseEntity<Object> setUsernamePasswordAuthentication(@RequestParam String password) throws Exception {
        // Username/password call: the password is supplied, the flags are true then false, and no
        // AuthenticationType is given.
        authenticationService.updateAuthType(
                password,
                true,
                false,
                null
        );
        return ResponseEntity.ok().build();
    }

    /**
     * Set the authentication type to SSO.
     *
     * @param ssoAuthenticationRequest Metadata required to configure SSO
     * @return Confirmation of successful authentication update
     */
    @PostMapping("/sso")
    public ResponseEntity<Object> setSSOAuthentication(
            @RequestBody SSOAuthenticationRequest ssoAuthenticationRequest
    ) throws Exception {
        // The service builds the SSO AuthenticationType from the identifier, URL and certificate
        // in the request body.
        AuthenticationType authenticationType = authenticationService.getAuthType(
                ssoAuthenticationRequest.getId(),
                ssoAuthenticationRequest.getUrl(),
                ssoAuthenticationRequest.getCert()
        );
        // Set before the update so the object handed to updateAuthType already carries the
        // IdP-initiated login choice from the request.
        authenticationType.setAllowIdpInitiatedLogin(ssoAuthenticationRequest.isAllowIdpInitiatedLogin());
        // Mirrors the username/password call: no password, the flags false then true, and the SSO
        // object filled in.
        authenticationService.updateAuthType(
                null,
                false,
                true,
                authenticationType
        );
        return ResponseEntity.ok().build();
    }

    /**
     * Update the expiry for user passwords.
     *
     * @param passwordExpiry New expiry for user passwords, or Never (stored as -1)
     * @return Updated authentication settings after the update
     */
    @PostMapping("/passwordExpiry")
    public ResponseEntity<AuthenticationResponse> updatePasswordExpiryDate(@RequestParam String passwordExpiry) throws SQLException {
        // Matching on "Never" ignores case, so "never" and "NEVER" both store "-1". Any other
        // text, such as "90", is stored exactly as given, with no numeric check in this method.
        systemPropertiesRepository.setPropertyValue(
                SystemProperties.PASSWORD_EXPIRY,
                passwordExpiry.equalsIgnoreCase("Never") ? "-1" : passwordExpiry
        );
        // Reads the settings back after the write, so the response reflects the value just stored.
        return ResponseEntity.ok()
                .body(authenticationService.getAuthentication());
    }
}
