/*
 * Wraps a ChatModel so that a blocking call made inside an LlmCallScope can be stopped by
 * interrupting its thread when the scope is cancelled. call registers a BlockedCaller's interrupt
 * as the scope's canceller, runs the delegate, and releases the caller in a finally block.
 * Streaming and option calls pass straight through, and outside a scope nothing is registered.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;

import reactor.core.publisher.Flux;

/**
 * Makes an in-scope blocking call interruptible when its scope is cancelled.
 *
 * <p>While a call is blocked in {@code call}, the scope holds a canceller that interrupts the
 * calling thread. Once the call returns the canceller no longer interrupts, and an interrupt it
 * raised is cleared, so the thread does not carry it into unrelated work.</p>
 */
final class InterruptibleBlockingChatModel implements ChatModel {

	private final ChatModel delegate;

	InterruptibleBlockingChatModel(ChatModel delegate) {
		this.delegate = delegate;
	}

	@Override
	public ChatResponse call(Prompt prompt) {
		LlmCallScope scope = LlmCallScopes.currentOrNull();
		if (scope == null) {
			return delegate.call(prompt);
		}

		// Created before the delegate runs, so it records whether the thread was already
		// interrupted; release uses that snapshot to leave a prior interrupt in place.
		BlockedCaller caller = new BlockedCaller(Thread.currentThread());
		scope.registerCanceller(caller::interrupt);
		try {
			return delegate.call(prompt);
		}
		finally {
			// Runs even when the delegate throws, so the window is closed before control leaves
			// this method.
			caller.release();
		}
	}

	@Override
	public Flux<ChatResponse> stream(Prompt prompt) {
		return delegate.stream(prompt);
	}

	@Override
	public ChatOptions getOptions() {
		return delegate.getOptions();
	}

	@Override
	public ChatOptions getDefaultOptions() {
		return delegate.getDefaultOptions();
	}

	/**
	 * One blocked call, and whether it has returned yet. An interrupt requested after the call
	 * has returned is ignored.
	 */
	private static final class BlockedCaller {

		private final Thread thread;

		private final boolean alreadyInterrupted;

		/**
		 * Starts true because the caller is created just before the delegate is entered.
		 */
		private boolean inside = true;

		private boolean interruptedByUs;

		private BlockedCaller(Thread thread) {
			this.thread = thread;
			this.alreadyInterrupted = thread.isInterrupted();
		}

		/**
		 * Synchronized with release, so an interrupt cannot be raised after release has closed the
		 * window and cleared the flag.
		 */
		synchronized void interrupt() {
			if (inside) {
				interruptedByUs = true;
				thread.interrupt();
			}
		}

		/**
		 * Ends the window in which the call may be interrupted. The interrupt flag is cleared only
		 * when this caller raised it on a thread that was not already interrupted.
		 */
		synchronized void release() {
			inside = false;

			if (interruptedByUs && !alreadyInterrupted) {
				Thread.interrupted();
			}
		}
	}
}
