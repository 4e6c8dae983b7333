/*
 * JMX counters of the SAM.gov attachment downloads: how many attachments were fetched and
 * ingested, how many failed or were unavailable, and when the last of each happened.
 */
package com.calvitra.config;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Callers on any thread record outcomes through recordSuccess and recordFailure without locking,
 * because each counter and timestamp is its own atomic; JMX clients read the totals and last times
 * as attributes and can clear them all with reset.
 */
@Component
@ManagedResource(objectName = "com.calvitra:type=SamGov,name=AttachmentDownloads")
public class SamGovJmx {

    private final AtomicLong successes = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    /**
     * Both timestamps start as null and stay so until the first matching record, so the getters
     * below return null rather than a time until then.
     */
    private final AtomicReference<Instant> lastSuccess = new AtomicReference<>();
    private final AtomicReference<Instant> lastFailure = new AtomicReference<>();

    public void recordSuccess() {
        successes.incrementAndGet();
        // The count and the time are two separate atomic writes, so a reader between them can see
        // the new count with the previous time.
        lastSuccess.set(Instant.now());
    }

    public void recordFailure() {
        failures.incrementAndGet();
        lastFailure.set(Instant.now());
    }

    @ManagedAttribute(description = "Attachments downloaded and ingested")
    public long getSuccessCount() {
        return successes.get();
    }

    @ManagedAttribute(description = "Attachments that failed or were unavailable")
    public long getFailureCount() {
        return failures.get();
    }

    @ManagedAttribute(description = "Time of the last successful download")
    public String getLastSuccess() {
        Instant instant = lastSuccess.get();
        // Instant.toString gives ISO-8601 text in UTC, which JMX consoles show as a plain string.
        return instant == null ? null : instant.toString();
    }

    @ManagedAttribute(description = "Time of the last failed download")
    public String getLastFailure() {
        Instant instant = lastFailure.get();
        return instant == null ? null : instant.toString();
    }

    @ManagedOperation(description = "Resets the counters")
    public void reset() {
        // The four fields are cleared one by one, so a record running at the same moment can leave
        // its count or its time behind.
        successes.set(0);
        failures.set(0);
        lastSuccess.set(null);
        lastFailure.set(null);
    }
}
