/*
 * The banner a workspace shows to its users: whether it is on, its message and its colours.
 */
package com.calvitra.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BannerProperties {

    private Boolean enabled;

    private String message;

    private String colour;

    private String background;
}
