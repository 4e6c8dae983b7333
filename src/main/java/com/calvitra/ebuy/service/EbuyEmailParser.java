/*
 * Reads a GSA eBuy notification e-mail into an EbuyParsedRequest. The RFQ id comes from an
 * "RFQ ID:" (or "RFQ Number:"/"Request ID:") line, else from the first RFQ number (RFQ followed by
 * digits) in the subject or body; an e-mail without one is not an eBuy notification. Other fields
 * come from "Label: value" lines (labels compared without case, spaces or punctuation). The
 * subject tells what happened: cancelled, modified/amended, Q&A/question, closed, otherwise a new
 * request. Dates without an offset are taken as US Eastern time, eBuy's time zone.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyParsedRequest;
import com.calvitra.ebuy.domain.enums.EbuyEmailStatus;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.springframework.stereotype.Component;

/**
 * Holds no state besides static constants; parse turns the body into plain lines with toText,
 * reads every "Label: value" line with labelledFields, picks each field from its label aliases
 * with first, and turns date values into offsets with date.
 */
@Component
public class EbuyEmailParser {

    static final ZoneId EBUY_ZONE = ZoneId.of("America/New_York");
    /**
     * Group 1 is the RFQ id: "RFQ" in any case, then at least four digits, on word boundaries;
     * "rfq1234567" matches, while "RFQ123" and "XRFQ1234" do not. parse upper-cases the match.
     */
    private static final Pattern RFQ_NUMBER = Pattern.compile("\\b(RFQ\\d{4,})\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The label starts with a letter and has 2 to 41 letters, spaces or / & ( ) . - characters (no
     * digits or colons), so the first colon ends it. The value runs to the end of the line and may
     * hold colons: "Close Date: 10/1/2024 3:00 PM" gives "Close Date" and "10/1/2024 3:00 PM".
     */
    private static final Pattern LABEL_LINE = Pattern.compile("^\\s*([A-Za-z][A-Za-z /&().-]{1,40}?)\\s*:\\s*(.+?)\\s*$");
    /**
     * Tried in list order and the first that parses wins; "[:ss]" makes seconds optional, and the
     * 12-hour form comes before the 24-hour one.
     */
    private static final List<DateTimeFormatter> DATE_TIMES = List.of(
            formatter("M/d/yyyy h:mm[:ss] a"), formatter("M/d/yyyy H:mm[:ss]"),
            formatter("MMM d, yyyy h:mm a"), formatter("MMMM d, yyyy h:mm a"), formatter("yyyy-MM-dd HH:mm"));
    /**
     * Date-only forms, tried only after every form in DATE_TIMES has failed.
     */
    private static final List<DateTimeFormatter> DATES = List.of(
            formatter("M/d/yyyy"), formatter("MMM d, yyyy"), formatter("MMMM d, yyyy"), formatter("yyyy-MM-dd"));

    /** The notification as an RFQ, or empty when it names no RFQ. */
    public Optional<EbuyParsedRequest> parse(String subject, String body) {
        String text = toText(body);
        Map<String, String> fields = labelledFields(text);
        // A labelled value counts only if it contains an RFQ number, and only that number is kept:
        // "RFQ ID: RFQ1234567 (Amendment 1)" gives RFQ1234567. Otherwise the subject is searched
        // first, then the body text.
        String requestId = first(fields, "rfqid", "rfqnumber", "requestid", "rfq");
        if (requestId == null || !RFQ_NUMBER.matcher(requestId).find()) {
            requestId = findRfqNumber(StringUtils.defaultString(subject)).orElse(findRfqNumber(text).orElse(null));
        } else {
            Matcher m = RFQ_NUMBER.matcher(requestId);
            // Needs no check of its own, because the test above already found a match in the same
            // string.
            m.find();
            requestId = m.group(1);
        }
        if (requestId == null) {
            return Optional.empty();
        }
        // Each field takes the first non-blank value among its aliases, in the order listed, and
        // stays null when none is present; a date that cannot be read also stays null.
        return Optional.of(EbuyParsedRequest.builder()
                .requestId(requestId.toUpperCase(Locale.ROOT))
                .status(status(subject).getStatus())
                .requestTitle(first(fields, "rfqtitle", "title", "requesttitle"))
                .vehicleName(first(fields, "vehiclename", "vehicle", "schedule", "gwac"))
                .contractVehicle(first(fields, "contractvehicle", "contractnumber", "sin", "category"))
                .contactName(first(fields, "buyername", "buyer", "contactname", "contact", "contractingofficer"))
                .departmentAgency(first(fields, "agency", "department", "departmentagency"))
                .subTier(first(fields, "subagency", "subtier", "office"))
                .postedDate(date(first(fields, "issuedate", "posteddate", "issued", "posted", "startdate")))
                .dueDate(date(first(fields, "closedate", "closingdate", "duedate", "responsedue", "enddate")))
                .build());
    }

