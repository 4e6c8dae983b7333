/*
 * Computes the pipeline columns of the proposal and opportunity exports from stage history, and
 * formats estimated values and user names for export cells. Either public progress method fetches
 * stage history for the given ids and passes it to progressByEntity. progressByEntity reads the
 * clock once and builds one PipelineProgress per timeline row, keyed by entity id. Ids with no
 * timeline row are absent from the map, so callers look them up through PipelineProgress.of. The
 * name and estimate helpers do not depend on that map and can be called in any order.
 */
package com.calvitra.nextgen.service;

import com.calvitra.currency.Currency;
import com.calvitra.currency.CurrencyService;
import com.calvitra.nextgen.assignee.dto.AssigneeDTO;
import com.calvitra.nextgen.domain.ResolvedEstimate;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelinePeriod;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineResponse;
import com.calvitra.nextgen.kanbanstages.dto.StageTimelineRow;
import com.calvitra.nextgen.kanbanstages.service.OpportunityTimelineService;
import com.calvitra.nextgen.kanbanstages.service.ProposalTimelineService;
import com.calvitra.user.dto.UserSummary;
import com.calvitra.user.service.UserSummaryResolver;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Produces the pipeline columns shared by the proposal and opportunity exports: how long an entity has sat in
 * its current stage, how long it has been in the pipeline overall, how close it is to its deadline, and a
 * formatted estimated value. Stage durations are computed from the stage history supplied by the timeline
 * services.
 */
@Component
public class PipelineExportFields {

	/**
	 * Length of one day in milliseconds, as a double so that divisions keep their fractional part.
	 */
	private static final double DAY_MS = java.time.Duration.ofDays(1).toMillis();

