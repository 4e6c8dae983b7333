/*
 * Getter-only value whose final fields are all set through the generated constructor, in
 * declaration order, so changing a setting means building a new instance.
 */
package com.calvitra.styleguide.dto;

import com.calvitra.styleguide.enums.ProofingCheckFamily;
import com.calvitra.styleguide.enums.StyleGuideListType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * API projection of a single proofing-check setting of a style guide.
 */
@Getter
@AllArgsConstructor
public class ProofingCheckSetting {

    private final String id;
    private final String label;
    private final String description;
    private final ProofingCheckFamily family;
    private final boolean enabled;
    private final StyleGuideListType listType;
}
