/*
 * Looks up an asynchronous job by its jobId request parameter in the job store held as the
 * "asyncJobStore" servlet-context attribute, and returns a snapshot of that job. A missing or
 * unparsable id and an unknown job both end in InternalError. A job whose status is OUT_OF_SYNC is
 * reported as HTTP 404 with a message that tells the browser to reload.
 */
package com.calvitra.jobstatus.service;

import com.calvitra.workers.AsyncJob;
import com.calvitra.workers.AsyncJobStore;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@Slf4j
public class JobStatusService {

    
    public JobStatusService() {}
    
   
    public AsyncJob getJobStatus(HttpServletRequest request) {

        long jobId = 0;
        
        try {
            // A missing parameter and malformed text such as "12a" both make parseLong throw
            // NumberFormatException, which the catch handles the same way.
            jobId = Long.parseLong(request.getParameter("jobId"));
        } catch (Exception ex) {
            log.error("Error parsing job Id for job status request", ex);
            throw new InternalError();
        }
        
        
        AsyncJobStore jobStore = (AsyncJobStore) request.getServletContext().getAttribute("asyncJobStore");
        AsyncJob      liveJob  = jobStore.getJob(jobId);

        if (liveJob == null) {
            log.error("job not found in job store");
      
            throw new InternalError();
        }

        // Hand the caller a point-in-time copy, never the live instance, which
        // a worker thread may still be updating.
        AsyncJob theJob = liveJob.snapshot();

        // Tested on the snapshot, so the status checked is the status of the object returned.
        if (theJob.getStatus().equals(AsyncJob.JobStatus.OUT_OF_SYNC)) {

            throw new ResponseStatusException(HttpStatus.NOT_FOUND,
                    "Your browser is out of sync with the server. Reloading browser...");
        }

        return theJob;
    }
}
