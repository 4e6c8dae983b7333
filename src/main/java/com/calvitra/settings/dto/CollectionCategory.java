package com.calvitra.settings.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A workspace category a collection can be filed under. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectionCategory {

    private Integer id;
    private String typeName;
}
