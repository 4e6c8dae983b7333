/*
 * One file of an upload still in progress.
 */
package com.calvitra.queue.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InProgressFileDTO {
    private String fileName;
    private String hash;
    private String status;
}
