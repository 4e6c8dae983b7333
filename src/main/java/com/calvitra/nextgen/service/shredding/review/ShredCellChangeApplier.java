/*
 * Turns a batch of review-grid cell edits into a validated plan and then stores it. prepare
 * resolves each change to a report row and a template column and validates its value. It drops
 * changes that leave the stored value as it is, works out the people added to or removed from
 * person cells, and rejects changes that assign anyone who is not an active workspace member. The
 * resulting Prepared holds errors in request order, the cells to upsert or delete, and the
 * activity entries; write takes that Prepared and runs the deletes before the upserts. Rows,
 * stored values and memberships are each read in batched queries rather than once per change.
 */
package com.calvitra.nextgen.service.shredding.review;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.activitylog.dto.ActivityChangeMetadata;
import com.calvitra.comment.repository.CommentReadRepository;
import com.calvitra.nextgen.domain.shredding.ShredCellValue;
import com.calvitra.nextgen.domain.shredding.ShredItemKey;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReviewRow;
import com.calvitra.nextgen.dto.shredding.ShredCellChange;
import com.calvitra.nextgen.dto.shredding.ShredReviewError;
import com.calvitra.nextgen.repository.shredding.ShredReportCellValueRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Checks and writes value-cell changes for the review grid. Every change must
 * name a row and a template column of the report it is made in.
 */
@Service
@RequiredArgsConstructor
public class ShredCellChangeApplier {

  /** Longest value text kept in the activity metadata. */
  private static final int DISPLAY_VALUE_MAX_LENGTH = 200;

  /**
   * Appended after the first DISPLAY_VALUE_MAX_LENGTH characters when a display text is cut.
   */
  private static final String TRUNCATION_MARKER = "\u2026";
  private static final String LIST_SEPARATOR = ", ";
  /**
   * Column type for which added and removed people are computed and workspace membership is
   * checked.
   */
  private static final String PERSON_TYPE = "person";

  private final ShredReviewRowReader shredReviewRowReader;
  private final ShredReportCellValueRepository shredReportCellValueRepository;
  private final CommentReadRepository commentReadRepository;

  /**
   * The people a change adds to and removes from one person cell.
   */
  public record PersonDelta(ShredItemKey key, Set<String> added, Set<String> removed) {

  }

  /**
   * A validated batch:
   * {@link #errors()} are the rejected changes, ordered by index;
   * {@link #sets()}/{@link #clears()} are the accepted changes that alter
   * the stored value.
   */
  public record Prepared(
      List<ShredReviewError> errors,
      List<ShredCellValue> sets,
      List<ShredCellValue> clears,
      List<ActivityChangeMetadata.ChangeEntry> changes,
      List<PersonDelta> personDeltas) {

    /**
     * Builds a batch without person deltas.
     */
    public Prepared(
        List<ShredReviewError> errors,
        List<ShredCellValue> sets,
        List<ShredCellValue> clears,
        List<ActivityChangeMetadata.ChangeEntry> changes) {
      // Person deltas default to an empty list, never null.
      this(errors, sets, clears, changes, List.of());
    }

    /**
     * Returned for an empty request, before any column map is built or any repository is read.
     */
    public static Prepared empty() {
      return new Prepared(List.of(), List.of(), List.of(), List.of(), List.of());
    }
  }

  /**
   * The write outcome: the change entries and the person deltas of the
   * written batch.
   */
  public record Written(
      List<ActivityChangeMetadata.ChangeEntry> changes,
      List<PersonDelta> personDeltas) {

  }

  /** A change whose named cell resolves to a row and column of the report, plus what cell it names. */
  private record Target(int index, ShredCellChange change, ShredReportTemplate.Column column, ShredItemKey key) {

  }

  /** The name a change gives a cell: template column plus item. */
  private record TargetKey(int columnId, ShredItemKey key) {

  }

  /** A change that passed validation together with its write plan. */
  private record Planned(Target target, ShredCellValue cell, boolean clear, ActivityChangeMetadata.ChangeEntry entry,
      PersonDelta personDelta) {

  }

