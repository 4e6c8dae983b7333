/*
 * Sends Spring AI prompts to the Responses API and maps the results back. Each call asks
 * ResponsesRequestMapper for both the create params and the request options. A blocking call goes
 * through the sync client into ResponsesResultMapper. A streamed call goes through the async
 * client, and its events are fed to a per-stream ResponsesStreamAssembler. The default options are
 * both what getOptions reports and the fallback for prompts that carry no OpenAiChatOptions. The
 * store flag is only handed on to the mapper.
 */
package com.calvitra.systemaisettings.responsesapi;

import com.openai.client.OpenAIClient;
import com.openai.client.OpenAIClientAsync;
import com.openai.core.RequestOptions;
import com.openai.core.http.AsyncStreamResponse;
import com.openai.models.responses.ResponseCreateParams;
import com.openai.models.responses.ResponseStreamEvent;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.openai.OpenAiChatOptions;

import reactor.core.publisher.Flux;

/// A Spring AI [ChatModel] that talks to the OpenAI Responses API
/// (`POST /v1/responses`) through the openai-java SDK's synchronous and
/// asynchronous clients.
public final class ResponsesApiChatModel implements ChatModel {

    private final OpenAIClient client;
    private final OpenAIClientAsync asyncClient;
    /**
     * Used as the fallback options in the mapper and returned as this model's options.
     */
    private final OpenAiChatOptions defaults;
    private final ResponsesRequestMapper requests;

    public ResponsesApiChatModel(OpenAIClient client,
                                 OpenAIClientAsync asyncClient,
                                 OpenAiChatOptions defaults,
                                 boolean store) {
        this.client = client;
        this.asyncClient = asyncClient;
        this.defaults = defaults;
        // The tool calling manager only resolves tool definitions for the
        // request; tools are not executed here.
        this.requests = new ResponsesRequestMapper(defaults, ToolCallingManager.builder().build(), store);
    }

    @Override
    public ChatOptions getOptions() {
        return defaults;
    }

    /// One Responses API round-trip. A failure surfaces to the caller.
    @Override
    public ChatResponse call(Prompt prompt) {
        // The request and its options are resolved from the prompt separately, and each falls back
        // to the defaults the same way.
        return ResponsesResultMapper.toChatResponse(
                client.responses().create(requests.toRequest(prompt), requests.requestOptions(prompt)));
    }

    /// Streams Responses API events through [ResponsesStreamAssembler]. Once
    /// the events end, the assembler is asked to confirm the stream finished,
    /// so an incomplete stream ends in an error.
    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        // Deferring builds a fresh request and a fresh assembler for every subscription, so
        // re-subscribing (for example on retry) opens a new HTTP stream rather than feeding a
        // finished assembler.
        return Flux.defer(() -> {
            ResponseCreateParams request = requests.toRequest(prompt);
            RequestOptions requestOptions = requests.requestOptions(prompt);
            ResponsesStreamAssembler assembler = new ResponsesStreamAssembler();
            // Bridges the SDK's callback stream into Reactor; the HTTP request starts only when
            // this flux is subscribed.
            Flux<ResponseStreamEvent> events = Flux.create(sink -> {
                AsyncStreamResponse<ResponseStreamEvent> response =
                        asyncClient.responses().createStreaming(request, requestOptions);
                // Closes the SDK stream when the subscriber cancels or the flux terminates, so an
                // abandoned stream does not stay open.
                sink.onDispose(response::close);
                // Events are pushed as they arrive; the completion future alone decides whether
                // the sink ends with an error or completes.
                response.subscribe(sink::next).onCompleteFuture()
                        .whenComplete((done, failure) -> {
                            if (failure != null) {
                                sink.error(failure);
                            } else {
                                sink.complete();
                            }
                        });
            });
            // Each event becomes zero or more ChatResponses in order; the deferred check runs only
            // after the events complete normally, so an error from the SDK skips it.
            return events.concatMapIterable(assembler::apply)
                    .concatWith(Flux.defer(() -> {
                        assembler.requireFinished();
                        return Flux.empty();
                    }));
        });
    }
}
