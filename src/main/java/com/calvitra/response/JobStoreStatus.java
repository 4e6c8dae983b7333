/*
 * Answer to a request that queued an asynchronous job: the job id to poll and the job's status text.
 */
package com.calvitra.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JobStoreStatus {

    private Long jobId;

    private String status;
}
