/*
 * Serves search over SAM.gov opportunity records under /nextgen/opportunitySearch/samgov, keyed by
 * solNumber. It lists and counts matches for a posted filter, queues an export, fetches one
 * record, promotes it to a tracked opportunity, reports ingest status and supplies distinct agency
 * and set-aside values for filter lists. Search, detail and promotion go through
 * OpportunitySearchSamGovService, export goes through the shared OpportunitySearchExportService
 * with the SAM.gov export source, and the filter-value lists read the repository directly.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.domain.OpportunitySearchRequest;
import com.calvitra.nextgen.domain.OpportunitySearchSamGovDTO;
import com.calvitra.nextgen.dto.OpportunitySearch;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunitySearchExportValidationException;
import com.calvitra.nextgen.repository.OpportunitySearchSamGovRepository;
import com.calvitra.nextgen.service.OpportunitySearchSamGovService;
import com.calvitra.nextgen.service.opportunitysearch.export.OpportunitySearchExportRequest;
import com.calvitra.nextgen.service.opportunitysearch.export.OpportunitySearchExportService;
import com.calvitra.nextgen.service.opportunitysearch.export.SamGovOpportunitySearchExportSource;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.samgov.dto.SamGovIngestStatus;
import com.calvitra.samgov.service.SamGovIngestStatusService;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/nextgen/opportunitySearch/samgov")
public class OpportunitySearchSamGovController {

    private final OpportunitySearchSamGovService opportunitySearchSamGovService;
    private final OpportunitySearchSamGovRepository opportunitySearchSamGovRepository;
    private final SamGovIngestStatusService samGovIngestStatusService;
    private final OpportunitySearchExportService opportunitySearchExportService;
    private final SamGovOpportunitySearchExportSource samGovOpportunitySearchExportSource;

    @PostMapping
    public ResponseEntity<List<OpportunitySearch>> getAllOpportunitySearch(@RequestBody OpportunitySearchRequest opportunitySearchRequest) throws SQLException {
        // Timing works as in the OCDS search: elapsed nanoseconds are divided by 1,000,000 and
        // truncated, so 15,700,000 ns logs as 15 ms.
        long start = System.nanoTime();
        var opportunitySearches = opportunitySearchSamGovService.getAllOpportunitySearch(opportunitySearchRequest);
        long end = System.nanoTime();
        log.info("Time to get all opportunity searches: {} ms", (end - start) / 1_000_000);

        return ResponseEntity.ok(opportunitySearches);
    }

    @PostMapping(value = "/summary", produces = "text/plain")
    public ResponseEntity<String> countAllOpportunitySearch(@RequestBody OpportunitySearchRequest opportunitySearchRequest) throws SQLException {
        // The count goes out as its toString text with a text/plain content type, not as JSON.
        return ResponseEntity.ok(opportunitySearchSamGovService.countAllOpportunitySearch(opportunitySearchRequest).toString());
    }

    @PostMapping("/export")
    public ResponseEntity<JobStoreStatus> exportOpportunitySearch(
            @RequestBody OpportunitySearchExportRequest<OpportunitySearchRequest> exportRequest,
            HttpServletRequest request) throws OpportunitySearchExportValidationException, SQLException {
        // The job store comes from the asyncJobStore servlet-context attribute, and the reply is
        // 202 Accepted with the job's status. Only the export source differs from the OCDS
        // controller's export endpoint.
        var jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        var status = opportunitySearchExportService.export(jobStore, exportRequest, samGovOpportunitySearchExportSource);
        return ResponseEntity.accepted().body(status);
    }

    @GetMapping
    public ResponseEntity<OpportunitySearchSamGovDTO> getOpportunitySearch(@RequestParam("solNumber") String solNumber) throws OpportunityException {
        // solNumber is a required query parameter, so a request without it fails before reaching
        // the service.
        OpportunitySearchSamGovDTO opportunitySearchSamGovDTO = opportunitySearchSamGovService.getOpportunitySearchDetails(solNumber);
        return ResponseEntity.ok(opportunitySearchSamGovDTO);
    }

    @GetMapping("/track")
    public ResponseEntity<Integer> trackOpportunitySearch(@RequestParam("solNumber") String solNumber) throws OpportunityException, SQLException {
        // Returns the integer id the service reports for the promoted record. The
        // Optional.of(true) argument is passed to the service unchanged.
        int nextgenEntityId = opportunitySearchSamGovService.promoteOpportunitySearchToOpportunity(solNumber, Optional.of(true));
        return ResponseEntity.ok(nextgenEntityId);
    }

    @GetMapping("/ingest-status")
    public ResponseEntity<SamGovIngestStatus> getIngestStatus() {
        // The ingest status is fetched from the service on each call and returned as is.
        return ResponseEntity.ok(samGovIngestStatusService.getIngestStatus());
    }

    @GetMapping("/agencies")
    public ResponseEntity<List<String>> getDistinctAgencies() {
        // The list is queried on every call; the header below only lets the client reuse it.
        List<String> agencies = opportunitySearchSamGovRepository.getAllUniqueDepartmentAgencies();
        // Cache-Control becomes max-age=300, private. The browser may reuse the list for five
        // minutes, while shared caches such as proxies must not store it.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(5, TimeUnit.MINUTES).cachePrivate())
                .body(agencies);
    }

    @GetMapping("/set-asides")
    public ResponseEntity<List<String>> getDistinctSetAsides() {
        List<String> setAsides = opportunitySearchSamGovRepository.getAllUniqueSetAsides();
        // This list is cached the same way as the agency list: 300 seconds, private.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(5, TimeUnit.MINUTES).cachePrivate())
                .body(setAsides);
    }
}
