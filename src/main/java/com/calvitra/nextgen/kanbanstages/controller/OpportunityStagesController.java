/*
 * Binds the shared stage endpoints to the /opportunity-stages route for opportunity stages: the
 * base class serves view, export, import, lock and unlock, and calls back into the getters below
 * for its service, context lookup, workbook reader and writer, and export names. The only route
 * added here is PATCH /opportunity-stages/edit, which hands its body to the shared edit logic.
 */
package com.calvitra.nextgen.kanbanstages.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.exception.StagesException;
import com.calvitra.nextgen.kanbanstages.dto.OpportunityStage;
import com.calvitra.nextgen.kanbanstages.dto.OpportunityStagesResponse;
import com.calvitra.nextgen.kanbanstages.dto.StagesEditRequest;
import com.calvitra.nextgen.kanbanstages.export.StagesWorkbookWriter;
import com.calvitra.nextgen.kanbanstages.service.OpportunityStagesService;
import com.calvitra.nextgen.kanbanstages.service.StagesService;
import com.calvitra.nextgen.kanbanstages.stagesimport.StagesWorkbookReader;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/opportunity-stages")
@AllArgsConstructor
public class OpportunityStagesController extends StagesController<OpportunityStage, OpportunityStagesResponse> {

    /**
     * All four dependencies arrive through the Lombok-generated constructor and are final; the
     * base class reaches them only through the overridden getters.
     */
    private final OpportunityStagesService opportunityStagesService;
    private final ContextManagerService contextManagerService;
    private final StagesWorkbookWriter stagesWorkbookWriter;
    private final StagesWorkbookReader stagesWorkbookReader;

    @Override
    protected ContextManagerService getContextManagerService() {
        return contextManagerService;
    }

    @Override
    protected StagesService<OpportunityStage, OpportunityStagesResponse> getService() {
        return opportunityStagesService;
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
        // Passed to the workbook writer as the sheet name on export, while getExportFileName names
        // the downloaded file.
        return "Tracked Opportunity Stages";
    }

    @Override
    protected String getExportFileName() {
        return "tracked-opportunity-stages.xlsx";
    }

    /**
     * Declaring the route here fixes the body type to StagesEditRequest<OpportunityStage>, so the
     * submitted stages are read as OpportunityStage values before the shared edit runs.
     */
    @PatchMapping("/edit")
    public ResponseEntity<OpportunityStagesResponse> updateStages(@RequestBody StagesEditRequest<OpportunityStage> stagesEditRequest)
            throws StagesException {
        return applyStagesEdit(stagesEditRequest);
    }

}
