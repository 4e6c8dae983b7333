/*
 * Stage configuration of the proposal board: the shared stage logic of StagesService bound to the
 * proposal stages repository, answering with the proposal stages response.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.kanban.service.KanbanStageMoveNotifier;
import com.calvitra.nextgen.kanbanstages.dto.ProposalStage;
import com.calvitra.nextgen.kanbanstages.dto.ProposalStagesResponse;
import com.calvitra.nextgen.kanbanstages.repository.ProposalStagesRepository;
import com.calvitra.nextgen.kanbanstages.repository.StageQuestionsRepository;
import com.calvitra.nextgen.kanbanstages.repository.StagesRepository;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring bean for the proposal board; its type arguments bind the shared logic to ProposalStage
 * and ProposalStagesResponse.
 */
@Service
public class ProposalStagesService extends StagesService<ProposalStage, ProposalStagesResponse> {

    /**
     * Typed as the proposal-specific repository but exposed only through the StagesRepository base
     * type.
     */
    private final ProposalStagesRepository proposalStagesRepository;

    public ProposalStagesService(ContextManagerService contextManagerService,
                             StageQuestionsRepository stageQuestionsRepository,
                             StageMoveAuditService stageMoveAuditService,
                             KanbanStageMoveNotifier kanbanStageMoveNotifier,
                             ProposalStagesRepository proposalStagesRepository) {
        // Shared collaborators are passed up before the proposal repository is stored, since the
        // super call must come first.
        super(contextManagerService, stageQuestionsRepository, stageMoveAuditService, kanbanStageMoveNotifier);
        this.proposalStagesRepository = proposalStagesRepository;
    }

    /**
     * Always returns the same injected repository instance.
     */
    @Override
    protected StagesRepository<ProposalStage> getRepository() {
        return proposalStagesRepository;
    }

    @Override
    protected ProposalStagesResponse buildResponse(List<ProposalStage> stages) {
        // Each call creates a fresh response, and the stage list is placed in it unchanged,
        // keeping the caller's order.
        ProposalStagesResponse response = new ProposalStagesResponse();
        response.setProposalStages(stages);
        return response;
    }
}
