/*
 * Meters Ollama chat calls made through an Apache HttpClient 5 classic client. The outer
 * interceptor opens one TransportExecution per chat request and stores it in the client context.
 * The inner interceptor reads it back and opens one TransportAttempt per try, so each retry is its
 * own attempt. Both defer their end until the response body is closed, through ClosingEntity.
 * WrittenEntity reports dispatch progress while the request body is written.
 */
package com.calvitra.llmcall.usage;

import com.calvitra.llmcall.LlmCallScope;
import com.calvitra.llmcall.LlmCallScopes;
import com.calvitra.llmusage.LlmTransportExecution;
import com.calvitra.llmusage.LlmUsageBridge;
import com.calvitra.systemaisettings.model.AiFramework;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import org.apache.hc.client5.http.classic.ExecChain;
import org.apache.hc.client5.http.impl.ChainElement;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.concurrent.Cancellable;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.entity.HttpEntityWrapper;

final class OllamaBlockingMetering {

    /**
     * Shared with the streaming filter and matched as a path suffix, so any path ending in
     * "/api/chat" counts as a chat call.
     */
    static final String CHAT_PATH = "/api/chat";

    /**
     * Used both as the interceptor name and as the client-context key under which the attempt
     * interceptor finds the execution.
     */
    private static final String EXECUTION = "vt-llm-usage-execution";
    private static final String ATTEMPT = "vt-llm-usage-attempt";
    private static final String CANCELLED = "The LLM call was cancelled.";

    private OllamaBlockingMetering() {
    }

    static CloseableHttpClient client() {
        // The execution interceptor is first, so it wraps the whole retry loop. The attempt
        // interceptor sits after RETRY, so it runs once for every retry.
        return HttpClientBuilder.create()
                .useSystemProperties()
                .addExecInterceptorFirst(EXECUTION, OllamaBlockingMetering::execution)
                .addExecInterceptorAfter(
                        ChainElement.RETRY.name(), ATTEMPT, OllamaBlockingMetering::attempt)
                .build();
    }

    private static ClassicHttpResponse execution(
            ClassicHttpRequest request, ExecChain.Scope scope, ExecChain chain)
            throws IOException, HttpException {
        // Non-chat requests, and chat requests for which the bridge starts no execution, pass
        // straight through unmetered.
        Optional<LlmTransportExecution> started =
                isChat(request) ? LlmUsageBridge.beginExecution(AiFramework.OLLAMA) : Optional.empty();
        if (started.isEmpty()) {
            return chain.proceed(request, scope);
        }
        TransportExecution execution = new TransportExecution(started.get());
        // A scope that is already cancelled never dispatches the request.
        if (scopeCancelled()) {
            execution.terminate(true);
            throw cancelled(null);
        }
        // This must happen before proceeding; without the attribute, the attempt interceptor
        // records nothing for this call.
        scope.clientContext.setAttribute(EXECUTION, execution);
        registerCancellation(scope, execution);
        ClassicHttpResponse response;
        try {
            response = chain.proceed(request, scope);
        } catch (IOException failure) {
            // The whole execution failed; if the scope is cancelled, report it as a cancellation.
            boolean cancelledByScope = scopeCancelled();
            execution.terminate(cancelledByScope);
            if (cancelledByScope) {
                throw cancelled(failure);
            }
            throw failure;
        } catch (HttpException | RuntimeException failure) {
            // Other failures are rethrown unchanged, and are only marked cancelled when the call
            // scope says so.
            execution.terminate(scopeCancelled());
            throw failure;
        }
        // On success the execution ends only when the response body is closed, or at once if there
        // is no body.
        return onClose(response, () -> execution.terminate(false));
    }

    private static CancellationException cancelled(IOException transport) {
        CancellationException cancelled = new CancellationException(CANCELLED);
        // When called with null, as in the check before dispatch, the exception carries no cause.
        cancelled.initCause(transport);
        return cancelled;
    }

