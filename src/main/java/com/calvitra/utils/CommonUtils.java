/*
 * Collects stateless helpers used across the application: JSON and stack-trace text, version
 * comparison, conversion between snake and camel case, counting long words for readability,
 * lenient date-time parsing, and small text formatting for names and statuses. Stack-trace and
 * request text read the per-thread Context from ContextManager, so they include request details
 * only on a thread where a debug request id is set. The date helpers work as a pair:
 * buildDateTimeFormatter turns a configured name or pattern into a formatter, and
 * getOffsetDateTime tries such formatters in order and turns the first successful parse into an
 * OffsetDateTime. No mutable state is held; the public constants are shared formats and version
 * thresholds.
 */
package com.calvitra.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.common.ContextManager;
import com.calvitra.entity.Context;
import com.calvitra.entity.EnglishSyllableCounter;
import com.calvitra.exception.GenericBadRequestException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import lombok.extern.slf4j.Slf4j;

import org.jooq.tools.StringUtils;
import org.json.JSONException;
import org.json.JSONStringer;

@Slf4j
public class CommonUtils {

	private CommonUtils() {
	}

	public final static int INCLUDE_ANALYSIS_VERSION_FEATURE_VERSION = 3;
	public final static String INCLUDE_WORD_TABLE_FEATURE_VERSION = "4.04";
	public final static String INCLUDE_DICTIONARY_SEARCH_FEATURE_VERSION = "5.0.4";
	public final static String ISO_OFFSET_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ssXXX";

	public static final DateTimeFormatter usDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public static final ZoneId zoneId = ZoneId.of("UTC");

	// Produce a json array from a list
	public static String getListAsJson(List<?> list) throws JSONException {
		// Null and empty lists give "[]" without building a stringer; otherwise each element goes
		// through JSONStringer.value, which throws JSONException for values JSON cannot represent.
		if (list == null || list.isEmpty()) {
			return "[]";
		}

		JSONStringer json = new JSONStringer();
		json.array();
		for (Object item : list) {
			json.value(item);
		}
		json.endArray();
		return json.toString();
	}

	public static String getRequestInfo() {
		Context ctx = ContextManager.getContext();

		if (ctx == null || StringUtils.isEmpty(ctx.getDebugRequestId()))
			return "";

		// The result is "Request #" and the id, followed by the URI and parameters on their own
		// lines only when parameters are present; with no context or no debug id it is empty.
		return "Request #" + ctx.getDebugRequestId() + (ctx.getRequestParams() != null ? "\n" + ctx.getRequestURI() + "\n" + ctx.getRequestParams() : "");
	}

	public static String getStackTrace(Throwable e) {
		return getStackTrace(e, null);
	}

	public static String getStackTrace(Throwable e, String message) {

		StringWriter exceptionWriter = new StringWriter();

		// The request header is added only on a thread with a debug id, and the optional message
		// line comes before the trace.
		Context ctx = ContextManager.getContext();
		if (ctx != null && !StringUtils.isEmpty(ctx.getDebugRequestId())) {
			exceptionWriter.append(getRequestInfo()).append("\n");
		}
		if (message != null) {
			exceptionWriter.append(message).append("\n");
		}
		e.printStackTrace(new PrintWriter(exceptionWriter));
		return exceptionWriter.toString();
	}

	public static String getEventDate() {
		String eventDate = "";
		try {
			// The current time in the JVM default time zone, in XML Schema dateTime form; an empty
			// string comes back if no DatatypeFactory can be created.
			XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
			eventDate = calendar.toXMLFormat();
		} catch (DatatypeConfigurationException e) {
			log.debug("Error creating XML calendar", e);
		}
		return eventDate;
	}

	// Produce a comparable list of integers from a semantic version such as 1.0.2, removing suffixes such as "RC"
	public static List<Integer> parseVersionNumber(String versionString) {
		List<Integer> version = new ArrayList<>();
		// Only dot-separated digit runs are kept, stopping at any suffix, so "1.0.2-RC" gives
		// [1, 0, 2] and "5.0.4-RC2" gives [5, 0, 4], while text with no digits gives an empty list.
		Matcher m = Pattern.compile("[\\d]+").matcher(versionString);
		while (m.find()) {
			if (!version.isEmpty() && versionString.charAt(m.start() - 1) != '.') {
				break;
			}
			version.add(Integer.valueOf(m.group()));
		}
		return version;
	}

