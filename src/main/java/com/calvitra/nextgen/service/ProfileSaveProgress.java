/*
 * Records a scoring run's progress from the worker's callbacks and gives a consistent snapshot to
 * pollers. Score updates are atomic, and the total and state are volatile so other threads see
 * them.
 */
package com.calvitra.nextgen.service;

import com.calvitra.nextgen.dto.ProfileSaveState;
import com.calvitra.nextgen.dto.ProfileSaveStatus;

import java.util.concurrent.atomic.AtomicInteger;

final class ProfileSaveProgress implements ScoringProgress {

	private final AtomicInteger scored = new AtomicInteger();

	/**
	 * Stays null until started is called, and the snapshot reports no scored count while it is
	 * null.
	 */
	private volatile Integer total;
	private volatile ProfileSaveState state = ProfileSaveState.RUNNING;

	@Override
	public void started(int total) {
		scored.set(0);
		this.total = total;
	}

	@Override
	public void scored(int count) {
		scored.addAndGet(count);
	}

	void finish(ProfileSaveState finalState) {
		this.state = finalState;
	}

	boolean isRunning() {
		return state == ProfileSaveState.RUNNING;
	}

	ProfileSaveStatus snapshot() {
		// The volatile total is read once, so the null check and the reported total cannot
		// disagree.
		Integer currentTotal = total;
		return new ProfileSaveStatus(state,
				currentTotal == null ? null : scored.get(),
				currentTotal);
	}
}
