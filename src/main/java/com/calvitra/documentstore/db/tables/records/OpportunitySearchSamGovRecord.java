/*
 * Holds one row of the OpportunitySearchSamGov table in memory as a jOOQ table record with 52
 * columns, each reached through a typed getter and setter pair bound to a fixed field position
 * from 0 to 51. Values live in the record's internal array, and each set call marks its field as
 * changed, which jOOQ uses to pick the columns for an insert. The class extends TableRecordImpl
 * rather than UpdatableRecordImpl, so it carries no primary key: it can be inserted, but not
 * updated, refreshed or deleted by key. Three constructors build an empty record, fill every
 * column from arguments, or copy from the matching POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.OpportunitySearchSamGov;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;

import org.jooq.impl.TableRecordImpl;

/**
 * The suppressed "this-escape" warning covers the constructors, which call these public,
 * overridable setters before construction has finished.
 */
@SuppressWarnings({"all", "unchecked", "rawtypes", "this-escape"})
public class OpportunitySearchSamGovRecord extends TableRecordImpl<OpportunitySearchSamGovRecord> {

    // Held constant so the serialized form keeps one version number for as long as this class
    // stays unchanged.
    private static final long serialVersionUID = 1L;

    // Position 0 is the first field of OpportunitySearchSamGov, and every index in this class must
    // follow that table's field order; if the order shifts, values land silently in the wrong
    // column.
    public void setNoticeId(String value) {
        set(0, value);
    }

    public String getNoticeId() {
        // The cast assumes position 0 holds a String; a value of another type put there through
        // the untyped set API would throw ClassCastException here rather than at the write.
        return (String) get(0);
    }

    public void setTitle(String value) {
        set(1, value);
    }

    public String getTitle() {
        return (String) get(1);
    }

    public void setSolNumber(String value) {
        set(2, value);
    }

    public String getSolNumber() {
        return (String) get(2);
    }

    public void setDepartmentAgency(String value) {
        set(3, value);
    }

    public String getDepartmentAgency() {
        return (String) get(3);
    }

    public void setCgac(String value) {
        set(4, value);
    }

    public String getCgac() {
        return (String) get(4);
    }

    public void setSubTier(String value) {
        set(5, value);
    }

    public String getSubTier() {
        return (String) get(5);
    }

    public void setFpdsCode(String value) {
        set(6, value);
    }

    public String getFpdsCode() {
        return (String) get(6);
    }

    public void setOffice(String value) {
        set(7, value);
    }

    public String getOffice() {
        return (String) get(7);
    }

    public void setAacCode(String value) {
        set(8, value);
    }

    public String getAacCode() {
        return (String) get(8);
    }

    // A timestamp that keeps its offset, unlike archiveDate and awardDate, which carry only a
    // calendar date.
    public void setPostedDate(OffsetDateTime value) {
        set(9, value);
    }

    public OffsetDateTime getPostedDate() {
        return (OffsetDateTime) get(9);
    }

    public void setType(String value) {
        set(10, value);
    }

    public String getType() {
        return (String) get(10);
    }

    public void setBaseType(String value) {
        set(11, value);
    }

    public String getBaseType() {
        return (String) get(11);
    }

    public void setArchiveType(String value) {
        set(12, value);
    }

    public String getArchiveType() {
        return (String) get(12);
    }

    // A plain calendar date with no time or offset, so it cannot be compared with postedDate or
    // responseDeadline without first choosing a zone.
    public void setArchiveDate(LocalDate value) {
        set(13, value);
    }

    public LocalDate getArchiveDate() {
        return (LocalDate) get(13);
    }

    public void setSetAsideCode(String value) {
        set(14, value);
    }

    public String getSetAsideCode() {
        return (String) get(14);
    }

    public void setSetAside(String value) {
        set(15, value);
    }

    public String getSetAside() {
        return (String) get(15);
    }

    // Same OffsetDateTime type as postedDate, so the two can be compared directly, for example to
    // find the time left before the deadline.
    public void setResponseDeadline(OffsetDateTime value) {
        set(16, value);
    }

    public OffsetDateTime getResponseDeadline() {
        return (OffsetDateTime) get(16);
    }

