/*
 * Exposes the usage catalog's areas in catalog order, together with a map from area name to label
 * that is built once at class load. ActivityDisplayLabels reads that map through the
 * package-private labelsByArea.
 */
package com.calvitra.activitylog.util;

import com.calvitra.activitylog.catalog.UsageFieldCatalog;
import com.calvitra.activitylog.enums.Area;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/** Activity Log nav order with labels from {@link UsageFieldCatalog} for usage reporting areas. */
public final class ActivityProductAreas {

    public static final List<Area> ORDER = UsageFieldCatalog.usageAreas();

    /**
     * toUnmodifiableMap throws IllegalStateException if usageAreas lists the same area twice,
     * which would fail class initialization.
     */
    private static final Map<String, String> LABELS_BY_AREA = ORDER.stream()
            .collect(Collectors.toUnmodifiableMap(Area::name, UsageFieldCatalog::areaLabel));

    private ActivityProductAreas() { }

    /** Product areas as stored codes. */
    public static List<String> orderedNames() {
        return ORDER.stream().map(Area::name).toList();
    }

    public static String labelFor(String areaCode, UnaryOperator<String> fallback) {
        String label = LABELS_BY_AREA.get(areaCode);
        // Codes outside the catalog go to the caller's fallback, e.g. labelFor("X", s -> s)
        // returns "X".
        return label != null ? label : fallback.apply(areaCode);
    }

    static Map<String, String> labelsByArea() {
        return LABELS_BY_AREA;
    }

}
