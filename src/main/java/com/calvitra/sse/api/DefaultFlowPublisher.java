/*
 * Publishes events of one run through the journal service, always with the same run, codec and
 * durable policy. Ordinary events are encoded at once and staged so a key can be attached before
 * publishing, while complete, fail and cancel publish directly with their terminal RunState.
 */
package com.calvitra.sse.api;

import com.calvitra.sse.codec.EncodedEvent;
import com.calvitra.sse.codec.EventCodec;
import com.calvitra.sse.durable.SseJournalService;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DefaultFlowPublisher<E> implements FlowPublisher<E> {
  private final RunReference run;
  private final EventCodec<E> codec;
  private final DurablePolicy policy;
  private final SseJournalService journalService;

  @Override
  public Publication<E> event(E payload) {
    // Encoding happens here, so a codec failure surfaces before any key is set or anything is
    // published.
    return new StagedPublication(codec.encode(payload));
  }

  @Override
  public PublishReceipt complete(E payload, String idempotencyKey) {
    return publishTerminal(payload, idempotencyKey, RunState.SUCCEEDED);
  }

  @Override
  public PublishReceipt fail(E payload, String idempotencyKey) {
    return publishTerminal(payload, idempotencyKey, RunState.FAILED);
  }

  @Override
  public PublishReceipt cancel(E payload, String idempotencyKey) {
    return publishTerminal(payload, idempotencyKey, RunState.CANCELLED);
  }

  private PublishReceipt publishTerminal(E payload, String idempotencyKey, RunState state) {
    return journalService.publish(run, codec.encode(payload), idempotencyKey, state, policy);
  }

  private final class StagedPublication implements Publication<E> {
    private final EncodedEvent encoded;
    /**
     * Null unless idempotencyKey is called before publish; a second call replaces the earlier key.
     */
    private String idempotencyKey;

    private StagedPublication(EncodedEvent encoded) {
      this.encoded = encoded;
    }

    @Override
    public Publication<E> idempotencyKey(String key) {
      this.idempotencyKey = key;
      return this;
    }

    @Override
    public PublishReceipt publish() {
      // Passes null as the state, unlike publishTerminal, which passes the terminal state chosen
      // by complete, fail or cancel.
      return journalService.publish(run, encoded, idempotencyKey, null, policy);
    }
  }
}
