/*
 * Holds the settings of one column in a shredding report as a plain mutable bean. These include
 * the ids that link it to a report, a group, a source column and the column it was duplicated
 * from, plus display settings such as name, type, header colour, position, width, number
 * formatting, three flags and a formula expression. Values come in through the no-arg constructor
 * and setters, the all-args constructor, or the copy constructor, and none are validated, so any
 * field may be null. equals, hashCode and toString all walk the same eighteen fields in
 * declaration order, so a new field must be added to all three and to both constructors to keep
 * them in step.
 */
package com.calvitra.documentstore.db.tables.pojos;

import java.io.Serializable;

/**
 * The suppression covers the whole class, so warnings from any code added here are hidden as well.
 */
@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingReportColumn implements Serializable {

	// Stays 1L whatever the fields are, so a stream written before a field change still
	// deserializes, matching fields by name: removed fields are dropped and new ones come back
	// null.
	private static final long serialVersionUID = 1L;

	// Every field is a boxed type so a missing value can be held as null; callers must check
	// before unboxing, e.g. assigning getPosition() to an int throws NullPointerException when
	// position is null.
	private Integer id;
	private Integer shreddingReportId;
	private Integer groupId;
	private Integer sourceColumnId;
	private Integer duplicatedFromId;
	private String name;
	private String nameKey;
	private String columnType;
	private String headerColor;
	private Integer position;
	private Integer width;
	private String numberFormat;
	private String numberUnit;
	private String numberUnitPosition;
	private Boolean pinned;
	private Boolean repeatable;
	private Boolean renamable;
	private String formulaExpr;

	public ShreddingReportColumn() {
	}

	// Copies every field reference from value; all of them are Integer, String or Boolean, which
	// are immutable, so later setter calls on either object never affect the other. Passing null
	// throws NullPointerException on the first field read.
	public ShreddingReportColumn(ShreddingReportColumn value) {
		this.id = value.id;
		this.shreddingReportId = value.shreddingReportId;
		this.groupId = value.groupId;
		this.sourceColumnId = value.sourceColumnId;
		this.duplicatedFromId = value.duplicatedFromId;
		this.name = value.name;
		this.nameKey = value.nameKey;
		this.columnType = value.columnType;
		this.headerColor = value.headerColor;
		this.position = value.position;
		this.width = value.width;
		this.numberFormat = value.numberFormat;
		this.numberUnit = value.numberUnit;
		this.numberUnitPosition = value.numberUnitPosition;
		this.pinned = value.pinned;
		this.repeatable = value.repeatable;
		this.renamable = value.renamable;
		this.formulaExpr = value.formulaExpr;
	}

	// Argument order must match field order exactly; five Integers lead the list and several
	// Strings follow, so swapping two neighbours compiles silently and stores values in the wrong
	// fields.
	public ShreddingReportColumn(Integer id, Integer shreddingReportId, Integer groupId, Integer sourceColumnId,
			Integer duplicatedFromId, String name, String nameKey, String columnType, String headerColor,
			Integer position, Integer width, String numberFormat, String numberUnit, String numberUnitPosition,
			Boolean pinned, Boolean repeatable, Boolean renamable, String formulaExpr) {
		this.id = id;
		this.shreddingReportId = shreddingReportId;
		this.groupId = groupId;
		this.sourceColumnId = sourceColumnId;
		this.duplicatedFromId = duplicatedFromId;
		this.name = name;
		this.nameKey = nameKey;
		this.columnType = columnType;
		this.headerColor = headerColor;
		this.position = position;
		this.width = width;
		this.numberFormat = numberFormat;
		this.numberUnit = numberUnit;
		this.numberUnitPosition = numberUnitPosition;
		this.pinned = pinned;
		this.repeatable = repeatable;
		this.renamable = renamable;
		this.formulaExpr = formulaExpr;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getShreddingReportId() {
		return this.shreddingReportId;
	}

	public void setShreddingReportId(Integer shreddingReportId) {
		this.shreddingReportId = shreddingReportId;
	}

	public Integer getGroupId() {
		return this.groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public Integer getSourceColumnId() {
		return this.sourceColumnId;
	}

	public void setSourceColumnId(Integer sourceColumnId) {
		this.sourceColumnId = sourceColumnId;
	}

	public Integer getDuplicatedFromId() {
		return this.duplicatedFromId;
	}

	public void setDuplicatedFromId(Integer duplicatedFromId) {
		this.duplicatedFromId = duplicatedFromId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameKey() {
		return this.nameKey;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getColumnType() {
		return this.columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getHeaderColor() {
		return this.headerColor;
	}

	public void setHeaderColor(String headerColor) {
		this.headerColor = headerColor;
	}

	public Integer getPosition() {
		return this.position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Integer getWidth() {
		return this.width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public String getNumberFormat() {
		return this.numberFormat;
	}

	public void setNumberFormat(String numberFormat) {
		this.numberFormat = numberFormat;
	}

	public String getNumberUnit() {
		return this.numberUnit;
	}

	public void setNumberUnit(String numberUnit) {
		this.numberUnit = numberUnit;
	}

	public String getNumberUnitPosition() {
		return this.numberUnitPosition;
	}

	public void setNumberUnitPosition(String numberUnitPosition) {
		this.numberUnitPosition = numberUnitPosition;
	}

	public Boolean getPinned() {
		return this.pinned;
	}

	public void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}

	public Boolean getRepeatable() {
		return this.repeatable;
	}

	public void setRepeatable(Boolean repeatable) {
		this.repeatable = repeatable;
	}

	public Boolean getRenamable() {
		return this.renamable;
	}

	public void setRenamable(Boolean renamable) {
		this.renamable = renamable;
	}

	public String getFormulaExpr() {
		return this.formulaExpr;
	}

	public void setFormulaExpr(String formulaExpr) {
		this.formulaExpr = formulaExpr;
	}

	// Value equality over all eighteen fields, id included: two columns with null ids and
	// identical settings are equal, while the same column at a different position is not.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// ShreddingReportColumn, even with identical fields, which keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		final ShreddingReportColumn other = (ShreddingReportColumn) obj;
		// Every field uses this pattern: both null is a match, one null is a mismatch, otherwise
		// the boxed values are compared with equals. equals rather than == matters for Integer,
		// where == on boxed values is only guaranteed for the cached range -128 to 127, so 100
		// would happen to match but 1000 would not.
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		if (this.shreddingReportId == null) {
			if (other.shreddingReportId != null)
				return false;
		} else if (!this.shreddingReportId.equals(other.shreddingReportId))
			return false;
		if (this.groupId == null) {
			if (other.groupId != null)
				return false;
		} else if (!this.groupId.equals(other.groupId))
			return false;
		if (this.sourceColumnId == null) {
			if (other.sourceColumnId != null)
				return false;
		} else if (!this.sourceColumnId.equals(other.sourceColumnId))
			return false;
		if (this.duplicatedFromId == null) {
			if (other.duplicatedFromId != null)
				return false;
		} else if (!this.duplicatedFromId.equals(other.duplicatedFromId))
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.nameKey == null) {
			if (other.nameKey != null)
				return false;
		} else if (!this.nameKey.equals(other.nameKey))
			return false;
		if (this.columnType == null) {
			if (other.columnType != null)
				return false;
		} else if (!this.columnType.equals(other.columnType))
			return false;
		if (this.headerColor == null) {
			if (other.headerColor != null)
				return false;
		} else if (!this.headerColor.equals(other.headerColor))
			return false;
		if (this.position == null) {
			if (other.position != null)
				return false;
		} else if (!this.position.equals(other.position))
			return false;
		if (this.width == null) {
			if (other.width != null)
				return false;
		} else if (!this.width.equals(other.width))
			return false;
		if (this.numberFormat == null) {
			if (other.numberFormat != null)
				return false;
		} else if (!this.numberFormat.equals(other.numberFormat))
			return false;
		if (this.numberUnit == null) {
			if (other.numberUnit != null)
				return false;
		} else if (!this.numberUnit.equals(other.numberUnit))
			return false;
		if (this.numberUnitPosition == null) {
			if (other.numberUnitPosition != null)
				return false;
		} else if (!this.numberUnitPosition.equals(other.numberUnitPosition))
			return false;
		if (this.pinned == null) {
			if (other.pinned != null)
				return false;
		} else if (!this.pinned.equals(other.pinned))
			return false;
		if (this.repeatable == null) {
			if (other.repeatable != null)
				return false;
		} else if (!this.repeatable.equals(other.repeatable))
			return false;
		if (this.renamable == null) {
			if (other.renamable != null)
				return false;
		} else if (!this.renamable.equals(other.renamable))
			return false;
		if (this.formulaExpr == null) {
			if (other.formulaExpr != null)
				return false;
		} else if (!this.formulaExpr.equals(other.formulaExpr))
			return false;
		// Reached only when all eighteen fields matched; the first mismatch above returns false at
		// once.
		return true;
	}

	// Hashes the same fields equals compares, so equal objects always get equal hash codes.
	// Because every hashed field is mutable, changing one while the object is in a HashSet or is a
	// HashMap key leaves it filed under its old hash, and lookups will miss it.
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts at 1 and multiplies by 31 before adding each field's hash, so field order changes
		// the result and a null adds 0. Example: id 5, then a null shreddingReportId, gives 31*1+5
		// = 36 and then 31*36+0 = 1116. Products overflow and wrap in int arithmetic, which is
		// harmless for a hash.
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.shreddingReportId == null) ? 0 : this.shreddingReportId.hashCode());
		result = prime * result + ((this.groupId == null) ? 0 : this.groupId.hashCode());
		result = prime * result + ((this.sourceColumnId == null) ? 0 : this.sourceColumnId.hashCode());
		result = prime * result + ((this.duplicatedFromId == null) ? 0 : this.duplicatedFromId.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.nameKey == null) ? 0 : this.nameKey.hashCode());
		result = prime * result + ((this.columnType == null) ? 0 : this.columnType.hashCode());
		result = prime * result + ((this.headerColor == null) ? 0 : this.headerColor.hashCode());
		result = prime * result + ((this.position == null) ? 0 : this.position.hashCode());
		result = prime * result + ((this.width == null) ? 0 : this.width.hashCode());
		result = prime * result + ((this.numberFormat == null) ? 0 : this.numberFormat.hashCode());
		result = prime * result + ((this.numberUnit == null) ? 0 : this.numberUnit.hashCode());
		result = prime * result + ((this.numberUnitPosition == null) ? 0 : this.numberUnitPosition.hashCode());
		result = prime * result + ((this.pinned == null) ? 0 : this.pinned.hashCode());
		result = prime * result + ((this.repeatable == null) ? 0 : this.repeatable.hashCode());
		result = prime * result + ((this.renamable == null) ? 0 : this.renamable.hashCode());
		result = prime * result + ((this.formulaExpr == null) ? 0 : this.formulaExpr.hashCode());
		return result;
	}

	// Lists values by position only, in declaration order, with no field names, and a null prints
	// as "null". A column with only id 7 set begins "ShreddingReportColumn (7, null, null, ...",
	// so reading it requires knowing the field order.
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ShreddingReportColumn (");

		sb.append(id);
		sb.append(", ").append(shreddingReportId);
		sb.append(", ").append(groupId);
		sb.append(", ").append(sourceColumnId);
		sb.append(", ").append(duplicatedFromId);
		sb.append(", ").append(name);
		sb.append(", ").append(nameKey);
		sb.append(", ").append(columnType);
		sb.append(", ").append(headerColor);
		sb.append(", ").append(position);
		sb.append(", ").append(width);
		sb.append(", ").append(numberFormat);
		sb.append(", ").append(numberUnit);
		sb.append(", ").append(numberUnitPosition);
		sb.append(", ").append(pinned);
		sb.append(", ").append(repeatable);
		sb.append(", ").append(renamable);
		sb.append(", ").append(formulaExpr);

		sb.append(")");
		return sb.toString();
	}
}
