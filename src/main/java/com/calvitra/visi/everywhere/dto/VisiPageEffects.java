/*
 * Collects, per turn, every change a page's tools attempted and whether any tool read the page's
 * state. Tools write through record and recordStateWasRead, usually through the effects instance
 * their VisiToolScope carries. Callers then use the queries to tell three cases apart: the page
 * changed, changes were attempted and none landed, or nothing is known about the state. Every
 * query is recomputed from the list at the time of the call, so it reflects all records made so
 * far.
 */
package com.calvitra.visi.everywhere.dto;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What a page's tools did this turn: every attempted change, whether it changed anything, and whether any
 * tool read the page's state.
 */
public final class VisiPageEffects {

    /**
     * One attempted change, kept whether or not it landed. {@code resultId} is the entity the change produced,
     * if any.
     */
    public record Change(String subject, String outcome, boolean changed, Integer resultId) {}

    // Thread-safe, as tools may record from different threads.
    private final List<Change> changes = new CopyOnWriteArrayList<>();
    /**
     * This flag is only ever set to true and never cleared, so it covers the whole life of this
     * instance.
     */
    private final AtomicBoolean readTheState = new AtomicBoolean();

    /** Record one attempted change and its outcome. */
    public void record(String subject, String outcome, boolean changed) {
        record(subject, outcome, changed, null);
    }

    /** As {@link #record(String, String, boolean)}, naming the entity the change produced. */
    public void record(String subject, String outcome, boolean changed, Integer resultId) {
        // Attempts that changed nothing are kept too, which lets attemptedAndChangedNothing tell
        // them apart from no attempt at all.
        changes.add(new Change(subject, outcome, changed, resultId));
    }

    /** The changes that changed something, in call order. */
    public List<Change> changesMade() {
        // Streams a snapshot of the copy-on-write list, so a record made during the call does not
        // disturb it.
        return changes.stream().filter(Change::changed).toList();
    }

    /** Note that a tool read the page's state this turn. */
    public void recordStateWasRead() {
        readTheState.set(true);
    }

    /** Whether any tool read the page's state this turn. */
    public boolean readTheState() {
        return readTheState.get();
    }

    /** Whether no change was attempted and no tool read the state. */
    public boolean knowsNothingAboutTheState() {
        // True only when the list is empty and the flag is unset; a single unchanged attempt makes
        // it false.
        return changes.isEmpty() && !readTheState.get();
    }

    /** Every attempt this turn, in the order it was made, whether it changed anything or not. */
    public List<Change> changes() {
        // Returns an unmodifiable copy, so callers cannot alter the log.
        return List.copyOf(changes);
    }

    /** Whether anything changed. */
    public boolean pageChanged() {
        return changes.stream().anyMatch(Change::changed);
    }

    /** Whether changes were attempted but none of them changed anything. */
    public boolean attemptedAndChangedNothing() {
        // For example, two attempts that both have changed=false give true; adding one successful
        // change gives false.
        return !changes.isEmpty() && !pageChanged();
    }

    /** Whether no change was attempted at all. */
    public boolean attemptedNothing() {
        return changes.isEmpty();
    }
}
