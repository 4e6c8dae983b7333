/*
 * Message converter that serializes SseWireData by writing its data string as UTF-8 bytes and
 * refuses every read. It is registered for all media types, so only the class check decides
 * whether it applies.
 */
package com.calvitra.sse.mvc;

import com.calvitra.sse.codec.SseWireData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.lang.Nullable;

/**
 * Write-only converter that emits the pre-encoded SSE wire data unchanged as UTF-8 bytes.
 */
public class SseWireDataConverter extends AbstractHttpMessageConverter<SseWireData> {

    public SseWireDataConverter() {
        super(MediaType.ALL);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // isAssignableFrom also accepts subclasses of SseWireData.
        return SseWireData.class.isAssignableFrom(clazz);
    }

    @Override
    public boolean canRead(Class<?> clazz, @Nullable MediaType mediaType) {
        // Always false, so the normal read path never reaches readInternal; a direct call still
        // throws.
        return false;
    }

    @Override
    protected SseWireData readInternal(
            Class<? extends SseWireData> clazz, HttpInputMessage inputMessage)
            throws HttpMessageNotReadableException {
        throw new HttpMessageNotReadableException("SseWireData is write-only", inputMessage);
    }

    @Override
    protected void writeInternal(SseWireData wireData, HttpOutputMessage outputMessage)
            throws IOException {
        // No SSE framing is added here: the string must already hold the complete event text.
        outputMessage.getBody().write(wireData.data().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An empty override stops the base class from adding its default Content-Type and
     * Content-Length headers.
     */
    @Override
    protected void addDefaultHeaders(
            HttpHeaders headers, SseWireData wireData, @Nullable MediaType contentType) {
        // Intentionally adds no default headers
    }
}
