/*
 * Ties each kind of owning entity to a path segment, a display name, an EntityTypeEnum, an
 * activity-log entity type and an activity area. fromPathSegment turns a segment back into a
 * constant by exact, case-sensitive comparison. Any other value, including null, gets
 * IllegalArgumentException.
 */
package com.calvitra.matrixshred.entity;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MatrixShredEntityType {
    OPPORTUNITY("opportunity", "opportunity", EntityTypeEnum.OPPORTUNITY,
            ActivityEntityType.OPPORTUNITY, Area.BD_CAPTURE),
    PROPOSAL("proposal", "proposal", EntityTypeEnum.PROPOSAL,
            ActivityEntityType.PROPOSAL, Area.PROPOSALS),
    CONTRACT("contract", "contract", EntityTypeEnum.CONTRACT,
            ActivityEntityType.CONTRACT, Area.CONTRACTS),
    /**
     * The only constant whose path segment differs from its display name.
     */
    MISC_ANALYSIS("misc-analysis", "analysis", EntityTypeEnum.MISC_ANALYSIS,
            ActivityEntityType.MISC_ANALYSIS, Area.MISC_ANALYSIS);

    private final String pathSegment;
    private final String displayName;
    private final EntityTypeEnum entityTypeEnum;
    private final ActivityEntityType activityEntityType;
    private final Area activityArea;

    /**
     * Matches on pathSegment, not on the constant name or displayName, so "MISC_ANALYSIS" and
     * "analysis" both throw.
     */
    public static MatrixShredEntityType fromPathSegment(String value) {
        return Arrays.stream(values())
                .filter(type -> type.pathSegment.equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Invalid Matrix Shred entity type: " + value));
    }
}
