package com.calvitra.styleguide.dto;

import com.calvitra.styleguide.enums.StyleGuideListType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One list used by a style guide: its type, id (a UUID for watchword lists, an integer otherwise,
 * both as text), name and number of terms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StyleGuideListUsage {

    private StyleGuideListType type;
    private String id;
    private String name;
    private int termCount;
}