    private static ClassicHttpResponse attempt(
            ClassicHttpRequest request, ExecChain.Scope scope, ExecChain chain)
            throws IOException, HttpException {
        // Without a stored execution (a non-chat or unmetered request), the attempt is not
        // tracked.
        if (!(scope.clientContext.getAttribute(EXECUTION) instanceof TransportExecution execution)) {
            return chain.proceed(request, scope);
        }
        // Starting a new attempt ends the previous one, so a retry closes the earlier try first.
        TransportAttempt attempt = execution.beginAttempt();
        HttpEntity body = request.getEntity();
        if (body != null) {
            // The body is wrapped per attempt, so that writing and written land on this attempt
            // and not on an earlier one.
            request.setEntity(new WrittenEntity(body, attempt));
        }
        try {
            ClassicHttpResponse response = chain.proceed(request, scope);
            // The status is recorded as soon as headers arrive, before the body is read. A 5xx
            // response counts as responded here, not as failed.
            attempt.responded(response.getCode());
            // The attempt is not over until the response body is closed.
            return onClose(response, attempt::end);
        } catch (IOException | HttpException | RuntimeException failure) {
            attempt.failed(failure);
            throw failure;
        } finally {
            // Put the original entity back on the request.
            request.setEntity(body);
        }
    }

    // Cancelling the execution or the call scope marks the current attempt and aborts the request.
    private static void registerCancellation(ExecChain.Scope scope, TransportExecution execution) {
        // A request that cannot be cancelled gets no canceller, so cancellation is then seen only
        // through the scopeCancelled checks.
        if (!(scope.originalRequest instanceof Cancellable request)) {
            return;
        }
        Runnable cancel =
                () -> {
                    // The attempt is flagged as cancelled before the abort, so that the failure
                    // caused by aborting cannot end it first as a plain failure.
                    execution.cancelCurrent();
                    request.cancel();
                };
        execution.onCancel(cancel);
        LlmCallScope callScope = LlmCallScopes.currentOrNull();
        if (callScope != null) {
            callScope.registerCanceller(cancel);
        }
    }

    private static boolean isChat(ClassicHttpRequest request) {
        String path = request.getPath();
        // Example: "/api/chat?stream=false" splits to "/api/chat", which matches; the limit of 2
        // keeps any later "?" in the query.
        return path != null && path.split("\\?", 2)[0].endsWith(CHAT_PATH);
    }

    private static boolean scopeCancelled() {
        LlmCallScope scope = LlmCallScopes.currentOrNull();
        // With no current call scope, the call is treated as never cancelled.
        return scope != null && scope.isCancelled();
    }

    private static ClassicHttpResponse onClose(ClassicHttpResponse response, Runnable closed) {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            // With no body there is nothing to close later, so the callback runs immediately.
            closed.run();
            return response;
        }
        response.setEntity(new ClosingEntity(entity, closed));
        return response;
    }

    private static final class ClosingEntity extends HttpEntityWrapper {

        private final Runnable closed;

        private ClosingEntity(HttpEntity entity, Runnable closed) {
            super(entity);
            this.closed = closed;
        }

        @Override
        public InputStream getContent() throws IOException {
            // Closing the stream and closing the entity both run the callback, so it may run
            // twice. terminate and end ignore repeats.
            return new FilterInputStream(super.getContent()) {

                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        closed.run();
                    }
                }
            };
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                closed.run();
            }
        }
    }

    // Records the request as possibly sent while the body is written, and as sent once it is written.
    private static final class WrittenEntity extends HttpEntityWrapper {

        private final TransportAttempt attempt;

        private WrittenEntity(HttpEntity entity, TransportAttempt attempt) {
            super(entity);
            this.attempt = attempt;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // If writing throws, written is never reached and the attempt stays possibly sent. The
            // attempt interceptor's catch then records the failure.
            attempt.writing();
            super.writeTo(out);
            attempt.written();
        }
    }
}
