package com.calvitra.workers;

/** Background worker statistics for operations staff. */
public interface AsyncJobJmxMBean {

    int getActiveWorkerCount();

    int getQueuedTaskCount();

    long getCreatedJobCount();
}
