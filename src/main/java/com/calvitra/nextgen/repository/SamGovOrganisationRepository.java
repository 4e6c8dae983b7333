/*
 * Stores the SamGov business profile of each workspace in ORGANISATION_SAM_GOV, one
 * row per workspace. Lists are stored as text arrays and the enabled fields as a JSON array of
 * column names.
 */
package com.calvitra.nextgen.repository;

import static com.calvitra.documentstore.db.Tables.ORGANISATION_SAM_GOV;

import com.calvitra.nextgen.dto.SamGovOrganisation;

import java.time.OffsetDateTime;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.springframework.stereotype.Repository;

/**
 * Fills the profile repository base for SAM.gov. The dslContext field and the converters toList,
 * toArray, toJson and fromJson are inherited from OrganisationProfileRepository.
 */
@Repository
public class SamGovOrganisationRepository extends OrganisationProfileRepository<SamGovOrganisation> {

    /**
     * The context is handed to the base class, which holds the dslContext used by every query
     * here.
     */
    public SamGovOrganisationRepository(DSLContext dslContext) {
        super(dslContext);
    }

    /** The workspace's profile, or null when it has none. */
    @Override
    public SamGovOrganisation findByWorkspace(int workspaceId) {
        // fetchOne returns null when the workspace has no row and throws if it has more than one.
        Record r = dslContext.selectFrom(ORGANISATION_SAM_GOV).where(ORGANISATION_SAM_GOV.WORKSPACE_ID.eq(workspaceId)).fetchOne();
        if (r == null) {
            return null;
        }
        // Seven list columns go through toList and the enabled fields through fromJson. Place of
        // performance, office location and the two audit columns are copied as they are.
        return SamGovOrganisation.builder()
                .workspaceId(r.get(ORGANISATION_SAM_GOV.WORKSPACE_ID))
                .departmentAgencies(toList(r.get(ORGANISATION_SAM_GOV.DEPARTMENT_AGENCIES)))
                .naicsCodes(toList(r.get(ORGANISATION_SAM_GOV.NAICS_CODES)))
                .classificationCodes(toList(r.get(ORGANISATION_SAM_GOV.CLASSIFICATION_CODES)))
                .contractTypes(toList(r.get(ORGANISATION_SAM_GOV.CONTRACT_TYPES)))
                .setAsides(toList(r.get(ORGANISATION_SAM_GOV.SET_ASIDES)))
                .subTiers(toList(r.get(ORGANISATION_SAM_GOV.SUB_TIERS)))
                .offices(toList(r.get(ORGANISATION_SAM_GOV.OFFICES)))
                .placeOfPerformance(r.get(ORGANISATION_SAM_GOV.PLACE_OF_PERFORMANCE))
                .officeLocation(r.get(ORGANISATION_SAM_GOV.OFFICE_LOCATION))
                .enabledFields(fromJson(r.get(ORGANISATION_SAM_GOV.ENABLED_FIELDS)))
                .lastUpdated(r.get(ORGANISATION_SAM_GOV.LAST_UPDATED))
                .updatedBy(r.get(ORGANISATION_SAM_GOV.UPDATED_BY))
                .build();
    }

    @Override
    public boolean existsForWorkspace(int workspaceId) {
        // Runs an EXISTS query without loading the row, so callers can choose between insert and
        // update.
        return dslContext.fetchExists(ORGANISATION_SAM_GOV, ORGANISATION_SAM_GOV.WORKSPACE_ID.eq(workspaceId));
    }

    @Override
    public void insert(SamGovOrganisation profile) {
        // LAST_UPDATED is set to the application's current time, not taken from the profile. The
        // workspace id comes from the profile. List fields go through toArray and enabled fields
        // through toJson, the reverse of findByWorkspace.
        dslContext.insertInto(ORGANISATION_SAM_GOV)
                .set(ORGANISATION_SAM_GOV.WORKSPACE_ID, profile.getWorkspaceId())
                .set(ORGANISATION_SAM_GOV.DEPARTMENT_AGENCIES, toArray(profile.getDepartmentAgencies()))
                .set(ORGANISATION_SAM_GOV.NAICS_CODES, toArray(profile.getNaicsCodes()))
                .set(ORGANISATION_SAM_GOV.CLASSIFICATION_CODES, toArray(profile.getClassificationCodes()))
                .set(ORGANISATION_SAM_GOV.CONTRACT_TYPES, toArray(profile.getContractTypes()))
                .set(ORGANISATION_SAM_GOV.SET_ASIDES, toArray(profile.getSetAsides()))
                .set(ORGANISATION_SAM_GOV.SUB_TIERS, toArray(profile.getSubTiers()))
                .set(ORGANISATION_SAM_GOV.OFFICES, toArray(profile.getOffices()))
                .set(ORGANISATION_SAM_GOV.PLACE_OF_PERFORMANCE, profile.getPlaceOfPerformance())
                .set(ORGANISATION_SAM_GOV.OFFICE_LOCATION, profile.getOfficeLocation())
                .set(ORGANISATION_SAM_GOV.ENABLED_FIELDS, toJson(profile.getEnabledFields()))
                .set(ORGANISATION_SAM_GOV.LAST_UPDATED, OffsetDateTime.now())
                .set(ORGANISATION_SAM_GOV.UPDATED_BY, profile.getUpdatedBy())
                .execute();
    }

    @Override
    public void update(SamGovOrganisation profile) {
        // Rewrites every profile column of the workspace's row, so a field left empty or null in
        // the profile replaces the stored value with whatever toArray or toJson gives for it. The
        // workspace id is only the match key and is not changed. With no row for the workspace,
        // zero rows are updated and nothing is inserted; existsForWorkspace and insert cover that
        // case.
        dslContext.update(ORGANISATION_SAM_GOV)
                .set(ORGANISATION_SAM_GOV.DEPARTMENT_AGENCIES, toArray(profile.getDepartmentAgencies()))
                .set(ORGANISATION_SAM_GOV.NAICS_CODES, toArray(profile.getNaicsCodes()))
                .set(ORGANISATION_SAM_GOV.CLASSIFICATION_CODES, toArray(profile.getClassificationCodes()))
                .set(ORGANISATION_SAM_GOV.CONTRACT_TYPES, toArray(profile.getContractTypes()))
                .set(ORGANISATION_SAM_GOV.SET_ASIDES, toArray(profile.getSetAsides()))
                .set(ORGANISATION_SAM_GOV.SUB_TIERS, toArray(profile.getSubTiers()))
                .set(ORGANISATION_SAM_GOV.OFFICES, toArray(profile.getOffices()))
                .set(ORGANISATION_SAM_GOV.PLACE_OF_PERFORMANCE, profile.getPlaceOfPerformance())
                .set(ORGANISATION_SAM_GOV.OFFICE_LOCATION, profile.getOfficeLocation())
                .set(ORGANISATION_SAM_GOV.ENABLED_FIELDS, toJson(profile.getEnabledFields()))
                .set(ORGANISATION_SAM_GOV.LAST_UPDATED, OffsetDateTime.now())
                .set(ORGANISATION_SAM_GOV.UPDATED_BY, profile.getUpdatedBy())
                .where(ORGANISATION_SAM_GOV.WORKSPACE_ID.eq(profile.getWorkspaceId()))
                .execute();
    }
}
