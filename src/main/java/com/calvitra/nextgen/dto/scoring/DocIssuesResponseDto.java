/*
 * One page of a scanned document version's paragraphs with their readability and proofing issues,
 * and the paging facts (total, pages, page number and size, first/last/empty).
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
    private List<DocParagraphItemDto> content;
    private int totalElements;
    private int totalPages;
    private int number;
    private int size;
    private int numberOfElements;
    private boolean first;
    private boolean last;
    private boolean empty;
}
