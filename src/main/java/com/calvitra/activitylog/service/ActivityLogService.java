/*
 * Records activity events so that a failure never reaches the caller. record fills in the event's
 * source from the current client origin when it is missing, then inserts the event through the
 * summary repository. Any exception along the way is caught and logged as a warning with the event
 * and its stack trace.
 */
package com.calvitra.activitylog.service;

import com.calvitra.activitylog.dto.ActivityEvent;
import com.calvitra.activitylog.enums.ActivitySourceType;
import com.calvitra.activitylog.repository.ActivitySummaryRepository;
import com.calvitra.activitylog.util.ActivityRequestSource;
import com.calvitra.common.SecurityContextHolderService;
import com.calvitra.utils.CommonUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ActivityLogService {

    private final ActivitySummaryRepository repository;
    private final SecurityContextHolderService securityContextHolderService;

    public void record(ActivityEvent event) {
        try {
            repository.insert(withResolvedSource(event));
        } catch (Exception e) {
            log.warn("Failed to record activity log entry: {} {}", event, CommonUtils.getStackTrace(e));
        }
    }

    private ActivityEvent withResolvedSource(ActivityEvent event) {
        // A source set by the caller is kept; only a null source is resolved from the security
        // context.
        if (event.source() != null) {
            return event;
        }
        return event.withSource(callerSource());
    }

    private ActivitySourceType callerSource() {
        return ActivityRequestSource.caller(securityContextHolderService.getCurrentClientOrigin());
    }
}
