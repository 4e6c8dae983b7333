/*
 * Binds the shared stage endpoints to /proposal-stages for proposal stages, in the same shape as
 * the opportunity controller: the base class serves view, export, import, lock and unlock and
 * pulls its service, context lookup, workbook reader and writer and export names from the getters
 * here. PATCH /proposal-stages/edit is the one route this class adds, passing its body to the
 * shared edit logic.
 */
package com.calvitra.nextgen.kanbanstages.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.exception.StagesException;
import com.calvitra.nextgen.kanbanstages.dto.ProposalStage;
import com.calvitra.nextgen.kanbanstages.dto.ProposalStagesResponse;
import com.calvitra.nextgen.kanbanstages.dto.StagesEditRequest;
import com.calvitra.nextgen.kanbanstages.export.StagesWorkbookWriter;
import com.calvitra.nextgen.kanbanstages.service.ProposalStagesService;
import com.calvitra.nextgen.kanbanstages.service.StagesService;
import com.calvitra.nextgen.kanbanstages.stagesimport.StagesWorkbookReader;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/proposal-stages")
@AllArgsConstructor
public class ProposalStagesController extends StagesController<ProposalStage, ProposalStagesResponse> {

    private final ProposalStagesService proposalStagesService;
    private final ContextManagerService contextManagerService;
    private final StagesWorkbookWriter stagesWorkbookWriter;
    private final StagesWorkbookReader stagesWorkbookReader;

    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected StagesService<ProposalStage, ProposalStagesResponse> getService() {
        // Every base-class endpoint reaches stage data through this method, so this service alone
        // decides which proposal stages are read, imported, edited or locked.
        return proposalStagesService;
    }

    @Override
    protected StagesWorkbookWriter getStagesWorkbookWriter() {
        return stagesWorkbookWriter;
    }

    @Override
    protected StagesWorkbookReader getStagesWorkbookReader() {
        return stagesWorkbookReader;
    }


    @Override
    protected String getExportSheetName() {
        return "Proposal Stages";
    }

    @Override
    protected String getExportFileName() {
        // Sent as the attachment filename in the export's Content-Disposition header; the sheet
        // inside is named by getExportSheetName.
        return "proposal-stages.xlsx";
    }

    /**
     * The body is typed StagesEditRequest<ProposalStage>, so the submitted stages bind as
     * ProposalStage values.
     */
    @PatchMapping("/edit")
    public ResponseEntity<ProposalStagesResponse> updateStages(@RequestBody StagesEditRequest<ProposalStage> stagesEditRequest)
            throws StagesException {
        return applyStagesEdit(stagesEditRequest);
    }

}
