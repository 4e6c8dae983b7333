/*
 * Stores the UkTender business profile of each workspace in ORGANISATION_UK_TENDER, one
 * row per workspace. Lists are stored as text arrays and the enabled fields as a JSON array of
 * column names.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.ORGANISATION_UK_TENDER;

import com.calvitra.nextgen.dto.UkTenderOrganisation;

import java.time.OffsetDateTime;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/**
 * Maps a UkTenderOrganisation to and from its single ORGANISATION_UK_TENDER row, keyed by
 * workspace id. The array columns go through the inherited toList and toArray helpers, and the
 * enabled fields go through fromJson and toJson. Callers choose between insert and update;
 * existsForWorkspace tells them whether a row is already there.
 */
@Repository
public class UkTenderOrganisationRepository extends OrganisationProfileRepository<UkTenderOrganisation> {

    /**
     * The DSLContext is handed to OrganisationProfileRepository, and every query below uses the
     * dslContext field inherited from it.
     */
    public UkTenderOrganisationRepository(DSLContext dslContext) {
        super(dslContext);
    }

    /** The workspace's profile, or null when it has none. */
    @Override
    public UkTenderOrganisation findByWorkspace(int workspaceId) {
        // jOOQ's fetchOne returns null when no row matches and throws when more than one does, so
        // this read depends on there being at most one row per workspace.
        Record r = dslContext.selectFrom(ORGANISATION_UK_TENDER).where(ORGANISATION_UK_TENDER.WORKSPACE_ID.eq(workspaceId)).fetchOne();
        if (r == null) {
            return null;
        }
        // Every stored column is copied into the profile: array columns become lists through
        // toList, and the JSON column of enabled field names becomes a list through fromJson.
        return UkTenderOrganisation.builder()
                .workspaceId(r.get(ORGANISATION_UK_TENDER.WORKSPACE_ID))
                .contractingAuthorities(toList(r.get(ORGANISATION_UK_TENDER.CONTRACTING_AUTHORITIES)))
                .cpvCodes(toList(r.get(ORGANISATION_UK_TENDER.CPV_CODES)))
                .noticeTypes(toList(r.get(ORGANISATION_UK_TENDER.NOTICE_TYPES)))
                .suitabilities(toList(r.get(ORGANISATION_UK_TENDER.SUITABILITIES)))
                .deliveryRegions(toList(r.get(ORGANISATION_UK_TENDER.DELIVERY_REGIONS)))
                .localities(toList(r.get(ORGANISATION_UK_TENDER.LOCALITIES)))
                .countries(toList(r.get(ORGANISATION_UK_TENDER.COUNTRIES)))
                .buyerTypes(toList(r.get(ORGANISATION_UK_TENDER.BUYER_TYPES)))
                .procedureTypes(toList(r.get(ORGANISATION_UK_TENDER.PROCEDURE_TYPES)))
                .estimatedValueMin(r.get(ORGANISATION_UK_TENDER.ESTIMATED_VALUE_MIN))
                .estimatedValueMax(r.get(ORGANISATION_UK_TENDER.ESTIMATED_VALUE_MAX))
                .enabledFields(fromJson(r.get(ORGANISATION_UK_TENDER.ENABLED_FIELDS)))
                .lastUpdated(r.get(ORGANISATION_UK_TENDER.LAST_UPDATED))
                .updatedBy(r.get(ORGANISATION_UK_TENDER.UPDATED_BY))
                .build();
    }

    @Override
    public boolean existsForWorkspace(int workspaceId) {
        // fetchExists runs an EXISTS query, so no profile row is read or mapped just to answer yes
        // or no.
        return dslContext.fetchExists(ORGANISATION_UK_TENDER, ORGANISATION_UK_TENDER.WORKSPACE_ID.eq(workspaceId));
    }

