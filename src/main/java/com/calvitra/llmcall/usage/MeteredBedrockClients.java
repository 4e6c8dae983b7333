/*
 * Meters Bedrock Converse calls by wrapping the runtime clients in dynamic proxies. For converse
 * and converseStream, a TransportExecution is opened through LlmUsageBridge and attached to a
 * rebuilt request as an execution attribute. BedrockAttemptInterceptor then begins one attempt per
 * send. The execution is terminated in a finally block for the blocking call, and when the
 * returned future completes for the stream. Usage from the response or from the stream's metadata
 * event is normalized and observed on the current attempt. When no execution is opened, the
 * original request goes to the delegate untouched.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;
import com.calvitra.llmusage.LlmTransportExecution;
import com.calvitra.llmusage.LlmUsageBridge;
import com.calvitra.llmusage.NormalizedUsage;
import com.calvitra.llmusage.UsageNormalizer;
import com.calvitra.systemaisettings.model.AiFramework;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.core.async.SdkPublisher;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseResponse;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamMetadataEvent;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamOutput;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamRequest;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamResponse;
import software.amazon.awssdk.services.bedrockruntime.model.ConverseStreamResponseHandler;
import software.amazon.awssdk.services.bedrockruntime.model.TokenUsage;

/**
 * Proxies the Bedrock Converse clients to meter a call's usage.
 *
 * <p>The proxy intercepts {@code converse} and {@code converseStream} and forwards every other
 * call unchanged.</p>
 *
 * <p>Each intercepted call opens an {@link com.calvitra.llmusage.LlmTransportExecution} and
 * carries it on the request's override configuration, where {@link BedrockAttemptInterceptor}
 * picks it up for every attempt. The {@code converseStream} response handler is wrapped to record
 * the metadata event's usage as it flows.</p>
 */
@Slf4j
final class MeteredBedrockClients {

	private static final String CONVERSE = "converse";

	private static final String CONVERSE_STREAM = "converseStream";

	private MeteredBedrockClients() {
	}

	static BedrockRuntimeClient meter(BedrockRuntimeClient delegate) {
		// The lambda captures delegate, so converse calls the real client directly and never
		// re-enters the proxy.
		return proxy(BedrockRuntimeClient.class, delegate, (method, args) -> {
			// Only the overload taking a ConverseRequest is handled; every other converse overload
			// is declined and forwarded unchanged.
			if (CONVERSE.equals(method.getName()) && args.length == 1
					&& args[0] instanceof ConverseRequest request) {
				return Optional.of(converse(delegate, request));
			}
			return Optional.empty();
		});
	}

	static BedrockRuntimeAsyncClient meter(BedrockRuntimeAsyncClient delegate) {
		return proxy(BedrockRuntimeAsyncClient.class, delegate, (method, args) -> {
			// Both arguments must have the expected types; any other converseStream overload is
			// forwarded.
			if (CONVERSE_STREAM.equals(method.getName()) && args.length == 2
					&& args[0] instanceof ConverseStreamRequest request
					&& args[1] instanceof ConverseStreamResponseHandler handler) {
				return Optional.of(converseStream(delegate, request, handler));
			}
			return Optional.empty();
		});
	}

	private static ConverseResponse converse(BedrockRuntimeClient delegate, ConverseRequest request) {
		Optional<LlmTransportExecution> opened = LlmUsageBridge.beginExecution(AiFramework.BEDROCK);
		// An empty Optional means no execution was opened, so the call is forwarded unmetered with
		// the original request.
		if (opened.isEmpty()) {
			return delegate.converse(request);
		}

		TransportExecution execution = new TransportExecution(opened.get());
		boolean completed = false;
		try {
			// SDK requests are immutable, so the attribute goes on a copy built from the original.
			ConverseResponse response = delegate.converse(request.toBuilder()
					.overrideConfiguration(carrying(request.overrideConfiguration(), execution))
					.build());
			// Set only after the delegate returns, so an exception from converse leaves it false
			// for the finally block.
			completed = true;
			// The usage reading is recorded against the attempt that answered.
			execution.current().ifPresent(attempt -> attempt.observe(usageOf(response.usage())));
			return response;
		}
		finally {
			// Ended as cancelled only when no response came back and the surrounding scope was
			// cancelled.
			execution.terminate(!completed && scopeCancelled());
		}
	}

	private static CompletableFuture<Void> converseStream(BedrockRuntimeAsyncClient delegate,
			ConverseStreamRequest request, ConverseStreamResponseHandler handler) {
		Optional<LlmTransportExecution> opened = LlmUsageBridge.beginExecution(AiFramework.BEDROCK);
		if (opened.isEmpty()) {
			return delegate.converseStream(request, handler);
		}

		TransportExecution execution = new TransportExecution(opened.get());
		CompletableFuture<Void> stream;
		// A call that throws before returning its future is ended here, so the execution is not
		// left open.
		try {
			// MeteredStreamHandler wraps the caller's handler so that the metadata event's usage
			// is recorded on the way through.
			stream = delegate.converseStream(request.toBuilder()
					.overrideConfiguration(carrying(request.overrideConfiguration(), execution))
					.build(), new MeteredStreamHandler(handler, execution));
		}
		catch (RuntimeException refused) {
			// Passes false: a synchronous refusal is not counted as a cancellation.
			execution.terminate(false);
			throw refused;
		}

		// Cancelling the future is what stops the stream; both the execution and the current
		// scope may trigger it.
		Runnable cancel = () -> stream.cancel(true);
		// Registered only once the future exists, because the cancel runnable needs it.
		execution.onCancel(cancel);

		// Looked up on the calling thread, so the canceller joins the scope of the code that
		// started the stream.
		LlmCallScope scope = LlmCallScopes.currentOrNull();
		if (scope != null) {
			scope.registerCanceller(cancel);
		}

		// Terminates on every outcome. The argument is true only when the future failed with a
		// CancellationException, as it does after cancel(true) from either trigger.
		stream.whenComplete((ignored, failure) -> execution.terminate(isCancellation(failure)));
		return stream;
	}

