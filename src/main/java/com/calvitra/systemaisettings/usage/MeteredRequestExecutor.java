/*
 * Hooks the HTTP client's request executor so each exchange drives RawHttpUsage through its
 * attempt steps. The order is exchangeStarted, then sent or sendFailed, then responded or
 * exchangeFailed.
 */
package com.calvitra.systemaisettings.usage;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Reports each HTTP exchange to {@link RawHttpUsage}: {@code doSendRequest} records whether the
 * request was sent, {@code execute} records the response status or the failed exchange.
 */
final class MeteredRequestExecutor extends HttpRequestExecutor {
    private final RawHttpUsage usage;

    MeteredRequestExecutor(RawHttpUsage usage) {
        this.usage = usage;
    }

    /**
     * The attempt is opened before super.execute because the base executor calls doSendRequest
     * from inside it, and that hook needs an open attempt to mark.
     */
    @Override
    public HttpResponse execute(HttpRequest request, HttpClientConnection connection, HttpContext context)
            throws IOException, HttpException {
        usage.exchangeStarted();
        try {
            HttpResponse response = super.execute(request, connection, context);
            // A response only records its status. The attempt stays open until the next exchange
            // or RawHttpUsage.finish ends it.
            usage.responded(response.getStatusLine().getStatusCode());
            return response;
        } catch (IOException | HttpException | RuntimeException failure) {
            usage.exchangeFailed();
            // Failures are rethrown unchanged, so the client sees the same error with or without
            // metering.
            throw failure;
        }
    }

    @Override
    protected HttpResponse doSendRequest(HttpRequest request, HttpClientConnection connection, HttpContext context)
            throws IOException, HttpException {
        try {
            // Reaching the next line means the base send returned without error, so the attempt is
            // marked SENT. A non-null early response is passed back unchanged.
            HttpResponse earlyResponse = super.doSendRequest(request, connection, context);
            usage.sent();
            return earlyResponse;
        } catch (IOException | HttpException | RuntimeException failure) {
            // A failure part way through sending may already have put bytes on the wire. That is
            // why the attempt is marked POSSIBLY_SENT rather than NOT_SENT.
            usage.sendFailed();
            throw failure;
        }
    }
}
