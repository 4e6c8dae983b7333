/*
 * Builds, for each kind of pipeline row, the list of strings a text search is run against, and
 * filters rows by that search. Each row method renders its scores, money, dates and names through
 * the private formatters. It then hands them to texts, which flattens collections and drops nulls,
 * empty strings and placeholder values. matches tests the search as a case-insensitive substring
 * of any of those strings. Tracked opportunities are first turned into a Jackson tree, so their
 * fields are read by JSON name rather than through getters.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.domain.BaseOpportunityResponse;
import com.calvitra.nextgen.domain.BestFitResponse;
import com.calvitra.nextgen.dto.KanbanOpportunity;
import com.calvitra.nextgen.dto.KanbanProposal;
import com.calvitra.nextgen.dto.ProposalListItem;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelinePeriod;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineRow;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.utils.CompactCurrency;
import com.calvitra.utils.DisplayDateFormats;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * The text a pipeline row contributes to a search, and nothing else.
 *
 * <p>Values in {@link #PLACEHOLDERS} stand for something a row did not have, so they are never matched.
 */
final class PipelineSearchTexts {

    /** Reads the response views as JSON trees. */
    private static final ObjectMapper JSON = new ObjectMapper()
        .registerModule(new JavaTimeModule());

    /**
     * Compared against the trimmed text with exact case, so a lower-case n/a is still kept. The
     * untrimmed text is what gets added.
     */
    private static final Set<String> PLACEHOLDERS = Set.of(
        "\u2014", "-", "N/A", "Not Assigned", "Not recorded", "Not Scored", "No Profile Defined");

    /**
     * Reuses DisplayDateFormats.DATE, so dates here take the same form as wherever else that
     * formatter is used.
     */
    private static final DateTimeFormatter DAY_MONTH_YEAR = DisplayDateFormats.DATE;

    /**
     * Locale.ENGLISH fixes the month abbreviations whatever the default locale is. The formatter
     * has no zone of its own, so dayMonth adds one with withZone; an Instant has no day or month
     * fields to format without one.
     */
    private static final DateTimeFormatter DAY_MONTH = DateTimeFormatter.ofPattern(
        "dd MMM", Locale.ENGLISH);

    /** The opportunity type whose rows contribute no classification, alignment score or status. */
    private static final String SIMPLE_TYPE = "SIMPLE";

    /**
     * Matched against opportunityType, while EBUY_SOURCE is matched against opportunitySource.
     * Either match makes statusLabel use the row's own status text.
     */
    private static final String OCDS_TYPE = "OCDS";

    private static final String EBUY_SOURCE = "EBUY";

    /** Display labels for opportunity sources. */
    private static final Map<String, String> SOURCE_LABELS = Map.of(
        "SAM_GOV", "SAM.gov",
        "MANUAL", "Manual",
        "EBUY", "eBuy",
        "FIND_A_TENDER", "Find a Tender");

    /**
     * Keys are opportunityType values. A type with no entry contributes no text at all, not even
     * its raw code.
     */
    private static final Map<String, String> TYPE_LABELS = Map.of(
        "US_GOV_CON", "U.S. Government",
        "SIMPLE", "Other",
        "OCDS", "UK Government");

    private PipelineSearchTexts() {
    }

    /** Whether any of {@code texts} contains {@code search}, ignoring case; an empty search matches everything. */
    static boolean matches(List<String> texts, String search) {
        // Null and empty both count as no search. Matching is plain substring containment after
        // lower-casing both sides with Locale.ROOT, so "cyber" matches "Cybersecurity" and also
        // any word it sits inside.
        if (StringUtils.isEmpty(search)) {
            return true;
        }
        String needle = search.toLowerCase(Locale.ROOT);
        return texts.stream()
            .anyMatch(text -> text.toLowerCase(Locale.ROOT).contains(needle));
    }

