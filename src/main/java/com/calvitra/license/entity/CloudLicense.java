/*
 * The licence of one cloud workspace (a row of cloud_licenses).
 */
package com.calvitra.license.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CloudLicense extends License {

    private static final long serialVersionUID = 1L;

    private Integer workspaceId;
}