	/**
	 * Fixed US symbols give a comma grouping separator and a dot decimal separator whatever the
	 * server's default locale is, so 1234.5 always renders as "1,234.50".
	 */
	private static final DecimalFormatSymbols US_SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);
	/**
	 * Used for amounts with no fractional part, for example 1500 renders as "1,500".
	 */
	private static final String WHOLE_AMOUNT = "#,##0";
	private static final String FRACTIONAL_AMOUNT = "#,##0.00";
	private static final String CLOSED = "closed";
	private static final String DUE_TODAY = "due today";

	private final OpportunityTimelineService opportunityTimelineService;
	private final ProposalTimelineService proposalTimelineService;
	private final CurrencyService currencyService;
	private final UserSummaryResolver userSummaryResolver;
	/**
	 * Every "now" used in the progress calculations comes from this clock, so a fixed clock makes
	 * the day counts and deadline statuses repeatable.
	 */
	private final Clock clock;

	@Autowired
	public PipelineExportFields(OpportunityTimelineService opportunityTimelineService,
			ProposalTimelineService proposalTimelineService, CurrencyService currencyService,
			UserSummaryResolver userSummaryResolver) {
		// The Spring-wired constructor delegates here with the system UTC clock, so production
		// always measures against real UTC time.
		this(opportunityTimelineService, proposalTimelineService, currencyService, userSummaryResolver,
				Clock.systemUTC());
	}

	/**
	 * Package-private so that a fixed clock can be supplied in place of the system UTC clock.
	 */
	PipelineExportFields(OpportunityTimelineService opportunityTimelineService,
			ProposalTimelineService proposalTimelineService, CurrencyService currencyService,
			UserSummaryResolver userSummaryResolver, Clock clock) {
		this.opportunityTimelineService = opportunityTimelineService;
		this.proposalTimelineService = proposalTimelineService;
		this.currencyService = currencyService;
		this.userSummaryResolver = userSummaryResolver;
		this.clock = clock;
	}

	/**
	 * Only ids that come back as rows in the stage history get an entry, keyed by the row's Long
	 * entity id.
	 */
	public Map<Long, PipelineProgress> opportunityProgress(int workspaceId, Collection<Integer> opportunityIds,
			String viewerTimeZone)
			throws SQLException {
		return progressByEntity(opportunityTimelineService.getStageHistory(workspaceId, opportunityIds),
				viewerTimeZone);
	}

	public Map<Long, PipelineProgress> proposalProgress(int workspaceId, Collection<Integer> proposalIds,
			String viewerTimeZone)
			throws SQLException {
		return progressByEntity(proposalTimelineService.getStageHistory(workspaceId, proposalIds), viewerTimeZone);
	}

	/**
	 * Formats the resolved estimate for display, prefixing the symbol of the estimate's own currency or, when
	 * it recorded none, the workspace default. Blank when there is no estimate.
	 */
	public String estimatedValue(ResolvedEstimate estimate, int workspaceId) {
		// Returns blank before any currency lookup, so an entity without an estimate never calls
		// the currency service.
		if (estimate == null || estimate.amount() == null) {
			return "";
		}
		String prefix = currencyPrefix(estimate.currencyCode(), workspaceId);
		return prefix + formatAmount(estimate.amount());
	}

	/**
	 * Maps each user name to the full name shown on exports.
	 */
	public Map<String, String> fullNamesByUserName(Collection<String> userNames) {
		Map<String, String> names = new LinkedHashMap<>();
		// Only the names the resolver returns get an entry, in the resolver's iteration order. A
		// resolved user with no first or last name maps to the bare username.
		userSummaryResolver.resolveUnscoped(userNames).forEach((userName, user) -> names.put(userName, fullName(user)));
		return names;
	}

	/** Joins the team as readable names, in list order, skipping blank ones. */
	public static String fullNames(List<AssigneeDTO> assignees) {
		// Assignees whose name and username are all empty are dropped by the filter below. For
		// example, "Ann Lee" plus an assignee with nothing set gives "Ann Lee" with no stray
		// comma.
		if (assignees == null) {
			return "";
		}
		return assignees.stream()
				.map(assignee -> fullName(new UserSummary(assignee.getUserName(), assignee.getFirstName(),
						assignee.getLastName())))
				.filter(name -> !name.isEmpty())
				.collect(Collectors.joining(", "));
	}

	/**
	 * A user's full name for export. Falls back to the bare username when no first or last name is set, and
	 * to a blank string for a missing user.
	 */
	public static String fullName(UserSummary user) {
		if (user == null) {
			return "";
		}
		// The trim covers a missing side. First name "Ann" with a null last name gives "Ann". Both
		// null gives a single space, which trims to empty and falls through to the username.
		String name = (orEmpty(user.firstName()) + " " + orEmpty(user.lastName())).trim();
		return name.isEmpty() ? orEmpty(user.userName()) : name;
	}

	private Map<Long, PipelineProgress> progressByEntity(StageTimelineResponse timeline, String viewerTimeZone) {
		// The instant is read once, so every row in one export is measured against the same
		// moment.
		Instant now = clock.instant();
		// Deadline status is per-day, so it is measured against the viewer's calendar. An unrecognised zone
		// degrades to UTC rather than failing the export.
		LocalDate today = LocalDate.ofInstant(now, viewerZone(viewerTimeZone));
		Map<Long, PipelineProgress> progress = new LinkedHashMap<>();
		// The LinkedHashMap keeps the timeline's row order. A later row with the same entity id
		// replaces the earlier one.
		for (StageTimelineRow row : timeline.rows()) {
			progress.put(row.entityId(), progressOf(row, now, today));
		}
		return progress;
	}

	private PipelineProgress progressOf(StageTimelineRow row, Instant now, LocalDate today) {
		// Periods without a start are dropped because every duration below is measured from
		// `from`. A null period list counts as empty.
		List<StageTimelinePeriod> periods = row.periods() == null ? List.of()
				: row.periods().stream().filter(period -> period.from() != null).toList();
		// The deadline status is computed before the period check, so an entity with no usable
		// stage history still shows its deadline status.
		String deadlineStatus = deadlineStatus(row, today);
		List<AssigneeDTO> team = row.team() == null ? List.of() : row.team();
		// With no usable periods both day columns stay blank rather than showing "0".
		if (periods.isEmpty()) {
			return new PipelineProgress("", "", deadlineStatus, team);
		}
		// Each period is rounded to whole days before summing. For example, two periods of 1.4
		// days each give 1 + 1 = 2, not the 3 that rounding the 2.8-day total would give.
		long daysInPipeline = periods.stream().mapToLong(period -> daysIn(period, now)).sum();
		// The last period in the list is taken as the current stage, so this relies on the
		// timeline supplying periods in chronological order.
		return new PipelineProgress(daysInCurrentStage(periods.get(periods.size() - 1), now),
				String.valueOf(daysInPipeline), deadlineStatus, team);
	}

	/**
	 * How long the entity has been in its current stage, taken from the latest period. When that period is
	 * terminal the cell is blank.
	 */
	private static String daysInCurrentStage(StageTimelinePeriod currentPeriod, Instant now) {
		if (currentPeriod.terminal()) {
			return "";
		}
		// A current stage entered 2.6 days before now shows "3".
		return String.valueOf(wholeDaysBetween(currentPeriod.from(), now));
	}

	/**
	 * The zone the viewer's deadline dates are judged in. An absent or unrecognised zone resolves to UTC.
	 */
	private static ZoneId viewerZone(String viewerTimeZone) {
		// A null or blank zone goes straight to UTC without calling ZoneId.of.
		if (viewerTimeZone == null || viewerTimeZone.isBlank()) {
			return ZoneOffset.UTC;
		}
		try {
			return ZoneId.of(viewerTimeZone);
		} catch (java.time.DateTimeException unrecognisedZone) {
			return ZoneOffset.UTC;
		}
	}

	private long daysIn(StageTimelinePeriod period, Instant now) {
		// An open period runs up to now. A closed period with no recorded end falls back to its
		// start and so contributes 0 days.
		Instant end = period.open() ? now : (period.to() != null ? period.to() : period.from());
		return wholeDaysBetween(period.from(), end);
	}

	/**
	 * Whole days between two instants, counting fixed-length 24-hour days and rounding any partial day to the
	 * nearer whole number.
	 */
	private static long wholeDaysBetween(Instant from, Instant to) {
		// Example: 36 hours is 1.5 days, which rounds to 2; 35 hours is about 1.46 days, which
		// rounds to 1.
		return Math.round(Duration.between(from, to).toMillis() / DAY_MS);
	}

	/**
	 * How the deadline's UTC date relates to the viewer's today. Blank when there is no deadline, and
	 * "closed" once the entity has been closed.
	 */
	private static String deadlineStatus(StageTimelineRow row, LocalDate today) {
		if (row.deadline() == null) {
			return "";
		}
		// The closed check comes after the deadline check, so a closed entity with no deadline
		// shows blank rather than "closed".
		if (row.closed()) {
			return CLOSED;
		}
		// Counts calendar days from the viewer's today to the deadline's UTC date. With today the
		// 10th, a deadline on the 12th gives 2 ("in 2 days") and one on the 9th gives -1 ("1 day
		// overdue").
		long daysUntil = ChronoUnit.DAYS.between(today, row.deadline().atZone(ZoneOffset.UTC).toLocalDate());
		if (daysUntil == 0) {
			return DUE_TODAY;
		}
		if (daysUntil > 0) {
			return "in " + dayCount(daysUntil);
		}
		return dayCount(-daysUntil) + " overdue";
	}

	private static String dayCount(long days) {
		// Only exactly 1 takes the singular. Zero never reaches here because it is reported as
		// "due today".
		return days + (days == 1 ? " day" : " days");
	}

	private String currencyPrefix(String currencyCode, int workspaceId) {
		// A code known to Currency is shown by its symbol. An unknown code is used as-is, so "XYZ"
		// becomes the prefix "XYZ " because it ends in a letter.
		if (currencyCode != null && !currencyCode.isBlank()) {
			return separated(Currency.fromCode(currencyCode).map(Currency::getSymbol).orElse(currencyCode));
		}
		// When the estimate has no currency code, the symbol comes from the workspace default
		// currency.
		return separated(currencyService.getDefaultCurrency(workspaceId).getSymbol());
	}

	/**
	 * Symbols ending in a letter (CHF, kr) get a separating space; other symbols (£100, €100) are joined.
	 */
	private static String separated(String symbol) {
		// The symbol must be non-empty, since its last character is read.
		return Character.isLetter(symbol.charAt(symbol.length() - 1)) ? symbol + " " : symbol;
	}

	/**
	 * Whole amounts render without decimals, fractional ones with exactly two.
	 */
	private static String formatAmount(java.math.BigDecimal amount) {
		// The scale is checked after stripping zeros. 100.00 becomes 100 and renders as "100",
		// while 100.50 becomes 100.5 and renders as "100.50". Extra decimals are rounded by
		// DecimalFormat's default HALF_EVEN mode, so 12.345 renders as "12.34".
		String pattern = amount.stripTrailingZeros().scale() > 0 ? FRACTIONAL_AMOUNT : WHOLE_AMOUNT;
		// A fresh DecimalFormat is created per call because DecimalFormat is not thread-safe and
		// this component is a shared singleton.
		return new DecimalFormat(pattern, US_SYMBOLS).format(amount);
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
