/*
 * Servlet context listener that owns a static ten-thread pool for background tasks and publishes a
 * new in-memory job store under the asyncJobStore context attribute. contextInitialized must run
 * before runTask, which dereferences the pool. contextDestroyed stops the pool with shutdownNow.
 */
package com.calvitra.workers;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WorkerThreadPool implements ServletContextListener {
    public static final String ASYNC_JOB_STORE = "asyncJobStore";
    public static ExecutorService threadPool = null;

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // Stops any pool left from an earlier initialization so its threads keep no work running
        // once the static field is replaced.
        shutdownExistingPool();
        threadPool = Executors.newFixedThreadPool(10);
        AsyncJobStore jobStore = new InMemoryJobStore();
        servletContextEvent.getServletContext().setAttribute(ASYNC_JOB_STORE, jobStore);

        try {
            AsyncJobJmx.create();
        } catch ( Exception e) {
            log.debug("Error initializing JMX bean", e);
        }
    }

    public static Future runTask(Runnable task) {
        // The exception is logged and rethrown, so it is also recorded in the returned Future and
        // surfaces from get as an ExecutionException.
        return threadPool.submit(() -> {
            try {
                task.run();
            } catch (Throwable t ) {
                log.error("Uncaught exception in async worker task", t);
                throw t;
            }
        });
    }

    public static boolean hasIdleWorker() {
	if (threadPool instanceof ThreadPoolExecutor executor) {
	    // True only when nothing is queued and a thread is free. With ten maximum threads, nine
	    // active gives true and ten gives false. Before initialization the null pool fails the
	    // instanceof test, giving false.
	    return executor.getQueue().isEmpty() && executor.getActiveCount() < executor.getMaximumPoolSize();
	}
	return false; 
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        shutdownExistingPool();
    }

    private static void shutdownExistingPool() {
        if ( threadPool != null ) {
            threadPool.shutdownNow();
        }
    }
}
