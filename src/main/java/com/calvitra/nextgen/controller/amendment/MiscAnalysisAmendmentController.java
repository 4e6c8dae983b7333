/*
 * The compare reports of a misc analysis, given by the {id} path segment, served by RecordAmendmentController
 * through MiscAnalysisAmendmentService.
 */
package com.calvitra.nextgen.controller.amendment;

import com.calvitra.common.ContextManagerService;
import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.nextgen.service.NextgenEntityManager;
import com.calvitra.nextgen.service.amendment.MiscAnalysisAmendmentService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Concrete subclass that only binds the route. All handlers and access checks are inherited, and
 * the {id} in this class-level path is the misc analysis id they read.
 */
@RestController
@RequestMapping("/nextgen/amendments/misc-analysis/{id}")
public class MiscAnalysisAmendmentController extends RecordAmendmentController {

    public MiscAnalysisAmendmentController(MiscAnalysisAmendmentService miscAnalysisAmendmentService, NextgenEntityManager nextgenEntityManager,
        ContextManagerService contextManagerService) {
        // MISC_ANALYSIS is the type passed to every access check, and the misc-analysis event is
        // sent for new reports and Excel compare jobs. The arguments must keep the parent's field
        // order, which its Lombok all-args constructor follows.
        super(miscAnalysisAmendmentService, EntityTypeEnum.MISC_ANALYSIS, IntercomEvents.AMENDMENT_HANDLING_MISC_ANALYSIS,
            nextgenEntityManager, contextManagerService);
    }
}
