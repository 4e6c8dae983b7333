/*
 * The scored fields of an eBuy organisation profile, each with the database column name used as
 * its key in enabled-field lists and score maps, and a reader for its value on a profile.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.nextgen.dto.EbuyOrganisation;

import java.util.function.Function;

public enum EbuyOrganisationProperty {
    AGENCIES("agencies", EbuyOrganisation::getAgencies),
    CONTRACT_VEHICLES("contract_vehicles", EbuyOrganisation::getContractVehicles),
    CONTRACT_TYPES("contract_types", EbuyOrganisation::getContractTypes),
    NAICS_CODES("naics_codes", EbuyOrganisation::getNaicsCodes),
    CATEGORIES("categories", EbuyOrganisation::getCategories),
    SUB_AGENCIES("sub_agencies", EbuyOrganisation::getSubAgencies),
    DELIVERIES("deliveries", EbuyOrganisation::getDeliveries);

    private final String dbColumnName;
    private final Function<EbuyOrganisation, Object> reader;

    EbuyOrganisationProperty(String dbColumnName, Function<EbuyOrganisation, Object> reader) {
        this.dbColumnName = dbColumnName;
        this.reader = reader;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public Object getValue(EbuyOrganisation profile) {
        return reader.apply(profile);
    }
}