    /** Keeps only the rows matching {@code search}, untouched when there is nothing to search for. */
    static <T> List<T> filter(List<T> items, String search, Function<T, List<String>> textsOf) {
        // Returns the same list instance when there is no search. Otherwise it returns a new list
        // from Stream.toList, which cannot be modified.
        if (StringUtils.isEmpty(search)) {
            return items;
        }
        return items.stream()
            .filter(item -> matches(textsOf.apply(item), search))
            .toList();
    }

    static List<String> kanbanOpportunity(KanbanOpportunity card) {
        // The alignment score becomes text such as 85/100, so a search for "85/100" finds it, and
        // so does a bare "85" as a substring.
        return texts(
            card.getTitle(),
            card.getAgency(),
            scoreOutOf100(card.getBusinessAlignmentScore()),
            compactMoney(card.getEstimatedValue()),
            dayMonthYear(card.getDueDate()),
            fullName(card.getTrackedBy()),
            assigneeNames(card.getAssignees()));
    }

    /** The texts of a tracked opportunity, read from its JSON form. */
    static List<String> trackedOpportunity(BaseOpportunityResponse response) {
        // valueToTree serialises with Jackson's defaults plus JavaTimeModule, so date fields can
        // arrive as arrays or as strings, and shownDate accepts both.
        JsonNode opportunity = JSON.valueToTree(response);
        // SIMPLE rows skip classification, alignment and status. Working this out once keeps the
        // three helpers in agreement.
        boolean simple = SIMPLE_TYPE.equals(text(opportunity, "opportunityType"));
        // customer wins over departmentAgency when both are set. The source and type codes
        // contribute only through their label maps, so an unlabelled code adds nothing.
        return texts(
            text(opportunity, "title"),
            text(opportunity, "externalId"),
            labelOf(SOURCE_LABELS, text(opportunity, "opportunitySource")),
            labelOf(TYPE_LABELS, text(opportunity, "opportunityType")),
            firstNonNull(text(opportunity, "customer"), text(opportunity, "departmentAgency")),
            text(opportunity, "stageName"),
            classificationTexts(opportunity, simple),
            businessAlignmentText(opportunity, simple),
            shownDate(opportunity.get("createdDate")),
            shownDate(opportunity.get("postedDate")),
            shownDate(opportunity.get("dueDate")),
            shownDate(opportunity.get("trackedDate")),
            assigneeNames(response.getAssignees()),
            text(opportunity, "setAside"),
            text(opportunity, "type"),
            statusLabel(opportunity, simple));
    }

    /** The viewer's time zone, falling back to UTC when it is missing or unknown. */
    static ZoneId viewerZone(String timeZone) {
        if (StringUtils.isEmpty(timeZone)) {
            return ZoneOffset.UTC;
        }
        // ZoneId.of throws DateTimeException for both malformed and unknown ids, for example
        // Mars/Base, and either case falls back to UTC.
        try {
            return ZoneId.of(timeZone);
        } catch (DateTimeException unknownZone) {
            return ZoneOffset.UTC;
        }
    }

    /**
     * A timeline row's title, subtitle, current stage, team, deadline day in the viewer's zone, and every stage its
     * periods occupied.
     */
    static List<String> timelineRow(StageTimelineRow row, ZoneId viewerZone) {
        // A row without periods contributes no stage names. Repeated stages stay repeated, which
        // does not change matching, and a period with a null stageName is dropped later by texts.
        List<String> stageNames = row.periods() == null ? List.of() : row.periods().stream()
            .map(StageTimelinePeriod::stageName)
            .toList();
        return texts(
            row.title(),
            row.subtitle(),
            row.currentStageName(),
            assigneeNames(row.team()),
            dayMonth(row.deadline(), viewerZone),
            stageNames);
    }

    static List<String> kanbanProposal(KanbanProposal card) {
        return texts(
            card.getTitle(),
            card.getDepartmentAgency(),
            compactMoney(card.getEstimatedValue()),
            dayMonthYear(card.getDueDate()),
            fullName(card.getStartedBy()),
            assigneeNames(card.getAssignees()));
    }

