/*
 * The activity-log area and owner entity type an analysis is filed under, by its owner type.
 */
package com.calvitra.technicalalignment.service;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.documentstore.db.enums.TaOwnerType;

public final class TaOwnerTypeActivityMapper {

    private TaOwnerTypeActivityMapper() {
    }

    /** Where an analysis of this owner type appears in the activity log. */
    public record ActivityOwner(Area area, ActivityEntityType entityType) {
    }

    public static ActivityOwner resolve(TaOwnerType ownerType) {
        if (ownerType == TaOwnerType.MISC_ANALYSIS) {
            return new ActivityOwner(Area.MISC_ANALYSIS, ActivityEntityType.MISC_ANALYSIS);
        }
        return new ActivityOwner(Area.BD_CAPTURE, ActivityEntityType.OPPORTUNITY);
    }
}
