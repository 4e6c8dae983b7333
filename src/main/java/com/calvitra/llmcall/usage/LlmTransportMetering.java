/*
 * Public entry point for transport metering: static factories return wrapped Bedrock, Ollama and
 * chat-model clients, while the wrapping classes stay package-private. The Bedrock pieces form one
 * chain. The proxy from meter(BedrockRuntimeClient) or its asynchronous twin puts the execution on
 * the request. The interceptor from bedrockAttempts begins an attempt for each send. The
 * HTTP-client wrappers watch only attempts that this interceptor began for such a request.
 */
package com.calvitra.llmcall.usage;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;

import reactor.netty.http.client.HttpClient;

import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;

/**
 * Attaches transport metering to LLM clients.
 */
public final class LlmTransportMetering {

	/**
	 * No instances; only the static factories are used.
	 */
	private LlmTransportMetering() {
	}

	/** The interceptor that marks each Bedrock attempt's transport round. */
	public static ExecutionInterceptor bedrockAttempts() {
		// A new instance per call shares state with every other one, since its only state is a
		// static thread-local.
		return new BedrockAttemptInterceptor();
	}

	/** A synchronous {@code BedrockRuntimeClient} whose {@code converse} calls are metered. */
	public static BedrockRuntimeClient meter(BedrockRuntimeClient client) {
		return MeteredBedrockClients.meter(client);
	}

	/** An asynchronous {@code BedrockRuntimeAsyncClient} whose {@code converseStream} calls are metered. */
	public static BedrockRuntimeAsyncClient meter(BedrockRuntimeAsyncClient client) {
		return MeteredBedrockClients.meter(client);
	}

	/**
	 * The SDK HTTP client underneath the Bedrock client. Metering it records whether an attempt's
	 * request body was sent.
	 */
	public static SdkHttpClient meter(SdkHttpClient client) {
		// Needs bedrockAttempts on the same SDK client; otherwise takeTransmitting finds nothing
		// and every request passes straight through.
		return MeteredBedrockHttpClients.meter(client);
	}

	/** As {@link #meter(SdkHttpClient)}, for the asynchronous HTTP client. */
	public static SdkAsyncHttpClient meter(SdkAsyncHttpClient client) {
		return MeteredBedrockHttpClients.meter(client);
	}

	/**
	 * Makes an in-scope blocking call interruptible when its scope is cancelled, only while the
	 * call is blocked.
	 */
	public static ChatModel interruptibleOnCancel(ChatModel blockingModel) {
		// Wrap the model that serves blocking calls; its stream calls are forwarded unwrapped.
		return new InterruptibleBlockingChatModel(blockingModel);
	}

	/** The blocking Apache HttpClient5 client for Ollama calls, metered. */
	public static CloseableHttpClient ollamaBlockingClient() {
		return OllamaBlockingMetering.client();
	}

	/** The given Ollama stream client, with its streaming responses observed. */
	public static HttpClient observingOllamaStreams(HttpClient client) {
		return OllamaStreamMetering.observing(client);
	}

	/** The {@link ExchangeFilterFunction} that tracks Ollama stream executions. */
	public static ExchangeFilterFunction ollamaStreamExecutions() {
		return OllamaStreamMetering.executions();
	}
}
