/*
 * Holds one event ready to send, keeping its name, schema version and JSON payload apart from the
 * text placed on the SSE data line. The compact constructor rejects any value that could not be
 * written as one SSE event field.
 */
package com.calvitra.sse.codec;

import java.util.Objects;

/**
 * Encoded event split into the type/version logical envelope and the outer SSE data line.
 */
public record EncodedEvent(
    String eventName,
    int schemaVersion,
    String payloadJson,
    String wireData) {
  /**
   * Null checks come first so the later isBlank and indexOf calls cannot throw
   * NullPointerException.
   */
  public EncodedEvent {
    Objects.requireNonNull(eventName, "eventName");
    Objects.requireNonNull(payloadJson, "payloadJson");
    Objects.requireNonNull(wireData, "wireData");
    if (eventName.isBlank()) {
      throw new IllegalArgumentException("Event name must not be blank");
    }
    // A CR or LF in the name would end the event field early and start a new line on the stream.
    if (eventName.indexOf('\n') >= 0 || eventName.indexOf('\r') >= 0 || eventName.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("Event name must not contain CR, LF or NUL");
    }
    if (schemaVersion <= 0) {
      throw new IllegalArgumentException("Schema version must be positive");
    }
    // wireData must fit one data line; payloadJson is not checked, so it may contain newlines.
    if (wireData.indexOf('\n') >= 0 || wireData.indexOf('\r') >= 0) {
      throw new IllegalArgumentException("Serialized event data must not contain physical newlines");
    }
  }
}
