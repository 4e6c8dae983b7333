/*
 * Builds the pipeline-value-by-customer widget for the current workspace: the repository sums the
 * converted values per customer, and this service adds the total and each customer's share.
 */
package com.calvitra.capture.dashboard.service;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.dto.PipelineValueByCustomerResponse;
import com.calvitra.capture.dashboard.repository.PipelineValueByCustomerRepository;
import com.calvitra.common.ContextManagerService;
import com.calvitra.currency.CurrencyService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Passes the workspace's conversion rates to the repository, which returns one summed row per
 * customer, highest value first. The total is the sum of those rows, and each customer's share is
 * its value against that total. The package-private share method is also reused by
 * OpportunityToProposalService.
 */
@Service
@RequiredArgsConstructor
public class PipelineValueByCustomerService {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final PipelineValueByCustomerRepository repository;
    private final ContextManagerService contextManagerService;
    private final CurrencyService currencyService;

    public PipelineValueByCustomerResponse getPipelineValueByCustomer(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<PipelineValueByCustomerRepository.CustomerValueRow> rows =
                repository.findValueByCustomer(workspaceId, period, currencyService.getRates(workspaceId));
        // The repository coalesces each sum to zero, so no row value is null here; with no rows
        // the total is zero.
        BigDecimal total = rows.stream().map(PipelineValueByCustomerRepository.CustomerValueRow::totalValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        List<PipelineValueByCustomerResponse.CustomerValueDTO> customers = rows.stream()
                .map(row -> new PipelineValueByCustomerResponse.CustomerValueDTO(row.customerName(),
                        row.opportunityCount(), row.totalValue(), share(row.totalValue(), total)))
                .toList();
        return new PipelineValueByCustomerResponse(total,
                currencyService.getDefaultCurrency(workspaceId).getSymbol(), customers);
    }

    /** Percentage of the total with one decimal; zero when the total is zero. */
    static BigDecimal share(BigDecimal value, BigDecimal total) {
        // A zero total would make divide throw, so zero is returned. That zero has no decimal
        // place, unlike the one-decimal results below.
        if (total.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For example, 250 of 1000 gives 25000 / 1000 = 25.0. Three equal customers each get 33.3,
        // so the shares add up to 99.9.
        return value.multiply(HUNDRED).divide(total, 1, RoundingMode.HALF_UP);
    }
}
