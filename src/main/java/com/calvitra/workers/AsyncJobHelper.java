/*
 * Static shortcuts that pair each change to an AsyncJob with a save through the given
 * AsyncJobStore, so a caller does not leave a modified job unstored. Meta info is built as a small
 * string map: a message on creation, an error text on failure, and a file URL or report id on
 * success.
 */
package com.calvitra.workers;

import java.util.HashMap;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AsyncJobHelper {

    public static final String MESSAGE = "message";
    public static final String ERROR = "error";
    public static final String ERROR_CODE = "errorCode";

    public static AsyncJob createJob(AsyncJobStore jobStore, String userName, long workspaceId, AsyncJob.JobType jobType,
                                     String message) {
        // The store creates the job first. The message is attached afterwards, and the job is
        // saved a second time so the stored copy carries it.
        AsyncJob theJob = jobStore.createJob(userName, workspaceId, jobType);
        HashMap<String, String> metInfo = new HashMap<>();
        metInfo.put(MESSAGE, message);
        theJob.parseJobMetaInfo(metInfo);
        jobStore.updateJob(theJob);
        return theJob;
    }

    public static void updateFailedJob(AsyncJobStore jobStore, AsyncJob job){
        job.fail(new HashMap<>());
        jobStore.updateJob(job);
    }

    public static void updateFailedJob(AsyncJobStore jobStore, AsyncJob job, HashMap<String, String> metInfo){
        job.fail(metInfo);
        jobStore.updateJob(job);
    }

    public static void updateFailedJob(AsyncJobStore jobStore, AsyncJob job, String error){
        HashMap<String, String> metInfo = new HashMap<>();
        metInfo.put(ERROR,error);
        updateFailedJob(jobStore, job, metInfo);
    }

    public static void updateCompletedJob(AsyncJobStore jobStore, AsyncJob job, String fileUrl) {
        // Don't "complete" a job that has already failed.
        if ( job.getStatus() != null && job.getStatus().equals(AsyncJob.JobStatus.ERROR) ) {
            return;
        }
        // A job already in ERROR returns before this point, so a late success cannot overwrite a
        // recorded failure. Any other status, including COMPLETE, is completed again.
        HashMap<String, String> metInfo = new HashMap<>();
        metInfo.put("file",fileUrl);
        job.complete(metInfo);
        jobStore.updateJob(job);
    }

    public static void updateCompletedJobWithReport(AsyncJobStore jobStore, AsyncJob job, Integer reportId) {
        // Don't "complete" a job that has already failed.
        if ( job.getStatus() != null && job.getStatus().equals(AsyncJob.JobStatus.ERROR) ) {
            return;
        }
	HashMap<String, String> metInfo = new HashMap<>();
	// reportId must be non-null, since toString is called on it directly.
	metInfo.put("reportId",reportId.toString());
        job.complete(metInfo);
        jobStore.updateJob(job);
    }
}
