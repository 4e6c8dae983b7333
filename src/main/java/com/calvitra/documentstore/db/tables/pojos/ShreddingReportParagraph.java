/*
 * Carries one paragraph of a shredding report: its owning report, its index, its optional place in
 * a table (table id, row index, cell index and cell span), word and sentence counts, and a stats
 * value held as a jOOQ JSONB. It is a mutable bean filled through setters or either constructor,
 * with no validation, so any field may be null. equals, hashCode and toString cover the same ten
 * fields in declaration order and stay consistent only if a new field is added to each of them.
 */
package com.calvitra.documentstore.db.tables.pojos;

import java.io.Serializable;

import org.jooq.JSONB;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingReportParagraph implements Serializable {

	// Fixed at 1L, so serialized copies stay readable after field changes, with fields matched by
	// name.
	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer shreddingReportId;
	// Kept as the JSONB wrapper and never parsed here; this class only stores, compares, hashes
	// and prints it.
	private JSONB stats;
	private Integer tableId;
	private Integer tableRowIndex;
	private Integer tableCellIndex;
	private Integer index;
	private Integer wordCount;
	private Integer sentenceCount;
	private Integer tableCellSpan;

	public ShreddingReportParagraph() {
	}

	// Copies each field reference; a null value throws NullPointerException. The Integer fields
	// are immutable, and the stats JSONB reference is shared with the source rather than copied.
	public ShreddingReportParagraph(ShreddingReportParagraph value) {
		this.id = value.id;
		this.shreddingReportId = value.shreddingReportId;
		this.stats = value.stats;
		this.tableId = value.tableId;
		this.tableRowIndex = value.tableRowIndex;
		this.tableCellIndex = value.tableCellIndex;
		this.index = value.index;
		this.wordCount = value.wordCount;
		this.sentenceCount = value.sentenceCount;
		this.tableCellSpan = value.tableCellSpan;
	}

	// One JSONB sits among nine Integer parameters, so mixing up neighbours such as tableRowIndex
	// and tableCellIndex compiles without error; keep the argument order identical to the field
	// order.
	public ShreddingReportParagraph(Integer id, Integer shreddingReportId, JSONB stats, Integer tableId,
			Integer tableRowIndex, Integer tableCellIndex, Integer index, Integer wordCount, Integer sentenceCount,
			Integer tableCellSpan) {
		this.id = id;
		this.shreddingReportId = shreddingReportId;
		this.stats = stats;
		this.tableId = tableId;
		this.tableRowIndex = tableRowIndex;
		this.tableCellIndex = tableCellIndex;
		this.index = index;
		this.wordCount = wordCount;
		this.sentenceCount = sentenceCount;
		this.tableCellSpan = tableCellSpan;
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

	public JSONB getStats() {
		return this.stats;
	}

	public void setStats(JSONB stats) {
		this.stats = stats;
	}

	public Integer getTableId() {
		return this.tableId;
	}

	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	public Integer getTableRowIndex() {
		return this.tableRowIndex;
	}

	public void setTableRowIndex(Integer tableRowIndex) {
		this.tableRowIndex = tableRowIndex;
	}

	public Integer getTableCellIndex() {
		return this.tableCellIndex;
	}

	public void setTableCellIndex(Integer tableCellIndex) {
		this.tableCellIndex = tableCellIndex;
	}

	public Integer getIndex() {
		return this.index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Integer getWordCount() {
		return this.wordCount;
	}

	public void setWordCount(Integer wordCount) {
		this.wordCount = wordCount;
	}

	public Integer getSentenceCount() {
		return this.sentenceCount;
	}

	public void setSentenceCount(Integer sentenceCount) {
		this.sentenceCount = sentenceCount;
	}

	public Integer getTableCellSpan() {
		return this.tableCellSpan;
	}

	public void setTableCellSpan(Integer tableCellSpan) {
		this.tableCellSpan = tableCellSpan;
	}

	// Compares all ten fields, stats through JSONB's own equals. Both null counts as equal and one
	// null as different, and the class check keeps subclasses from ever matching.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ShreddingReportParagraph other = (ShreddingReportParagraph) obj;
		if (this.id == null) {
			if (other.id != null)
				return false;
		} else if (!this.id.equals(other.id))
			return false;
		// Uses equals, not ==, because boxed Integers compare by identity under ==, which fails
		// for values outside the cached range -128 to 127.
		if (this.shreddingReportId == null) {
			if (other.shreddingReportId != null)
				return false;
		} else if (!this.shreddingReportId.equals(other.shreddingReportId))
			return false;
		if (this.stats == null) {
			if (other.stats != null)
				return false;
		} else if (!this.stats.equals(other.stats))
			return false;
		if (this.tableId == null) {
			if (other.tableId != null)
				return false;
		} else if (!this.tableId.equals(other.tableId))
			return false;
		if (this.tableRowIndex == null) {
			if (other.tableRowIndex != null)
				return false;
		} else if (!this.tableRowIndex.equals(other.tableRowIndex))
			return false;
		if (this.tableCellIndex == null) {
			if (other.tableCellIndex != null)
				return false;
		} else if (!this.tableCellIndex.equals(other.tableCellIndex))
			return false;
		if (this.index == null) {
			if (other.index != null)
				return false;
		} else if (!this.index.equals(other.index))
			return false;
		if (this.wordCount == null) {
			if (other.wordCount != null)
				return false;
		} else if (!this.wordCount.equals(other.wordCount))
			return false;
		if (this.sentenceCount == null) {
			if (other.sentenceCount != null)
				return false;
		} else if (!this.sentenceCount.equals(other.sentenceCount))
			return false;
		if (this.tableCellSpan == null) {
			if (other.tableCellSpan != null)
				return false;
		} else if (!this.tableCellSpan.equals(other.tableCellSpan))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Same 31-multiplier scheme in the same field order as equals. Example: id 2 and
		// shreddingReportId 3 give 31+2 = 33, then 31*33+3 = 1026, before the remaining fields
		// fold in.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		result = prime * result + ((this.shreddingReportId == null) ? 0 : this.shreddingReportId.hashCode());
		result = prime * result + ((this.stats == null) ? 0 : this.stats.hashCode());
		result = prime * result + ((this.tableId == null) ? 0 : this.tableId.hashCode());
		result = prime * result + ((this.tableRowIndex == null) ? 0 : this.tableRowIndex.hashCode());
		result = prime * result + ((this.tableCellIndex == null) ? 0 : this.tableCellIndex.hashCode());
		result = prime * result + ((this.index == null) ? 0 : this.index.hashCode());
		result = prime * result + ((this.wordCount == null) ? 0 : this.wordCount.hashCode());
		result = prime * result + ((this.sentenceCount == null) ? 0 : this.sentenceCount.hashCode());
		// The last field folds in here; changing any field of an object held in a hash-based
		// collection afterwards makes it unfindable there.
		result = prime * result + ((this.tableCellSpan == null) ? 0 : this.tableCellSpan.hashCode());
		return result;
	}

	// Values are listed by position with no names, stats through its own toString and nulls as
	// "null", so the field order is needed to read the output.
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ShreddingReportParagraph (");

		sb.append(id);
		sb.append(", ").append(shreddingReportId);
		sb.append(", ").append(stats);
		sb.append(", ").append(tableId);
		sb.append(", ").append(tableRowIndex);
		sb.append(", ").append(tableCellIndex);
		sb.append(", ").append(index);
		sb.append(", ").append(wordCount);
		sb.append(", ").append(sentenceCount);
		sb.append(", ").append(tableCellSpan);

		sb.append(")");
		return sb.toString();
	}
}
