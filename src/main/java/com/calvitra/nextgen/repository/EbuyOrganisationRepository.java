/*
 * Stores the Ebuy business profile of each workspace in ORGANISATION_EBUY, one
 * row per workspace. Lists are stored as text arrays and the enabled fields as a JSON array of
 * column names.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.ORGANISATION_EBUY;

import com.calvitra.nextgen.dto.EbuyOrganisation;

import java.time.OffsetDateTime;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/**
 * Maps each workspace's eBuy business profile between an EbuyOrganisation and its single
 * ORGANISATION_EBUY row, filling in the read, existence, insert and update operations of
 * OrganisationProfileRepository. The seven list fields pass through the inherited toList and
 * toArray helpers and the enabled fields through fromJson and toJson, so the conversion rules live
 * in the base class. Insert and update both stamp LAST_UPDATED with the current time and copy
 * UPDATED_BY from the profile. Nothing here chooses between insert and update; the caller must,
 * and existsForWorkspace gives it the answer.
 */
@Repository
public class EbuyOrganisationRepository extends OrganisationProfileRepository<EbuyOrganisation> {

    /**
     * The context goes to the base class, whose dslContext field every query below runs on.
     */
    public EbuyOrganisationRepository(DSLContext dslContext) {
        super(dslContext);
    }

    /** The workspace's profile, or null when it has none. */
    @Override
    public EbuyOrganisation findByWorkspace(int workspaceId) {
        // fetchOne gives null when the workspace has no row and throws if it has more than one.
        Record r = dslContext.selectFrom(ORGANISATION_EBUY).where(ORGANISATION_EBUY.WORKSPACE_ID.eq(workspaceId)).fetchOne();
        if (r == null) {
            return null;
        }
        // Each list column goes through toList and the enabled fields through fromJson, the
        // reverse of the toArray and toJson conversions that insert and update apply.
        return EbuyOrganisation.builder()
                .workspaceId(r.get(ORGANISATION_EBUY.WORKSPACE_ID))
                .agencies(toList(r.get(ORGANISATION_EBUY.AGENCIES)))
                .contractVehicles(toList(r.get(ORGANISATION_EBUY.CONTRACT_VEHICLES)))
                .contractTypes(toList(r.get(ORGANISATION_EBUY.CONTRACT_TYPES)))
                .naicsCodes(toList(r.get(ORGANISATION_EBUY.NAICS_CODES)))
                .categories(toList(r.get(ORGANISATION_EBUY.CATEGORIES)))
                .subAgencies(toList(r.get(ORGANISATION_EBUY.SUB_AGENCIES)))
                .deliveries(toList(r.get(ORGANISATION_EBUY.DELIVERIES)))
                .enabledFields(fromJson(r.get(ORGANISATION_EBUY.ENABLED_FIELDS)))
                .lastUpdated(r.get(ORGANISATION_EBUY.LAST_UPDATED))
                .updatedBy(r.get(ORGANISATION_EBUY.UPDATED_BY))
                .build();
    }

    @Override
    public boolean existsForWorkspace(int workspaceId) {
        // fetchExists runs an EXISTS query, so the row is checked without being loaded or
        // converted.
        return dslContext.fetchExists(ORGANISATION_EBUY, ORGANISATION_EBUY.WORKSPACE_ID.eq(workspaceId));
    }

    @Override
    public void insert(EbuyOrganisation profile) {
        // WORKSPACE_ID is written only on insert; update uses it as the match key and never
        // changes it.
        dslContext.insertInto(ORGANISATION_EBUY)
                .set(ORGANISATION_EBUY.WORKSPACE_ID, profile.getWorkspaceId())
                .set(ORGANISATION_EBUY.AGENCIES, toArray(profile.getAgencies()))
                .set(ORGANISATION_EBUY.CONTRACT_VEHICLES, toArray(profile.getContractVehicles()))
                .set(ORGANISATION_EBUY.CONTRACT_TYPES, toArray(profile.getContractTypes()))
                .set(ORGANISATION_EBUY.NAICS_CODES, toArray(profile.getNaicsCodes()))
                .set(ORGANISATION_EBUY.CATEGORIES, toArray(profile.getCategories()))
                .set(ORGANISATION_EBUY.SUB_AGENCIES, toArray(profile.getSubAgencies()))
                .set(ORGANISATION_EBUY.DELIVERIES, toArray(profile.getDeliveries()))
                .set(ORGANISATION_EBUY.ENABLED_FIELDS, toJson(profile.getEnabledFields()))
                .set(ORGANISATION_EBUY.LAST_UPDATED, OffsetDateTime.now())
                .set(ORGANISATION_EBUY.UPDATED_BY, profile.getUpdatedBy())
                .execute();
    }

    @Override
    public void update(EbuyOrganisation profile) {
        // The workspace id is only the match, so a profile whose workspace has no row yet updates
        // nothing and creates nothing; every list and the enabled fields are overwritten in full
        // rather than merged.
        dslContext.update(ORGANISATION_EBUY)
                .set(ORGANISATION_EBUY.AGENCIES, toArray(profile.getAgencies()))
                .set(ORGANISATION_EBUY.CONTRACT_VEHICLES, toArray(profile.getContractVehicles()))
                .set(ORGANISATION_EBUY.CONTRACT_TYPES, toArray(profile.getContractTypes()))
                .set(ORGANISATION_EBUY.NAICS_CODES, toArray(profile.getNaicsCodes()))
                .set(ORGANISATION_EBUY.CATEGORIES, toArray(profile.getCategories()))
                .set(ORGANISATION_EBUY.SUB_AGENCIES, toArray(profile.getSubAgencies()))
                .set(ORGANISATION_EBUY.DELIVERIES, toArray(profile.getDeliveries()))
                .set(ORGANISATION_EBUY.ENABLED_FIELDS, toJson(profile.getEnabledFields()))
                .set(ORGANISATION_EBUY.LAST_UPDATED, OffsetDateTime.now())
                .set(ORGANISATION_EBUY.UPDATED_BY, profile.getUpdatedBy())
                .where(ORGANISATION_EBUY.WORKSPACE_ID.eq(profile.getWorkspaceId()))
                .execute();
    }
}
