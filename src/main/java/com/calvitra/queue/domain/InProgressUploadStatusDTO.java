/*
 * The files of the caller's latest upload flow still in progress, with that flow's id (null when
 * none).
 */
package com.calvitra.queue.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InProgressUploadStatusDTO {
    private String flowId;
    private List<InProgressFileDTO> files;
}
