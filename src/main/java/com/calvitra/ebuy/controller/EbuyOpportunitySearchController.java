/*
 * Serves the eBuy opportunity search endpoints under /nextgen/opportunitySearch/ebuy by delegating
 * each request to an injected service and wrapping the result in a ResponseEntity. Search, count,
 * detail lookup and tracking are synchronous calls to the search and tracking services. Export
 * instead hands the request, the export source and an async job store taken from the servlet
 * context to the shared export service, and replies with the job status. Checked exceptions from
 * the services are declared and propagated rather than caught here.
 */
package com.calvitra.ebuy.controller;

import com.calvitra.ebuy.domain.EbuySearchRequest;
import com.calvitra.ebuy.domain.OpportunityDetailsEbuyDTO;
import com.calvitra.ebuy.dto.EbuyOpportunitySearch;
import com.calvitra.ebuy.service.EbuyOpportunitySearchService;
import com.calvitra.ebuy.service.EbuyOpportunityTrackingService;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunityNotFoundException;
import com.calvitra.nextgen.exception.OpportunitySearchExportValidationException;
import com.calvitra.nextgen.service.opportunitysearch.export.EbuyOpportunitySearchExportSource;
import com.calvitra.nextgen.service.opportunitysearch.export.OpportunitySearchExportRequest;
import com.calvitra.nextgen.service.opportunitysearch.export.OpportunitySearchExportService;
import com.calvitra.response.JobStoreStatus;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.SQLException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@AllArgsConstructor
@RequestMapping("/nextgen/opportunitySearch/ebuy")
public class EbuyOpportunitySearchController {
    /**
     * All four collaborators are final and supplied through the Lombok-generated all-args
     * constructor, which Spring uses for injection.
     */
    private final EbuyOpportunitySearchService ebuyOpportunitySearchService;
    private final EbuyOpportunityTrackingService ebuyOpportunityTrackingService;
    private final OpportunitySearchExportService opportunitySearchExportService;
    private final EbuyOpportunitySearchExportSource ebuyOpportunitySearchExportSource;

    @PostMapping
    public ResponseEntity<List<EbuyOpportunitySearch>> getAllEbuyOpportunitySearch(@RequestBody EbuySearchRequest request) {
        // The elapsed time is measured around the service call only, so it excludes request body
        // binding and response serialization.
        final var startTime = System.nanoTime();
        final var searches = ebuyOpportunitySearchService.getAllEbuyOpportunitySearch(request);
        final var endTime = System.nanoTime();
        // Integer division truncates nanoseconds to whole milliseconds, e.g. 2,700,000 ns /
        // 1_000_000 logs as 2 ms.
        final var diff = (endTime - startTime) / 1_000_000;
        log.info("Time to get all eBuy opportunity searches: {} ms", diff);
        return ResponseEntity.ok(searches);
    }

    @PostMapping(value = "/summary", produces = "text/plain")
    public ResponseEntity<String> countAllEbuyOpportunitySearch(@RequestBody EbuySearchRequest request) {
        // The count goes back as plain text rather than JSON, so a result of 42 is sent as the
        // body "42".
        Integer result = ebuyOpportunitySearchService.countAllEbuyOpportunitySearch(request);
        return ResponseEntity.ok(result.toString());
    }

    @PostMapping("/export")
    public ResponseEntity<JobStoreStatus> exportEbuyOpportunitySearch(
            @RequestBody OpportunitySearchExportRequest<EbuySearchRequest> request,
            HttpServletRequest servletRequest)
            throws OpportunitySearchExportValidationException, SQLException {
        // Depends on an AsyncJobStore having been stored on the servlet context under the key
        // "asyncJobStore"; if the attribute is absent, the cast of null succeeds and null is
        // passed on to the export service.
        final var jobStore = (AsyncJobStore) servletRequest.getServletContext().getAttribute("asyncJobStore");
        final var status = opportunitySearchExportService.export(
                jobStore,
                request,
                ebuyOpportunitySearchExportSource);
        // Replies 202 Accepted rather than 200, with the status the export service returned for
        // the job it registered in the store.
        return ResponseEntity.accepted().body(status);
    }

    /**
     * The id comes from the path; an unknown id surfaces as the OpportunityNotFoundException
     * thrown by the service.
     */
    @GetMapping("/{requestId}")
    public ResponseEntity<OpportunityDetailsEbuyDTO> getEbuyOpportunitySearch(@PathVariable("requestId") String requestId)
        throws OpportunityNotFoundException {
        final var opportunity = ebuyOpportunitySearchService.getEbuyOpportunitySearchDetails(requestId);
        return ResponseEntity.ok(opportunity);
    }

    /**
     * Unlike the detail lookup, the id is read from the query string, and the response body is the
     * Integer id the tracking service returns after promotion.
     */
    @GetMapping("/track")
    public ResponseEntity<Integer> trackEbuyOpportunitySearch(@RequestParam("requestId") String requestId)
        throws OpportunityException, SQLException {
        final var id = ebuyOpportunityTrackingService.promoteEbuyOpportunityToOpportunity(requestId);
        return ResponseEntity.ok(id);
    }
}
