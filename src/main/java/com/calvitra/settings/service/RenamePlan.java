/*
 * Computes a write order for a batch of row renames. The constructor indexes each row's current
 * name in both directions. build then repeatedly writes every rename whose target is free,
 * updating both indexes as if each write had already happened. When a pass writes nothing, it
 * parks one row under a random temporary name. The resulting list includes the parking steps and
 * must be applied in exactly that order.
 */
package com.calvitra.settings.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Orders a batch of renames so that no name is ever written while another row still owns it.
 *
 * <p>Renames are ordered into steps where every step has a target name that is currently free,
 * with a temporary parking step only for cycles,
 * where each name is the current name of another row being renamed.
 */
public final class RenamePlan {

    private static final String PARKED_NAME_PREFIX = "__vt_rename_";

    /** Current name (normalised) to the id of the row holding it. */
    private final Map<String, Integer> idByCurrentName = new HashMap<>();

    /** Current name of each row. */
    private final Map<Integer, String> currentNameById = new HashMap<>();

    private final List<Rename> ordered = new ArrayList<>();
    private final LinkedList<Rename> outstanding;
    private final Set<Integer> parkedIds = new HashSet<>();

    /**
     * @param renames   the intended renames, in any order
     * @param namesById the name each renamed row holds now
     */
    private RenamePlan(List<Rename> renames, Map<Integer, String> namesById) {
        // Names are keyed after normalise, so names that differ only in case or surrounding spaces
        // count as one name. If two rows share such a name, only one id is kept for it.
        namesById.forEach((id, name) -> {
            idByCurrentName.put(normalise(name), id);
            currentNameById.put(id, name);
        });
        this.outstanding = new LinkedList<>(renames);
    }

    /**
     * Returns the renames in an order that never writes a name that is still taken.
     */
    public static List<Rename> order(List<Rename> renames, Map<Integer, String> currentNameById) {
        RenamePlan plan = new RenamePlan(renames, currentNameById);
        plan.build();
        return plan.ordered;
    }

    private void build() {
        // Example: rows 1=A and 2=B swap names. The first pass writes nothing, so row 1 is parked.
        // The next pass writes 2→A, and the pass after that writes 1→B, giving three steps.
        while (!outstanding.isEmpty()) {
            if (!writeEveryFreeName()) {
                parkTheFirstOutstandingName();
            }
        }
    }

    /**
     * Writes every outstanding rename whose target name no other row currently holds.
     *
     * @return whether at least one rename was written
     */
    private boolean writeEveryFreeName() {
        boolean wroteAny = false;
        for (Iterator<Rename> remaining = outstanding.iterator(); remaining.hasNext(); ) {
            Rename rename = remaining.next();
            if (isHeldByAnother(rename)) {
                continue;
            }
            record(rename.id(), rename.name());
            remaining.remove();
            wroteAny = true;
        }
        return wroteAny;
    }

    /**
     * Breaks a cycle by writing a throwaway name over the first outstanding rename;
     * a row parked a second time is an error.
     */
    private void parkTheFirstOutstandingName() {
        Rename parked = outstanding.getFirst();
        // A target held by a row with no outstanding rename keeps every pass empty. The same first
        // rename is then parked again, and this exception ends the loop.
        if (!parkedIds.add(parked.id())) {
            throw new IllegalStateException(
                    "Row " + parked.id() + " was parked twice while ordering renames");
        }
        record(parked.id(), PARKED_NAME_PREFIX + UUID.randomUUID());
    }

    private boolean isHeldByAnother(Rename rename) {
        Integer holder = idByCurrentName.get(normalise(rename.name()));
        // A name held by the renamed row itself counts as free, so a change of case alone is
        // written directly.
        return holder != null && !holder.equals(rename.id());
    }

    private void record(int id, String name) {
        // The old name is released before the new one is claimed, so later renames in the same
        // pass can already target it.
        idByCurrentName.remove(normalise(currentNameById.get(id)));
        idByCurrentName.put(normalise(name), id);
        currentNameById.put(id, name);
        ordered.add(new Rename(id, name));
    }

    private String normalise(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A rename the caller intends to make.
     */
    public record Rename(int id, String name) { }
}
