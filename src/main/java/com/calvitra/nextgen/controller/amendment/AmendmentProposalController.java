/*
 * The compare reports of a proposal, given by the {id} path segment, served by RecordAmendmentController
 * through AmendmentProposalService.
 */
package com.calvitra.nextgen.controller.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.amendment.AmendmentProposalService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Concrete subclass that only supplies the route. Every endpoint and workspace check comes from
 * RecordAmendmentController, and {id} in this path is the proposal id its handlers bind.
 */
@RestController
@RequestMapping("/nextgen/amendments/proposal/{id}")
public class AmendmentProposalController extends RecordAmendmentController {

    public AmendmentProposalController(AmendmentProposalService amendmentProposalService, NextgenEntityManager nextgenEntityManager,
        ContextManagerService contextManagerService) {
        // PROPOSAL is the record type checked for access, and the proposal event goes with new
        // reports and Excel compare jobs. The arguments follow the field order of the parent's
        // Lombok all-args constructor.
        super(amendmentProposalService, EntityTypeEnum.PROPOSAL, IntercomEvents.AMENDMENT_HANDLING_PROPOSAL,
            nextgenEntityManager, contextManagerService);
    }
}
