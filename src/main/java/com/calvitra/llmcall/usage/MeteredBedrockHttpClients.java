/*
 * Wraps the AWS SDK's synchronous and asynchronous HTTP clients so each Bedrock attempt reports
 * how far its request got. Each request first takes the attempt parked on the current thread by
 * BedrockAttemptInterceptor; with none, the request passes through untouched. The synchronous path
 * counts body bytes through a wrapped input stream, classifies failures in a wrapped prepared
 * request, and registers an abort with the current scope. The asynchronous path wraps the body
 * publisher and settles the attempt when the exchange future completes.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.http.NoHttpResponseException;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import software.amazon.awssdk.http.ContentStreamProvider;
import software.amazon.awssdk.http.ExecutableHttpRequest;
import software.amazon.awssdk.http.HttpExecuteRequest;
import software.amazon.awssdk.http.HttpExecuteResponse;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.async.AsyncExecuteRequest;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.async.SdkHttpContentPublisher;

/**
 * Records whether a Bedrock attempt's request left this process, by watching the transport.
 *
 * <p>The request body is the watermark: an attempt whose body is being read by the transport is
 * marked as writing, and one whose body was read in full before the transport failed waiting for
 * the response is marked as written. An attempt whose scope was cancelled before it was prepared
 * is never handed to the transport.</p>
 *
 * <p>Both the synchronous and the asynchronous HTTP clients are covered.</p>
 */
final class MeteredBedrockHttpClients {

	private static final String CONTENT_LENGTH = "Content-Length";

	/**
	 * Marks a missing or unparsable Content-Length; with it, fullyRead is never true.
	 */
	private static final long UNKNOWN_LENGTH = -1;

	private static final String CANCELLED_BEFORE_SENDING = "The LLM call was cancelled before this attempt was sent.";

	private MeteredBedrockHttpClients() {
	}

	static SdkHttpClient meter(SdkHttpClient delegate) {
		return new SdkHttpClient() {
			@Override
			public ExecutableHttpRequest prepareRequest(HttpExecuteRequest request) {
				// Must run on the thread that ran beforeTransmission, since the attempt is passed
				// through a thread-local.
				TransportAttempt attempt = BedrockAttemptInterceptor.takeTransmitting();
				if (attempt == null) {
					return delegate.prepareRequest(request);
				}

				LlmCallScope scope = LlmCallScopes.currentOrNull();

				// A call already cancelled is not handed to the transport at all.
				if (scope != null && scope.isCancelled()) {
					// The delegate is never asked to prepare. The attempt is settled only when the
					// SDK calls or aborts the refused request.
					return new RefusedRequest(attempt);
				}

				// The length comes from the header so fullyRead can recognise a complete body.
				WatchedBody body = new WatchedBody(contentLength(request), attempt);
				ExecutableHttpRequest prepared = delegate.prepareRequest(watchingTheBody(request, body));

				// Cancelling the scope aborts the request in flight.
				if (scope != null) {
					// The attempt is marked cancelled before the abort, so the failure that the
					// aborted call then raises is recorded after the cancellation.
					scope.registerCanceller(() -> {
						attempt.cancelled();
						prepared.abort();
					});
				}

				return new MeteredExecutableRequest(prepared, attempt, body);
			}

			@Override
			public String clientName() {
				return delegate.clientName();
			}

			@Override
			public void close() {
				delegate.close();
			}
		};
	}

	static SdkAsyncHttpClient meter(SdkAsyncHttpClient delegate) {
		return new SdkAsyncHttpClient() {
			@Override
			public CompletableFuture<Void> execute(AsyncExecuteRequest request) {
				// Same thread-local hand-off as the synchronous path.
				TransportAttempt attempt = BedrockAttemptInterceptor.takeTransmitting();
				if (attempt == null) {
					return delegate.execute(request);
				}

				// A failure thrown synchronously by the transport fails the attempt before it
				// propagates.
				CompletableFuture<Void> exchange;
				try {
					exchange = delegate.execute(watchingTheBody(request, attempt));
				}
				catch (RuntimeException refused) {
					attempt.failed(refused);
					throw refused;
				}

				// settle runs on every outcome of the exchange, including cancellation of the
				// returned future.
				exchange.whenComplete((ignored, failure) -> settle(attempt, failure));
				return exchange;
			}

			@Override
			public String clientName() {
				return delegate.clientName();
			}

			@Override
			public void close() {
				delegate.close();
			}
		};
	}

	/**
	 * Settles the attempt from a finished exchange: ended on success, otherwise failed with the
	 * unwrapped cause, and marked cancelled first when that cause is a cancellation.
	 */
	private static void settle(TransportAttempt attempt, Throwable failure) {
		if (failure == null) {
			attempt.end();
			return;
		}
		// Example: CompletionException wrapping a SocketTimeoutException fails the attempt with
		// the SocketTimeoutException itself.
		Throwable cause = failure instanceof CompletionException && failure.getCause() != null
				? failure.getCause() : failure;
		if (cause instanceof CancellationException) {
			// Marked before failed, so a cancelled exchange records both, in that order.
			attempt.cancelled();
		}
		attempt.failed(cause);
	}

	private static long contentLength(HttpExecuteRequest request) {
		// Example: a header of " 1024 " gives 1024; a missing header or "abc" gives -1.
		return request.httpRequest().firstMatchingHeader(CONTENT_LENGTH)
				.map(MeteredBedrockHttpClients::parseLength)
				.orElse(UNKNOWN_LENGTH);
	}

	private static long parseLength(String header) {
		try {
			return Long.parseLong(header.trim());
		}
		catch (NumberFormatException unreadable) {
			// A length that cannot be parsed is treated as unknown.
			return UNKNOWN_LENGTH;
		}
	}

