/*
 * Response body of the doc issues: total elements, content, total pages, number, size, number of
 * elements, first, last, empty.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocIssuesResponseDto {
    private Integer totalElements;
    private byte[] content;
    private List<String> totalPages;
    private String number;
    private Integer size;
    private List<String> numberOfElements;
    private String first;
    private String last;
    private String empty;
}
