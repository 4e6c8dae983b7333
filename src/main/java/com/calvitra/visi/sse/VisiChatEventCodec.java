/*
 * Turns a VisiChatEvent into an EncodedEvent. Where the event is flagged, it first applies the
 * legacy text encoding to the payload's string form. It then serializes the result with Jackson
 * and stamps every event with the same schema version.
 */
package com.calvitra.visi.sse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.sse.codec.EncodedEvent;
import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.codec.LegacyTextEncoding;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Wire codec for the Visi chat stream. */
@Component
@RequiredArgsConstructor
public class VisiChatEventCodec implements EventCodec<VisiChatEvent> {

    static final int SCHEMA_VERSION = 1;

    private final ObjectMapper objectMapper;

    @Override
    public EncodedEvent encode(VisiChatEvent event) {
        // Only a non-null payload flagged for legacy encoding is converted through toString; a
        // null payload is serialized as it is, which Jackson writes as null.
        Object payload = event.legacyTextEncoding()
                && event.payload() != null
                ? LegacyTextEncoding.apply(event.payload().toString())
                : event.payload();
        String json = serialize(payload);
        return new EncodedEvent(event.eventName(), SCHEMA_VERSION, json, json);
    }

    private String serialize(Object payload) {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (Exception e) {
            // Jackson failures are rethrown unchecked with the original as cause, so encode
            // declares no checked exception.
            throw new IllegalArgumentException("Visi chat event payload could not be serialized", e);
        }
    }
}
