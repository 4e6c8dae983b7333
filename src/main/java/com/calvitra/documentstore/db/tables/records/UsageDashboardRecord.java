/*
 * Holds one row of USAGE_DASHBOARD as a jOOQ table record with no primary key. The row holds a
 * workspace name and id, a user name, a last-seen date, and sixteen Long counters covering
 * sign-ins, uploads, comparisons, shreds, reports, exports, and dictionary and discovery-snapshot
 * changes. Because no key is declared, the record can be read and inserted but not updated,
 * deleted or refreshed by key through this class. Accessors map to fixed positions 0 to 19, and
 * each setter marks its field changed. Constructors give an empty detached record, one built from
 * twenty positional arguments, or a copy of the matching POJO.
 */
package com.calvitra.documentstore.db.tables.records;

import com.calvitra.documentstore.db.tables.UsageDashboard;

import java.time.LocalDate;

import org.jooq.impl.TableRecordImpl;

@SuppressWarnings({ "all", "unchecked", "rawtypes" })
public class UsageDashboardRecord extends TableRecordImpl<UsageDashboardRecord> {

    private static final long serialVersionUID = 1L;

    public void setWorkspaceName(String value) {
        set(0, value);
    }

    public String getWorkspaceName() {
        return (String) get(0);
    }

    public void setWorkspaceId(Integer value) {
        set(1, value);
    }

    public Integer getWorkspaceId() {
        return (Integer) get(1);
    }

    public void setUserName(String value) {
        set(2, value);
    }

    public String getUserName() {
        return (String) get(2);
    }

    // LocalDate carries a day only, with no time or zone, so two activities on the same day cannot
    // be told apart by this value.
    public void setLastSeen(LocalDate value) {
        set(3, value);
    }

    public LocalDate getLastSeen() {
        return (LocalDate) get(3);
    }

    public void setSignIns(Long value) {
        set(4, value);
    }

    // Counters come back as boxed Long and can be null for an unset field or a null column, so
    // summing them with unboxing throws. Check, for example, getSignIns() == null before adding.
    public Long getSignIns() {
        return (Long) get(4);
    }

    public void setFilesUploaded(Long value) {
        set(5, value);
    }

    public Long getFilesUploaded() {
        return (Long) get(5);
    }

    public void setNumDocsCompared(Long value) {
        set(6, value);
    }

    // Position 6 follows filesUploaded at 5, and the positional constructor expects
    // numDocsCompared then numExcelCompared. Both are Long, so swapping them still compiles but
    // mislabels the counts.
    public Long getNumDocsCompared() {
        return (Long) get(6);
    }

    public void setNumExcelCompared(Long value) {
        set(7, value);
    }

    public Long getNumExcelCompared() {
        return (Long) get(7);
    }

    public void setSimpleShred(Long value) {
        set(8, value);
    }

    public Long getSimpleShred() {
        return (Long) get(8);
    }

    public void setCategoryShred(Long value) {
        set(9, value);
    }

    public Long getCategoryShred() {
        return (Long) get(9);
    }

    public void setAcronymReports(Long value) {
        set(10, value);
    }

    public Long getAcronymReports() {
        return (Long) get(10);
    }

    public void setAnnotatedDocsGen(Long value) {
        set(11, value);
    }

    public Long getAnnotatedDocsGen() {
        return (Long) get(11);
    }

    public void setDictionarySearchExport(Long value) {
        set(12, value);
    }

    // dictionarySearchExport at 12 and discoveryExport at 13 are also adjacent Long parameters, so
    // a swapped argument still compiles.
    public Long getDictionarySearchExport() {
        return (Long) get(12);
    }

    public void setDiscoveryExport(Long value) {
        set(13, value);
    }

    public Long getDiscoveryExport() {
        return (Long) get(13);
    }

    public void setReadPdfExport(Long value) {
        set(14, value);
    }

    public Long getReadPdfExport() {
        return (Long) get(14);
    }

    public void setReadExcelExport(Long value) {
        set(15, value);
    }

    public Long getReadExcelExport() {
        return (Long) get(15);
    }

    public void setDictionaryCreated(Long value) {
        set(16, value);
    }

    public Long getDictionaryCreated() {
        return (Long) get(16);
    }

    public void setDictionaryEdited(Long value) {
        set(17, value);
    }