    public void setNaicsCode(String value) {
        set(17, value);
    }

    public String getNaicsCode() {
        return (String) get(17);
    }

    public void setClassificationCode(String value) {
        set(18, value);
    }

    public String getClassificationCode() {
        return (String) get(18);
    }

    public void setPopStreetAddress(String value) {
        set(19, value);
    }

    public String getPopStreetAddress() {
        return (String) get(19);
    }

    public void setPopCity(String value) {
        set(20, value);
    }

    public String getPopCity() {
        return (String) get(20);
    }

    public void setPopState(String value) {
        set(21, value);
    }

    public String getPopState() {
        return (String) get(21);
    }

    public void setPopZip(String value) {
        set(22, value);
    }

    public String getPopZip() {
        return (String) get(22);
    }

    public void setPopCountry(String value) {
        set(23, value);
    }

    public String getPopCountry() {
        return (String) get(23);
    }

    // Boxed Boolean, so an unset or SQL NULL column comes back as null; unboxing it into a boolean
    // without a check throws NullPointerException.
    public void setActive(Boolean value) {
        set(24, value);
    }

    public Boolean getActive() {
        return (Boolean) get(24);
    }

    public void setAwardNumber(String value) {
        set(25, value);
    }

    public String getAwardNumber() {
        return (String) get(25);
    }

    public void setAwardDate(LocalDate value) {
        set(26, value);
    }

    public LocalDate getAwardDate() {
        return (LocalDate) get(26);
    }

    // BigDecimal keeps the exact decimal amount; converting it to double can lose cents on large
    // values.
    public void setAwardAmount(BigDecimal value) {
        set(27, value);
    }

    public BigDecimal getAwardAmount() {
        return (BigDecimal) get(27);
    }

    public void setAwardee(String value) {
        set(28, value);
    }

    public String getAwardee() {
        return (String) get(28);
    }

    public void setPrimaryContactTitle(String value) {
        set(29, value);
    }

    public String getPrimaryContactTitle() {
        return (String) get(29);
    }

    public void setPrimaryContactFullname(String value) {
        set(30, value);
    }

    public String getPrimaryContactFullname() {
        return (String) get(30);
    }

    public void setPrimaryContactEmail(String value) {
        set(31, value);
    }

    public String getPrimaryContactEmail() {
        return (String) get(31);
    }

    public void setPrimaryContactPhone(String value) {
        set(32, value);
    }

    public String getPrimaryContactPhone() {
        return (String) get(32);
    }

    public void setPrimaryContactFax(String value) {
        set(33, value);
    }

    public String getPrimaryContactFax() {
        return (String) get(33);
    }

    public void setSecondaryContactTitle(String value) {
        set(34, value);
    }

    public String getSecondaryContactTitle() {
        return (String) get(34);
    }

    public void setSecondaryContactFullname(String value) {
        set(35, value);
    }

    public String getSecondaryContactFullname() {
        return (String) get(35);
    }

    public void setSecondaryContactEmail(String value) {
        set(36, value);
    }

    public String getSecondaryContactEmail() {
        return (String) get(36);
    }

    public void setSecondaryContactPhone(String value) {
        set(37, value);
    }

    public String getSecondaryContactPhone() {
        return (String) get(37);
    }

    public void setSecondaryContactFax(String value) {
        set(38, value);
    }

    public String getSecondaryContactFax() {
        return (String) get(38);
    }

    public void setOrganizationType(String value) {
        set(39, value);
    }

    public String getOrganizationType() {
        return (String) get(39);
    }

    public void setState(String value) {
        set(40, value);
    }

    public String getState() {
        return (String) get(40);
    }

    public void setCity(String value) {
        set(41, value);
    }

    public String getCity() {
        return (String) get(41);
    }

    public void setZipCode(String value) {
        set(42, value);
    }

    public String getZipCode() {
        return (String) get(42);
    }

    public void setCountryCode(String value) {
        set(43, value);
    }

    public String getCountryCode() {
        return (String) get(43);
    }

    public void setAdditionalInfoLink(String value) {
        set(44, value);
    }

    public String getAdditionalInfoLink() {
        return (String) get(44);
    }

    public void setLink(String value) {
        set(45, value);
    }

