/*
 * Serves the paged version history of one opportunity and the detail of a single version. Both
 * endpoints take the workspace from the request context and pass it to the query service with the
 * path ids. The listing clamps paging input before the query service ever sees it.
 */
package com.calvitra.nextgen.opportunityversion.controller;

import com.calvitra.common.ContextManagerService;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionDetail;
import com.calvitra.nextgen.opportunityversion.dto.OpportunityVersionPage;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionNotFoundException;
import com.calvitra.nextgen.opportunityversion.service.OpportunityVersionQueryService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/opportunities/{opportunityId}/versions")
@RequiredArgsConstructor
public class OpportunityVersionController {

    /**
     * Upper bound applied to pageSize in listVersions; package-private, so same-package code can
     * read it.
     */
    static final int MAX_PAGE_SIZE = 200;

    private final OpportunityVersionQueryService queryService;
    private final ContextManagerService contextManagerService;

    @GetMapping
    public ResponseEntity<OpportunityVersionPage> listVersions(
            @PathVariable("opportunityId") int opportunityId,
            @RequestParam(name = "offset", defaultValue = "0") int offset,
            @RequestParam(name = "pageSize", defaultValue = "50") int pageSize)
            throws OpportunityVersionNotFoundException {
        // Offset is raised to at least 0 and pageSize is kept between 1 and MAX_PAGE_SIZE. For
        // example, offset -5 becomes 0, pageSize 0 becomes 1, 500 becomes 200, and an omitted
        // pageSize stays 50.
        return ResponseEntity.ok(queryService.listVersions(
                workspaceId(), opportunityId, Math.max(offset, 0), Math.min(Math.max(pageSize, 1), MAX_PAGE_SIZE)));
    }

    @GetMapping("/{versionId}")
    public ResponseEntity<OpportunityVersionDetail> getVersion(
            @PathVariable("opportunityId") int opportunityId,
            @PathVariable("versionId") long versionId)
            throws OpportunityVersionNotFoundException {
        // versionId is a long, while opportunityId is an int.
        return ResponseEntity.ok(queryService.getVersion(workspaceId(), opportunityId, versionId));
    }

    /**
     * Reads the workspace id from the current context; both endpoints call it once per request.
     */
    private int workspaceId() {
        return contextManagerService.getContext().getWorkspaceId();
    }
}
