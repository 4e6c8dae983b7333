/*
 * Builds CSV exports of activity data. streamLogCsv writes the query-filtered activity log
 * straight to an output stream inside one read-only transaction, and turns each entry's JSON
 * metadata into extra lines of its Description cell. The exportBy* methods fetch summary DTOs from
 * ActivitySummaryService, build a list of string rows one section at a time with empty rows
 * between sections, and pass the list to CSVUtils.formatToCSV to get one String. The two user
 * exports share the column list from buildUserColumns, so header and data cells line up only when
 * both are built from the same list.
 */
package com.calvitra.activitylog.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.activitylog.catalog.UsageField;
import com.calvitra.activitylog.catalog.UsageFieldCatalog;
import com.calvitra.activitylog.dto.ActivityLogEntryDto;
import com.calvitra.activitylog.dto.ActivityLogQuery;
import com.calvitra.activitylog.dto.ActivitySummaryByAreaResponseDto;
import com.calvitra.activitylog.dto.ActivitySummaryByUserResponseDto;
import com.calvitra.activitylog.enums.Area;
import com.calvitra.activitylog.repository.ActivitySummaryRepository;
import com.calvitra.activitylog.util.ActivityDisplayLabels;
import com.calvitra.activitylog.util.ActivityProductAreas;
import com.calvitra.utils.CSVUtils;
import com.calvitra.utils.CommonUtils;
import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.utils.FormulaSafeCSVWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivitySummaryExportService {

  // CSV export section titles.
  private static final String ACTIONS_BY_AREA_SECTION = "Actions by area";
  private static final String WORKSPACE_USAGE_SECTION = "Workspace usage";
  private static final String WORKSPACE_VOLUME_SECTION = "Workspace volume";
  private static final String FEATURE_USAGE_SECTION = "Feature usage by area";
  private static final String ACTIONS_BY_USER_SECTION = "Actions by user";

  // UTF-8 BOM prefix so spreadsheet applications detect the UTF-8 encoding. Only prepended on the
  // streaming log export.
  private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

  /**
   * Supplies the aggregated DTOs and last sign-in times for the summary exports; the log export
   * does not use it.
   */
  private final ActivitySummaryService activitySummaryService;

  // Streams the query-filtered log rows straight to the CSV writer.
  private final ActivitySummaryRepository activitySummaryRepository;

  public ActivitySummaryExportService(
      ActivitySummaryService activitySummaryService,
      ActivitySummaryRepository activitySummaryRepository) {
    this.activitySummaryService = activitySummaryService;
    this.activitySummaryRepository = activitySummaryRepository;
  }

  // Header row of the log export; buildLogRow fills the columns in this order.
  private static final String[] LOG_HEADER_ROW =
      {
        "User", "Area", "Action", "Item", "Type", "Description", "Date / Time (UTC)"
      };

  // Character budget for the whole Description cell.
  private static final int CELL_CHAR_BUDGET = 5000;

  // Legacy VT Docs area code, reported separately from the catalog areas.
  private static final String AREA_VT_DOCS_LEGACY = "VT_DOCS_LEGACY";

  // Gate outcome marking a skipped gate.
  private static final String OUTCOME_SKIPPED = "SKIPPED";

  // Streams the log as CSV directly to the given OutputStream: a BOM, the header row, then one
  // row per matching entry.
  @Transactional(readOnly = true)
  public void streamLogCsv(ActivityLogQuery query, OutputStream outputStream) throws IOException {
    // Written to the raw stream before the character writer wraps it, so the BOM is always the
    // first three bytes, ahead of the header row.
    outputStream.write(UTF8_BOM);
    // The writer is flushed but never closed in this method, so outputStream stays open for
    // whoever passed it in.
    var writer =
        new FormulaSafeCSVWriter(
            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    writer.writeNext(LOG_HEADER_ROW);
    // Each row is written from inside the repository callback as entries arrive, so the log is
    // never collected into a list; the read-only transaction covers the whole callback loop.
    activitySummaryRepository.streamMatching(query, entry -> writer.writeNext(buildLogRow(entry)));
    // Since the writer is never closed, this flush is what pushes the last buffered rows into
    // outputStream.
    writer.flush();
  }

  // Maps one entry to its CSV row in header order.
  private String[] buildLogRow(ActivityLogEntryDto entry) {
    // The order must match LOG_HEADER_ROW: the sub-area label goes under "Action" and the
    // humanized entry action goes under "Type", so moving either one mislabels the column.
    return new String[] {
      logUserName(entry),
      areaLabel(entry.area()),
      subAreaLabel(entry.area(), entry.subArea()),
      entry.name(),
      humanize(entry.action()),
      flattenedDescription(entry),
      logDateTime(entry.eventTimestamp())
    };
  }

  // The stored description followed by one line per change read from metadata["changes"]; an
  // entry without changes instead gets one line per skipped gate and gate response read from
  // metadata["gates"]. The whole cell is capped by dropping whole trailing lines.
  private static String flattenedDescription(ActivityLogEntryDto entry) {
    // metadata may be null; both helpers return an empty list in that case.
    JsonNode metadata = entry.metadata();
    List<String> changeLines = changeLines(metadata);
    // Changes take precedence: an entry whose metadata holds both changes and gates shows only the
    // change lines.
    if (!changeLines.isEmpty()) {
      return capToBudget(entry.description(), changeLines, CELL_CHAR_BUDGET);
    }
    return capToBudget(entry.description(), gateLines(metadata), CELL_CHAR_BUDGET);
  }

  // For each gate in metadata["gates"]: a "<transition>: Questions skipped — …" line when the gate
  // was skipped, and one "<transition>: <question> <answer>" line per response. When the stored
  // responseCount exceeds the rendered responses, a "+N more" line is appended.
  private static List<String> gateLines(JsonNode metadata) {
    if (metadata == null) {
      return List.of();
    }
    JsonNode gates = metadata.path("gates");
    // path() returns a missing node for an absent key, which is not an array, so entries without
    // gates get no lines.
    if (!gates.isArray() || gates.isEmpty()) {
      return List.of();
    }
    List<String> lines = new ArrayList<>();
    int rendered = 0;
    for (JsonNode gate : gates) {
      // Missing stage names become empty strings, e.g. fromStage "Draft" and toStage "Review" give
      // "Draft → Review", while a gate without stage fields gives " → ".
      String transition = gate.path("fromStage").asText("") + " → " + gate.path("toStage").asText("");
      // A skipped gate gets its skip line first, and any responses it also has are still listed
      // below it.
      if (OUTCOME_SKIPPED.equals(gate.path("outcome").asText(""))) {
        lines.add(transition + ": " + skipLabel(gate.path("skipNote")));
      }
      for (JsonNode response : gate.path("responses")) {
        lines.add(transition + ": " + response.path("question").asText("") + " "
            + response.path("answer").asText(""));
        // Counts rendered responses across all gates, so the omitted figure below is computed for
        // the entry as a whole.
        rendered++;
      }
    }
    // asInt(rendered) falls back to the rendered count when responseCount is absent, which makes
    // omitted zero. For example, responseCount 7 with 5 rendered responses appends "+2 more". A
    // count smaller than rendered gives a negative value, so no line is added. Because this line
    // comes last, capToBudget drops it first.
    int omitted = metadata.path("responseCount").asInt(rendered) - rendered;
    if (omitted > 0) {
      lines.add("+" + omitted + " more");
    }
    return lines;
  }

  // Skip label for a skipped gate: the note in double quotes, or "no note" when none was given.
  private static String skipLabel(JsonNode skipNote) {
    // A whitespace-only note counts as no note, the same as a missing note or a JSON null.
    if (skipNote.isMissingNode() || skipNote.isNull() || skipNote.asText("").isBlank()) {
      return "Questions skipped — no note";
    }
    return "Questions skipped — \"" + skipNote.asText() + "\"";
  }

  // One line per entry of metadata["changes"]; absent or empty yields none.
  private static List<String> changeLines(JsonNode metadata) {
    if (metadata == null) {
      return List.of();
    }
    JsonNode changes = metadata.path("changes");
    if (!changes.isArray() || changes.isEmpty()) {
      return List.of();
    }
    List<String> lines = new ArrayList<>();
    // Lines keep the array order of the stored changes.
    changes.forEach(change -> lines.add(formatChangeLine(change)));
    return lines;
  }

  // One readable line per change, composed from the stored change fields.
  private static String formatChangeLine(JsonNode change) {
    String type = change.path("type").asText("");
    String paragraph = change.path("paragraph").asText("");
    // Only a present, non-null sheet adds the parenthesised suffix: paragraph 3 on sheet "Q1"
    // reads "Paragraph 3 (Q1)", and without a sheet it reads "Paragraph 3".
    String sheet = change.path("sheet").isMissingNode() || change.path("sheet").isNull()
        ? null : change.path("sheet").asText();
    // from and to are resolved for every type but used only by CRITICALITY. NOTE_CHANGED reads the
    // raw "to" text instead, because for comments that field holds the new text, not a level.
    String from = criticalityLabel(change.path("from"));
    String to = criticalityLabel(change.path("to"));
    String text = change.path("text").asText("");
    String location = sheet != null
        ? "Paragraph " + paragraph + " (" + sheet + ")"
        : "Paragraph " + paragraph;
    // An unrecognised or missing type renders only the location.
    return switch (type) {
      // For example, from absent and to "HIGH" give "Paragraph 3: Review Status set to High from
      // Unmarked".
      case "CRITICALITY" -> location + ": Review Status set to " + to + " from " + from;
      case "NOTE_ADDED" -> location + ": Comment added — \"" + text + "\"";
      case "NOTE_CHANGED" -> location + ": Comment changed to \"" + change.path("to").asText("") + "\"";
      case "NOTE_REMOVED" -> location + ": Comment removed";
      default -> location;
    };
  }

  // Sentence-case criticality word from the stored enum name (HIGH -> "High"). A missing or null
  // level reads as Unmarked.
  private static String criticalityLabel(JsonNode node) {
    if (node.isMissingNode() || node.isNull()) {
      return "Unmarked";
    }
    // Values outside the five known names are passed through unchanged.
    return switch (node.asText("")) {
      case "HIGH" -> "High";
      case "MEDIUM" -> "Medium";
      case "LOW" -> "Low";
      case "UNMARKED" -> "Unmarked";
      case "IGNORE" -> "Ignore";
      default -> node.asText("");
    };
  }

  // Joins the description and detail lines with newlines, dropping trailing detail lines until the
  // result fits the budget or no detail lines are left.
  private static String capToBudget(String description, List<String> detailLines, int budget) {
    // Works on a copy, so the caller's list is left unchanged while trailing lines are removed.
    List<String> candidate = new ArrayList<>(detailLines);
    String capped = combine(description, candidate);
    // Only detail lines are dropped; the description itself is never cut, so a description over
    // the budget on its own is returned whole. For example, with a budget of 5000, a
    // 4,900-character description and two 80-character lines give 4,900 + 1 + 80 + 1 + 80 = 5,062,
    // which is too long; dropping one line gives 4,981, which fits.
    while (!candidate.isEmpty() && capped.length() > budget) {
      candidate.remove(candidate.size() - 1);
      capped = combine(description, candidate);
    }
    return capped;
  }

  private static String combine(String description, List<String> lines) {
    // With no detail lines the description is returned as it is, with no trailing newline.
    return lines.isEmpty() ? description : description + "\n" + String.join("\n", lines);
  }

  private static String logUserName(ActivityLogEntryDto entry) {
    // A null first or last name is blanked before trim, so a user with only a first name gives
    // "Ann", not "Ann ".
    String fullName =
        ("%s %s".formatted(
                entry.userFirstName() != null ? entry.userFirstName() : "",
                entry.userLastName() != null ? entry.userLastName() : ""))
            .trim();
    // Falls back to the actor's user name when both name parts are null or blank.
    return !fullName.isEmpty() ? fullName : entry.actorUserName();
  }

  private static String logDateTime(String eventTimestamp) {
    // Instant.parse needs an ISO-8601 instant; a null or unparsable timestamp throws from inside
    // the streaming callback. The instant is shifted to CommonUtils.zoneId before formatting.
    return DisplayDateFormats.DATE_TIME.format(Instant.parse(eventTimestamp).atZone(CommonUtils.zoneId));
  }

  // Exports the area summary: actions by area, workspace usage, workspace volume and feature usage.
  public String exportByArea(String range, LocalDate fromDate, LocalDate toDate, String source)
      throws IOException {
    // The whole export is built in memory as rows and returned as one String, unlike the streamed
    // log.
    var data = activitySummaryService.getByArea(range, fromDate, toDate, source);

    List<String[]> output = new ArrayList<>(buildActionsByAreaSection(data));
    // An empty row becomes a blank CSV line that separates two sections.
    output.add(new String[] {});
    output.addAll(buildWorkspaceUsageSection(data.engagement()));
    output.add(new String[] {});
    output.addAll(buildWorkspaceVolumeSection(data.workspaceVolume()));
    output.add(new String[] {});
    output.addAll(buildFeatureUsageSection(data));

    return CSVUtils.formatToCSV(output);
  }

  // Exports a single workspace's area summary with the same sections as exportByArea.
  public String exportByAreaForWorkspace(
      int workspaceId, String range, LocalDate fromDate, LocalDate toDate, String source)
      throws IOException {
    // Same sections and order as exportByArea, with the data limited to one workspace.
    var data =
        activitySummaryService.getByAreaForWorkspace(workspaceId, range, fromDate, toDate, source);

    List<String[]> output = new ArrayList<>(buildActionsByAreaSection(data));
    output.add(new String[] {});
    output.addAll(buildWorkspaceUsageSection(data.engagement()));
    output.add(new String[] {});
    output.addAll(buildWorkspaceVolumeSection(data.workspaceVolume()));
    output.add(new String[] {});
    output.addAll(buildFeatureUsageSection(data));

    return CSVUtils.formatToCSV(output);
  }

  // The overview section: a "Actions by area" row, its Area/Actions/Share header, one row per area,
  // and a Total row.
  private List<String[]> buildActionsByAreaSection(ActivitySummaryByAreaResponseDto data) {
    List<String[]> rows = new ArrayList<>();
    rows.add(new String[] {ACTIONS_BY_AREA_SECTION});
    rows.add(new String[] {"Area", "Actions", "Share"});
    // Areas are listed in the order the service returns them; only the feature section re-sorts
    // them.
    for (var areaRow : data.areas()) {
      rows.add(
          new String[] {
            areaLabel(areaRow.area()),
            String.valueOf(areaRow.total()),
            sharePercentage(areaRow.total(), data.totalActions())
          });
    }
    // The Total row always reads 100%, even when the rounded shares add up to 99 or 101, or
    // totalActions is 0.
    rows.add(new String[] {"Total", String.valueOf(data.totalActions()), "100%"});
    return rows;
  }

  // The "Workspace usage" section rendered from the engagement metric.
  private List<String[]> buildWorkspaceUsageSection(
      ActivitySummaryByAreaResponseDto.EngagementDto engagement) {
    List<String[]> rows = new ArrayList<>();
    rows.add(new String[] {WORKSPACE_USAGE_SECTION});
    rows.add(new String[] {"Metric", "Users"});
    rows.add(new String[] {"Active users", String.valueOf(engagement.activeUsers())});
    rows.add(new String[] {"Used the workspace", String.valueOf(engagement.usersLoggedIn())});
    rows.add(new String[] {"Haven't used the workspace", String.valueOf(engagement.usersNotLoggedIn())});
    rows.add(new String[] {"Total workspace users", String.valueOf(engagement.totalUsers())});
    return rows;
  }

  // The "Workspace volume" section, one row per volume item.
  private List<String[]> buildWorkspaceVolumeSection(
      List<ActivitySummaryByAreaResponseDto.WorkspaceVolumeItemDto> workspaceVolume) {
    List<String[]> rows = new ArrayList<>();
    rows.add(new String[] {WORKSPACE_VOLUME_SECTION});
    rows.add(new String[] {"Metric", "Count"});
    for (var item : workspaceVolume) {
      // Volume labels are written as the DTO holds them and are not passed through areaLabel.
      rows.add(new String[] {item.area(), String.valueOf(item.value())});
    }
    return rows;
  }

  // The "Feature usage by area" section: one row per area feature, followed by the legacy VT Docs
  // features when present.
  private List<String[]> buildFeatureUsageSection(ActivitySummaryByAreaResponseDto data) {
    List<String[]> rows = new ArrayList<>();
    rows.add(new String[] {FEATURE_USAGE_SECTION});
    rows.add(new String[] {"Area", "Feature", "Actions"});

    // Areas in catalog order; the legacy VT Docs area is left out here and appended below.
    List<ActivitySummaryByAreaResponseDto.AreaSummaryDto> areasInDisplayOrder = data.areas().stream()
        .filter(a -> !AREA_VT_DOCS_LEGACY.equals(a.area()))
        .sorted(Comparator.comparingInt(a -> catalogPosition(a.area())))
        .toList();
    for (var areaRow : areasInDisplayOrder) {
      for (var feature : areaRow.features()) {
        rows.add(new String[] {areaLabel(areaRow.area()), subAreaLabel(areaRow.area(), feature.subArea()), String.valueOf(feature.value())});
      }
    }

    // Legacy VT Docs features.
    var legacyVtDocs = data.legacyVtDocs();
    // The legacy block is optional; when it is null the section ends with the catalog areas.
    if (legacyVtDocs != null) {
      for (var feature : legacyVtDocs.features()) {
        rows.add(new String[] {areaLabel(AREA_VT_DOCS_LEGACY), subAreaLabel(AREA_VT_DOCS_LEGACY, feature.subArea()), String.valueOf(feature.value())});
      }
    }
    return rows;
  }

  // An area's position in the product area order; areas not listed sort after every listed one.
  private static int catalogPosition(String areaCode) {
    List<String> order = ActivityProductAreas.orderedNames();
    int position = order.indexOf(areaCode);
    // For example, with four ordered names an unknown code gets position 4 and sorts after
    // positions 0 to 3.
    return position < 0 ? order.size() : position;
  }

  // ---------------------------------------------------------------------------
  // "Actions by user"

  // A usage field column, or the per-area total column ("Area – Total").
  private record UserColumn(String area, String subArea, boolean isAreaTotal) {}

  // One column per usage field of each usage area from UsageFieldCatalog, followed by that area's
  // total column.
  private static List<UserColumn> buildUserColumns() {
    // For example, an area with fields a and b yields the columns (area, a), (area, b) and then
    // (area, total); buildUserRow fills cells in exactly this order.
    List<UserColumn> columns = new ArrayList<>();
    for (Area area : UsageFieldCatalog.usageAreas()) {
      List<UsageField> fields = UsageFieldCatalog.fieldsFor(area);
      fields.forEach(f -> columns.add(new UserColumn(area.name(), f.key(), false)));
      columns.add(new UserColumn(area.name(), null, true));
    }
    return columns;
  }

  /**
   * The header for exportByUser; it has no Last Active column, so it pairs only with buildUserRow.
   */
  private String[] buildUserHeaderRow(List<UserColumn> columns) {
    List<String> header = new ArrayList<>();
    header.add("User");
    header.add("Total");
    for (UserColumn c : columns) {
      header.add(
          c.isAreaTotal()
              ? areaLabel(c.area()) + " – Total"
              : areaLabel(c.area()) + " – " + subAreaLabel(c.area(), c.subArea()));
    }
    return header.toArray(new String[0]);
  }

  private String[] buildUserRow(
      ActivitySummaryByUserResponseDto.UserSummaryRowDto user, List<UserColumn> columns) {
    // Collectors.toMap throws IllegalStateException on duplicate keys, so each area code may
    // appear at most once in a user's areas.
    Map<String, ActivitySummaryByUserResponseDto.AreaSummaryDto> areaByCode =
        user.areas().stream()
            .collect(Collectors.toMap(ActivitySummaryByUserResponseDto.AreaSummaryDto::area, a -> a));
    List<String> cells = new ArrayList<>();
    cells.add(user.userName());
    cells.add(String.valueOf(user.total()));
    for (UserColumn c : columns) {
      // An area the user has no summary for looks up null, and userColumnValue turns that into 0.
      cells.add(String.valueOf(userColumnValue(areaByCode.get(c.area()), c)));
    }
    return cells.toArray(new String[0]);
  }

  // The user's value for that area/feature column; a user with no rows in an area shows 0 for all
  // that area's columns, the area-total cell included.
  private int userColumnValue(ActivitySummaryByUserResponseDto.AreaSummaryDto area, UserColumn c) {
    if (area == null) {
      return 0;
    }
    if (c.isAreaTotal()) {
      return area.total();
    }
    // Only the first feature with a matching sub-area counts; a field with no matching feature
    // shows 0.
    return area.features().stream()
        .filter(f -> f.subArea().equals(c.subArea()))
        .mapToInt(ActivitySummaryByUserResponseDto.FeatureCountDto::value)
        .findFirst()
        .orElse(0);
  }

  // The "Actions by user" CSV for one workspace: the area summary sections, then one row per user
  // with User/Total/Last Active and the field and per-area total columns. An empty selection
  // exports every user; a non-empty selection keeps only the named users.
  public String exportByUserForWorkspace(
      int workspaceId,
      String range,
      LocalDate fromDate,
      LocalDate toDate,
      String source,
      Set<String> selectedUserNames)
      throws IOException {
    // The area data feeds the summary sections, and the user data feeds the per-user rows.
    var data =
        activitySummaryService.getByAreaForWorkspace(workspaceId, range, fromDate, toDate, source);
    var userData =
        activitySummaryService.getByUserForWorkspace(workspaceId, range, fromDate, toDate, source);
    // Last sign-in per user, looked up for the user summary's range.
    Map<String, OffsetDateTime> lastSignInByUser =
        activitySummaryService.findLastSignInByUser(workspaceId, userData.range(), source);
    var users =
        userData.users().stream()
            .filter(u -> selectedUserNames.isEmpty() || selectedUserNames.contains(u.userName()))
            .toList();

    List<UserColumn> columns = buildUserColumns();
    List<String[]> output = new ArrayList<>(buildActionsByAreaSection(data));
    output.add(new String[] {});
    output.addAll(buildWorkspaceUsageSection(data.engagement()));
    output.add(new String[] {});
    output.addAll(buildWorkspaceVolumeSection(data.workspaceVolume()));
    output.add(new String[] {});
    output.add(new String[] {ACTIONS_BY_USER_SECTION});
    // This header adds Last Active as the third column and must be paired with buildCsUserRow,
    // which fills that cell, or the columns shift by one.
    output.add(buildCsUserHeaderRow(columns));
    // A user with no entry in the sign-in map gets null here, which buildCsUserRow shows as
    // NEVER_SIGNED_IN.
    users.forEach(user -> output.add(buildCsUserRow(user, columns, lastSignInByUser.get(user.userName()))));

    return CSVUtils.formatToCSV(output);
  }

  // The user body's header: User/Total/Last Active, then the same field columns as the user export.
  private String[] buildCsUserHeaderRow(List<UserColumn> columns) {
    List<String> header = new ArrayList<>();
    header.add("User");
    header.add("Total");
    header.add("Last Active");
    for (UserColumn c : columns) {
      header.add(
          c.isAreaTotal()
              ? areaLabel(c.area()) + " – Total"
              : areaLabel(c.area()) + " – " + subAreaLabel(c.area(), c.subArea()));
    }
    return header.toArray(new String[0]);
  }

  private String[] buildCsUserRow(
      ActivitySummaryByUserResponseDto.UserSummaryRowDto user,
      List<UserColumn> columns,
      OffsetDateTime lastSignIn) {
    Map<String, ActivitySummaryByUserResponseDto.AreaSummaryDto> areaByCode =
        user.areas().stream()
            .collect(Collectors.toMap(ActivitySummaryByUserResponseDto.AreaSummaryDto::area, a -> a));
    List<String> cells = new ArrayList<>();
    cells.add(user.userName());
    cells.add(String.valueOf(user.total()));
    // A user who never signed in gets a plain-text note.
    cells.add(
        lastSignIn == null
            ? NEVER_SIGNED_IN
            : DisplayDateFormats.DATE_TIME.format(
                lastSignIn.atZoneSameInstant(CommonUtils.zoneId)));
    for (UserColumn c : columns) {
      cells.add(String.valueOf(userColumnValue(areaByCode.get(c.area()), c)));
    }
    return cells.toArray(new String[0]);
  }

  /**
   * Text shown in the Last Active cell when no sign-in was found.
   */
  static private final String NEVER_SIGNED_IN = "Never signed in";

  // ---------------------------------------------------------------------------
  // Formatting helpers

  private static String sharePercentage(int value, int total) {
    // Guards the division when there were no actions at all.
    if (total == 0) return "0%";
    // Doing the division in double avoids integer truncation; for example, 1 of 3 is 33.33, which
    // rounds to "33%", and 2 of 3 is 66.67, which rounds to "67%".
    return Math.round(value * 100.0 / total) + "%";
  }

  private static String areaLabel(String areaCode) {
    // Known area codes resolve to their label; unknown codes fall back to humanize.
    return ActivityProductAreas.labelFor(areaCode, ActivitySummaryExportService::humanize);
  }

  // Sub-area label via the shared resolver.
  private static String subAreaLabel(String areaCode, String subAreaCode) {
    return ActivityDisplayLabels.subArea(areaCode, subAreaCode);
  }

  // Fallback humanization for an unknown code: "MULTI_MATCH" -> "Multi Match".
  private static String humanize(String code) {
    // A null or blank code gives an empty cell rather than an exception.
    if (code == null || code.isBlank()) {
      return "";
    }
    // Consecutive underscores produce empty parts, which sentenceCase returns as they are, so
    // "A__B" becomes "A  B".
    return Arrays.stream(code.split("_"))
        .map(ActivitySummaryExportService::sentenceCase)
        .collect(Collectors.joining(" "));
  }

  private static String sentenceCase(String word) {
    if (word.isEmpty()) return word;
    // The rest of each word is lowercased, so "PDF" becomes "Pdf".
    return Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase();
  }

  // Exports the "Actions by user" matrix: the area summary sections, then one row per user from
  // getByUser with the field and per-area total columns.
  public String exportByUser(String range, LocalDate fromDate, LocalDate toDate, String source)
      throws IOException {
    // Two separate service calls: areaData feeds the summary sections and data feeds the user
    // rows, and no user filter is applied in this export.
    var areaData = activitySummaryService.getByArea(range, fromDate, toDate, source);
    var data = activitySummaryService.getByUser(range, fromDate, toDate, source);
    List<UserColumn> columns = buildUserColumns();

    List<String[]> output = new ArrayList<>(buildActionsByAreaSection(areaData));
    output.add(new String[] {});
    output.addAll(buildWorkspaceUsageSection(areaData.engagement()));
    output.add(new String[] {});
    output.addAll(buildWorkspaceVolumeSection(areaData.workspaceVolume()));
    output.add(new String[] {});
    output.add(new String[] {ACTIONS_BY_USER_SECTION});
    // Uses the header without Last Active, matching the cells produced by buildUserRow.
    output.add(buildUserHeaderRow(columns));
    data.users().forEach(user -> output.add(buildUserRow(user, columns)));

    return CSVUtils.formatToCSV(output);
  }
}
