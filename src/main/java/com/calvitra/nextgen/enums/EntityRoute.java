/*
 * Which response shape an opportunity is served in, picked from its detail type and its source.
 */
package com.calvitra.nextgen.enums;

public enum EntityRoute {
    SAM_GOV,
    EBUY,
    OCDS,
    MANUAL;

    /**
     * Simple records are manual and OCDS records are UK tenders whatever their source; US
     * government records are eBuy when they came from eBuy and SAM.gov otherwise.
     */
    public static EntityRoute resolve(EntityTypes type, EntitySource source) {
        return switch (type) {
            case SIMPLE -> MANUAL;
            case OCDS -> OCDS;
            case US_GOV_CON -> source == EntitySource.EBUY ? EBUY : SAM_GOV;
        };
    }
}
