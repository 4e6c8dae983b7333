/*
 * One volume of a nested outline: its id, title, page limit and sections.
 */
package com.calvitra.proposaloutline.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OutlineVolumeDto {
    private Integer id;
    private String title;
    private String pageLimit;
    private List<OutlineSectionDto> sections;
}
