/*
 * Describes one column or group operation from a review save as a flat record whose op string
 * decides which of its many nullable fields matter. The shorter constructors and static factories
 * fill every slot an op does not use with null, so callers name only what that op needs. Group ops
 * are recognized by exact membership in GroupOps.ALL. ref() picks the identifier an op is
 * addressed by, and errorKindOf maps a change to the kind used when building a ShredReviewError.
 */
package com.calvitra.nextgen.dto.shredding;

import java.util.List;

/**
 * A column or group operation from a review save. Group ops are the op names in GroupOps.ALL.
 */
public record ShredColumnChange(String op, String columnRef, Integer sourceColumnId, String clientKey, String name,
                                String headerColor, Boolean copyValues, String groupRef, Integer sourceGroupId,
                                String color, List<ShredColumnChange.GroupColumnCopy> columns, String type,
                                Boolean pinned, Boolean renamable, Boolean repeatable,
                                List<ShredColumnChange.ColumnValue> values, String numberFormat,
                                String numberUnit, String numberUnitPosition, Integer width, List<String> order,
                                ShredColumnChange.ShredColumnPatch patch, String formula) {

    /**
     * Entry of the columns list, filled by duplicateGroup: the source column ref, a client key and
     * a name for each copied column.
     */
    public record GroupColumnCopy(String sourceColumnRef, String clientKey, String name) {
    }

    /**
     * A column option as id, display value and colour; the same list type appears on the change
     * itself and inside a patch.
     */
    public record ColumnValue(Integer id, String value, String color) {
    }

    /**
     * Mirrors the outer record's column-setting fields (name, type, colours, flags, values, number
     * format, formula) so they can be sent grouped as one patch.
     */
    public record ShredColumnPatch(String name, String type, String headerColor, Boolean pinned, Boolean renamable,
                                   Boolean repeatable, List<ColumnValue> values, String numberFormat, String numberUnit,
                                   String numberUnitPosition, String formula) {
    }

    /**
     * Form for ops that need only a column ref, source id, client key and name; header colour and
     * copyValues are null, so copiesValues() is false.
     */
    public ShredColumnChange(String op, String columnRef, Integer sourceColumnId, String clientKey, String name) {
        this(op, columnRef, sourceColumnId, clientKey, name, null, null);
    }

    /**
     * Adds header colour and copyValues, and leaves every group, setting, order, patch and formula
     * field null.
     */
    public ShredColumnChange(String op, String columnRef, Integer sourceColumnId, String clientKey, String name,
                             String headerColor, Boolean copyValues) {
        this(op, columnRef, sourceColumnId, clientKey, name, headerColor, copyValues, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Group-aware form that leaves type, the setting flags, values, number format, width, order,
     * patch and formula null.
     */
    public ShredColumnChange(String op, String columnRef, Integer sourceColumnId, String clientKey, String name,
                             String headerColor, Boolean copyValues, String groupRef, Integer sourceGroupId,
                             String color, List<GroupColumnCopy> columns) {
        this(op, columnRef, sourceColumnId, clientKey, name, headerColor, copyValues, groupRef, sourceGroupId, color,
                columns, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Sets only op, name and groupRef, so ref() returns groupRef.
     */
    public static ShredColumnChange renameGroup(String groupRef, String name) {
        return new ShredColumnChange(GroupOps.RENAME_GROUP, null, null, null, name,
                null, null, groupRef, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Sets no columnRef or groupRef, so ref() falls back to clientKey; the primitive copyValues is
     * boxed to a non-null Boolean, so copiesValues() returns it unchanged.
     */
    public static ShredColumnChange duplicateGroup(int sourceGroupId, String clientKey, String name, String color,
                                                   boolean copyValues, List<GroupColumnCopy> columns) {
        return new ShredColumnChange(GroupOps.DUPLICATE_GROUP, null, null, clientKey, name,
                null, copyValues, null, sourceGroupId, color, columns,
                null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Sets only op and groupRef, so ref() returns groupRef and errorKindOf gives GROUP.
     */
    public static ShredColumnChange removeGroup(String groupRef) {
        return new ShredColumnChange(GroupOps.REMOVE_GROUP, null, null, null, null,
                null, null, groupRef, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * The column refs travel in the order field, renamable and repeatable are boxed to non-null
     * Booleans, and ref() returns clientKey, for example "k1" for createGroup("k1", ...).
     */
    public static ShredColumnChange createGroup(String clientKey, String name, String color, boolean renamable,
                                                boolean repeatable, List<String> columnRefs) {
        return new ShredColumnChange(GroupOps.CREATE_GROUP, null, null, clientKey, name,
                null, null, null, null, color, null,
                null, null, renamable, repeatable, null, null, null, null, null, columnRefs, null, null);
    }

    /**
     * Same shape as removeGroup and differs only in the op name.
     */
    public static ShredColumnChange ungroup(String groupRef) {
        return new ShredColumnChange(GroupOps.UNGROUP, null, null, null, null,
                null, null, groupRef, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * A null copyValues counts as false, so only an explicit true returns true.
     */
    public boolean copiesValues() {
        return Boolean.TRUE.equals(copyValues);
    }

    /**
     * A null op, or any name outside GroupOps.ALL such as a column op, yields false; matching uses
     * String equality, so case must match exactly.
     */
    public boolean isGroupOp() {
        return op != null && GroupOps.ALL.contains(op);
    }

    /** columns with a never-null fallback. */
    public List<GroupColumnCopy> columnsOrEmpty() {
        return columns == null ? List.of() : columns;
    }

    /**
     * The reference of this op: columnRef if set, else groupRef, else clientKey.
     */
    public String ref() {
        // A change that has both columnRef and groupRef returns columnRef; one that has neither
        // returns clientKey, which may itself be null.
        if (columnRef != null) {
            return columnRef;
        }
        return groupRef != null ? groupRef : clientKey;
    }

    /**
     * Returns null for a null change instead of throwing.
     */
    public static String refOf(ShredColumnChange change) {
        return change == null ? null : change.ref();
    }

    public static String opOf(ShredColumnChange change) {
        return change == null ? null : change.op();
    }

    /**
     * A null change or any non-group op is reported as COLUMN; only ops found in GroupOps.ALL give
     * GROUP.
     */
    public static ShredReviewError.Kind errorKindOf(ShredColumnChange change) {
        return change != null && change.isGroupOp() ? ShredReviewError.Kind.GROUP : ShredReviewError.Kind.COLUMN;
    }

    /** Column-group lifecycle op names. */
    public static final class GroupOps {
        public static final String RENAME_GROUP = "RENAME_GROUP";
        public static final String DUPLICATE_GROUP = "DUPLICATE_GROUP";
        public static final String REMOVE_GROUP = "REMOVE_GROUP";
        public static final String CREATE_GROUP = "CREATE_GROUP";
        public static final String UNGROUP = "UNGROUP";

        /**
         * Package-private and immutable through List.of, so outside code tests membership only
         * through isGroupOp().
         */
        static final List<String> ALL = List.of(RENAME_GROUP, DUPLICATE_GROUP, REMOVE_GROUP,
                CREATE_GROUP, UNGROUP);

        /**
         * The private constructor keeps this constants holder from being instantiated.
         */
        private GroupOps() {
        }
    }
}
