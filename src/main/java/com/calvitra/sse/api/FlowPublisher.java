/*
 * Publishing contract for one run: staged ordinary events plus three terminal calls that each take
 * an idempotency key.
 */
package com.calvitra.sse.api;

public interface FlowPublisher<E> {
  Publication<E> event(E payload);

  PublishReceipt complete(E payload, String idempotencyKey);

  PublishReceipt fail(E payload, String idempotencyKey);

  PublishReceipt cancel(E payload, String idempotencyKey);
}
