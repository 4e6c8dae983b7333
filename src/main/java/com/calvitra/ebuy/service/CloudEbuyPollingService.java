/*
 * Cloud eBuy polling. The service holds one set of Microsoft Graph app credentials (inbound e-mail
 * settings, no mailbox) and each workspace that switched eBuy on has its own generated mailbox
 * address. Every run reads each such mailbox with those credentials; EbuyEmailIngestService then
 * files each notification under the workspaces it was addressed to. A failing mailbox is logged
 * and does not stop the others.
 */
package com.calvitra.ebuy.service;

import static com.calvitra.documentstore.db.tables.EbuySettings.EBUY_SETTINGS;

import com.calvitra.common.condition.CloudModeCondition;
import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.ebuy.mapper.EbuySettingsMapper;
import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.receiver.GraphEmailReceiver;
import com.calvitra.inboundemail.service.InboundEmailSettingsService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
@Conditional(CloudModeCondition.class)
public class CloudEbuyPollingService {

    private final InboundEmailSettingsService inboundEmailSettingsService;
    private final GraphEmailReceiver graphEmailReceiver;
    private final DSLContext dslContext;

    public void pollAll() {
        InboundMailServerSettings credentials = inboundEmailSettingsService.getSettings();
        if (!Boolean.TRUE.equals(credentials.getEnabled())) {
            log.debug("Cloud eBuy mail polling is not enabled");
            return;
        }
        List<String> mailboxes = dslContext.selectFrom(EBUY_SETTINGS)
                .where(EBUY_SETTINGS.WORKSPACE_ID.isNotNull())
                .fetchInto(EbuySettings.class).stream()
                .map(EbuySettingsMapper::toDomain)
                .filter(s -> Boolean.TRUE.equals(s.getEbuyEnabled()))
                .map(com.calvitra.ebuy.domain.EbuySettings::getGeneratedEmail)
                .filter(StringUtils::isNotBlank)
                .map(String::trim)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        for (String mailbox : mailboxes) {
            credentials.setMailboxUsername(mailbox);
            try {
                graphEmailReceiver.downloadAndProcessEmails(credentials);
            } catch (Exception e) {
                log.warn("Polling eBuy mailbox {} failed: {}", mailbox, e.getMessage());
            }
        }
    }
}