  /**
   * Validates the batch: rows and columns of {@code report} only, value rules
   * per cell, and an active workspace membership for every newly assigned
   * person (via {@link CommentReadRepository#findActiveMemberUserNames}).
   * A repeated (column, item) pair rejects the later change as
   * {@link ShredReviewError.Code#INVALID_VALUE}. A null change rejects as
   * {@link ShredReviewError.Code#UNKNOWN_COLUMN} (it names nothing).
   */
  public Prepared prepare(int reportId, int workspaceId, ShredReportTemplate copy, List<ShredCellChange> changes) {
    // An empty list returns before any repository is read.
    if (changes.isEmpty()) {
      return Prepared.empty();
    }

    List<ShredReviewError> errors = new ArrayList<>();
    // Collectors.toMap throws if two template columns share an id.
    Map<Integer, ShredReportTemplate.Column> columnsById =
        copy.getColumns().stream().collect(Collectors.toMap(ShredReportTemplate.Column::getId, Function.identity()));

    // Rows are loaded only for changes that name exactly one item, keyed without their sentence
    // start.
    Map<ShredItemKey, ShredReviewRow> rowsByItem = loadRows(reportId, changes);
    // Adds UNKNOWN_COLUMN, UNKNOWN_ROW and duplicate errors to errors, and returns the remaining
    // changes with their request index.
    List<Target> targets = resolveTargets(changes, columnsById, rowsByItem, errors);

    // Stored values in one keyed pass, so changes that leave a cell as it is
    // can be skipped.
    Map<ShredItemKey, Map<Integer, JsonNode>> existing = loadExisting(reportId, rowsByItem.keySet());

    List<Planned> planned = new ArrayList<>();
    Set<String> addedPeople = new LinkedHashSet<>();
    Map<String, List<Target>> targetsByAddedPerson = new HashMap<>();

    for (Target target : targets) {
      ShredCellValueValidator.Result result = ShredCellValueValidator.validate(target.column(), target.change().value());
      // A rejected value takes no part in the person check or the write.
      if (result.isRejected()) {
        errors.add(ShredReviewError.cell(target.index(), result.error(), target.change()));
        continue;
      }

      JsonNode before = storedValue(target, existing);
      JsonNode after = result.value();
      // JsonNode equality compares content, and two nulls also match, so clearing an empty cell is
      // skipped.
      if (Objects.equals(before, after)) {
        continue; // unchanged: nothing to store, nothing to record
      }

      PersonDelta personDelta = null;
      if (PERSON_TYPE.equals(target.column().getType())) {
        Set<String> added = peopleIn(after, before);
        for (String name : added) {
          addedPeople.add(name);
          // Keyed in lower case because inactivePeople looks these keys up in the returned active
          // set; several cells that assign the same person share one entry.
          targetsByAddedPerson.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(target);
        }

        // Computed against the stored value, before it is overwritten.
        Set<String> removed = peopleIn(before, after);
        if (!added.isEmpty() || !removed.isEmpty()) {
          // A delta is made only when someone was actually added or removed, so an edit that only
          // reorders names gets none.
          personDelta = new PersonDelta(target.key(), added, removed);
        }
      }
      ShredCellValue cell = new ShredCellValue(target.column().getId(), target.key(), after);
      // The row exists here because resolveTargets rejected every change whose sentence-stripped
      // key had no row.
      planned.add(new Planned(target, cell, result.isClear(),
          changeEntry(target, rowsByItem.get(target.key().withoutSentence()), before, after), personDelta));
    }

    // One batched query for everyone newly assigned, instead of one per cell.
    List<ShredReviewError> inactive = inactivePeople(workspaceId, addedPeople, targetsByAddedPerson);
    // A change is rejected whole if any person it adds is inactive, even when its other additions
    // are active.
    Set<Integer> rejectedIndexes = inactive.stream()
        .map(ShredReviewError::index)
        .collect(Collectors.toSet());
    errors.addAll(inactive);
    // Errors from resolution, validation and membership arrive in separate passes, and sorting
    // restores request order. Each index carries at most one error.
    errors.sort((first, second) -> Integer.compare(first.index(), second.index())); // request order

    List<ShredCellValue> sets = new ArrayList<>();
    List<ShredCellValue> clears = new ArrayList<>();
    List<ActivityChangeMetadata.ChangeEntry> entries = new ArrayList<>();
    List<PersonDelta> personDeltas = new ArrayList<>();
    for (Planned plan : planned) {
      if (rejectedIndexes.contains(plan.target().index())) {
        continue;
      }
      (plan.clear() ? clears : sets).add(plan.cell());
      entries.add(plan.entry());
      if (plan.personDelta() != null) {
        personDeltas.add(plan.personDelta());
      }
    }
    return new Prepared(errors, sets, clears, entries, personDeltas);
  }

  /**
   * The stored value of the target cell, normalised by the same validation a
   * submitted value gets; kept as stored when it is rejected or reads as a
   * clear.
   */
  private static JsonNode storedValue(Target target, Map<ShredItemKey, Map<Integer, JsonNode>> existing) {
    // A missing stored row or column gives null, the same as an empty cell.
    JsonNode stored = existing.getOrDefault(target.key(), Map.of()).get(target.column().getId());
    if (stored == null) {
      return null;
    }
    ShredCellValueValidator.Result normalised = ShredCellValueValidator.validate(target.column(), stored);
    // Normalising both sides means a stored value and a submitted one that validate to the same
    // node compare equal, and the change is skipped.
    return !normalised.isRejected() && !normalised.isClear() ? normalised.value() : stored;
  }