	/**
	 * Adds the execution attribute to whatever override configuration the request already carries.
	 *
	 * <p>A caller's existing override is kept: it is rebuilt with the attribute added rather than
	 * replaced.</p>
	 */
	private static AwsRequestOverrideConfiguration carrying(Optional<AwsRequestOverrideConfiguration> existing,
			TransportExecution execution) {
		// Example: a request that already sets an API-call timeout keeps it and gains the
		// attribute; a request with no override gets a fresh builder holding only the attribute.
		AwsRequestOverrideConfiguration.Builder builder = existing
				.map(AwsRequestOverrideConfiguration::toBuilder)
				.orElseGet(AwsRequestOverrideConfiguration::builder);
		return builder.putExecutionAttribute(BedrockAttemptInterceptor.EXECUTION, execution).build();
	}

	/**
	 * Reads usage from a Bedrock response. A reading the normalizer rejects is charged as
	 * {@link NormalizedUsage#UNREPORTED} instead of failing the response.
	 */
	private static NormalizedUsage usageOf(TokenUsage usage) {
		try {
			return UsageNormalizer.bedrock(usage);
		}
		catch (IllegalArgumentException unusableReading) {
			return NormalizedUsage.UNREPORTED;
		}
	}

	/** Whether the call that surrounds this execution has been asked to stop. */
	private static boolean scopeCancelled() {
		// Runs on the thread that called converse, so it sees that caller's scope.
		LlmCallScope scope = LlmCallScopes.currentOrNull();
		return scope != null && scope.isCancelled();
	}

	/**
	 * Whether a stream's completion future ended because the call was cancelled, unwrapping a
	 * {@code CompletionException} before checking.
	 */
	private static boolean isCancellation(Throwable failure) {
		// Example: CompletionException wrapping a CancellationException counts as cancelled; a
		// CompletionException with no cause is checked as itself and does not.
		Throwable cause = failure instanceof CompletionException && failure.getCause() != null
				? failure.getCause() : failure;
		return cause instanceof CancellationException;
	}

	/**
	 * Builds a proxy over {@code delegate} that lets {@code metered} handle a call and forwards
	 * every call it declines.
	 */
	private static <T> T proxy(Class<T> type, T delegate, Metered metered) {
		InvocationHandler invocationHandler = (proxy, method, args) -> {
			// The JDK passes null args for no-argument methods; an empty array keeps the
			// args.length checks in Metered from failing.
			Object[] arguments = args == null ? new Object[0] : args;

			// Object methods are answered from the proxy's identity rather than forwarded, so two
			// proxies over one client are not equal.
			if (method.getDeclaringClass() == Object.class) {
				return objectMethod(proxy, delegate, method, arguments);
			}

			Optional<Object> handled = metered.invoke(method, arguments);
			if (handled.isPresent()) {
				return handled.get();
			}

			try {
				return method.invoke(delegate, arguments);
			}
			catch (InvocationTargetException thrown) {
				// Rethrowing the cause makes the proxy throw the delegate's own exception instead
				// of the reflective wrapper.
				throw thrown.getCause();
			}
		};

		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, invocationHandler));
	}

	private static Object objectMethod(Object proxy, Object delegate, Method method, Object[] arguments) {
		return switch (method.getName()) {
			// Identity comparison: only the same proxy instance is equal to itself.
			case "equals" -> proxy == arguments[0];
			case "hashCode" -> System.identityHashCode(proxy);
			// Only equals, hashCode and toString of Object reach the handler, so this branch is
			// toString.
			default -> "metered " + delegate;
		};
	}

	/** Handles one proxied call, or declines it. */
	@FunctionalInterface
	private interface Metered {

		/**
		 * Returns the result wrapped in a present Optional when it handled the call, or empty to
		 * have the proxy forward it.
		 */
		Optional<Object> invoke(Method method, Object[] args);

	}

	/**
	 * Forwards the response events, recording the metadata event's usage as it passes through.
	 * The execution is ended at the stream's future, not here.
	 */
	private record MeteredStreamHandler(ConverseStreamResponseHandler delegate, TransportExecution execution)
			implements ConverseStreamResponseHandler {

		@Override
		public void responseReceived(ConverseStreamResponse response) {
			delegate.responseReceived(response);
		}

		@Override
		public void onEventStream(SdkPublisher<ConverseStreamOutput> publisher) {
			// The attempt is captured once, as the stream opens: every event of this stream belongs
			// to it.
			Optional<TransportAttempt> streaming = execution.current();
			// map wraps the publisher lazily. Usage is observed as each event reaches the caller's
			// subscriber, and every event is passed on unchanged.
			delegate.onEventStream(publisher.map(event -> {
				if (event instanceof ConverseStreamMetadataEvent metadata) {
					// If the execution had no current attempt when the stream opened, the metadata
					// usage is dropped.
					streaming.ifPresent(attempt -> attempt.observe(usageOf(metadata.usage())));
				}
				return event;
			}));
		}

		@Override
		public void exceptionOccurred(Throwable failure) {
			// Errors and completion only pass through; ending the execution is left to the
			// future's whenComplete in converseStream.
			delegate.exceptionOccurred(failure);
		}

		@Override
		public void complete() {
			delegate.complete();
		}

	}

}
