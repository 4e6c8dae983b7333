/*
 * Where a flag's resolved state comes from: the flag's built-in default or a stored override.
 */
package com.calvitra.featureflag.dto;

public enum FeatureFlagSource {
    DEFAULT,
    OVERRIDE
}
