/*
 * Says whether this instance may start more heavy work (document analysis, matrix-shred builds):
 * only while the heap still has the reserve set by work.capacity.min-free-heap-mb (256 MB unless
 * set) free after what is in use.
 */
package com.calvitra.queue.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class WorkCapacityService {

    private static final long MB = 1024L * 1024L;

    @Value("${work.capacity.min-free-heap-mb:256}")
    private long minFreeHeapMb;

    public boolean canAcceptMoreWork() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long available = runtime.maxMemory() - used;
        boolean accepts = available >= minFreeHeapMb * MB;
        if (!accepts) {
            log.debug("Work capacity reached: {} MB free of heap, {} MB reserved", available / MB, minFreeHeapMb);
        }
        return accepts;
    }
}
