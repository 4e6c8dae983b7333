/*
 * Learns contract-vehicle prefixes from the award numbers of ingested SAM.gov notices. An award
 * number's prefix is its first PREFIX_LENGTH letters and digits (for GSA contracts the issuing
 * office and vehicle, e.g. 47QTCA); a prefix matched by no stored pattern is stored with a
 * pattern that matches it and the award number as example, for an administrator to name the
 * vehicle (vehicle_name stays empty until then).
 */
package com.calvitra.ebuy.service;

import static com.calvitra.documentstore.db.tables.ContractVehiclePattern.CONTRACT_VEHICLE_PATTERN;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ContractPatternDiscoveryService {

    static final int PREFIX_LENGTH = 6;
    static final int MIN_AWARD_NUMBER_LENGTH = 10;
    static final String DISCOVERED_BY = "system";

    private final DSLContext dslContext;

    /** Stores the prefixes of the award numbers that no stored pattern covers; returns how many. */
    public int detectAndStoreUnknownPrefixes(List<String> awardNumbers) {
        if (awardNumbers == null || awardNumbers.isEmpty()) {
            return 0;
        }
        List<Pattern> known = dslContext.select(CONTRACT_VEHICLE_PATTERN.PREFIX, CONTRACT_VEHICLE_PATTERN.GENERATED_REGEX)
                .from(CONTRACT_VEHICLE_PATTERN)
                .fetch(r -> compile(r.value2(), r.value1()));
        Map<String, String> unknown = new LinkedHashMap<>();
        for (String awardNumber : awardNumbers) {
            String normalised = normalise(awardNumber);
            if (normalised.length() < MIN_AWARD_NUMBER_LENGTH
                    || known.stream().anyMatch(p -> p.matcher(normalised).matches())) {
                continue;
            }
            unknown.putIfAbsent(normalised.substring(0, PREFIX_LENGTH), normalised);
        }
        int stored = 0;
        for (Map.Entry<String, String> entry : unknown.entrySet()) {
            stored += dslContext.insertInto(CONTRACT_VEHICLE_PATTERN)
                    .set(CONTRACT_VEHICLE_PATTERN.PREFIX, entry.getKey())
                    .set(CONTRACT_VEHICLE_PATTERN.GENERATED_REGEX, "^" + entry.getKey() + "[A-Z0-9]*$")
                    .set(CONTRACT_VEHICLE_PATTERN.EXAMPLE_CONTRACT, entry.getValue().length() > 50
                            ? entry.getValue().substring(0, 50) : entry.getValue())
                    .set(CONTRACT_VEHICLE_PATTERN.CREATED_BY, DISCOVERED_BY)
                    .set(CONTRACT_VEHICLE_PATTERN.UPDATED_BY, DISCOVERED_BY)
                    .onConflictDoNothing()
                    .execute();
        }
        if (stored > 0) {
            log.info("Discovered {} new contract vehicle prefixes", stored);
        }
        return stored;
    }

    static String normalise(String awardNumber) {
        return awardNumber == null ? "" : awardNumber.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    private static Pattern compile(String regex, String prefix) {
        try {
            if (regex != null && !regex.isBlank()) {
                return Pattern.compile(regex);
            }
        } catch (PatternSyntaxException e) {
            log.warn("Ignoring invalid contract vehicle pattern {}", regex);
        }
        return Pattern.compile("^" + Pattern.quote(prefix) + ".*");
    }
}
