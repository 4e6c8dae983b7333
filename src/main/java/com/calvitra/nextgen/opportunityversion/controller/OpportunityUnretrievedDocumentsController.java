/*
 * Exposes one GET endpoint that lists the unretrieved documents of an opportunity. The workspace
 * comes from the request context, not from the URL.
 */
package com.calvitra.nextgen.opportunityversion.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.opportunityversion.dto.UnretrievedDocuments;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionNotFoundException;
import com.calvitra.nextgen.opportunityversion.service.OpportunityVersionQueryService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class OpportunityUnretrievedDocumentsController {

    private final OpportunityVersionQueryService queryService;
    private final ContextManagerService contextManagerService;

    @GetMapping("/api/opportunities/{opportunityId}/unretrieved-documents")
    public ResponseEntity<UnretrievedDocuments> listUnretrievedDocuments(
            @PathVariable("opportunityId") int opportunityId) throws OpportunityVersionNotFoundException {
        // The path gives only the opportunity id; the workspace id is read from the current
        // context on every call.
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        return ResponseEntity.ok(queryService.listUnretrievedDocuments(workspaceId, opportunityId));
    }
}
