/*
 * Names a flow whose queued documents should start (or stop) processing.
 */
package com.calvitra.queue.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FlowProcessingTriggerRequest {
    private String flowId;
}
