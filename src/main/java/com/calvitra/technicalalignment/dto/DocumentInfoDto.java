/*
 * A document of an analysis: id and name.
 */
package com.calvitra.technicalalignment.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentInfoDto {
    private Integer id;
    private String name;
}
