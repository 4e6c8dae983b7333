/*
 * Staged event whose idempotency key may be set fluently before publish sends it.
 */
package com.calvitra.sse.api;

public interface Publication<E> {
  Publication<E> idempotencyKey(String idempotencyKey);

  PublishReceipt publish();
}
