/*
 * Registers the chain's own call with the scope from LlmCallScopes.current(), if there is one, so
 * cancelling that scope cancels the call; the request then proceeds unchanged.
 */
package com.calvitra.llmcall;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Enlists every outbound LLM request in the current call scope.
 */
public final class LlmCallCancellationInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        LlmCallScope scope = LlmCallScopes.current();
        if (scope != null) {
            scope.register(chain.call());
        }
        return chain.proceed(chain.request());
    }
}
