/*
 * Re-reads the inbound mail settings on every fire, so changes take effect on the next run. It
 * stops early when polling is off or no protocol is set. Otherwise it hands the settings to
 * exactly one receiver.
 */
package com.calvitra.jobs;

import com.calvitra.inboundemail.domain.InboundMailServerSettings;
import com.calvitra.inboundemail.receiver.GraphEmailReceiver;
import com.calvitra.inboundemail.receiver.ImapPopReceiver;
import com.calvitra.inboundemail.service.InboundEmailSettingsService;

import lombok.extern.slf4j.Slf4j;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz job that drives the inbound email pipeline for on-premises
 * deployments.
 * <p>
 * When polling is enabled, dispatches to {@link GraphEmailReceiver} or
 * {@link ImapPopReceiver} based on the configured protocol.
 */
@DisallowConcurrentExecution
@Slf4j
public class OnPremInboundEmailPollerJob implements Job {

    @Autowired private InboundEmailSettingsService settingsService;
    @Autowired private ImapPopReceiver imapPopReceiver;
    @Autowired private GraphEmailReceiver graphEmailReceiver;

    @Override
    public void execute(JobExecutionContext context) {
        log.info("Job ** {} ** fired @ {}", context.getJobDetail().getKey().getName(), context.getFireTime());

        InboundMailServerSettings settings = settingsService.getSettings();
        // Boolean.TRUE.equals treats a null flag as disabled.
        if (!Boolean.TRUE.equals(settings.getEnabled())) {
            log.debug("Inbound email polling is disabled — skipping");
            // This early return, like the one below, skips the next-fire log line.
            return;
        }

        String protocol = settings.getProtocol();
        if (protocol == null || protocol.isBlank()) {
            log.warn("Inbound email protocol not configured");
            return;
        }

        try {
            // The match is a case-insensitive substring test, so any protocol text containing
            // "graph" goes to the Graph receiver. Every other non-blank value, including
            // unrecognised ones, goes to the IMAP/POP receiver.
            if (protocol.toLowerCase().contains("graph")) {
                graphEmailReceiver.downloadAndProcessEmails(settings);
            } else {
                imapPopReceiver.downloadAndProcessEmails(settings);
            }
        } catch (Exception e) {
            log.error("Inbound email poll failed", e);
        }

        log.info("Next inbound email poll scheduled @ {}", context.getNextFireTime());
    }
}
