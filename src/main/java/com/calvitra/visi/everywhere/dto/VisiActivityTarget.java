/*
 * Describes how to find the record whose activity is shown from a page's params, in one of two
 * exclusive modes: a fixed area with an optional owner type, or an owner read per call from
 * ownerTypeParam and looked up in ownersByParamValue. The compact constructor copies the map and
 * then runs requirePaired and requireOwner, so any instance that exists satisfies the mode's
 * rules. The accessors area, ownerType and moduleLabel each call ownerFrom on their own and fall
 * back to the fixed components when no owner resolves. In the param-driven mode those fixed
 * components are null, so an unrecognised value yields a null area and a null type.
 */
package com.calvitra.visi.everywhere.dto;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.activitylog.enums.Area;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Describes which page params identify the record whose activity a page shows: an optional entity, and an owner
 * that is either fixed (area and owner type) or read per turn from {@code ownerTypeParam} and looked up in
 * {@code ownersByParamValue}.
 */
public record VisiActivityTarget(Area area, ActivityEntityType entityType, String entityIdParam,
        ActivityEntityType ownerType, String ownerIdParam, String ownerTypeParam,
        Map<String, VisiActivityOwner> ownersByParamValue) {

    public VisiActivityTarget {
        // Copying first means requireOwner checks the same immutable map that later lookups use;
        // Map.copyOf throws on a null key or value, so such a map fails construction here.
        ownersByParamValue = ownersByParamValue == null ? Map.of() : Map.copyOf(ownersByParamValue);
        // An entity is optional in both modes, but its type and id param must come together or not
        // at all.
        requirePaired("entity", entityType, entityIdParam);
        requireOwner(area, ownerType, ownerIdParam, ownerTypeParam, ownersByParamValue);
    }

    /**
     * Fixed-owner form: there is no owner-type param and the map is empty, so requireOwner takes
     * its fixed-area branch and the area must be non-null.
     */
    public VisiActivityTarget(Area area, ActivityEntityType entityType, String entityIdParam,
            ActivityEntityType ownerType, String ownerIdParam) {
        this(area, entityType, entityIdParam, ownerType, ownerIdParam, null, Map.of());
    }

    /** A target with no entity and no owner: scoped to the given area only. */
    public static VisiActivityTarget workspaceWide(Area area) {
        // All the other components are null, which passes requirePaired for both roles, so only
        // the area is required.
        return new VisiActivityTarget(area, null, null, null, null);
    }

    /**
     * A target whose owner kind is read from {@code ownerTypeParam} on each turn and looked up in {@code owners};
     * an owner type the map does not recognise resolves to no owner.
     */
    public static VisiActivityTarget byOwnerType(ActivityEntityType entityType, String entityIdParam,
            String ownerTypeParam, String ownerIdParam, Map<String, VisiActivityOwner> owners) {
        // Area and owner type are left null, as requireOwner demands in this mode; owners must be
        // non-empty with upper-case keys or construction fails.
        return new VisiActivityTarget(null, entityType, entityIdParam, null, ownerIdParam, ownerTypeParam,
                owners);
    }

    /** The area for these params: the resolved owner's area, or the fixed one when no owner resolves. */
    public Area area(Map<String, String> pageParams) {
        var owner = ownerFrom(pageParams);
        return owner == null ? area : owner.area();
    }

    /** The owner type for these params: the resolved owner's type, or the fixed one when no owner resolves. */
    public ActivityEntityType ownerType(Map<String, String> pageParams) {
        var owner = ownerFrom(pageParams);
        return owner == null ? ownerType : owner.type();
    }

    /** The resolved owner's module label; {@code null} when no owner resolves or it names none. */
    public String moduleLabel(Map<String, String> pageParams) {
        var owner = ownerFrom(pageParams);
        return owner == null ? null : owner.moduleLabel();
    }

    /** Whether this target names an entity, a fixed owner type, or an owner-type param. */
    public boolean identifiesARecord() {
        // A workspaceWide target has all three null and so reports false.
        return entityType != null || ownerType != null || ownerTypeParam != null;
    }

    /** The param keys this target reads, for rejection responses that can name them. */
    public List<String> paramsRead() {
        // Null keys are dropped but blank ones are kept, in the order entity id, owner id, owner
        // type; byOwnerType(E, "docId", "kind", "ownerId", m) gives [docId, ownerId, kind].
        return Stream.of(entityIdParam, ownerIdParam, ownerTypeParam)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * The owner a turn's page params resolve to under {@link #ownersByParamValue}; the param value is trimmed and
     * matched in upper case.
     */
    private VisiActivityOwner ownerFrom(Map<String, String> pageParams) {
        // In fixed mode ownerTypeParam is null, so every accessor falls back to the fixed
        // components.
        if (ownerTypeParam == null || pageParams == null) {
            return null;
        }
        // A missing param becomes an empty string before lookup; a value of " project " is looked
        // up as "PROJECT".
        var value = StringUtils.trimToEmpty(pageParams.get(ownerTypeParam)).toUpperCase(Locale.ROOT);
        return ownersByParamValue.get(value);
    }

    private static void requireOwner(Area area, ActivityEntityType ownerType, String ownerIdParam,
            String ownerTypeParam, Map<String, VisiActivityOwner> owners) {
        if (ownerTypeParam != null) {
            // The owner is resolved from params, so a fixed area or owner type is not allowed alongside it.
            if (area != null || ownerType != null) {
                throw new IllegalArgumentException("A Visi activity target reading its owner from '"
                        + ownerTypeParam + "' cannot also fix an area or an owner type");
            }
            if (StringUtils.isBlank(ownerIdParam)) {
                throw new IllegalArgumentException("A Visi activity target reading its owner from '"
                        + ownerTypeParam + "' needs a param naming the owner's id");
            }
            if (owners.isEmpty()) {
                throw new IllegalArgumentException("A Visi activity target reading its owner from '"
                        + ownerTypeParam + "' names no owner types it recognises");
            }
            // Each key is compared with its Locale.ROOT upper-case form, the same case ownerFrom
            // produces.
            var notCanonical = owners.keySet().stream()
                    .filter(value -> !value.equals(value.toUpperCase(Locale.ROOT)))
                    .toList();
            if (!notCanonical.isEmpty()) {
                // ownerFrom matches the param value in upper case, so a key that is not upper case is unreachable.
                throw new IllegalArgumentException("A Visi activity target's owner types are matched in "
                        + "upper case, so these would never be recognised: " + notCanonical);
            }
            return;
        }
        // In fixed mode the area is required even when no owner type is named.
        if (area == null) {
            throw new IllegalArgumentException("A Visi activity target needs an area");
        }
        requirePaired("owner", ownerType, ownerIdParam);
    }

    private static void requirePaired(String role, ActivityEntityType type, String idParam) {
        // A blank id param counts as missing, so a type paired with "  " is rejected.
        if (type != null && StringUtils.isBlank(idParam)) {
            throw new IllegalArgumentException("A Visi activity target's " + role + " type needs a param "
                    + "naming its id");
        }
        // The reverse case: a non-blank id param with no type is rejected, while a blank one with
        // no type passes.
        if (type == null && StringUtils.isNotBlank(idParam)) {
            throw new IllegalArgumentException("A Visi activity target's " + role + " id param needs a type: "
                    + idParam);
        }
    }
}
