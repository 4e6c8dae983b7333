/*
 * Resolves the host that password-reset links are built on and keeps the stored copy of it
 * current. resolveResetLinkHost reads the configured value first, then the stored one through
 * find, then the request host in cloud mode. copyConfiguredHostname runs at startup and the learn
 * methods run after logins. Every path normalizes before validating through PublicHostnameRules,
 * and no repository failure reaches the caller: failed reads become empty and failed writes become
 * warnings.
 */
package com.calvitra.service;

import com.calvitra.common.repository.PublicHostnameSettingsRepository;
import com.calvitra.enums.Roles;
import com.calvitra.utils.SystemUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

/**
 * Single source of truth for the host password-reset links are built on.
 *
 * <p>Precedence: the value configured in {@code vtdocs.hostname}, then the stored host,
 * then the per-request host in cloud mode or nothing on self-hosted installs.
 *
 * <p>The stored host is learned on the login paths: a {@code SYSTEM_ADMIN} login writes it
 * when it outranks the current one; a SAML login by any other user only fills an empty slot.
 * Read and write failures are logged, not thrown.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PublicHostnameStore {

    static final String STORED_HOSTNAME_UNREADABLE_WARNING = "Stored public hostname could not be read: {}";
    static final String CONFIGURED_HOSTNAME_INVALID_WARNING =
            "vtdocs.hostname value '{}' is not a plain hostname, so it is not copied to the stored public hostname";
    static final String CONFIGURED_HOSTNAME_NOT_COPIED_WARNING = "vtdocs.hostname could not be copied to the stored public hostname: {}";
    static final String LEARNED_HOSTNAME_NOT_STORED_WARNING = "Public hostname from the login of {} could not be stored: {}";
    static final String HOSTNAME_CHANGED_MESSAGE = "Public hostname for password-reset links changed from {} to {} (System Admin login by {})";

    private final BaseUrlService baseUrlService;
    private final PublicHostnameSettingsRepository repository;

    /** The host to build a password-reset link on, resolved fresh per call. */
    public Optional<String> resolveResetLinkHost(HttpServletRequest request) {
        Optional<String> configured = baseUrlService.configuredPublicHostname();
        if (configured.isPresent()) {
            return configured;
        }

        // find turns read errors into empty, so a broken store behaves like an empty one and
        // resolution moves on to the next fallback.
        Optional<String> stored = find().map(StoredPublicHostname::hostname);
        if (stored.isPresent()) {
            return stored;
        }

        // Self-hosted installs get empty here instead of the request host; the startup warning
        // notes that reset emails are not sent in that case.
        return SystemUtils.isCloudMode() ? Optional.of(baseUrlService.resolvePublicHost(request)) : Optional.empty();
    }

    public Optional<StoredPublicHostname> find() {
        try {
            return repository.find();
        } catch (RuntimeException e) {
            log.warn(STORED_HOSTNAME_UNREADABLE_WARNING, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Mirrors {@code vtdocs.hostname} into the stored host. A changed property overwrites
     * the stored value; clearing it does not remove anything.
     */
    public void copyConfiguredHostname() {
        Optional<String> configured = baseUrlService.configuredPublicHostname();
        if (configured.isEmpty()) {
            return;
        }

        String hostname = PublicHostnameRules.normalize(configured.get());
        if (!PublicHostnameRules.isValid(hostname)) {
            log.warn(CONFIGURED_HOSTNAME_INVALID_WARNING, configured.get());
            return;
        }

        try {
            // Comparing with the normalized form means a restart with an unchanged property does
            // not write again.
            boolean alreadyStored = repository.find()
                    .map(StoredPublicHostname::hostname)
                    .filter(hostname::equals)
                    .isPresent();
            if (!alreadyStored) {
                // Overwrites whatever is stored, including a host learned from a login. updatedBy
                // is null because no user is involved.
                repository.save(hostname, PublicHostnameSource.ENV, null);
            }
        } catch (RuntimeException e) {
            log.warn(CONFIGURED_HOSTNAME_NOT_COPIED_WARNING, e.getMessage());
        }
    }

    /** Only a System Admin's password login is learned from. */
    public void learnFromPasswordLogin(HttpServletRequest request, Authentication authentication) {
        if (isSystemAdmin(authentication)) {
            // Password logins by users without the System Admin authority are ignored entirely.
            learn(request, authentication.getName(), true);
        }
    }

    /** A System Admin's SAML login is treated like a password login; any other only fills an empty slot. */
    public void learnFromSamlLogin(HttpServletRequest request, Authentication authentication) {
        learn(request, authentication.getName(), isSystemAdmin(authentication));
    }

    private void learn(HttpServletRequest request, String username, boolean systemAdmin) {
        try {
            // Logins teach a host only on self-hosted installs without the property. This check is
            // inside the try block, so a failure here is also only logged.
            if (SystemUtils.isCloudMode() || baseUrlService.isPublicHostnameConfigured()) {
                return;
            }

            // The request host may include a port. Lowercasing it makes Docs.Internal and
            // docs.internal compare equal in the rank check and in the stored value.
            String host = PublicHostnameRules.normalize(baseUrlService.resolvePublicHost(request));
            // Rejects malformed hosts and loopback access, so a sign-in on the server itself
            // through localhost changes nothing.
            if (!PublicHostnameRules.isLearnable(host)) {
                return;
            }

            if (systemAdmin) {
                storeSystemAdminHost(host, username);
            } else {
                // No rank comparison here: an occupied slot is left alone, whatever its source.
                repository.fillIfEmpty(host, PublicHostnameSource.SAML_LOGIN, username);
            }
        } catch (RuntimeException e) {
            log.warn(LEARNED_HOSTNAME_NOT_STORED_WARNING, username, e.getMessage());
        }
    }

    private void storeSystemAdminHost(String host, String username) {
        Optional<String> current = repository.find().map(StoredPublicHostname::hostname);
        // An empty slot is always filled. Otherwise the new host must rank strictly higher: a
        // dotted name replaces a stored IP address, but one dotted name never replaces another.
        if (current.isPresent() && !PublicHostnameRules.outranks(host, current.get())) {
            // Keep the current host unless the new one ranks higher.
            return;
        }

        repository.save(host, PublicHostnameSource.ADMIN_LOGIN, username);
        // Logs only when a previous value existed, so the first fill is silent.
        current.ifPresent(previous -> log.info(HOSTNAME_CHANGED_MESSAGE, previous, host, username));
    }

    private static boolean isSystemAdmin(Authentication authentication) {
        String systemAdmin = Roles.SystemRoles.SYSTEM_ADMIN.getAuthority();
        // True when any granted authority string equals the System Admin authority exactly.
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(systemAdmin::equals);
    }
}
