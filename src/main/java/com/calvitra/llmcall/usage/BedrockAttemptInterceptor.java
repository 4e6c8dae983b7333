/*
 * Links each AWS SDK send of a metered Bedrock call to its TransportExecution. The execution rides
 * on the request as an execution attribute. beforeTransmission begins a fresh attempt for every
 * send and parks it in a thread-local, and the metered HTTP client removes it with
 * takeTransmitting on the same thread. afterTransmission then reports the HTTP status to whichever
 * attempt the execution currently holds. The hand-off relies on the interceptor and the HTTP
 * client's prepare or execute running on one thread, in that order.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmusage.LlmUsageRounds;

import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttribute;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;

/**
 * Marks each Bedrock attempt's transport round in the AWS SDK's interceptor chain.
 *
 * <p>The execution is carried on the request as the {@link #EXECUTION} attribute. Before each
 * transmission an attempt is begun and remembered on the transmitting thread, where the metered
 * HTTP client takes it; after transmission the attempt records the response status.</p>
 */
final class BedrockAttemptInterceptor implements ExecutionInterceptor {

	/**
	 * Set by MeteredBedrockClients.carrying on the request's override configuration, so only
	 * requests sent through the metered Bedrock proxy carry it.
	 */
	static final ExecutionAttribute<TransportExecution> EXECUTION =
			new ExecutionAttribute<>("VtLlmUsageExecution");

	/** The attempt begun on this thread and about to be transmitted. */
	private static final ThreadLocal<TransportAttempt> TRANSMITTING = new ThreadLocal<>();

	@Override
	public void beforeTransmission(Context.BeforeTransmission context, ExecutionAttributes executionAttributes) {
		// Cleared on every send, so an attempt left behind by an earlier one is never mistaken for
		// the one being sent now.
		TRANSMITTING.remove();

		TransportExecution execution = executionAttributes.getAttribute(EXECUTION);
		if (execution != null) {
			// Each retry comes through here again, so every send gets its own attempt and the
			// thread-local holds only the newest.
			LlmUsageRounds.guard(() -> TRANSMITTING.set(execution.beginAttempt()));
		}
	}

	@Override
	public void afterTransmission(Context.AfterTransmission context, ExecutionAttributes executionAttributes) {
		TransportExecution execution = executionAttributes.getAttribute(EXECUTION);
		if (execution != null) {
			// Records the HTTP status the current attempt was answered with.
			LlmUsageRounds.guard(() -> execution.current().ifPresent(attempt -> attempt.responded(context.httpResponse().statusCode())));
		}
	}

	/**
	 * Removes and returns the attempt that is transmitting on this thread, for the metered client
	 * to watch. An attempt that has already ended is not returned.
	 */
	static TransportAttempt takeTransmitting() {
		TransportAttempt attempt = TRANSMITTING.get();
		// Removing before returning makes the hand-off one-shot: a second take on this thread
		// without a new beforeTransmission gets null and goes unmetered.
		TRANSMITTING.remove();
		// An attempt that has already ended yields null, so the HTTP client sends the request
		// unwatched rather than watching a settled attempt.
		return (attempt == null || attempt.isEnded()) ? null : attempt;
	}
}
