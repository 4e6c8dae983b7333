/*
 * Holds one row of shredding_report_template as a mutable jOOQ record with nine columns in slots 0
 * to 8. The columns cover a report reference, a template reference and name, page and paragraph
 * visibility flags, three widths and an edited flag. Accessors read and write by slot, setters
 * mark fields as changed for the inherited store and update, and key() exposes the single Integer
 * primary key column defined by the table. The all-values and pojo constructors set every column
 * and then drop the changed flags of NOT NULL columns that received null.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.ShreddingReportTemplate;

import org.jooq.Record1;
import org.jooq.impl.UpdatableRecordImpl;

public class ShreddingReportTemplateRecord extends UpdatableRecordImpl<ShreddingReportTemplateRecord> {

	private static final long serialVersionUID = 1;

	/**
	 * Setter for <code>shredding_report_template.shredding_report_id</code>.
	 */
	public void setShreddingReportId(Integer value) {
		set(0, value);
	}

	/**
	 * Getter for <code>shredding_report_template.shredding_report_id</code>.
	 */
	public Integer getShreddingReportId() {
		// Slot 0 holds the report reference. The record has no separate id column among its nine
		// slots, so rows are identified by the one key column the table declares.
		return (Integer) get(0);
	}

	/**
	 * Setter for <code>shredding_report_template.template_id</code>.
	 */
	public void setTemplateId(Integer value) {
		set(1, value);
	}

	/**
	 * Getter for <code>shredding_report_template.template_id</code>.
	 */
	public Integer getTemplateId() {
		return (Integer) get(1);
	}

	/**
	 * Setter for <code>shredding_report_template.template_name</code>.
	 */
	public void setTemplateName(String value) {
		set(2, value);
	}

	/**
	 * Getter for <code>shredding_report_template.template_name</code>.
	 */
	public String getTemplateName() {
		return (String) get(2);
	}

	/**
	 * Setter for <code>shredding_report_template.page_hidden</code>.
	 */
	public void setPageHidden(Boolean value) {
		set(3, value);
	}

	/**
	 * Getter for <code>shredding_report_template.page_hidden</code>.
	 */
	public Boolean getPageHidden() {
		// Boolean.TRUE.equals(getPageHidden()) treats a null flag as visible, whereas unboxing the
		// result directly throws when the column is NULL. The same holds for getParaHidden and
		// getIsTemplateEdited.
		return (Boolean) get(3);
	}

	/**
	 * Setter for <code>shredding_report_template.para_hidden</code>.
	 */
	public void setParaHidden(Boolean value) {
		set(4, value);
	}

	/**
	 * Getter for <code>shredding_report_template.para_hidden</code>.
	 */
	public Boolean getParaHidden() {
		return (Boolean) get(4);
	}

	/**
	 * Setter for <code>shredding_report_template.page_width</code>.
	 */
	public void setPageWidth(Integer value) {
		set(5, value);
	}

	/**
	 * Getter for <code>shredding_report_template.page_width</code>.
	 */
	public Integer getPageWidth() {
		// The width getters return null when no value is stored, so arithmetic such as
		// getPageWidth() - getContentWidth() throws NullPointerException unless both are present.
		return (Integer) get(5);
	}

	/**
	 * Setter for <code>shredding_report_template.para_width</code>.
	 */
	public void setParaWidth(Integer value) {
		set(6, value);
	}

	/**
	 * Getter for <code>shredding_report_template.para_width</code>.
	 */
	public Integer getParaWidth() {
		return (Integer) get(6);
	}

	/**
	 * Setter for <code>shredding_report_template.content_width</code>.
	 */
	public void setContentWidth(Integer value) {
		set(7, value);
	}

	/**
	 * Getter for <code>shredding_report_template.content_width</code>.
	 */
	public Integer getContentWidth() {
		return (Integer) get(7);
	}

	/**
	 * Setter for <code>shredding_report_template.is_template_edited</code>.
	 */
	public void setIsTemplateEdited(Boolean value) {
		set(8, value);
	}

	/**
	 * Getter for <code>shredding_report_template.is_template_edited</code>.
	 */
	public Boolean getIsTemplateEdited() {
		return (Boolean) get(8);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record1<Integer> key() {
		// Unchecked cast of the inherited key to a one-column Integer record. Update and delete
		// use its value to locate the row.
		return (Record1) super.key();
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached ShreddingReportTemplateRecord
	 */
	public ShreddingReportTemplateRecord() {
		// Associates the record with the table descriptor that defines the nine slots and their
		// types.
		super(ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE);
	}

	/**
	 * Create a detached, initialised ShreddingReportTemplateRecord
	 */
	public ShreddingReportTemplateRecord(Integer shreddingReportId, Integer templateId, String templateName, Boolean pageHidden, Boolean paraHidden, Integer pageWidth, Integer paraWidth, Integer contentWidth, Boolean isTemplateEdited) {
		super(ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE);

		// Every setter, including those given null, marks its slot as changed, so all nine columns
		// start flagged.
		setShreddingReportId(shreddingReportId);
		setTemplateId(templateId);
		setTemplateName(templateName);
		setPageHidden(pageHidden);
		setParaHidden(paraHidden);
		setPageWidth(pageWidth);
		setParaWidth(paraWidth);
		setContentWidth(contentWidth);
		setIsTemplateEdited(isTemplateEdited);
		// Drops the changed flag on NOT NULL columns that were set to null, so an insert omits
		// them rather than sending an explicit null.
		resetChangedOnNotNull();
	}

	/**
	 * Create a detached, initialised ShreddingReportTemplateRecord
	 */
	public ShreddingReportTemplateRecord(com.calvitra.documentstore.db.tables.pojos.ShreddingReportTemplate value) {
		super(ShreddingReportTemplate.SHREDDING_REPORT_TEMPLATE);

		// A null pojo leaves all nine values null and unflagged, the same as the no-argument
		// constructor.
		if (value != null) {
			setShreddingReportId(value.getShreddingReportId());
			setTemplateId(value.getTemplateId());
			setTemplateName(value.getTemplateName());
			setPageHidden(value.getPageHidden());
			setParaHidden(value.getParaHidden());
			setPageWidth(value.getPageWidth());
			setParaWidth(value.getParaWidth());
			setContentWidth(value.getContentWidth());
			setIsTemplateEdited(value.getIsTemplateEdited());
			resetChangedOnNotNull();
		}
	}
}
