/*
 * Serves search over opportunity records identified by an OCDS data source and ocid under
 * /nextgen/opportunitySearch/ocds. It lists and counts matches for a posted filter, queues an
 * export, fetches one record's detail and promotes a record to a tracked opportunity. Every
 * handler delegates to OpportunitySearchOcdsService except export, which hands the shared
 * OpportunitySearchExportService the UK tender export source.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.nextgen.domain.OpportunitySearchOcdsRequest;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsCompact;
import com.calvitra.nextgen.dto.OpportunitySearchOcdsDetail;
import com.calvitra.nextgen.exception.OpportunityException;
import com.calvitra.nextgen.exception.OpportunitySearchExportValidationException;
import com.calvitra.nextgen.service.OpportunitySearchOcdsService;
import com.calvitra.nextgen.service.opportunitysearch.export.OpportunitySearchExportRequest;
import com.calvitra.nextgen.service.opportunitysearch.export.OpportunitySearchExportService;
import com.calvitra.nextgen.service.opportunitysearch.export.UkTenderOpportunitySearchExportSource;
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
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/nextgen/opportunitySearch/ocds")
public class OpportunitySearchOcdsController {
    private final OpportunitySearchOcdsService opportunitySearchService;
    private final OpportunitySearchExportService opportunitySearchExportService;
    private final UkTenderOpportunitySearchExportSource ukTenderOpportunitySearchExportSource;

    @PostMapping
    public ResponseEntity<List<OpportunitySearchOcdsCompact>> getAllOpportunitySearch(@RequestBody OpportunitySearchOcdsRequest opportunitySearchRequest) throws SQLException {
        // The service call is timed with nanoTime and logged in whole milliseconds. Integer
        // division truncates, so 2,999,999 ns logs as 2 ms. Only the service call is timed, not
        // the serialisation of the result.
        long start = System.nanoTime();
        var opportunitySearches = opportunitySearchService.getAllOpportunitySearch(opportunitySearchRequest);
        long end = System.nanoTime();
        log.info("Time to get all opportunity searches: {} ms", (end - start) / 1_000_000);

        return ResponseEntity.ok(opportunitySearches);
    }

    @PostMapping(value = "/summary", produces = "text/plain")
    public ResponseEntity<String> countAllOpportunitySearch(@RequestBody OpportunitySearchOcdsRequest opportunitySearchRequest) throws SQLException {
        // The count is sent as its toString text with a text/plain content type, not as JSON.
        return ResponseEntity.ok(opportunitySearchService.countAllOpportunitySearch(opportunitySearchRequest).toString());
    }

    @PostMapping("/export")
    public ResponseEntity<JobStoreStatus> exportOpportunitySearch(
            @RequestBody OpportunitySearchExportRequest<OpportunitySearchOcdsRequest> exportRequest,
            HttpServletRequest request) throws OpportunitySearchExportValidationException, SQLException {
        // The job store is read from a servlet-context attribute named asyncJobStore; if that
        // attribute is absent, the cast yields null and null is passed on. The 202 Accepted reply
        // carries the job's status, not the exported data.
        var jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        var status = opportunitySearchExportService.export(jobStore, exportRequest, ukTenderOpportunitySearchExportSource);
        return ResponseEntity.accepted().body(status);
    }

    @GetMapping("/{sourceCode}/{ocid}")
    public ResponseEntity<OpportunitySearchOcdsDetail> getOpportunitySearch(
            @PathVariable("sourceCode") OcdsDataSource sourceCode,
            @PathVariable("ocid") String ocid) throws OpportunityException, SQLException {
        // Spring converts the sourceCode path segment to an OcdsDataSource constant by name, so an
        // unknown value is rejected before this method runs.
        return ResponseEntity.ok(opportunitySearchService.getOpportunitySearchDetails(sourceCode, ocid));
    }

    @GetMapping("/track/{ocid}")
    public ResponseEntity<Integer> trackOpportunitySearch(@PathVariable String ocid) throws OpportunityException, SQLException {
        // Unlike the detail endpoint, this one fixes the source to FIND_A_TENDER, so every ocid is
        // promoted from that source.
        return ResponseEntity.ok(opportunitySearchService.promoteOpportunitySearchToOpportunity(ocid, OcdsDataSource.FIND_A_TENDER));
    }
}
