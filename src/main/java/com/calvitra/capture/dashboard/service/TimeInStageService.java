/*
 * Builds the time-in-stage widget: each tracked opportunity of the period has been in its current
 * stage since its last board move, or since it was tracked when it never moved. Stages are listed
 * in first-seen order with the average age and their opportunities, oldest first.
 */
package com.calvitra.capture.dashboard.service;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.dto.TimeInStageResponse;
import com.calvitra.capture.dashboard.repository.TimeInStageRepository;
import com.calvitra.common.ContextManagerService;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TimeInStageService {

    private final TimeInStageRepository repository;
    private final ContextManagerService contextManagerService;

    public TimeInStageResponse getTimeInStage(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        Map<Integer, List<TimeInStageRepository.OpportunityStageAgeRow>> byStage = new LinkedHashMap<>();
        // The join can repeat an opportunity once per matching detail row; each is counted once.
        Set<Integer> seen = new LinkedHashSet<>();
        for (TimeInStageRepository.OpportunityStageAgeRow row : repository.findOpportunityStageAges(workspaceId, period)) {
            if (seen.add(row.opportunityId())) {
                byStage.computeIfAbsent(row.stageId(), id -> new ArrayList<>()).add(row);
            }
        }
        List<TimeInStageResponse.StageDTO> stages = new ArrayList<>();
        byStage.forEach((stageId, rows) -> {
            List<TimeInStageResponse.OpportunityAgeDTO> opportunities = rows.stream()
                    .map(row -> new TimeInStageResponse.OpportunityAgeDTO(row.opportunityId(), row.opportunityName(),
                            row.customerName(), daysInStage(row, now)))
                    .sorted(Comparator.comparingLong(TimeInStageResponse.OpportunityAgeDTO::daysInStage).reversed())
                    .toList();
            long average = Math.round(opportunities.stream()
                    .mapToLong(TimeInStageResponse.OpportunityAgeDTO::daysInStage).average().orElse(0));
            TimeInStageRepository.OpportunityStageAgeRow first = rows.get(0);
            stages.add(new TimeInStageResponse.StageDTO(stageId, first.stageName(), first.stageColor(),
                    opportunities.size(), average, opportunities));
        });
        return new TimeInStageResponse(seen.size(), stages);
    }

    /** Move times are stored without an offset and read as UTC. */
    private static long daysInStage(TimeInStageRepository.OpportunityStageAgeRow row, OffsetDateTime now) {
        OffsetDateTime since = row.lastMoveAt() != null ? row.lastMoveAt().atOffset(ZoneOffset.UTC) : row.trackedDate();
        if (since == null) {
            return 0;
        }
        return Math.max(0, Duration.between(since, now).toDays());
    }
}