    public Long getDictionaryEdited() {
        return (Long) get(17);
    }

    public void setCreatedDiscoverySnapshots(Long value) {
        set(18, value);
    }

    // Created and deleted snapshot counts are separate counters at 18 and 19, and nothing here
    // derives a net total: 5 created and 2 deleted stay 5 and 2.
    public Long getCreatedDiscoverySnapshots() {
        return (Long) get(18);
    }

    public void setDeletedDiscoverySnapshots(Long value) {
        set(19, value);
    }

    public Long getDeletedDiscoverySnapshots() {
        return (Long) get(19);
    }

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a detached UsageDashboardRecord
     */
    public UsageDashboardRecord() {
        super(UsageDashboard.USAGE_DASHBOARD);
    }

    /**
     * Create a detached, initialised UsageDashboardRecord
     */
    public UsageDashboardRecord(String workspaceName, Integer workspaceId, String userName, LocalDate lastSeen, Long signIns, Long filesUploaded, Long numDocsCompared, Long numExcelCompared, Long simpleShred, Long categoryShred, Long acronymReports, Long annotatedDocsGen, Long dictionarySearchExport, Long discoveryExport, Long readPdfExport, Long readExcelExport, Long dictionaryCreated, Long dictionaryEdited, Long createdDiscoverySnapshots, Long deletedDiscoverySnapshots) {
        // With twenty parameters, sixteen of them Long, the compiler catches only type slips, so
        // argument order must match field positions 0 to 19.
        super(UsageDashboard.USAGE_DASHBOARD);

        setWorkspaceName(workspaceName);
        setWorkspaceId(workspaceId);
        setUserName(userName);
        setLastSeen(lastSeen);
        setSignIns(signIns);
        setFilesUploaded(filesUploaded);
        setNumDocsCompared(numDocsCompared);
        setNumExcelCompared(numExcelCompared);
        setSimpleShred(simpleShred);
        setCategoryShred(categoryShred);
        setAcronymReports(acronymReports);
        setAnnotatedDocsGen(annotatedDocsGen);
        setDictionarySearchExport(dictionarySearchExport);
        setDiscoveryExport(discoveryExport);
        setReadPdfExport(readPdfExport);
        setReadExcelExport(readExcelExport);
        setDictionaryCreated(dictionaryCreated);
        setDictionaryEdited(dictionaryEdited);
        setCreatedDiscoverySnapshots(createdDiscoverySnapshots);
        setDeletedDiscoverySnapshots(deletedDiscoverySnapshots);
        // Runs after all twenty setters, then clears changed flags on null fields of NOT NULL
        // columns, so an insert leaves those columns to database defaults.
        resetChangedOnNotNull();
    }

    /**
     * Create a detached, initialised UsageDashboardRecord
     */
    public UsageDashboardRecord(com.calvitra.documentstore.db.tables.pojos.UsageDashboard value) {
        super(UsageDashboard.USAGE_DASHBOARD);

        // A null POJO gives an empty record with no field changed.
        if (value != null) {
            setWorkspaceName(value.getWorkspaceName());
            setWorkspaceId(value.getWorkspaceId());
            setUserName(value.getUserName());
            setLastSeen(value.getLastSeen());
            setSignIns(value.getSignIns());
            setFilesUploaded(value.getFilesUploaded());
            setNumDocsCompared(value.getNumDocsCompared());
            setNumExcelCompared(value.getNumExcelCompared());
            setSimpleShred(value.getSimpleShred());
            setCategoryShred(value.getCategoryShred());
            setAcronymReports(value.getAcronymReports());
            setAnnotatedDocsGen(value.getAnnotatedDocsGen());
            setDictionarySearchExport(value.getDictionarySearchExport());
            setDiscoveryExport(value.getDiscoveryExport());
            setReadPdfExport(value.getReadPdfExport());
            setReadExcelExport(value.getReadExcelExport());
            setDictionaryCreated(value.getDictionaryCreated());
            setDictionaryEdited(value.getDictionaryEdited());
            setCreatedDiscoverySnapshots(value.getCreatedDiscoverySnapshots());
            setDeletedDiscoverySnapshots(value.getDeletedDiscoverySnapshots());
            resetChangedOnNotNull();
        }
    }
}
