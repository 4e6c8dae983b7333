/*
 * Holds the template settings attached to a shredding report: report and template ids, template
 * name, hide flags and widths for the page and paragraph areas, a content width, and a flag for
 * whether the template was edited. There is no separate id field, but equality still compares all
 * nine fields, not just the two ids. State comes in through setters or the constructors with no
 * validation, so any field may be null. equals, hashCode and toString walk the same fields in
 * declaration order, so a new field must be added to each.
 */
package com.calvitra.documentstore.db.tables.pojos;

import java.io.Serializable;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class ShreddingReportTemplate implements Serializable {

	// Fixed at 1L, so serialized copies written before a field change still load, matching fields
	// by name.
	private static final long serialVersionUID = 1L;

	private Integer shreddingReportId;
	private Integer templateId;
	private String templateName;
	private Boolean pageHidden;
	private Boolean paraHidden;
	private Integer pageWidth;
	private Integer paraWidth;
	private Integer contentWidth;
	// Because the field keeps its "is" prefix, the accessors are getIsTemplateEdited and
	// setIsTemplateEdited, and bean introspection sees a property named isTemplateEdited rather
	// than templateEdited.
	private Boolean isTemplateEdited;

	public ShreddingReportTemplate() {
	}

	// Copies each reference; every field is an immutable Integer, String or Boolean, so the two
	// objects never affect each other afterwards. A null value throws NullPointerException.
	public ShreddingReportTemplate(ShreddingReportTemplate value) {
		this.shreddingReportId = value.shreddingReportId;
		this.templateId = value.templateId;
		this.templateName = value.templateName;
		this.pageHidden = value.pageHidden;
		this.paraHidden = value.paraHidden;
		this.pageWidth = value.pageWidth;
		this.paraWidth = value.paraWidth;
		this.contentWidth = value.contentWidth;
		this.isTemplateEdited = value.isTemplateEdited;
	}

	// Three Integer widths (page, para, content) and the Boolean flags sit next to each other, so
	// swapping two compiles silently; keep the argument order identical to the field order.
	public ShreddingReportTemplate(Integer shreddingReportId, Integer templateId, String templateName,
			Boolean pageHidden, Boolean paraHidden, Integer pageWidth, Integer paraWidth, Integer contentWidth,
			Boolean isTemplateEdited) {
		this.shreddingReportId = shreddingReportId;
		this.templateId = templateId;
		this.templateName = templateName;
		this.pageHidden = pageHidden;
		this.paraHidden = paraHidden;
		this.pageWidth = pageWidth;
		this.paraWidth = paraWidth;
		this.contentWidth = contentWidth;
		this.isTemplateEdited = isTemplateEdited;
	}

	public Integer getShreddingReportId() {
		return this.shreddingReportId;
	}

	public void setShreddingReportId(Integer shreddingReportId) {
		this.shreddingReportId = shreddingReportId;
	}

	public Integer getTemplateId() {
		return this.templateId;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return this.templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Boolean getPageHidden() {
		return this.pageHidden;
	}

	public void setPageHidden(Boolean pageHidden) {
		this.pageHidden = pageHidden;
	}

	public Boolean getParaHidden() {
		return this.paraHidden;
	}

	public void setParaHidden(Boolean paraHidden) {
		this.paraHidden = paraHidden;
	}

	public Integer getPageWidth() {
		return this.pageWidth;
	}

	public void setPageWidth(Integer pageWidth) {
		this.pageWidth = pageWidth;
	}

	public Integer getParaWidth() {
		return this.paraWidth;
	}

	public void setParaWidth(Integer paraWidth) {
		this.paraWidth = paraWidth;
	}

	public Integer getContentWidth() {
		return this.contentWidth;
	}

	public void setContentWidth(Integer contentWidth) {
		this.contentWidth = contentWidth;
	}

	public Boolean getIsTemplateEdited() {
		return this.isTemplateEdited;
	}

	public void setIsTemplateEdited(Boolean isTemplateEdited) {
		this.isTemplateEdited = isTemplateEdited;
	}

	// Two templates with the same report and template ids but different widths or flags are not
	// equal. Both null counts as a match, and the class check keeps subclasses from ever matching.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ShreddingReportTemplate other = (ShreddingReportTemplate) obj;
		if (this.shreddingReportId == null) {
			if (other.shreddingReportId != null)
				return false;
		} else if (!this.shreddingReportId.equals(other.shreddingReportId))
			return false;
		if (this.templateId == null) {
			if (other.templateId != null)
				return false;
		} else if (!this.templateId.equals(other.templateId))
			return false;
		if (this.templateName == null) {
			if (other.templateName != null)
				return false;
		} else if (!this.templateName.equals(other.templateName))
			return false;
		if (this.pageHidden == null) {
			if (other.pageHidden != null)
				return false;
		} else if (!this.pageHidden.equals(other.pageHidden))
			return false;
		if (this.paraHidden == null) {
			if (other.paraHidden != null)
				return false;
		} else if (!this.paraHidden.equals(other.paraHidden))
			return false;
		if (this.pageWidth == null) {
			if (other.pageWidth != null)
				return false;
		} else if (!this.pageWidth.equals(other.pageWidth))
			return false;
		if (this.paraWidth == null) {
			if (other.paraWidth != null)
				return false;
		} else if (!this.paraWidth.equals(other.paraWidth))
			return false;
		if (this.contentWidth == null) {
			if (other.contentWidth != null)
				return false;
		} else if (!this.contentWidth.equals(other.contentWidth))
			return false;
		if (this.isTemplateEdited == null) {
			if (other.isTemplateEdited != null)
				return false;
		} else if (!this.isTemplateEdited.equals(other.isTemplateEdited))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Starts at 1 and folds each field in as 31*result plus its hash, with null adding 0.
		// Example: shreddingReportId 1 gives 32, then templateId 4 gives 31*32+4 = 996. Overflow
		// wraps harmlessly, and mutating a field while the object sits in a hash-based collection
		// loses it there.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.shreddingReportId == null) ? 0 : this.shreddingReportId.hashCode());
		result = prime * result + ((this.templateId == null) ? 0 : this.templateId.hashCode());
		result = prime * result + ((this.templateName == null) ? 0 : this.templateName.hashCode());
		result = prime * result + ((this.pageHidden == null) ? 0 : this.pageHidden.hashCode());
		result = prime * result + ((this.paraHidden == null) ? 0 : this.paraHidden.hashCode());
		result = prime * result + ((this.pageWidth == null) ? 0 : this.pageWidth.hashCode());
		result = prime * result + ((this.paraWidth == null) ? 0 : this.paraWidth.hashCode());
		result = prime * result + ((this.contentWidth == null) ? 0 : this.contentWidth.hashCode());
		result = prime * result + ((this.isTemplateEdited == null) ? 0 : this.isTemplateEdited.hashCode());
		return result;
	}

	// Positional output in declaration order with no field names; nulls print as "null".
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ShreddingReportTemplate (");

		sb.append(shreddingReportId);
		sb.append(", ").append(templateId);
		sb.append(", ").append(templateName);
		sb.append(", ").append(pageHidden);
		sb.append(", ").append(paraHidden);
		sb.append(", ").append(pageWidth);
		sb.append(", ").append(paraWidth);
		sb.append(", ").append(contentWidth);
		sb.append(", ").append(isTemplateEdited);

		sb.append(")");
		return sb.toString();
	}
}
