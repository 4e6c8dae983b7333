/*
 * Reads the compare (amendment) reports of opportunities, scoped to the current workspace and user.
 */
package com.calvitra.nextgen.service.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;
import com.calvitra.nextgen.dto.CompareReport;
import com.calvitra.nextgen.repository.amendment.AmendmentRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AmendmentOpportunityService {

    private final AmendmentRepository amendmentRepository;
    private final ContextManagerService contextManagerService;

    /** A report that is not linked to the record in the workspace is a SQLException. */
    public CompareReport getReport(Integer nextgenEntityId, Integer reportId) throws SQLException {
        Context ctx = contextManagerService.getContext();
        return amendmentRepository.getOpportunityReport(nextgenEntityId, reportId, ctx.getWorkspaceId(), ctx.getUsername());
    }
}
