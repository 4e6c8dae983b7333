/*
 * Takes one received e-mail into eBuy: a notification that names an RFQ is stored for each
 * workspace it is meant for. On premises the mailbox serves the whole installation, so it is
 * stored once, for no particular workspace, and every workspace sees it; in the cloud each
 * workspace has its own generated eBuy address, and a notification goes to the workspaces whose
 * address is among its recipients.
 */
package com.calvitra.ebuy.service;

import static com.calvitra.documentstore.db.tables.EbuySettings.EBUY_SETTINGS;

import com.calvitra.documentstore.db.tables.pojos.EbuySettings;
import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.mapper.EbuySettingsMapper;
import com.calvitra.utils.SystemUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EbuyEmailIngestService {

    private final EbuyEmailParser parser;
    private final EbuyOpportunityService ebuyOpportunityService;
    private final DSLContext dslContext;

    /** Returns whether the e-mail was an eBuy notification that reached at least one workspace. */
    public boolean ingest(String subject, String body, Collection<String> recipients) {
        Optional<EbuyParsedRequest> parsed = parser.parse(subject, body);
        if (parsed.isEmpty()) {
            log.debug("Skipping e-mail without an eBuy RFQ: {}", subject);
            return false;
        }
        List<Integer> workspaces = SystemUtils.isCloudMode() ? workspacesAddressedBy(recipients)
                : Collections.singletonList(null);
        for (Integer workspaceId : workspaces) {
            ebuyOpportunityService.upsert(parsed.get().toBuilder().workspaceId(workspaceId).build());
        }
        log.info("eBuy {} {} stored for {} workspace(s)", parsed.get().getRequestId(), parsed.get().getStatus(),
                workspaces.size());
        return !workspaces.isEmpty();
    }

    private List<Integer> workspacesAddressedBy(Collection<String> recipients) {
        List<String> addresses = recipients.stream().map(r -> r.trim().toLowerCase(Locale.ROOT)).toList();
        return dslContext.selectFrom(EBUY_SETTINGS)
                .where(EBUY_SETTINGS.WORKSPACE_ID.isNotNull())
                .fetchInto(EbuySettings.class).stream()
                .filter(s -> {
                    var settings = EbuySettingsMapper.toDomain(s);
                    return Boolean.TRUE.equals(settings.getEbuyEnabled()) && settings.getGeneratedEmail() != null
                            && addresses.contains(settings.getGeneratedEmail().trim().toLowerCase(Locale.ROOT));
                })
                .map(EbuySettings::getWorkspaceId)
                .toList();
    }
}
