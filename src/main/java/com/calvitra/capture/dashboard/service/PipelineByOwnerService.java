/*
 * Ranks the owners of the workspace's tracked opportunities of the reporting period by the value
 * of the opportunities they own, then by count.
 */
package com.calvitra.capture.dashboard.service;

import com.calvitra.capture.dashboard.dto.DashboardReportingPeriod;
import com.calvitra.capture.dashboard.dto.PipelineByOwnerRankedResponse;
import com.calvitra.capture.dashboard.repository.PipelineValueByCustomerRepository;
import com.calvitra.common.ContextManagerService;
import com.calvitra.currency.CurrencyService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Fetches the workspace's conversion rates and lets the repository group and sum each owner's
 * opportunities with them. It then numbers the rows and attaches the symbol of the workspace's
 * default currency. The repository already orders by value, then count, then name, so this service
 * only assigns ranks.
 */
@Service
@RequiredArgsConstructor
public class PipelineByOwnerService {

    private final PipelineValueByCustomerRepository repository;
    private final ContextManagerService contextManagerService;
    private final CurrencyService currencyService;

    public PipelineByOwnerRankedResponse getAllRankedPipelineByOwner(DashboardReportingPeriod period) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<PipelineValueByCustomerRepository.OwnerValueRow> rows =
                repository.findValueByOwner(workspaceId, period, currencyService.getRates(workspaceId));
        List<PipelineByOwnerRankedResponse.OwnerDTO> owners = new ArrayList<>();
        // Ranks are the 1-based list position, so ties in value and count still get consecutive
        // ranks. For example, two owners worth 500 with 2 opportunities each become 1 and 2, in
        // name order.
        for (int i = 0; i < rows.size(); i++) {
            PipelineValueByCustomerRepository.OwnerValueRow row = rows.get(i);
            owners.add(new PipelineByOwnerRankedResponse.OwnerDTO(i + 1, row.ownerName(), row.opportunityCount(),
                    row.totalValue()));
        }
        return new PipelineByOwnerRankedResponse(currencyService.getDefaultCurrency(workspaceId).getSymbol(), owners);
    }
}
