/*
 * Version, build, commit and about-box text of the running product.
 */
package com.calvitra.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersionInfo {

    private String version;

    private String buildNumber;

    private String gitCommit;

    private String aboutBoxInfo;
}
