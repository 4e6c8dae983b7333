/*
 * Whether the SAM.gov opportunity data shown is stale: the latest dataset offered by the
 * opportunities fetcher was rejected at ingest, so the data is older than it should be.
 */
package com.calvitra.samgov.service;

import com.calvitra.samgov.dto.SamGovIngestStatus;
import com.calvitra.samgov.repository.SamGovIngestStateRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SamGovIngestStatusService {

    private final SamGovIngestStateRepository samGovIngestStateRepository;

    public SamGovIngestStatus getIngestStatus() {
        return new SamGovIngestStatus(samGovIngestStateRepository.isLatestIngestRejected());
    }
}
