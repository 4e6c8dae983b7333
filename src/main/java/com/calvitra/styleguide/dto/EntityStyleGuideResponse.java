/*
 * Response pairing a style guide's summary with the entity it is assigned to.
 */
package com.calvitra.styleguide.dto;

import com.calvitra.nextgen.domain.enums.AssignableEntityType;

public record EntityStyleGuideResponse(StyleGuideSummary styleGuide, LinkedEntity linkedEntity) {

    public record LinkedEntity(AssignableEntityType type, int id, String title) {
    }
}
