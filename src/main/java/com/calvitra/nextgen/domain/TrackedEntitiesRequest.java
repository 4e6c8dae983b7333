/*
 * How to list tracked opportunities: the sort column (a property name such as "title" or
 * "dueDate"), the direction (ASC or DESC) and an optional Last Updated range as yyyy-MM-dd days,
 * either end of which may be null.
 */
package com.calvitra.nextgen.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedEntitiesRequest {
    private String sortColumn;
    private String sortOrder;
    private String from;
    private String to;
}
