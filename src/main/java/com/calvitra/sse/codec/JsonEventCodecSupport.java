/*
 * Serializes payloads with a shared Jackson ObjectMapper and wraps them as EncodedEvent values.
 */
package com.calvitra.sse.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Small helper for domain-specific Jackson codecs. */
public final class JsonEventCodecSupport {
  private final ObjectMapper objectMapper;

  public JsonEventCodecSupport(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  public EncodedEvent encode(String eventName, int schemaVersion, Object payload) {
    String json = writeAsString(payload);
    // The same JSON fills both payloadJson and wireData, so a mapper that indents its output fails
    // EncodedEvent's newline check.
    return new EncodedEvent(eventName, schemaVersion, json, json);
  }

  public String writeAsString(Object payload) {
    try {
      return objectMapper.writeValueAsString(payload);
    } catch (JsonProcessingException exception) {
      // Jackson's checked exception becomes an unchecked one carrying the original as its cause.
      throw new IllegalArgumentException("SSE event payload could not be serialized", exception);
    }
  }
}
