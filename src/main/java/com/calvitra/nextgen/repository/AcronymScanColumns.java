package com.calvitra.nextgen.repository;

/**
 * The pair of columns a scan result travels as.
 *
 * <p>Both ends {@code null} is the column-absent value.
 *
 * @param resultJson  the scan result serialized as JSON
 * @param fingerprint the fingerprint stored with the scan result
 */
public record AcronymScanColumns(String resultJson, String fingerprint) {

    /**
     * The column-absent value, with both columns {@code null}.
     */
    public static final AcronymScanColumns NONE = new AcronymScanColumns(null, null);

}
