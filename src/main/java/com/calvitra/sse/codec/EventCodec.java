/*
 * Turns one application event of type E into an EncodedEvent.
 */
package com.calvitra.sse.codec;

/** Converts one application event object into an encoded envelope. */
@FunctionalInterface
public interface EventCodec<E> {
  EncodedEvent encode(E event);
}
