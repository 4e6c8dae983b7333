/*
 * Encodes a Matrix Shred SSE event for the wire by handing the shared JSON support three things:
 * the event name taken from the event's type, the fixed schema version, and the event itself.
 */
package com.calvitra.matrixshred.sse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.sse.codec.EncodedEvent;
import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.codec.JsonEventCodecSupport;

import org.springframework.stereotype.Component;

/**
 * Wire codec for the Matrix Shred Event Stream Flow. Encodes the Matrix Shred SSE event as JSON
 * under its event name and the schema version.
 */
@Component
public class MatrixShredEventCodec implements EventCodec<MatrixShredSseEvent> {

  /** Bump when a payload field changes shape in a way old clients cannot read. */
  static final int SCHEMA_VERSION = 1;

  private final JsonEventCodecSupport json;

  public MatrixShredEventCodec(ObjectMapper objectMapper) {
    // Built once per codec from the injected ObjectMapper and reused for every encode.
    this.json = new JsonEventCodecSupport(objectMapper);
  }

  @Override
  public EncodedEvent encode(MatrixShredSseEvent event) {
    return json.encode(event.eventType().eventName(), SCHEMA_VERSION, event);
  }
}
