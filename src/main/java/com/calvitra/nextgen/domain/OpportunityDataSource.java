/*
 * Value of the opportunity data source: date time formats, debug, encoding, format, timezone,
 * column aliases by column name.
 */
package com.calvitra.nextgen.domain;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpportunityDataSource {
    private List<String> dateTimeFormats;
    private Boolean debug;
    private String encoding;
    private String format;
    private ZoneId timezone;
    /** The other names a column goes by, keyed by the column's lower-case name; none unless configured. */
    @Builder.Default
    private Map<String, List<String>> columnAliases = new HashMap<>();
}