	private static HttpExecuteRequest watchingTheBody(HttpExecuteRequest request, WatchedBody body) {
		// The request is copied field by field; a content stream provider is set only when the
		// original had one.
		HttpExecuteRequest.Builder watched = HttpExecuteRequest.builder()
				.request(request.httpRequest())
				.metricCollector(request.metricCollector().orElse(null));

		// Only a request with a body has one to watch.
		request.contentStreamProvider().ifPresent(content ->
				watched.contentStreamProvider(new ContentStreamProvider() {
					@Override
					public InputStream newStream() {
						// Every newStream call is wrapped, including one for a resent body, and
						// watch restarts the count each time.
						return body.watch(content.newStream());
					}

					@Override
					public String name() {
						return content.name();
					}
				}));

		return watched.build();
	}

	private static AsyncExecuteRequest watchingTheBody(AsyncExecuteRequest request, TransportAttempt attempt) {
		SdkHttpContentPublisher actual = request.requestContentPublisher();

		// Every field of the original request is copied; only the content publisher is replaced.
		return AsyncExecuteRequest.builder()
				.request(request.request())
				.requestContentPublisher(new WatchedContent(actual, attempt))
				.responseHandler(request.responseHandler())
				.metricCollector(request.metricCollector().orElse(null))
				.fullDuplex(request.fullDuplex())
				.httpExecutionAttributes(request.httpExecutionAttributes())
				.build();
	}

	/**
	 * Calls the transport, and on failure records whether the request body had been sent.
	 */
	private record MeteredExecutableRequest(ExecutableHttpRequest delegate, TransportAttempt attempt,
			WatchedBody body) implements ExecutableHttpRequest {

		@Override
		public HttpExecuteResponse call() throws IOException {
			try {
				return delegate.call();
			}
			catch (IOException | RuntimeException failure) {
				// The body counts as written only when it was read in full and the failure came
				// while waiting for the response.
				if (body.fullyRead() && waitedForTheResponse(failure)) {
					attempt.written();
				}
				attempt.failed(failure);
				// Rethrown unchanged, so the SDK sees the transport's own failure.
				throw failure;
			}
		}

		@Override
		public void abort() {
			delegate.abort();
		}
	}

	/**
	 * A request whose call was cancelled before it was prepared; calling it sends nothing and
	 * fails the attempt as never sent.
	 */
	private record RefusedRequest(TransportAttempt attempt) implements ExecutableHttpRequest {

		@Override
		public HttpExecuteResponse call() throws IOException {
			// Nothing reaches the network: the attempt is marked cancelled and never sent, and the
			// IOException fails this send.
			attempt.cancelled();
			attempt.neverSent();
			throw new IOException(CANCELLED_BEFORE_SENDING);
		}

		@Override
		public void abort() {
			attempt.cancelled();
		}

	}

	/** Whether the failure came while waiting for a response rather than while sending. */
	private static boolean waitedForTheResponse(Throwable failure) {
		// Example: a SocketTimeoutException after the whole body was read marks the attempt
		// written; an IOException thrown mid-upload does not.
		return failure instanceof NoHttpResponseException
				|| failure instanceof SocketTimeoutException;
	}

	/** Counts the bytes of the request body handed to the transport. */
	private static final class WatchedBody {

		private final long length;

		private final TransportAttempt attempt;

		/**
		 * Guarded by this object's lock; reset by watch and increased by counted.
		 */
		private long read;

		private WatchedBody(long length, TransportAttempt attempt) {
			this.length = length;
			this.attempt = attempt;
		}

		InputStream watch(InputStream content) {
			// Each new stream over the body starts counting from zero.
			synchronized (this) {
				read = 0;
			}

			return new FilterInputStream(content) {
				@Override
				public int read() throws IOException {
					// Marked before each read, so the transport's first pull moves the attempt to
					// writing even if that read then fails.
					attempt.writing();
					int next = super.read();
					// Single-byte read: -1 at end of stream adds nothing, and any byte adds one.
					counted(next < 0 ? -1 : 1);
					return next;
				}

				@Override
				public int read(byte[] buffer, int offset, int count) throws IOException {
					attempt.writing();
					int got = super.read(buffer, offset, count);
					// An end-of-stream or zero result adds nothing, because counted ignores values
					// below one.
					counted(got);
					return got;
				}
			};
		}

		/** Whether the body's known length has been read in full. */
		synchronized boolean fullyRead() {
			// Example: length 500 with 500 read is full; length -1 is never full, however much was
			// read.
			return length >= 0 && read >= length;
		}

		private synchronized void counted(int bytes) {
			if (bytes > 0) {
				read += bytes;
			}
		}
	}

	private record WatchedContent(SdkHttpContentPublisher delegate, TransportAttempt attempt)
			implements SdkHttpContentPublisher {

		@Override
		public Optional<Long> contentLength() {
			return delegate.contentLength();
		}

		@Override
		public void subscribe(Subscriber<? super ByteBuffer> subscriber) {
			delegate.subscribe(new Subscriber<ByteBuffer>() {
				@Override
				public void onSubscribe(Subscription subscription) {
					subscriber.onSubscribe(subscription);
				}

				@Override
				public void onNext(ByteBuffer chunk) {
					// Each chunk passed downstream marks writing; upstream onComplete below marks
					// the whole body as handed on.
					attempt.writing();
					subscriber.onNext(chunk);
				}

				@Override
				public void onError(Throwable failure) {
					subscriber.onError(failure);
				}

				@Override
				public void onComplete() {
					attempt.written();
					subscriber.onComplete();
				}
			});
		}
	}
}
