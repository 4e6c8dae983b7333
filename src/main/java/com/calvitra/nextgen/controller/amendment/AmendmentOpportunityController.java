/*
 * The compare reports of an opportunity, given by the {id} path segment, served by RecordAmendmentController
 * through AmendmentOpportunityService.
 */
package com.calvitra.nextgen.controller.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.amendment.AmendmentOpportunityService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/nextgen/amendments/opportunity/{id}")
public class AmendmentOpportunityController extends RecordAmendmentController {

    public AmendmentOpportunityController(AmendmentOpportunityService amendmentOpportunityService, NextgenEntityManager nextgenEntityManager,
        ContextManagerService contextManagerService) {
        // Fixes OPPORTUNITY as the type given to validateNextgenEntityAccess and the Intercom
        // event used for new reports and Excel compare jobs. The argument order must follow the
        // parent's field order, since Lombok's all-args constructor takes them in declaration
        // order.
        super(amendmentOpportunityService, EntityTypeEnum.OPPORTUNITY, IntercomEvents.AMENDMENT_HANDLING_OPPORTUNITY,
            nextgenEntityManager, contextManagerService);
    }
}
