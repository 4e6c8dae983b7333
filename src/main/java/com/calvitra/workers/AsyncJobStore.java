/*
 * Keeps background jobs so workers can record progress and clients can poll a job by id.
 */
package com.calvitra.workers;

public interface AsyncJobStore {

    /** Creates and stores a new QUEUED job for the user and workspace, with a fresh id. */
    AsyncJob createJob(String userName, long workspaceId, AsyncJob.JobType jobType);

    /** Stores the job's current state under its id. */
    void updateJob(AsyncJob job);

    /** The stored job, or null when no job has the id. */
    AsyncJob getJob(long jobId);
}
