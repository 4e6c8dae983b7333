package com.calvitra.sse.codec;

/** Single-line data value for one SSE data field. */
public record SseWireData(String data) {
}
