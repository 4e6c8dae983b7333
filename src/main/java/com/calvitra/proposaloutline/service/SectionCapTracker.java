/*
 * Counts source text the organizers drop because a merged section reached its size cap: how many
 * times the cap cut text and how many characters were dropped in all, per run.
 */
package com.calvitra.proposaloutline.service;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SectionCapTracker {

    private final int maxCharsPerSection;
    private final AtomicInteger cappedSectionCount = new AtomicInteger();
    private final AtomicLong droppedChars = new AtomicLong();

    public SectionCapTracker(int maxCharsPerSection) {
        this.maxCharsPerSection = maxCharsPerSection;
    }

    /** Records that {@code chars} characters of a section's content were dropped at the cap. */
    public void recordDropped(String sectionName, int chars) {
        if (chars <= 0) {
            return;
        }
        cappedSectionCount.incrementAndGet();
        droppedChars.addAndGet(chars);
        log.debug("Section '{}' reached its {}-character cap; dropped {} characters",
                sectionName, maxCharsPerSection, chars);
    }

    /** How many times the cap dropped text. */
    public int cappedSectionCount() {
        return cappedSectionCount.get();
    }

    /** Total characters dropped at the cap. */
    public long droppedChars() {
        return droppedChars.get();
    }
}
