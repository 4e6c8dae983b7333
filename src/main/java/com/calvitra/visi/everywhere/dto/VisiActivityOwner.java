/*
 * Holds what one recognised owner-type param value resolves to: an area, an entity type and an
 * optional module label. The compact constructor rejects a missing area or type, so every owner
 * has both.
 */
package com.calvitra.visi.everywhere.dto;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;

import org.apache.commons.lang3.StringUtils;

/**
 * The owner a {@link VisiActivityTarget} resolves to for one recognised owner-type param value.
 *
 * @param area the area the owner is filed under
 * @param type the owner's entity type
 * @param moduleLabel an optional label for the owner's module, trimmed; {@code null} when blank
 */
public record VisiActivityOwner(Area area, ActivityEntityType type, String moduleLabel) {

    public VisiActivityOwner {
        if (area == null || type == null) {
            throw new IllegalArgumentException("A Visi activity owner needs both an area and a type");
        }
        // trimToNull turns null, empty and whitespace-only labels into null, so "  Sales " is
        // stored as "Sales".
        moduleLabel = StringUtils.trimToNull(moduleLabel);
    }

    public VisiActivityOwner(Area area, ActivityEntityType type) {
        this(area, type, null);
    }
}
