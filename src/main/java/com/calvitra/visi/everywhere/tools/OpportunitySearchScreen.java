/*
 * Reads the search page's reported filters out of a loose page-state map and converts each value
 * to text, a list, a flag or a number. Unreadable or blank values become null. The page must mark
 * its filters as reproducible before a search may stay within them; otherwise the refusal names
 * the filters the page listed as not reproducible. The key constants are shared with the request
 * builders, which each read only the keys their source uses.
 */
package com.calvitra.visi.everywhere.tools;

import com.calvitra.visi.everywhere.exception.VisiToolException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * What a search page's grid is showing right now, read from the page state under the keys the page reports.
 * <p>
 * When the page does not claim its filters are reproducible, {@link #requireReproducible()} refuses and
 * names the filters that are in the way.
 */
final class OpportunitySearchScreen {

    /** The page's claim that the filters it reports reproduce its grid. */
    static final String REPRODUCIBLE = "filtersAreReproducible";

    /**
     * Expected to hold a list of filter names, which are joined into the refusal message.
     */
    static final String NOT_REPRODUCIBLE = "filtersNotReproducible";

    /**
     * Keys the page reports its filters under; each request builder reads a different subset.
     */
    static final String KEYWORDS = "filterKeywords";
    static final String NAME = "filterName";
    static final String TITLE = "filterTitle";
    static final String DEPARTMENT_AGENCIES = "filterDepartmentAgencies";
    static final String BUYER_NAME = "filterBuyerName";
    static final String SUB_TIER = "filterSubTier";
    static final String OFFICE = "filterOffice";
    static final String OFFICE_LOCATION = "filterOfficeLocation";
    static final String PLACE_OF_PERFORMANCE = "filterPlaceOfPerformance";
    static final String NAICS = "filterNaics";
    static final String CLASSIFICATION_CODE = "filterClassificationCode";
    static final String SET_ASIDE = "filterSetAside";
    static final String NOTICE_TYPE = "filterNoticeType";
    static final String NOTICE_TYPE_CODE = "filterNoticeTypeCode";
    static final String CPV_CODE = "filterCpvCode";
    static final String ACTIVE = "filterActive";
    static final String STATUS = "filterStatus";
    static final String VEHICLE_NAME = "filterVehicleName";
    static final String CONTRACT_VEHICLE = "filterContractVehicle";
    static final String PROCUREMENT_STAGE = "filterProcurementStage";
    static final String BUYER_TYPE = "filterBuyerType";
    static final String BUYER_REGION = "filterBuyerRegion";
    static final String PROCEDURE_TYPE = "filterProcedureType";
    static final String ABOVE_THRESHOLD = "filterAboveThreshold";
    static final String FRAMEWORK_AGREEMENT = "filterFrameworkAgreement";
    static final String RELATIVE_DUE_DATE = "filterRelativeDueDate";
    static final String CREATED_FROM = "filterCreatedFrom";
    static final String CREATED_TO = "filterCreatedTo";
    static final String POSTED_FROM = "filterPostedFrom";
    static final String POSTED_TO = "filterPostedTo";
    static final String PUBLISHED_FROM = "filterPublishedFrom";
    static final String PUBLISHED_TO = "filterPublishedTo";
    static final String DUE_FROM = "filterDueFrom";
    static final String DUE_TO = "filterDueTo";
    static final String SUBMISSION_DEADLINE_FROM = "filterSubmissionDeadlineFrom";
    static final String SUBMISSION_DEADLINE_TO = "filterSubmissionDeadlineTo";
    static final String ESTIMATED_VALUE_FROM = "filterEstimatedValueFrom";
    static final String ESTIMATED_VALUE_TO = "filterEstimatedValueTo";
    static final String LAST_UPDATED_FROM = "filterLastUpdatedFrom";
    static final String LAST_UPDATED_TO = "filterLastUpdatedTo";

    /**
     * The %s receives the joined filter names or the fallback phrase; the text is addressed to the
     * assistant.
     */
    private static final String CANNOT_REPRODUCE = "The screen is narrowed by %s, which these tools "
        + "cannot apply. Tell the user you cannot answer within their current results while that filter "
        + "is on, because the answer would cover more than the grid shows. Offer to search the whole "
        + "source instead, and say that is what you are doing.";

    private static final String SOMETHING_THIS_PAGE_CANNOT_APPLY = "a filter this page cannot apply";

    /**
     * Held exactly as given, not copied.
     */
    private final Map<String, Object> state;

    private OpportunitySearchScreen(Map<String, Object> state) {
        this.state = state;
    }

    /**
     * A null page state becomes an empty map, so every read returns null and requireReproducible
     * always throws.
     */
    static OpportunitySearchScreen of(Map<String, Object> pageState) {
        return new OpportunitySearchScreen(pageState == null ? Map.of() : pageState);
    }

    /**
     * Only a Boolean TRUE passes; the string "true" does not.
     */
    void requireReproducible() {
        if (Boolean.TRUE.equals(state.get(REPRODUCIBLE))) {
            return;
        }
        throw new VisiToolException(CANNOT_REPRODUCE.formatted(unreproducible()));
    }

    /** A text value, or the first entry when the page reported a list. */
    String text(String key) {
        // Strings are trimmed, and a list yields its first entry, so [" a ", "b"] gives "a". A
        // Boolean or Number gives null here; flag and number handle those types before calling
        // text.
        Object value = state.get(key);
        if (value instanceof String text) {
            return StringUtils.trimToNull(text);
        }
        return value instanceof List<?> values && !values.isEmpty()
            ? StringUtils.trimToNull(String.valueOf(values.get(0))) : null;
    }

    /**
     * Entries are trimmed and blank ones dropped, so ["x", " "] gives ["x"] and a list of only
     * blanks gives null. A single string becomes a one-entry list.
     */
    List<String> list(String key) {
        Object value = state.get(key);
        if (value instanceof List<?> values) {
            List<String> entries = values.stream().map(String::valueOf).map(StringUtils::trimToNull)
                .filter(Objects::nonNull).toList();
            return entries.isEmpty() ? null : entries;
        }
        String single = text(key);
        return single == null ? null : List.of(single);
    }

    /**
     * Text goes through Boolean.parseBoolean, so "TRUE" gives true and anything else, such as
     * "yes", gives false; only a missing or blank value gives null.
     */
    Boolean flag(String key) {
        Object value = state.get(key);
        if (value instanceof Boolean flag) {
            return flag;
        }
        String text = text(key);
        return text == null ? null : Boolean.parseBoolean(text);
    }

    /**
     * A Number is truncated by intValue, so 7.9 gives 7, while the text "7.5" fails
     * Integer.valueOf and gives null.
     */
    Integer number(String key) {
        Object value = state.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        String text = text(key);
        if (text == null) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String unreproducible() {
        // For example, ["Saved search", "Tags"] gives "Saved search, Tags". A missing, empty or
        // non-list value falls back to the generic phrase.
        if (state.get(NOT_REPRODUCIBLE) instanceof List<?> named && !named.isEmpty()) {
            return named.stream().map(String::valueOf).reduce((first, second) -> first + ", " + second)
                .orElse(SOMETHING_THIS_PAGE_CANNOT_APPLY);
        }
        return SOMETHING_THIS_PAGE_CANNOT_APPLY;
    }
}
