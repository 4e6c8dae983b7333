/*
 * The scored fields of a UK tender organisation profile, each with the database column name used
 * as its key in enabled-field lists and score maps, and a reader for its value on a profile. The
 * two estimated values score together under the minimum's column.
 */
package com.calvitra.nextgen.domain.enums;

import com.calvitra.nextgen.dto.UkTenderOrganisation;

import java.util.function.Function;

public enum UkTenderOrganisationProperty {
    CONTRACTING_AUTHORITIES("contracting_authorities", UkTenderOrganisation::getContractingAuthorities),
    CPV_CODES("cpv_codes", UkTenderOrganisation::getCpvCodes),
    NOTICE_TYPES("notice_types", UkTenderOrganisation::getNoticeTypes),
    SUITABILITIES("suitabilities", UkTenderOrganisation::getSuitabilities),
    DELIVERY_REGIONS("delivery_regions", UkTenderOrganisation::getDeliveryRegions),
    LOCALITIES("localities", UkTenderOrganisation::getLocalities),
    COUNTRIES("countries", UkTenderOrganisation::getCountries),
    BUYER_TYPES("buyer_types", UkTenderOrganisation::getBuyerTypes),
    PROCEDURE_TYPES("procedure_types", UkTenderOrganisation::getProcedureTypes),
    ESTIMATED_VALUE_MIN("estimated_value_min", UkTenderOrganisation::getEstimatedValueMin),
    ESTIMATED_VALUE_MAX("estimated_value_max", UkTenderOrganisation::getEstimatedValueMax);

    private final String dbColumnName;
    private final Function<UkTenderOrganisation, Object> reader;

    UkTenderOrganisationProperty(String dbColumnName, Function<UkTenderOrganisation, Object> reader) {
        this.dbColumnName = dbColumnName;
        this.reader = reader;
    }

    public String getDbColumnName() {
        return dbColumnName;
    }

    public Object getValue(UkTenderOrganisation profile) {
        return reader.apply(profile);
    }
}
