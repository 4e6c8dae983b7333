/*
 * A saved search filter: its id and name, the category (which search it belongs to), the
 * opportunity source it filters, whether it is a simple filter, the filter values and whether it is
 * personal to its creator (otherwise shared with the workspace).
 */
package com.calvitra.nextgen.dto;

import java.util.Map;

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
    private Map<String, Object> value;
    private Boolean personal;
    private Integer id;
}
