/*
 * Serves the version history of a SAM.gov solicitation, keyed by its solNumber query parameter,
 * and the detail of one version, keyed by noticeId in the path. Unlike the opportunity
 * controllers, it reads no workspace context and passes only request values to the query service.
 * The listing clamps its paging input the same way as OpportunityVersionController.
 */
package com.calvitra.nextgen.opportunityversion.controller;

import com.calvitra.nextgen.opportunityversion.dto.SolicitationVersionDetail;
import com.calvitra.nextgen.opportunityversion.dto.SolicitationVersionPage;
import com.calvitra.nextgen.opportunityversion.exception.OpportunityVersionNotFoundException;
import com.calvitra.nextgen.opportunityversion.service.SolicitationVersionQueryService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** REST endpoints for SAM.gov opportunity (Solicitation) versions. */
@RestController
@RequestMapping("/api/opportunity-search/sam-gov/versions")
@RequiredArgsConstructor
public class SolicitationVersionController {

    /**
     * Both endpoints bind this name as a required query parameter, so the two cannot drift apart.
     */
    private static final String SOL_NUMBER = "solNumber";

    private final SolicitationVersionQueryService queryService;

    /** Returns the version-history page for the given solNumber. */
    @GetMapping
    public ResponseEntity<SolicitationVersionPage> listVersions(
            @RequestParam(SOL_NUMBER) String solNumber,
            @RequestParam(name = "offset", defaultValue = "0") int offset,
            @RequestParam(name = "pageSize", defaultValue = "50") int pageSize)
            throws OpportunityVersionNotFoundException {
        // Offset below 0 becomes 0, and pageSize is held between 1 and 200. This literal 200 is
        // separate from OpportunityVersionController.MAX_PAGE_SIZE, so changing one does not
        // change the other. For example, pageSize 1000 becomes 200.
        return ResponseEntity.ok(queryService.listVersions(
                solNumber, Math.max(offset, 0), Math.min(Math.max(pageSize, 1), 200)));
    }

    /** Full detail of one version of the solicitation, addressed by noticeId. */
    @GetMapping("/{noticeId}")
    public ResponseEntity<SolicitationVersionDetail> getVersion(
            @RequestParam(SOL_NUMBER) String solNumber,
            @PathVariable("noticeId") String noticeId)
            throws OpportunityVersionNotFoundException {
        // solNumber is required here as well as noticeId, and both are passed to the query
        // service.
        return ResponseEntity.ok(queryService.getVersion(solNumber, noticeId));
    }
}
