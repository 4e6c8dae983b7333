/*
 * The scored fields of a SAM.gov organisation profile, each with the database column name used
 * as its key in enabled-field lists and score maps, and a reader for its value on a profile.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.nextgen.dto.SamGovOrganisation;

import java.util.function.Function;

public enum SamGovOrganisationProperty {
    DEPARTMENT_AGENCIES("department_agencies", SamGovOrganisation::getDepartmentAgencies),
    NAICS_CODES("naics_codes", SamGovOrganisation::getNaicsCodes),
    CLASSIFICATION_CODES("classification_codes", SamGovOrganisation::getClassificationCodes),
    CONTRACT_TYPES("contract_types", SamGovOrganisation::getContractTypes),
    SET_ASIDES("set_asides", SamGovOrganisation::getSetAsides),
    SUB_TIERS("sub_tiers", SamGovOrganisation::getSubTiers),
    OFFICES("offices", SamGovOrganisation::getOffices),
    PLACE_OF_PERFORMANCE("place_of_performance", SamGovOrganisation::getPlaceOfPerformance),
    OFFICE_LOCATION("office_location", SamGovOrganisation::getOfficeLocation);

    private final String dbColumnName;
    private final Function<SamGovOrganisation, Object> reader;

    SamGovOrganisationProperty(String dbColumnName, Function<SamGovOrganisation, Object> reader) {
        this.dbColumnName = dbColumnName;
        this.reader = reader;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public Object getValue(SamGovOrganisation profile) {
        return reader.apply(profile);
    }
}