    static List<String> proposalListItem(ProposalListItem proposal) {
        // The stage name is used when present and the status otherwise, so each row contributes
        // one of the two, never both.
        return texts(
            proposal.getTitle(),
            firstNonNull(proposal.getCustomer(), proposal.getDepartmentAgency()),
            dayMonthYear(proposal.getDueDate()),
            fullName(proposal.getStartedBy()),
            dayMonthYear(proposal.getStartedDate()),
            StringUtils.isEmpty(proposal.getStageName()) ? proposal.getStatus() : proposal.getStageName(),
            assigneeNames(proposal.getAssignees()));
    }

    /** A best-fit row's texts; a missing overall fit counts as 0. */
    static List<String> bestFit(BestFitResponse opportunity) {
        // These scores are passed as they are and become text through toString, for example 72
        // rather than the 72/100 form used on kanban cards. A null overallFit still contributes 0.
        Integer overallFit = opportunity.getOverallFit();
        return texts(
            opportunity.getTitle(),
            opportunity.getDepartmentAgency(),
            opportunity.getBusinessAlignmentScore(),
            opportunity.getTechnicalAlignmentScore(),
            opportunity.getType(),
            overallFit == null ? 0 : overallFit);
    }

    /** The compact money format shared by kanban cards and proposals. */
    static String compactMoney(MonetaryAmount money) {
        // A missing amount or a missing money value gives null, which texts drops, so the row
        // simply has no money entry.
        if (money == null || money.amount() == null) {
            return null;
        }
        return CompactCurrency.format(money.amount(), currencyPrefix(money.currencyCode()));
    }

    static String dayMonthYear(LocalDateTime value) {
        return value == null ? null : DAY_MONTH_YEAR.format(value);
    }

    /** Day and month of an instant in the viewer's zone. */
    private static String dayMonth(Instant value, ZoneId viewerZone) {
        return value == null ? null : DAY_MONTH.withZone(viewerZone).format(value);
    }

    /** The currency's US-locale symbol, or the code itself when it is missing or not a known currency. */
    private static String currencyPrefix(String currencyCode) {
        try {
            // Example: USD gives $ under Locale.US. Currency.getInstance throws
            // NullPointerException for a null code and IllegalArgumentException for a code it does
            // not know. In both cases the code itself, possibly null, becomes the prefix.
            return Currency.getInstance(currencyCode).getSymbol(Locale.US);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return currencyCode;
        }
    }

    /** Labelled NAICS and PSC codes when there is a NAICS code, otherwise the bare classification code. */
    private static List<String> classificationTexts(JsonNode opportunity, boolean simple) {
        if (simple) {
            return List.of();
        }
        String naicsCode = text(opportunity, "naicsCode");
        String classificationCode = text(opportunity, "classificationCode");
        // Example: naicsCode 541512 with no classificationCode gives "NAICS: 541512" and "PSC: "
        // followed by nothing. Without a naicsCode, the row gives the bare classification code, or
        // nothing.
        if (StringUtils.isNotEmpty(naicsCode)) {
            return List.of("NAICS: " + naicsCode, "PSC: " + StringUtils.defaultString(classificationCode));
        }
        return classificationCode == null ? List.of() : List.of(classificationCode);
    }

    /** The alignment score, only for non-SIMPLE rows with a profile defined. */
    private static String businessAlignmentText(JsonNode opportunity, boolean simple) {
        // path returns a missing node rather than null, so asBoolean(false) covers an absent
        // profileDefined. A missing or non-numeric totalScore renders as 0/100.
        if (simple || !opportunity.path("profileDefined").asBoolean(false)) {
            return null;
        }
        JsonNode totalScore = opportunity.path("score").path("totalScore");
        return scoreOutOf100(totalScore.isNumber() ? totalScore.asInt() : 0);
    }

