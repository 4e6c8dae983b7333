package com.calvitra.llmusage;

/**
 * Classifies how complete the provider-reported token measurement is for one model call.
 */
public enum UsageMeasurement {

    /** Both required token counts were reported for the call. */
    MEASURED,

    /** Some, but not enough, provider-reported token data is available. */
    PARTIAL,

    /** The response contained no usable token measurement. */
    UNMEASURED
}