    @Override
    public void insert(UkTenderOrganisation profile) {
        // The workspace id is written only here, never by update. LAST_UPDATED is set from the
        // application clock at write time, and whatever lastUpdated the profile carries is not
        // used.
        dslContext.insertInto(ORGANISATION_UK_TENDER)
                .set(ORGANISATION_UK_TENDER.WORKSPACE_ID, profile.getWorkspaceId())
                .set(ORGANISATION_UK_TENDER.CONTRACTING_AUTHORITIES, toArray(profile.getContractingAuthorities()))
                .set(ORGANISATION_UK_TENDER.CPV_CODES, toArray(profile.getCpvCodes()))
                .set(ORGANISATION_UK_TENDER.NOTICE_TYPES, toArray(profile.getNoticeTypes()))
                .set(ORGANISATION_UK_TENDER.SUITABILITIES, toArray(profile.getSuitabilities()))
                .set(ORGANISATION_UK_TENDER.DELIVERY_REGIONS, toArray(profile.getDeliveryRegions()))
                .set(ORGANISATION_UK_TENDER.LOCALITIES, toArray(profile.getLocalities()))
                .set(ORGANISATION_UK_TENDER.COUNTRIES, toArray(profile.getCountries()))
                .set(ORGANISATION_UK_TENDER.BUYER_TYPES, toArray(profile.getBuyerTypes()))
                .set(ORGANISATION_UK_TENDER.PROCEDURE_TYPES, toArray(profile.getProcedureTypes()))
                .set(ORGANISATION_UK_TENDER.ESTIMATED_VALUE_MIN, profile.getEstimatedValueMin())
                .set(ORGANISATION_UK_TENDER.ESTIMATED_VALUE_MAX, profile.getEstimatedValueMax())
                .set(ORGANISATION_UK_TENDER.ENABLED_FIELDS, toJson(profile.getEnabledFields()))
                .set(ORGANISATION_UK_TENDER.LAST_UPDATED, OffsetDateTime.now())
                .set(ORGANISATION_UK_TENDER.UPDATED_BY, profile.getUpdatedBy())
                .execute();
    }

    @Override
    public void update(UkTenderOrganisation profile) {
        // Writes the same columns as insert except WORKSPACE_ID, which only selects the row. If
        // the workspace has no row yet, zero rows change and nothing is created, so a first save
        // has to go through insert.
        dslContext.update(ORGANISATION_UK_TENDER)
                .set(ORGANISATION_UK_TENDER.CONTRACTING_AUTHORITIES, toArray(profile.getContractingAuthorities()))
                .set(ORGANISATION_UK_TENDER.CPV_CODES, toArray(profile.getCpvCodes()))
                .set(ORGANISATION_UK_TENDER.NOTICE_TYPES, toArray(profile.getNoticeTypes()))
                .set(ORGANISATION_UK_TENDER.SUITABILITIES, toArray(profile.getSuitabilities()))
                .set(ORGANISATION_UK_TENDER.DELIVERY_REGIONS, toArray(profile.getDeliveryRegions()))
                .set(ORGANISATION_UK_TENDER.LOCALITIES, toArray(profile.getLocalities()))
                .set(ORGANISATION_UK_TENDER.COUNTRIES, toArray(profile.getCountries()))
                .set(ORGANISATION_UK_TENDER.BUYER_TYPES, toArray(profile.getBuyerTypes()))
                .set(ORGANISATION_UK_TENDER.PROCEDURE_TYPES, toArray(profile.getProcedureTypes()))
                .set(ORGANISATION_UK_TENDER.ESTIMATED_VALUE_MIN, profile.getEstimatedValueMin())
                .set(ORGANISATION_UK_TENDER.ESTIMATED_VALUE_MAX, profile.getEstimatedValueMax())
                .set(ORGANISATION_UK_TENDER.ENABLED_FIELDS, toJson(profile.getEnabledFields()))
                .set(ORGANISATION_UK_TENDER.LAST_UPDATED, OffsetDateTime.now())
                .set(ORGANISATION_UK_TENDER.UPDATED_BY, profile.getUpdatedBy())
                .where(ORGANISATION_UK_TENDER.WORKSPACE_ID.eq(profile.getWorkspaceId()))
                .execute();
    }
}
