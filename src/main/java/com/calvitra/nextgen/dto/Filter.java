/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Filter {
    private String name;
    private String category;
    private String source;
    private Boolean simple;
    private String value;
    private String personal;
    private Integer id;
}
