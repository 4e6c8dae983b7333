package com.calvitra.vtapi.service;

/**
 * Waits between polls. Production code uses {@link #realTime()}; tests can pass their own.
 */
@FunctionalInterface
public interface Sleeper {

    void sleep(long millis) throws InterruptedException;

    /** A sleeper backed by {@link Thread#sleep(long)}. */
    static Sleeper realTime() {
        return Thread::sleep;
    }
}
