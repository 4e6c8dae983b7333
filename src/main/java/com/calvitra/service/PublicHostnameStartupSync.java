/*
 * Runs once when the application is ready. If the hostname property is set, it is mirrored into
 * storage. Otherwise the stored host, if any, is reported in the log so operators can see what
 * password-reset links will use. The decision is in synchronise, which has package visibility so
 * it can run without the startup event. Apart from the copy step delegated to PublicHostnameStore,
 * it only reads and logs.
 */
package com.calvitra.service;

import com.calvitra.utils.SystemUtils;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * At startup, copies {@code vtdocs.hostname} into the stored public hostname, or, when it is
 * not set, logs which host password-reset links use.
 */
@Slf4j
@RequiredArgsConstructor
@Component
public class PublicHostnameStartupSync {

    private static final String PROPERTY = "vtdocs.hostname";

    /** Self-hosted installs with neither a configured nor a stored public hostname. */
    static final String HOSTNAME_UNKNOWN_WARNING = PROPERTY + " is not set and no public hostname is stored: password-reset emails are not sent "
            + "until a System Admin signs in through the public hostname, or " + PROPERTY + " is set. "
            + "SSO metadata and SharePoint callbacks use the host each request arrives on.";

    /** Cloud installs without a configured public hostname. */
    static final String HOSTNAME_NOT_CONFIGURED_IN_CLOUD_WARNING = "%s is not set: password-reset links, SSO metadata and SharePoint "
            .formatted(PROPERTY) + "callbacks use the host each request arrives on. "
            + "Set it to the public hostname users and the Word add-in manifest use.";

    /**
     * The logger fills the {} placeholders in argument order: the hostname, then the update time.
     */
    static final String LAST_COPY_USED_WARNING = PROPERTY + " is not set: password-reset links use {}, last copied from " + PROPERTY + " on {}. "
                    + "Set " + PROPERTY + " again, or sign in as a System Admin through the correct hostname.";

    /**
     * The placeholders take the hostname, the source, the user and the update time, in that order.
     */
    static final String LEARNED_HOSTNAME_USED_MESSAGE = PROPERTY + " is not set: password-reset links use the stored public hostname {} (from {} by {} on {}). "
            + "Set " + PROPERTY + " to change it.";

    private final BaseUrlService baseUrlService;
    private final PublicHostnameStore publicHostnameStore;

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        synchronise();
    }

    void synchronise() {
        // A configured property always wins and nothing else is logged. Once the property is
        // cleared, the earlier copy stays stored, and the ENV branch below reports it.
        if (baseUrlService.isPublicHostnameConfigured()) {
            publicHostnameStore.copyConfiguredHostname();
            return;
        }

        // find swallows read failures, so an unreadable store produces the not-set warning below
        // rather than an error.
        Optional<StoredPublicHostname> stored = publicHostnameStore.find();
        if (stored.isEmpty()) {
            // Only the wording differs by mode. Cloud installs fall back to the request host,
            // while self-hosted installs send no reset emails in this state.
            log.warn(SystemUtils.isCloudMode() ? HOSTNAME_NOT_CONFIGURED_IN_CLOUD_WARNING : HOSTNAME_UNKNOWN_WARNING);
            return;
        }

        StoredPublicHostname hostname = stored.get();
        // An ENV source while the property is unset means a leftover copy is in use, so this logs
        // a warning rather than info.
        if (hostname.source() == PublicHostnameSource.ENV) {
            log.warn(LAST_COPY_USED_WARNING, hostname.hostname(), hostname.updatedAt());
        } else {
            log.info(LEARNED_HOSTNAME_USED_MESSAGE,
                    hostname.hostname(), hostname.source(), hostname.updatedBy(), hostname.updatedAt());
        }
    }
}
