/*
 * Registers the Matrix Shred flow as a bean by chaining its flow type, event class, codec, access
 * policy and durable policy on the shared flow builder.
 */
package com.calvitra.matrixshred.sse;

import com.calvitra.sse.api.DurablePolicy;
import com.calvitra.sse.api.SseFlowDefinition;
import com.calvitra.sse.api.SseFlows;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MatrixShredFlowConfiguration {

  /** Flow type recorded on the runs of this flow. */
  public static final String FLOW_TYPE = "matrix-shred";

  /** Resource type of the streamed Matrix Shred in the run identity. */
  public static final String RESOURCE_TYPE = "matrix-shred";

  /**
   * The durable Matrix Shred flow, authorized by {@link MatrixShredAccessPolicy}.
   */
  @Bean
  public SseFlowDefinition<MatrixShredSseEvent> matrixShredFlow(
    SseFlows sseFlows, MatrixShredEventCodec codec, MatrixShredAccessPolicy accessPolicy) {
    // FLOW_TYPE and RESOURCE_TYPE share the same text, but runOf compares them against separate
    // run fields.
    return sseFlows
      .define(FLOW_TYPE)
      .events(MatrixShredSseEvent.class)
      .codec(codec)
      .authorize(accessPolicy)
      .durable(DurablePolicy.standard())
      .build();
  }
}