    public String getLink() {
        return (String) get(45);
    }

    public void setDescription(String value) {
        set(46, value);
    }

    public String getDescription() {
        return (String) get(46);
    }

    public void setCreatedDate(OffsetDateTime value) {
        set(47, value);
    }

    public OffsetDateTime getCreatedDate() {
        return (OffsetDateTime) get(47);
    }

    // The one column typed only as Object: the value is stored as passed, with no conversion, and
    // marked changed like the others.
    @Deprecated
    public void setSearchVector(Object value) {
        set(48, value);
    }

    // Unlike every other getter this one returns the stored value uncast, so callers must check
    // its runtime type themselves.
    @Deprecated
    public Object getSearchVector() {
        return get(48);
    }

    public void setSourceFile(String value) {
        set(49, value);
    }

    public String getSourceFile() {
        return (String) get(49);
    }

    public void setOrigin(String value) {
        set(50, value);
    }

    public String getOrigin() {
        return (String) get(50);
    }

    public void setPieeNoticeId(String value) {
        set(51, value);
    }

    // Position 51 is the last field, which gives the table its 52 columns, all filled by the full
    // constructor below.
    public String getPieeNoticeId() {
        return (String) get(51);
    }

    /**
     * Create a detached OpportunitySearchSamGovRecord
     */
    public OpportunitySearchSamGovRecord() {
        // Binds the record to the table's field list but leaves every value null and no field
        // marked changed; being detached, it must be attached to a configuration before it can be
        // written.
        super(OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV);
    }