  /**
   * Writes a validated batch: deletes the clears, then upserts the sets.
   * Returns the batch's change entries and person deltas.
   */
  public Written write(Prepared prepared, String username) {
    // The two lists never name the same column and item pair, because repeated pairs are rejected
    // in prepare, so the delete and the upsert never both touch one cell.
    shredReportCellValueRepository.delete(prepared.clears());
    shredReportCellValueRepository.upsert(prepared.sets(), username);
    return new Written(prepared.changes(), prepared.personDeltas());
  }

  private Map<ShredItemKey, ShredReviewRow> loadRows(int reportId, List<ShredCellChange> changes) {
    // Null changes and changes naming both items or neither are left out, so they find no row and
    // later fail as UNKNOWN_COLUMN or UNKNOWN_ROW.
    List<ShredCellChange> named = changes.stream().filter(ShredCellChangeApplier::namesOneItem).toList();
    Set<Integer> paragraphIds = named.stream()
        .map(ShredCellChange::paragraphId)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    Set<Integer> cellIds = named.stream()
        .map(ShredCellChange::cellId)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    Map<ShredItemKey, ShredReviewRow> rows = new HashMap<>();
    // Paragraph and cell ids become different key kinds, so equal numbers from the two readers do
    // not collide.
    shredReviewRowReader.read(reportId, paragraphIds).forEach((id, row) -> rows.put(ShredItemKey.paragraph(id), row));
    shredReviewRowReader.readCells(reportId, cellIds).forEach((id, row) -> rows.put(ShredItemKey.cell(id), row));
    return rows;
  }

  /**
   * A change names exactly one item when it carries either a paragraph id or
   * a cell id, but not both.
   */
  private static boolean namesOneItem(ShredCellChange change) {
    // For example, paragraph 5 with no cell id names one item; both ids set, or neither, names
    // none.
    return change != null && (change.paragraphId() == null) != (change.cellId() == null);
  }

  private static List<Target> resolveTargets(List<ShredCellChange> changes,
      Map<Integer, ShredReportTemplate.Column> columnsById, Map<ShredItemKey, ShredReviewRow> rowsByItem,
      List<ShredReviewError> errors) {
    List<Target> targets = new ArrayList<>();
    Set<TargetKey> seen = new HashSet<>();
    for (int index = 0; index < changes.size(); index++) {
      ShredCellChange change = changes.get(index);
      if (change == null) {
        // Names no column, and takes no part in the duplicate check.
        errors.add(ShredReviewError.cell(index, ShredReviewError.Code.UNKNOWN_COLUMN, null));
        continue;
      }
      // Only parseable refs to report columns that exist in this template resolve; anything else
      // gives null.
      ShredReportTemplate.Column column = ShredColumnRef.parse(change.columnRef())
          .filter(ShredColumnRef::isReportColumn)
          .map(ref -> columnsById.get(ref.columnId()))
          .orElse(null);
      if (column == null) {
        errors.add(ShredReviewError.cell(index, ShredReviewError.Code.UNKNOWN_COLUMN, change));
        continue;
      }

      // A change that names both items or neither gets no row and fails as UNKNOWN_ROW.
      ShredReviewRow row = namesOneItem(change) ? rowsByItem.get(change.itemKey().withoutSentence()) : null;
      // The item must be a row of the report, and a sentence start, if given,
      // one of that row's sentences.
      if (row == null || change.sentenceStart() != null && !row.validSentenceStarts().contains(change.sentenceStart())) {
        errors.add(ShredReviewError.cell(index, ShredReviewError.Code.UNKNOWN_ROW, change));
        continue;
      }

      ShredItemKey key = change.itemKey();
      // Only changes that passed the column and row checks enter seen, so the first valid change
      // for a cell wins. The full item key is used here, not the sentence-stripped key used for
      // the row lookup.
      if (!seen.add(new TargetKey(column.getId(), key))) {
        errors.add(ShredReviewError.cell(index, ShredReviewError.Code.INVALID_VALUE, change));
        continue;
      }
      targets.add(new Target(index, change, column, key));
    }
    return targets;
  }

  private Map<ShredItemKey, Map<Integer, JsonNode>> loadExisting(int reportId, Set<ShredItemKey> rows) {
    // Split by kind because the repository reads paragraph values and cell values in separate
    // queries.
    Set<Integer> paragraphIds =
        rows.stream().map(ShredItemKey::paragraphId).filter(Objects::nonNull).collect(Collectors.toSet());
    Set<Integer> cellIds = rows.stream().map(ShredItemKey::cellId).filter(Objects::nonNull).collect(Collectors.toSet());
    Map<ShredItemKey, Map<Integer, JsonNode>> existing = new HashMap<>();
    List<ShredCellValue> stored = new ArrayList<>(
        shredReportCellValueRepository.findByReportAndParagraphIds(reportId, paragraphIds));
    stored.addAll(shredReportCellValueRepository.findByReportAndCellIds(reportId, cellIds));
    for (ShredCellValue cell : stored) {
      // Grouped by the stored value's own key, then by column id.
      existing.computeIfAbsent(cell.key(), unused -> new HashMap<>()).put(cell.columnId(), cell.value());
    }
    return existing;
  }

