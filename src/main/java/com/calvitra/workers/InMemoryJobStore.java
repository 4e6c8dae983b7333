/*
 * AsyncJobStore held in memory for the life of the web application: ids come from a counter and
 * jobs sit in a concurrent map.
 */
package com.calvitra.workers;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class InMemoryJobStore implements AsyncJobStore {

    private final AtomicLong nextJobId = new AtomicLong(1);
    private final Map<Long, AsyncJob> jobs = new ConcurrentHashMap<>();

    @Override
    public AsyncJob createJob(String userName, long workspaceId, AsyncJob.JobType jobType) {
        AsyncJob job = new AsyncJob();
        job.setJobId(nextJobId.getAndIncrement());
        job.setUserEmail(userName);
        job.setWorkspaceId(workspaceId);
        job.setJobType(jobType);
        job.setRequestedTime(new Date());
        jobs.put(job.getJobId(), job);
        AsyncJobJmx.jobCreated();
        return job;
    }

    @Override
    public void updateJob(AsyncJob job) {
        jobs.put(job.getJobId(), job);
    }

    @Override
    public AsyncJob getJob(long jobId) {
        return jobs.get(jobId);
    }
}
