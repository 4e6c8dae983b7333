/*
 * Builds the archived-by-reason dashboard response for the current workspace. The repository
 * aggregates archived entities of one type over a reporting period, converting values with the
 * workspace's currency rates. The service then totals the counts and drops reasons with no
 * entries.
 */
package com.calvitra.capture.dashboard.service;

import com.calvitra.archivestatus.ArchiveStatusEntityType;
import com.calvitra.capture.dashboard.dto.ArchivedByReasonResponse;
import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.repository.ArchivedByReasonRepository;
import com.calvitra.common.ContextManagerService;
import com.calvitra.currency.CurrencyService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ArchivedByReasonService {

    private final ArchivedByReasonRepository repository;
    private final ContextManagerService contextManagerService;
    private final CurrencyService currencyService;

    public ArchivedByReasonResponse getArchivedByReason(ArchiveStatusEntityType entityType,
                                                        DashboardReportingPeriod period) {
        // The workspace comes from the request context, and this one id drives the rates, the
        // query and the currency symbol below.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<ArchivedByReasonRepository.ReasonAggregateRow> rows = repository.aggregateArchivedByReason(
                entityType, workspaceId, period, currencyService.getRates(workspaceId));

        // The total is summed before filtering, so zero-count rows add nothing. For example,
        // counts 3, 0 and 2 give a total of 5 and two reasons.
        int totalArchivedCount = rows.stream().mapToInt(ArchivedByReasonRepository.ReasonAggregateRow::count).sum();
        List<ArchivedByReasonResponse.ReasonBreakdownDTO> reasons = rows.stream()
                .filter(row -> row.count() > 0)
                .map(row -> new ArchivedByReasonResponse.ReasonBreakdownDTO(row.statusId(), row.statusName(),
                        row.count(), row.value()))
                .toList();

        return new ArchivedByReasonResponse(totalArchivedCount,
                currencyService.getDefaultCurrency(workspaceId).getSymbol(), reasons);
    }
}