    /**
     * Create a detached, initialised OpportunitySearchSamGovRecord
     */
    public OpportunitySearchSamGovRecord(String noticeId, String title, String solNumber, String departmentAgency, String cgac, String subTier, String fpdsCode, String office, String aacCode, OffsetDateTime postedDate, String type, String baseType, String archiveType, LocalDate archiveDate, String setAsideCode, String setAside, OffsetDateTime responseDeadline, String naicsCode, String classificationCode, String popStreetAddress, String popCity, String popState, String popZip, String popCountry, Boolean active, String awardNumber, LocalDate awardDate, BigDecimal awardAmount, String awardee, String primaryContactTitle, String primaryContactFullname, String primaryContactEmail, String primaryContactPhone, String primaryContactFax, String secondaryContactTitle, String secondaryContactFullname, String secondaryContactEmail, String secondaryContactPhone, String secondaryContactFax, String organizationType, String state, String city, String zipCode, String countryCode, String additionalInfoLink, String link, String description, OffsetDateTime createdDate, Object searchVector, String sourceFile, String origin, String pieeNoticeId) {
        // Parameters follow field positions 0 to 51 one for one; because most are String, swapping
        // two arguments such as title and solNumber still compiles and stores each value in the
        // other's column.
        super(OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV);

        // Each setter marks its field changed, even when the argument is null, until the reset
        // call at the end adjusts those flags.
        setNoticeId(noticeId);
        setTitle(title);
        setSolNumber(solNumber);
        setDepartmentAgency(departmentAgency);
        setCgac(cgac);
        setSubTier(subTier);
        setFpdsCode(fpdsCode);
        setOffice(office);
        setAacCode(aacCode);
        setPostedDate(postedDate);
        setType(type);
        setBaseType(baseType);
        setArchiveType(archiveType);
        setArchiveDate(archiveDate);
        setSetAsideCode(setAsideCode);
        setSetAside(setAside);
        setResponseDeadline(responseDeadline);
        setNaicsCode(naicsCode);
        setClassificationCode(classificationCode);
        setPopStreetAddress(popStreetAddress);
        setPopCity(popCity);
        setPopState(popState);
        setPopZip(popZip);
        setPopCountry(popCountry);
        setActive(active);
        setAwardNumber(awardNumber);
        setAwardDate(awardDate);
        setAwardAmount(awardAmount);
        setAwardee(awardee);
        setPrimaryContactTitle(primaryContactTitle);
        setPrimaryContactFullname(primaryContactFullname);
        setPrimaryContactEmail(primaryContactEmail);
        setPrimaryContactPhone(primaryContactPhone);
        setPrimaryContactFax(primaryContactFax);
        setSecondaryContactTitle(secondaryContactTitle);
        setSecondaryContactFullname(secondaryContactFullname);
        setSecondaryContactEmail(secondaryContactEmail);
        setSecondaryContactPhone(secondaryContactPhone);
        setSecondaryContactFax(secondaryContactFax);
        setOrganizationType(organizationType);
        setState(state);
        setCity(city);
        setZipCode(zipCode);
        setCountryCode(countryCode);
        setAdditionalInfoLink(additionalInfoLink);
        setLink(link);
        setDescription(description);
        setCreatedDate(createdDate);
        // The Object parameter goes through unchecked, so any type given here reaches the record
        // as it is.
        setSearchVector(searchVector);
        setSourceFile(sourceFile);
        setOrigin(origin);
        setPieeNoticeId(pieeNoticeId);
        // Runs only after all 52 setters so it sees every value; it adjusts the changed flags
        // those setters raised, which decides the columns a later insert will write.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised OpportunitySearchSamGovRecord
     */
    public OpportunitySearchSamGovRecord(com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov value) {
        // Copies the POJO column by column through the same setters, so the record shares the
        // POJO's values without linking the two objects.
        super(OpportunitySearchSamGov.OPPORTUNITY_SEARCH_SAM_GOV);

        // A null POJO leaves the record exactly as the no-argument constructor would: no values
        // and no changed flags.
        if (value != null) {
            setNoticeId(value.getNoticeId());
            setTitle(value.getTitle());
            setSolNumber(value.getSolNumber());
            setDepartmentAgency(value.getDepartmentAgency());
            setCgac(value.getCgac());
            setSubTier(value.getSubTier());
            setFpdsCode(value.getFpdsCode());
            setOffice(value.getOffice());
            setAacCode(value.getAacCode());
            setPostedDate(value.getPostedDate());
            setType(value.getType());
            setBaseType(value.getBaseType());
            setArchiveType(value.getArchiveType());
            setArchiveDate(value.getArchiveDate());
            setSetAsideCode(value.getSetAsideCode());
            setSetAside(value.getSetAside());
            setResponseDeadline(value.getResponseDeadline());
            setNaicsCode(value.getNaicsCode());
            setClassificationCode(value.getClassificationCode());
            setPopStreetAddress(value.getPopStreetAddress());
            setPopCity(value.getPopCity());
            setPopState(value.getPopState());
            setPopZip(value.getPopZip());
            setPopCountry(value.getPopCountry());
            setActive(value.getActive());
            setAwardNumber(value.getAwardNumber());
            setAwardDate(value.getAwardDate());
            setAwardAmount(value.getAwardAmount());
            setAwardee(value.getAwardee());
            setPrimaryContactTitle(value.getPrimaryContactTitle());
            setPrimaryContactFullname(value.getPrimaryContactFullname());
            setPrimaryContactEmail(value.getPrimaryContactEmail());
            setPrimaryContactPhone(value.getPrimaryContactPhone());
            setPrimaryContactFax(value.getPrimaryContactFax());
            setSecondaryContactTitle(value.getSecondaryContactTitle());
            setSecondaryContactFullname(value.getSecondaryContactFullname());
            setSecondaryContactEmail(value.getSecondaryContactEmail());
            setSecondaryContactPhone(value.getSecondaryContactPhone());
            setSecondaryContactFax(value.getSecondaryContactFax());
            setOrganizationType(value.getOrganizationType());
            setState(value.getState());
            setCity(value.getCity());
            setZipCode(value.getZipCode());
            setCountryCode(value.getCountryCode());
            setAdditionalInfoLink(value.getAdditionalInfoLink());
            setLink(value.getLink());
            setDescription(value.getDescription());
            setCreatedDate(value.getCreatedDate());
            // The POJO getter's value passes straight to the Object setter, so whatever type the
            // POJO holds is kept.
            setSearchVector(value.getSearchVector());
            setSourceFile(value.getSourceFile());
            setOrigin(value.getOrigin());
            setPieeNoticeId(value.getPieeNoticeId());
            // Sits inside the null check, so it runs only when values were copied.
            resetChangedOnNotNull();
        }
    }
}
