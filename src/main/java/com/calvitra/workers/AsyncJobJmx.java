/*
 * Exposes the background worker pool (active workers, queued tasks) and the number of jobs created
 * as a platform MBean. create registers it once; a stale registration under the same name is
 * replaced.
 */
package com.calvitra.workers;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AsyncJobJmx implements AsyncJobJmxMBean {

    private static final String NAME = "com.calvitra:type=Dashboard,name=" + ObjectName.quote("AsyncJobs");
    private static final AtomicLong CREATED_JOBS = new AtomicLong();

    public static void create() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(NAME);
        try {
            server.registerMBean(new AsyncJobJmx(), name);
        } catch (InstanceAlreadyExistsException e) {
            server.unregisterMBean(name);
            server.registerMBean(new AsyncJobJmx(), name);
        }
    }

    static void jobCreated() {
        CREATED_JOBS.incrementAndGet();
    }

    @Override
    public int getActiveWorkerCount() {
        return WorkerThreadPool.threadPool instanceof ThreadPoolExecutor executor ? executor.getActiveCount() : 0;
    }

    @Override
    public int getQueuedTaskCount() {
        return WorkerThreadPool.threadPool instanceof ThreadPoolExecutor executor ? executor.getQueue().size() : 0;
    }

    @Override
    public long getCreatedJobCount() {
        return CREATED_JOBS.get();
    }
}