    /**
     * Checks run in this order, so the earlier word wins. "Amended RFQ cancelled" is CANCELED and
     * "Q&A closed" is QA_ADDED. A null or unmatched subject is NEW_REQUEST.
     */
    static EbuyEmailStatus status(String subject) {
        String s = StringUtils.defaultString(subject).toLowerCase(Locale.ROOT);
        if (s.contains("cancel")) {
            return EbuyEmailStatus.CANCELED;
        }
        if (s.contains("modif") || s.contains("amend")) {
            return EbuyEmailStatus.AMENDED;
        }
        if (s.contains("q&a") || s.contains("question")) {
            return EbuyEmailStatus.QA_ADDED;
        }
        if (s.contains("closed")) {
            return EbuyEmailStatus.CLOSED;
        }
        return EbuyEmailStatus.NEW_REQUEST;
    }

    private static String toText(String body) {
        if (body == null) {
            return "";
        }
        // Any body holding both '<' and '>' is treated as HTML. Jsoup's text() folds all
        // whitespace, including newlines, so a literal backslash-n marker goes after each block
        // element and becomes a real newline afterwards; without it the whole body would be one
        // line, and at most one label could match.
        if (body.contains("<") && body.contains(">")) {
            var document = Jsoup.parse(body);
            document.select("br, p, div, tr, li").append("\\n");
            return document.text().replace("\\n", "\n");
        }
        return body;
    }

    private static Map<String, String> labelledFields(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String line : text.split("\\r?\\n")) {
            Matcher m = LABEL_LINE.matcher(line);
            if (m.matches()) {
                // The key is the label in lower case with every non-letter removed ("RFQ ID"
                // becomes "rfqid"); putIfAbsent keeps the first value when a label repeats.
                fields.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT).replaceAll("[^a-z]", ""), m.group(2).trim());
            }
        }
        return fields;
    }

    private static String first(Map<String, String> fields, String... labels) {
        for (String label : labels) {
            String value = fields.get(label);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private static Optional<String> findRfqNumber(String text) {
        Matcher m = RFQ_NUMBER.matcher(text);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    static OffsetDateTime date(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Removes a trailing zone word, matched with its case as written. "10/15/2024 2:00 PM ET"
        // becomes "10/15/2024 2:00 PM", which the first DATE_TIMES form reads as
        // 2024-10-15T14:00-04:00, since New York is on daylight time then.
        String text = value.trim().replaceAll("\\s+(ET|EST|EDT|Eastern.*)$", "");
        try {
            // An ISO value with its own offset, such as 2024-10-15T14:00Z, keeps that offset.
            return OffsetDateTime.parse(text);
        } catch (DateTimeParseException ignored) {
            // not ISO with offset
        }
        for (DateTimeFormatter f : DATE_TIMES) {
            try {
                return ZonedDateTime.of(LocalDateTime.parse(text, f), EBUY_ZONE).toOffsetDateTime();
            } catch (DateTimeParseException ignored) {
                // next format
            }
        }
        for (DateTimeFormatter f : DATES) {
            try {
                // A date alone means midnight Eastern: "Oct 15, 2024" gives
                // 2024-10-15T00:00-04:00.
                return LocalDate.parse(text, f).atStartOfDay(EBUY_ZONE).toOffsetDateTime();
            } catch (DateTimeParseException ignored) {
                // next format
            }
        }
        // An unreadable date gives null rather than an error, so the rest of the notification is
        // still stored.
        return null;
    }

    private static DateTimeFormatter formatter(String pattern) {
        // The case-insensitive parsing accepts "pm" and "OCT"; Locale.US fixes English month names
        // and AM/PM markers.
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.US);
    }
}