	// Comparison of semantic version numbers, ignoring any trailing suffixes such as RC
	public static int compareVersions(String leftVersion, String rightVersion) {
		List<Integer> leftParts = parseVersionNumber(leftVersion);
		List<Integer> rightParts = parseVersionNumber(rightVersion);
		// The shorter list is padded with zeros, so "4.04" and "4.4.0" compare equal, and parts
		// compare as numbers, so "1.10" is greater than "1.9"; only the sign of the first
		// differing part is returned.
		int length = Math.max(leftParts.size(), rightParts.size());
		for (int i = 0; i < length; i++) {
			Integer leftPart = i < leftParts.size()
					? leftParts.get(i)
					: 0;
			Integer rightPart = i < rightParts.size()
					? rightParts.get(i)
					: 0;
			int compare = leftPart.compareTo(rightPart);
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}

	public static String snakeCaseToCamelCase(String s) {
		// Each part is capitalised and the rest lower-cased, e.g. "ACTIVITY_SOURCE" becomes
		// "ActivitySource", so the first letter is upper case too.
		String[] parts = s.split("_");
		StringBuilder camelCaseString = new StringBuilder();
		for (String part : parts) {
			camelCaseString.append(part.substring(0, 1).toUpperCase()).append(part.substring(1).toLowerCase());
		}
		return camelCaseString.toString();
	}

	public static String camelCaseToSnakeCase(String s) {
		// An underscore goes only between a lower-case letter and the capital after it, then
		// everything is upper-cased, e.g. "activitySource" gives "ACTIVITY_SOURCE", while a run of
		// capitals such as "HTMLPage" gives "HTMLPAGE".
		return s.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
	}

	// Load a URL and return its content as a string
	public static String loadUrl(String url) {
		// Decodes with the platform default charset and ends every line, the last included, with a
		// newline; any failure, from a malformed URL to a read error, is logged at debug level and
		// gives an empty string.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));){
			StringBuilder html = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				html.append(line).append("\n");
			}
			return html.toString();
		} catch (Exception e) {
			log.debug("Error loading URL content", e);
			return "";
		}
	}

	public static int handleNumeric(String parameterValue) {
		try {
			// Null and non-numeric text both raise NumberFormatException, which is turned into a
			// bad-request error carrying its message.
			return Integer.valueOf(parameterValue);
		} catch (NumberFormatException e) {
			throw new GenericBadRequestException(e.getMessage());
		}
	}

	public static boolean hasLongWords(String languageCode, List<String> whitelist, String[] words) {
		// existenceOnly makes counting stop at the first long word, so the count is only ever 0 or
		// 1 here.
		return countLongWords(languageCode, whitelist, words, true) > 0;
	}

	public static int countLongWords(String languageCode, List<String> whitelist, String[] words, boolean existenceOnly) {

		boolean isEnglish = true;
		// Unknown language codes are treated as English.
		if (languageCode.equalsIgnoreCase("UNKNOWN") || languageCode.equalsIgnoreCase("EN")) {
			isEnglish = true;
		} else {
			isEnglish = false;
		}

		// English words are measured in syllables and other languages in characters, and the
		// threshold value itself picks the branch below: outside English a word needs more than 6
		// characters, e.g. "Fenster" with 7 counts and "Haus" does not, while in English it needs
		// more than 3 syllables.
		int longWordThreshold = isEnglish
				? 3
				: 6;

		var longWordCount = 0;
		for (String word : words) {
			// Blank entries are skipped, and the whitelist is checked against the lower-cased
			// word, so only lower-case whitelist entries can match.
			if (word.trim().isEmpty())
				continue;

			if (whitelist.contains(word.toLowerCase()))
				continue;

			if (longWordThreshold == 6) {
				if (word.length() > longWordThreshold) {
					// In existence mode the method returns 1 at the first hit instead of counting
					// on.
					if (existenceOnly) {
						return 1;
					}
					longWordCount++;
				}
			} else if (EnglishSyllableCounter.countSyllables(word) > longWordThreshold) {
				if (existenceOnly) {
					return 1;
				}
				longWordCount++;
			}
		}

		return longWordCount;
	}

	/**
	 * Builds a date time formatter for the supplied format string, trying the standard DateTimeFormatter constants, then a builder for other patterns.
	 * @param format the text version of the format
	 * @return formatter defaulting to standard BASIC_ISO_DATE if no appropriate one can be found
	 */
	public static DateTimeFormatter buildDateTimeFormatter(String format) {
		// Names are matched after trimming and upper-casing, so "iso_local_date" selects the
		// constant; anything else is treated as a pattern.
		switch (format.trim().toUpperCase(Locale.ROOT)) {
			case "BASIC_ISO_DATE":
				return DateTimeFormatter.BASIC_ISO_DATE;
			case "ISO_LOCAL_DATE":
				return DateTimeFormatter.ISO_LOCAL_DATE;
			case "ISO_OFFSET_DATE":
				return DateTimeFormatter.ISO_OFFSET_DATE;
			case "ISO_DATE":
				return DateTimeFormatter.ISO_DATE;
			case "ISO_LOCAL_TIME":
				return DateTimeFormatter.ISO_LOCAL_TIME;
			case "ISO_OFFSET_TIME":
				return DateTimeFormatter.ISO_OFFSET_TIME;
			case "ISO_TIME":
				return DateTimeFormatter.ISO_TIME;
			case "ISO_DATE_TIME":
				return DateTimeFormatter.ISO_DATE_TIME;
			case "ISO_ORDINAL_DATE":
				return DateTimeFormatter.ISO_ORDINAL_DATE;
			case "ISO_WEEK_DATE":
				return DateTimeFormatter.ISO_WEEK_DATE;
			case "ISO_INSTANT":
				return DateTimeFormatter.ISO_INSTANT;
			case "RFC_1123_DATE_TIME":
				return DateTimeFormatter.RFC_1123_DATE_TIME;
			case "ISO_OFFSET_DATE_TIME":
				return DateTimeFormatter.ISO_OFFSET_DATE_TIME;
			case "ISO_LOCAL_DATE_TIME":
				return DateTimeFormatter.ISO_LOCAL_DATE_TIME;
			case "ISO_ZONED_DATE_TIME":
				return DateTimeFormatter.ISO_ZONED_DATE_TIME;
			default:
				try {
					// The pattern is used as passed, without trimming, and parsing ignores letter
					// case, so month names match in any case; an invalid pattern is logged and
					// replaced by BASIC_ISO_DATE instead of failing.
					return new DateTimeFormatterBuilder()
							.parseCaseInsensitive()
							.appendPattern(format)
							.toFormatter(java.util.Locale.ROOT);
				} catch (IllegalArgumentException i) {
					log.warn("Can't build a date time formatter from {} defaulting to basic ISO date", format);
					return DateTimeFormatter.BASIC_ISO_DATE;
				}

		}
	}

	/**
	 * Returns null if anything looks wrong
	 *
	 * @param endOfDayInclusive when true, the parsed value is pushed to the last instant
	 *        just before the next midnight of its day, so the whole of that day is included.
	 */
	public static OffsetDateTime getOffsetDateTime(String value, DateTimeFormatter formatter, ZoneId zone, boolean endOfDayInclusive) {
		return getOffsetDateTime(value, List.of(formatter), zone, endOfDayInclusive);
	}

	/**
	 * Parses a timestamp leniently, trying the {@code formatters} in order; the first that
	 * the input matches wins. A value without an offset or instant is interpreted in
	 * {@code zone}, a bare date being taken as the start of that day.
	 *
	 * Returns null if anything looks wrong.
	 *
	 * @param endOfDayInclusive when true, the parsed value is pushed to the last instant
	 *        just before the next midnight of its day, so the whole of that day is included.
	 */
	public static OffsetDateTime getOffsetDateTime(String value, List<DateTimeFormatter> formatters, ZoneId zone, boolean endOfDayInclusive) {
		// A missing value, formatter list or zone returns null at once.
		if (value == null || value.isBlank() || formatters == null || formatters.isEmpty() || zone == null)
			return null;

		String t = value.trim();
		for (DateTimeFormatter formatter : formatters) {
			// Null entries in the list are skipped.
			if (formatter == null) {
				continue;
			}
			// Any exception, whether the text does not match or the parsed fields cannot support a
			// conversion below, counts as a failed attempt.
			try {
				TemporalAccessor v = formatter.parse(t);
				OffsetDateTime odt;
				// Checks go from most to least specific: a parsed offset is kept as given, an
				// instant such as one from ISO_INSTANT is moved into zone, a date-time is placed
				// in zone, and a bare date becomes midnight in zone.
				if (v.isSupported(java.time.temporal.ChronoField.OFFSET_SECONDS)) {
					odt = v.isSupported(java.time.temporal.ChronoField.HOUR_OF_DAY)
							? OffsetDateTime.from(v)
							: LocalDate.from(v).atStartOfDay().atOffset(java.time.ZoneOffset.from(v));
				} else if (v.isSupported(java.time.temporal.ChronoField.INSTANT_SECONDS)) {
					odt = java.time.Instant.from(v).atZone(zone).toOffsetDateTime();
				} else if (v.isSupported(java.time.temporal.ChronoField.HOUR_OF_DAY)) {
					odt = LocalDateTime.from(v).atZone(zone).toOffsetDateTime();
				} else {
					odt = LocalDate.from(v).atStartOfDay(zone).toOffsetDateTime();
				}
				if (!endOfDayInclusive) {
					return odt;
				}
				// Keeps the parsed offset and moves to one nanosecond before the next midnight,
				// e.g. 10:15+02:00 becomes 23:59:59.999999999+02:00 on that same day.
				return odt.toLocalDate().plusDays(1).atStartOfDay().atOffset(odt.getOffset()).minusNanos(1);
			} catch (Exception e) {
				// No match, try the next formatter
			}
		}
		// Reached only when no formatter matched.
		return null;
	}

	/**
	 * If name is {@code baseName} itself it returns 0, if it follows {@code "<baseName> (N)"} then it
	 * returns N, otherwise return 0.
	 */
	public static int determineAndExtractGeneratedSuffix(String baseName, String name) {
		if (name.equals(baseName)) return 0;
		// With baseName "Report", "Report (3)" gives 3, while "Report (x)", "Report(3)" and
		// "Other" give 0, so 0 covers both the plain name and names with no numbered suffix.
		String prefix = baseName + " (";
		if (name.startsWith(prefix) && name.endsWith(")")) {
			try {
				return Integer.parseInt(name.substring(prefix.length(), name.length() - 1));
			} catch (NumberFormatException ignored) {
			}
		}
		return 0;
	}

	// Text of a field, or null when it is absent or JSON null
	public static String text(JsonNode node, String field) {
		// A missing field gives null from get and a JSON null gives a null node, both mapped to
		// null; other values use asText, so a number comes back as its text form.
		JsonNode value = node.get(field);
		return value == null || value.isNull() ? null : value.asText();
	}

	// Capitalises a status, e.g. "COMPLETE" becomes "Complete"
	public static String humanise(String ocdsStatus) {
		if (ocdsStatus == null || ocdsStatus.isBlank()) {
			return null;
		}
		// The whole string is lower-cased in the root locale before only its first character is
		// upper-cased, so "IN_PROGRESS" becomes "In_progress"; null and blank give null.
		String lower = ocdsStatus.trim().toLowerCase(Locale.ROOT);
		return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	// Null-safe trim for string fields; blank becomes null so callers can tell "absent"
	public static String normalise(String value) {
		// Whitespace-only input counts as blank too and becomes null.
		return isBlank(value) ? null : value.trim();
	}

	// Null-safe conversion to an instant
	public static Instant toInstant(OffsetDateTime value) {
		return value == null ? null : value.toInstant();
	}

	// Names summarised to the first three with the rest counted
	public static String nameList(List<String> names) {
		// Up to three names are joined naturally; longer lists show the first three and a count,
		// e.g. five names give "a, b, c and 2 more".
		if (names.size() <= 3) {
			return joinNatural(names);
		}
		List<String> shown = names.subList(0, 3);
		return String.join(", ", shown) + " and " + (names.size() - 3) + " more";
	}

	// Joins names as natural language, comma-separated with "and" before the last (e.g. "a, b and c"), one name being returned bare
	public static String joinNatural(List<String> names) {
		// An empty list gives an empty string and a single name is returned bare.
		if (names.size() <= 1) {
			return String.join("", names);
		}
		return String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.get(names.size() - 1);
	}

	// Suffix naming what a value replaced, empty when nothing was replaced
	public static String wasSuffix(String previous) {
		// e.g. "Draft" gives " (was Draft)" with a leading space, ready to append; null or blank
		// gives an empty string.
		return previous == null || previous.isBlank() ? "" : " (was " + previous + ")";
	}

	public static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

}