    /** eBuy and OCDS rows show their status in sentence case; other rows show whether they are active. */
    private static String statusLabel(JsonNode opportunity, boolean simple) {
        if (simple) {
            return null;
        }
        String status = text(opportunity, "status");
        // Example: an eBuy or OCDS status of OPEN becomes Open. The empty check comes first
        // because toSentenceCase needs at least one character.
        if (EBUY_SOURCE.equals(text(opportunity, "opportunitySource"))
            || OCDS_TYPE.equals(text(opportunity, "opportunityType"))) {
            return StringUtils.isEmpty(status) ? null : toSentenceCase(status);
        }
        // Other rows read the boolean active flag. A missing or non-boolean value gives no status
        // text, rather than Not Active.
        JsonNode active = opportunity.get("active");
        return active == null || !active.isBoolean() ? null : (active.asBoolean() ? "Active" : "Not Active");
    }

    /** A date given as a year-month-day array or an ISO date string; other text is kept as it is. */
    private static String shownDate(JsonNode value) {
        if (value == null || value.isNull()) {
            return null;
        }
        // Jackson writes a LocalDate as a year, month, day array, and a LocalDateTime as a longer
        // array that starts with the same three values. That is why only the first three elements
        // are read.
        if (value.isArray() && value.size() >= 3) {
            return DAY_MONTH_YEAR.format(LocalDate.of(
                value.get(0).asInt(), value.get(1).asInt(), value.get(2).asInt()));
        }
        return isoDayOrAsIs(value.asText());
    }

    private static String isoDayOrAsIs(String text) {
        try {
            // LocalDate.parse accepts only the ISO year-month-day form, so a date-time string or
            // any other text fails to parse and comes back unchanged.
            return DAY_MONTH_YEAR.format(LocalDate.parse(text));
        } catch (DateTimeParseException notADate) {
            return text;
        }
    }

    /** Every score is rendered as {@code <score>/100}, so that is what matches it. */
    private static String scoreOutOf100(Integer score) {
        return score == null ? null : score + "/100";
    }

    private static String toSentenceCase(String value) {
        // The value must be non-empty, since substring(0, 1) throws on an empty string.
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    /** A field's text, or null when it is absent or null. */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // A field holding an object or an array gives an empty string from asText, which texts
        // later drops.
        return value == null || value.isNull() ? null : value.asText();
    }

    /** The label for {@code key}, or null when there is none. */
    private static String labelOf(Map<String, String> labels, String key) {
        // The null check is needed because a Map.of map throws NullPointerException when asked for
        // a null key.
        return key == null ? null : labels.get(key);
    }

    private static String firstNonNull(String first, String second) {
        return first != null ? first : second;
    }

    private static String fullName(UserSummary user) {
        return user == null ? null : fullName(user.firstName(), user.lastName(), user.userName());
    }

    private static List<String> assigneeNames(Collection<AssigneeDTO> assignees) {
        return assignees == null ? List.of() : assignees.stream()
            .map(assignee -> fullName(assignee.getFirstName(), assignee.getLastName(), assignee.getUserName()))
            .toList();
    }

    /** First and last name, or the user name when both are blank. */
    private static String fullName(String firstName, String lastName, String userName) {
        // Example: a first name with no last name gives just that name, with the trailing space
        // trimmed. When both are blank the result is userName, which may be null and is then
        // dropped by texts.
        String name = (StringUtils.defaultString(firstName) + " " + StringUtils.defaultString(lastName)).trim();
        return name.isEmpty() ? userName : name;
    }

    /** The non-empty texts among the arguments, with collection arguments contributing their own in turn. */
    private static List<String> texts(Object... values) {
        List<String> texts = new ArrayList<>();
        for (Object value : values) {
            addTexts(texts, value);
        }
        return texts;
    }

    private static void addTexts(List<String> texts, Object value) {
        // Collections are flattened recursively, so a list inside a list still adds each of its
        // strings. Any other value is added through toString, which is how Integer scores become
        // text. The order of the output follows the order of the arguments.
        if (value instanceof Collection<?> collection) {
            collection.forEach(item -> addTexts(texts, item));
        } else if (value != null) {
            String text = value.toString();
            if (!text.isEmpty() && !PLACEHOLDERS.contains(text.trim())) {
                texts.add(text);
            }
        }
    }
}