  /**
   * Names in {@code value} that are not in {@code previous}, compared without
   * regard to case; a merely reordered assignment therefore adds nobody.
   */
  private static Set<String> peopleIn(JsonNode value, JsonNode previous) {
    // For example, if previous holds Ann and value holds ann and Bob, Ann is excluded in lower
    // case, so only Bob is returned, in value's spelling and order.
    Set<String> excluded = ShredCellValueValidator.personNames(previous).stream()
        .map(user -> user.toLowerCase(Locale.ROOT))
        .collect(Collectors.toSet());
    Set<String> added = new LinkedHashSet<>();
    for (String name : ShredCellValueValidator.personNames(value)) {
      if (!excluded.contains(name.toLowerCase(Locale.ROOT))) {
        added.add(name);
      }
    }
    return added;
  }

  private List<ShredReviewError> inactivePeople(int workspaceId, Set<String> addedPeople,
      Map<String, List<Target>> targetsByAddedPerson) {
    if (addedPeople.isEmpty()) {
      return List.of();
    }
    // One query for all added names, passed with their original spelling.
    Set<String> active = commentReadRepository.findActiveMemberUserNames(addedPeople, workspaceId);
    Map<Integer, Target> rejected = new HashMap<>();
    targetsByAddedPerson.forEach((lowerName, targets) -> {
      // Looked up by the lower-case name, so an active set that holds a differently cased name
      // counts the person as inactive.
      if (!active.contains(lowerName)) {
        // putIfAbsent gives a change that assigns two inactive people a single error. The map's
        // order is arbitrary, and prepare sorts the errors afterwards.
        targets.forEach(target -> rejected.putIfAbsent(target.index(), target));
      }
    });
    return rejected.values().stream()
        .map(target -> ShredReviewError.cell(target.index(), ShredReviewError.Code.INACTIVE_PERSON, target.change()))
        .toList();
  }

  private static ActivityChangeMetadata.ChangeEntry changeEntry(Target target, ShredReviewRow row, JsonNode before,
      JsonNode after) {
    // Label and sheet come from the row; the before and after values are turned into display text
    // according to the column type.
    return new ActivityChangeMetadata.ChangeEntry(ActivityChangeMetadata.ChangeType.CELL_VALUE,
        row.label(), row.sheet(), display(target.column(), before), display(target.column(), after),
        target.column().getName());
  }

  /**
   * Human-readable value for the activity metadata: select and multiselect
   * values resolve to their option text, people are joined, booleans show as
   * Yes/No, and long text is capped at {@link #DISPLAY_VALUE_MAX_LENGTH}.
   * No value gives {@code null}.
   */
  private static String display(ShredReportTemplate.Column column, JsonNode value) {
    if (value == null || value.isNull()) {
      return null;
    }
    // A select value is an option id, while multiselect and person values are arrays rendered one
    // part per element.
    String text = switch (column.getType()) {
      case "select" -> optionText(column, value);
      case "multiselect" -> joined(value, element -> optionText(column, element));
      case "person" -> joined(value, JsonNode::asText);
      case "boolean" -> value.asBoolean() ? "Yes" : "No";
      default -> value.isTextual() ? value.asText() : value.toString();
    };
    // For example, 250 characters of text keep the first 200 followed by the marker; text of 200
    // characters or fewer is kept whole.
    return text.length() <= DISPLAY_VALUE_MAX_LENGTH ? text : text.substring(0, DISPLAY_VALUE_MAX_LENGTH)
        + TRUNCATION_MARKER;
  }

  /**
   * An id that matches none of the column's options yields the raw id as
   * text.
   */
  private static String optionText(ShredReportTemplate.Column column, JsonNode optionId) {
    // Only numeric ids can match. For example, id 4 whose option reads High gives High, an
    // unmatched id 9 gives 9, and a text id keeps its JSON quotes.
    return column.getValues().stream()
        .filter(option -> optionId.isNumber() && option.getId() == optionId.intValue())
        .map(ShredReportTemplate.ColumnValue::getValue)
        .findFirst()
        .orElse(optionId.toString());
  }

  private static String joined(JsonNode array, Function<JsonNode, String> element) {
    List<String> parts = new ArrayList<>();
    array.forEach(node -> parts.add(element.apply(node)));
    // Parts are joined with a comma and a space, in array order.
    return String.join(LIST_SEPARATOR, parts);
  }
}
