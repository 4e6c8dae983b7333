/*
 * Turns a WritingSseEvent into an EncodedEvent under schema version 1: null text becomes empty,
 * text of non-completion events goes through LegacyTextEncoding, and the result is serialized by
 * Jackson as a JSON string.
 */
package com.calvitra.writing.sse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.sse.codec.EncodedEvent;
import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.codec.LegacyTextEncoding;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class WritingEventCodec implements EventCodec<WritingSseEvent> {

  static final int SCHEMA_VERSION = 1;

  private final ObjectMapper objectMapper;

  @Override
  public EncodedEvent encode(WritingSseEvent event) {
    String text = event.text() == null ? "" : event.text();
    String payload =
        event.isComplete() ? text : LegacyTextEncoding.apply(text);
    String json = serialize(payload);

    // The same JSON string is passed as both of the last two EncodedEvent arguments.
    return new EncodedEvent(event.eventName(), SCHEMA_VERSION, json, json);
  }

  private String serialize(String payload) {
    try {
      return objectMapper.writeValueAsString(payload);
    } catch (Exception e) {
      // Any serialization failure surfaces as an unchecked exception that keeps the cause.
      throw new IllegalArgumentException(
          "Writing event payload could not be serialized", e);
    }
  }
}
