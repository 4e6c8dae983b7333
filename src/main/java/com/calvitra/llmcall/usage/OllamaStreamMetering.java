/*
 * Meters Ollama chat calls on the reactive WebClient path over Reactor Netty. executions() opens a
 * TransportExecution per chat exchange and puts it into the Reactor context under the
 * TransportExecution class key. observing() adds Netty lifecycle hooks that read the execution
 * back from that context and drive per-attempt events. Attempts are recorded only when both are
 * installed on the same client.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmusage.LlmUsageBridge;
import com.calvitra.systemaisettings.model.AiFramework;

import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientInfos;

final class OllamaStreamMetering {

    private OllamaStreamMetering() {}

    static HttpClient observing(HttpClient client) {
        // Every request Netty sends begins a new attempt and marks it possibly sent before the
        // body goes out.
        return client.doOnRequest(
                        (request, connection) ->
                                withExecution(request, execution -> execution.beginAttempt().writing()))
                .doAfterRequest(
                        (request, connection) -> withAttempt(request, TransportAttempt::written))
                .doOnResponse(
                        (response, connection) ->
                                withAttempt(response, attempt -> attempt.responded(response.status().code())))
                .doOnRequestError(
                        (request, failure) -> withAttempt(request, attempt -> attempt.failed(failure)))
                .doOnResponseError(
                        (response, failure) -> withAttempt(response, attempt -> attempt.failed(failure)))
                .doAfterResponseSuccess(
                        (response, connection) -> withAttempt(response, TransportAttempt::end));
    }

    static ExchangeFilterFunction executions() {
        return (request, next) -> {
            if (!isChat(request)) {
                return next.exchange(request);
            }
            // Deferring makes the bridge see the subscriber's context, and starts an execution per
            // subscription rather than when the filter is called.
            return Mono.deferContextual(
                    context ->
                            LlmUsageBridge.beginExecution(context, AiFramework.OLLAMA)
                                    .map(e -> metered(request, next, new TransportExecution(e)))
                                    .orElseGet(() -> next.exchange(request)));
        };
    }

    private static Mono<ClientResponse> metered(
            ClientRequest request, ExchangeFunction next, TransportExecution execution) {
        return next.exchange(request)
                .map(
                        response ->
                                response
                                        .mutate()
                                        .body(body -> body.doFinally(s -> execution.terminate(s == SignalType.CANCEL)))
                                        .build())
                .doOnError(error -> execution.terminate(false))
                .doOnCancel(() -> execution.terminate(true))
                .contextWrite(context -> context.put(TransportExecution.class, execution));
    }

    private static boolean isChat(ClientRequest request) {
        return request.url().getPath().endsWith(OllamaBlockingMetering.CHAT_PATH);
    }

    private static Optional<TransportExecution> executionOf(HttpClientInfos exchange) {
        return Optional.ofNullable(
                exchange.currentContextView().getOrDefault(TransportExecution.class, null));
    }

    private static void withExecution(HttpClientInfos exchange, Consumer<TransportExecution> action) {
        executionOf(exchange).ifPresent(action);
    }

    private static void withAttempt(HttpClientInfos exchange, Consumer<TransportAttempt> action) {
        // Nothing happens when there is no execution, or when no attempt has begun yet.
        executionOf(exchange).flatMap(TransportExecution::current).ifPresent(action);
    }
}
