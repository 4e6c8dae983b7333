/*
 * Stage configuration of the opportunity board: the shared stage logic of StagesService bound to the
 * opportunity stages repository, answering with the opportunity stages response.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.kanban.service.KanbanStageMoveNotifier;
import com.calvitra.nextgen.kanbanstages.dto.OpportunityStage;
import com.calvitra.nextgen.kanbanstages.dto.OpportunityStagesResponse;
import com.calvitra.nextgen.kanbanstages.repository.OpportunityStagesRepository;
import com.calvitra.nextgen.kanbanstages.repository.StageQuestionsRepository;
import com.calvitra.nextgen.kanbanstages.repository.StagesRepository;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring bean for the opportunity board; its type arguments fix the stage DTO as OpportunityStage
 * and the response as OpportunityStagesResponse.
 */
@Service
public class OpportunityStagesService extends StagesService<OpportunityStage, OpportunityStagesResponse> {

    /**
     * Held as the opportunity-specific subclass but handed out only as its StagesRepository base.
     */
    private final OpportunityStagesRepository opportunityStagesRepository;

    public OpportunityStagesService(ContextManagerService contextManagerService,
                             StageQuestionsRepository stageQuestionsRepository,
                             StageMoveAuditService stageMoveAuditService,
                             KanbanStageMoveNotifier kanbanStageMoveNotifier,
                             OpportunityStagesRepository opportunityStagesRepository) {
        // The four shared collaborators go to the superclass first, as Java requires super to run
        // before this class's own fields are set.
        super(contextManagerService, stageQuestionsRepository, stageMoveAuditService, kanbanStageMoveNotifier);
        this.opportunityStagesRepository = opportunityStagesRepository;
    }

    /**
     * Returns the one injected repository instance on every call.
     */
    @Override
    protected StagesRepository<OpportunityStage> getRepository() {
        return opportunityStagesRepository;
    }

    @Override
    protected OpportunityStagesResponse buildResponse(List<OpportunityStage> stages) {
        // A new response object is built for each call, so responses are never shared between
        // callers.
        OpportunityStagesResponse response = new OpportunityStagesResponse();
        // The list is set as given, without sorting or filtering, so its order is whatever the
        // caller passed in.
        response.setOpportunityStages(stages);
        return response;
    }
}
