/*
 * Polling of an asynchronous job: GET /jobStatus?jobId=N answers a snapshot of the job whose id a
 * 202 answer (JobStoreStatus) handed out, with its status and meta info (on completion the file
 * URL of an export, on failure the error).
 */
package com.calvitra.jobstatus.controller;

import com.calvitra.jobstatus.service.JobStatusService;
import com.calvitra.workers.AsyncJob;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class JobStatusController {

    private final JobStatusService jobStatusService;

    @GetMapping(value = "/jobStatus", produces = MediaType.APPLICATION_JSON_VALUE)
    public AsyncJob getJobStatus(HttpServletRequest request) {
        return jobStatusService.getJobStatus(request);
    }
}
