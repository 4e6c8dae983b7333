/*
 * Turns a shred report's template into what a reviewer sees on screen and tests user-supplied
 * values against the stored cells. of() builds one instance per report. The constructor sorts the
 * columns, keeps the people map, finds the review column through ShredReviewMarks, and works out
 * which display names several people share; all fields are final and set only there. A cell is
 * read through cellOf, which returns raw JSON and turns formula results into numbers, then
 * labelsOf, which gives per-type labels, then display, which joins them. matcher builds one
 * predicate per column from the same labelsOf and numberOf, so a match agrees with what is
 * displayed. A dropdown option, Yes/No value or number that cannot be parsed or found throws
 * VisiToolException when the predicate is built, before any row is tested.
 */
package com.calvitra.visi.everywhere.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.calvitra.nextgen.domain.enums.AmendmentReportCriticality;
import com.calvitra.nextgen.domain.shredding.ShredPerson;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate.Column;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate.ColumnValue;
import com.calvitra.nextgen.dto.ShredReport;
import com.calvitra.nextgen.dto.ShreddingTermInstancesResponse;
import com.calvitra.nextgen.service.shredding.ShredReviewMarks;
import com.calvitra.nextgen.service.shredding.export.ShredNumberFormat;
import com.calvitra.shredformula.calc.FormulaResultDto;
import com.calvitra.visi.everywhere.exception.VisiToolException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The template a shred was run with: the columns a reviewer can mark, the people who filled them in,
 * and the labels its dropdowns use. Held because {@link ShreddingTermInstancesResponse} carries only
 * the values, leaving the user names and template-column IDs unresolved.
 *
 * <p>Where there is a template, review severity is read from its review column via
 * {@link ShredReviewMarks}; where the template has no such column the shred has no severity.
 */
final class ShredTemplateColumns {

  /**
   * Type identifiers compared with Column.getType(). The switches in labelsOf and matcher dispatch
   * on them, and any other type takes the text branch.
   */
  static final String TEXT       = "text";
  static final String LONG_TEXT  = "longtext";
  static final String LINK       = "link";
  static final String NUMBER     = "number";
  static final String FORMULA    = "formula";
  static final String SELECT     = "select";
  static final String MULTI_SELECT = "multiselect";
  static final String PERSON     = "person";
  static final String DATE       = "date";
  static final String BOOLEAN    = "boolean";

  static final int MAX_OPTIONS = 50;

  private static final String YES = "Yes";
  private static final String NO = "No";
  /** Joins a cell's several values into one line. */
  private static final String LIST_SEPARATOR = ", ";

  /** Appended to a name while its holder is inactive. */
  private static final String INACTIVE_SUFFIX = " (inactive)";

  /**
   * Reader-facing name for each type. typeLabel returns the raw type string for any type not
   * listed here.
   */
  private static final Map<String, String> TYPE_LABELS = Map.of(
      TEXT, "Text",
      LONG_TEXT, "Long Text",
      LINK, "Link",
      NUMBER, "Number",
      SELECT, "Single Select",
      MULTI_SELECT, "Multi Select",
      PERSON, "Person",
      DATE, "Date",
      BOOLEAN, "Yes/No",
      FORMULA, "Formula");

  private final ShredReportTemplate template;
  /**
   * Keyed by user name. personOf tries the exact key first, then scans the values ignoring case.
   */
  private final Map<String, ShredPerson> people;
  /**
   * Null when the template has no review column. hasSeverity, severityOf, reviewColumnName and
   * isReviewColumn all treat null as "no severity".
   */
  private final ShredReviewMarks reviewMarks;
  private final List<Column> columns;
  /**
   * Trimmed, lower-cased display names that belong to two or more distinct users. personLabel
   * appends the user name to these names to tell the people apart.
   */
  private final Set<String> sharedDisplayNames;

  /**
   * Both arguments may be null, which is what of() passes without a report. In the sort, false
   * orders before true, so a pinned column outside any group goes last. For example, a pinned
   * ungrouped column at position 2 is placed after an ordinary column at position 5.
   */
  private ShredTemplateColumns(ShredReportTemplate template, Map<String, ShredPerson> people) {
    this.template = template;
    this.people = people == null ? Map.of() : people;
    this.reviewMarks = ShredReviewMarks.ofColumnNamedReview(template).orElse(null);

    // Columns pinned outside any group go last; otherwise by position, then by id.
    this.columns = template == null ? List.of()
        : template.getColumns().stream()
        .sorted(Comparator.comparing(ShredTemplateColumns::showsOnTheRight).thenComparingInt(Column::getPosition).thenComparingInt(Column::getId))
        .toList();

    this.sharedDisplayNames = displayNamesHeldByMoreThanOnePerson(this.people);
  }

  /** The lower-cased display names carried by more than one person. */
  private static Set<String> displayNamesHeldByMoreThanOnePerson(Map<String, ShredPerson> people) {
    // Groups people by trimmed, lower-cased display name and collects their distinct lower-cased
    // user names. "Ann Lee" held by "alee" and "ann.l" is shared. Two map entries for "ALEE" and
    // "alee" collapse to one user, so that name is not shared. Blank display names are left out.
    return people.values().stream()
        .filter(person -> StringUtils.isNotBlank(person.displayName()))
        .collect(Collectors.groupingBy(
            person -> person.displayName().trim().toLowerCase(Locale.ROOT),
            Collectors.mapping(person -> person.userName().toLowerCase(Locale.ROOT), Collectors.toSet())))
        .entrySet().stream()
        .filter(entry -> entry.getValue().size() > 1)
        .map(Map.Entry::getKey)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * A null report yields an instance with no template and no people: hasTemplate is false and
   * hasSeverity is true.
   */
  static ShredTemplateColumns of(ShredReport report) {
    return report == null ? new ShredTemplateColumns(null, null)
        : new ShredTemplateColumns(report.getTemplate(), report.getPeople());
  }

  boolean hasTemplate() {
    return template != null;
  }

  /** The template's name, or null when there is no template. */
  String templateName() {
    return template == null ? null : template.getTemplateName();
  }

  /**
   * Whether the shred has review severity at all. {@code true} when there is no template, since the
   * rows then carry their own criticality.
   */
  boolean hasSeverity() {
    return template == null || reviewMarks != null;
  }

  /**
   * Looks up the review column's name by id among the sorted columns. Returns null when there is
   * no review column or its id is not among the template's columns.
   */
  String reviewColumnName() {
    if (reviewMarks == null) {
      return null;
    }
    return columns.stream()
        .filter(column -> column.getId() == reviewMarks.columnId())
        .map(Column::getName)
        .findFirst()
        .orElse(null);
  }

  boolean isReviewColumn(Column column) {
    return reviewMarks != null && column.getId() == reviewMarks.columnId();
  }

  /**
   * A row's review severity: without a template, the criticality the row carries (unmarked when it
   * has none); with one, the mark in the template's review column, or null when there is no such
   * column.
   */
  AmendmentReportCriticality severityOf(ShreddingTermInstancesResponse row) {
    if (template == null) {
      return row.getCriticality() == null ? AmendmentReportCriticality.UNMARKED : row.getCriticality();
    }
    return reviewMarks == null ? null : reviewMarks.markOf(row.getValues());
  }

  List<Column> columns() {
    return columns;
  }

  /** The column names, quoted, in the order they are laid out. */
  String columnNames() {
    // resolve embeds this text in its error messages, so it must read as a complete phrase.
    if (columns.isEmpty()) {
      return "none beyond the core columns (document, page, paragraph and content)";
    }
    return columns.stream().map(column -> "\"" + column.getName() + "\"").collect(Collectors.joining(", "));
  }

  /** Finds a column the user named, ignoring case and whitespace. */
  Column resolve(String requested) {
    if (StringUtils.isBlank(requested)) {
      throw new VisiToolException("No column was given. Name one of this shred's columns: " + columnNames() + ".");
    }
    // nameKey removes all whitespace and case, so "Est. Hours" and "est.hours" both match. When
    // two column names share a key, the first in laid-out order wins.
    String wanted = nameKey(requested);
    Optional<Column> byName = columns.stream()
        .filter(column -> nameKey(column.getName()).equals(wanted))
        .findFirst();
    return byName.orElseThrow(() -> new VisiToolException("This shred has no column called \""
        + requested.trim() + "\". Tell the user so, without inventing values, and name the columns it does have: "
        + columnNames() + "."));
  }

  static String typeLabel(Column column) {
    // An unknown type yields the raw type string.
    return TYPE_LABELS.getOrDefault(column.getType(), column.getType());
  }

  ShredReportTemplate template() {
    return template;
  }

  /**
   * The raw cell a row holds for a column, or null when nothing was recorded. Values come from
   * {@link ShreddingTermInstancesResponse#getValues()}; formula columns are read from
   * {@link ShreddingTermInstancesResponse#getFormulaValues()} instead.
   */
  static JsonNode cellOf(ShreddingTermInstancesResponse row, Column column) {
    // Formula columns never read getValues(); their cells live only in the formula results.
    if (FORMULA.equals(column.getType())) {
      return formulaCellOf(row, column);
    }
    // Ordinary cell values are keyed by column id.
    return row.getValues() == null ? null : row.getValues().get(column.getId());
  }

  static boolean isNumeric(Column column) {
    return NUMBER.equals(column.getType()) || FORMULA.equals(column.getType());
  }

  /**
   * A formula cell as a plain number node, so it is handled exactly as numeric cells are. A
   * percentage formula is stored as a fraction, so it is scaled by a hundred. An error or no-value
   * result is no value at all.
   */
  private static JsonNode formulaCellOf(ShreddingTermInstancesResponse row, Column column) {
    FormulaResultDto result = row.getFormulaValues() == null ? null : row.getFormulaValues().get(column.getId());
    // Only a result whose state is exactly "value" and whose value is not null counts. Any other
    // state yields null, as an empty cell would.
    if (result == null || result.value() == null || !"value".equals(result.state())) {
      return null;
    }
    if (!ShredNumberFormat.showsAsPercent(column)) {
      return DoubleNode.valueOf(result.value());
    }
    // Goes through BigDecimal so that 0.125 becomes 12.5 and 0.07 becomes 7. Plain double
    // arithmetic gives 0.07 * 100 = 7.000000000000001.
    return DoubleNode.valueOf(BigDecimal.valueOf(result.value()).movePointRight(2).doubleValue());
  }

  static boolean hasValue(JsonNode value) {
    if (value == null || value.isNull() || value.isMissingNode()) {
      return false;
    }
    // An empty array holds nothing.
    if (value.isArray()) {
      return !value.isEmpty();
    }
    // Numbers, booleans and objects always count as values, including 0 and false. Text counts
    // only when it is not blank.
    return !value.isTextual() || StringUtils.isNotBlank(value.asText());
  }

  /**
   * The value a cell holds as it would read in the screen's column, or null when nothing was
   * recorded: a select's option label rather than the id, a person by name, a Yes/No as Yes or No.
   */
  String display(Column column, JsonNode value) {
    if (!hasValue(value)) {
      return null;
    }
    return String.join(LIST_SEPARATOR, labelsOf(column, value));
  }

  /**
   * The value a cell holds as the several labels a reviewer would read it as: one entry for a
   * single-value column, several for a person or multi-select cell, none when nothing was
   * recorded. {@link #display} joins these, and {@link #matcher} tests membership against them.
   */
  List<String> labelsOf(Column column, JsonNode value) {
    if (!hasValue(value)) {
      return List.of();
    }
    return switch (column.getType()) {
      // 12.50 shows as "12.5", and 1E+2 shows as "100" rather than in exponent form. A numeric
      // column holding a non-number shows that value's text.
      case NUMBER, FORMULA -> List.of(value.isNumber() ? value.decimalValue().stripTrailingZeros().toPlainString() : value.asText());
      // A cell that is not a JSON boolean is read through Jackson's asBoolean coercion.
      case BOOLEAN -> List.of(value.asBoolean() ? YES : NO);
      // Option ids become their labels; an id that matches no option falls back to its raw text.
      case SELECT, MULTI_SELECT -> elements(value, element -> optionText(column, element));
      case PERSON -> elements(value, this::personLabel);
      // Text, long text, link and date are already what is shown.
      default -> List.of(value.isTextual() ? value.asText() : value.toString());
    };
  }

  BigDecimal numberOf(JsonNode value) {
    // Only JSON numbers count. A textual "5" yields null, so numberMatcher never matches a text
    // cell.
    return value != null && value.isNumber() ? value.decimalValue() : null;
  }

  /** Whether a person cell carries the given user, whoever else is in it. */
  boolean holdsPerson(JsonNode value, String userName) {
    // Only array cells can match, and user names compare ignoring case. A single user name stored
    // as plain text returns false.
    if (value == null || !value.isArray() || userName == null) {
      return false;
    }
    for (JsonNode element : value) {
      if (element.isTextual() && element.asText().equalsIgnoreCase(userName)) {
        return true;
      }
    }
    return false;
  }

  /** Group names by ID. */
  Map<Integer, String> groupNames() {
    if (template == null) {
      return Map.of();
    }
    Map<Integer, String> names = new HashMap<>();
    // If two groups share an id, the later one's name replaces the earlier.
    template.getGroups().forEach(group -> names.put(group.getId(), group.getName()));
    return names;
  }

  /**
   * The values a reviewer can choose from, in the order the dropdown presents them; empty where the
   * column is not one of the two dropdowns.
   */
  static List<String> optionNames(Column column) {
    if (!SELECT.equals(column.getType()) && !MULTI_SELECT.equals(column.getType())) {
      return List.of();
    }
    // The sort is stable, so options with the same position keep their template order.
    return column.getValues().stream()
        .sorted(Comparator.comparingInt(ColumnValue::getPosition))
        .map(ColumnValue::getValue)
        .toList();
  }

  /**
   * A test of whether a column's cell equals the value the user asked about, in whatever shape the
   * column stores it. A value that is not among a dropdown's options is rejected.
   */
  Predicate<JsonNode> matcher(Column column, String value) {
    // Validation runs here, when the predicate is built, so an invalid request fails before any
    // row is tested.
    return switch (column.getType()) {
      case SELECT, MULTI_SELECT -> optionMatcher(column, value);
      case BOOLEAN -> booleanMatcher(column, value);
      case NUMBER, FORMULA -> numberMatcher(column, value);
      case PERSON -> cell -> holdsPersonNamed(cell, value);
      // Exact, case-sensitive comparison with the stored text; the value is not parsed as a date.
      case DATE -> cell -> hasValue(cell) && cell.asText().equals(value);
      // Text, long text and link: the label is what a user reads, so that is what matches.
      default -> cell -> hasValue(cell) && StringUtils.containsIgnoreCase(display(column, cell), value);
    };
  }

  private Predicate<JsonNode> optionMatcher(Column column, String value) {
    // The request is compared with each option trimmed and ignoring case, but the predicate
    // compares against the option's own text. That text is what labelsOf returns for an id that
    // resolves.
    String option = optionNames(column).stream()
        .filter(name -> name.trim().equalsIgnoreCase(value))
        .findFirst()
        .orElseThrow(() -> new VisiToolException("\"" + value + "\" is not one of the options of the column \""
            + column.getName() + "\". Its options are: " + String.join(", ", optionNames(column)) + "."));
    // A multi-select cell matches when any of its labels equals the option.
    return cell -> labelsOf(column, cell).contains(option);
  }

  private static Predicate<JsonNode> booleanMatcher(Column column, String value) {
    boolean wanted;
    if (YES.equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
      wanted = true;
    } else if (NO.equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
      wanted = false;
    } else {
      throw new VisiToolException("\"" + column.getName() + "\" is a Yes/No column: ask for Yes or No, not \"" + value + "\".");
    }
    // An unset cell matches neither Yes nor No, so asking for No does not count blank cells.
    return cell -> hasValue(cell) && cell.asBoolean() == wanted;
  }

  private Predicate<JsonNode> numberMatcher(Column column, String value) {
    BigDecimal wanted;
    try {
      // Commas are dropped as thousands separators, so "1,250.5" parses as 1250.5.
      wanted = new BigDecimal(value.replace(",", ""));
    } catch (NumberFormatException e) {
      throw new VisiToolException("\"" + column.getName() + "\" is a Number column: ask for a number, not \"" + value + "\".");
    }
    return cell -> {
      BigDecimal number = numberOf(cell);
      // compareTo rather than equals, so 5 and 5.0 are one answer.
      return number != null && number.compareTo(wanted) == 0;
    };
  }

  /**
   * Whether a person cell holds someone the given name refers to: by user name, by display name, or
   * by the label the screen shows for them.
   */
  private boolean holdsPersonNamed(JsonNode cell, String value) {
    if (cell == null || !cell.isArray()) {
      return false;
    }
    for (JsonNode element : cell) {
      String userName = element.asText();
      ShredPerson person = personOf(userName);
      // Tries three forms in turn: the user name, the trimmed display name, and the screen label
      // without its inactive suffix. So "Ann Lee (alee)" finds one of two people named Ann Lee,
      // and an inactive user is found without typing the suffix.
      if (userName.equalsIgnoreCase(value)
          || person != null && value.equalsIgnoreCase(StringUtils.trim(person.displayName()))
          || StringUtils.removeEnd(personLabel(element), INACTIVE_SUFFIX).equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  private ShredPerson personOf(String userName) {
    // An exact key lookup comes first. Only on a miss does it scan every person, ignoring case.
    ShredPerson person = people.get(userName);
    return person != null ? person
        : people.values().stream().filter(candidate -> candidate.userName().equalsIgnoreCase(userName)).findFirst().orElse(null);
  }

  private String personLabel(JsonNode userNameNode) {
    String userName = userNameNode.asText();
    ShredPerson person = personOf(userName);
    if (person == null) {
      return userName;
    }
    // A blank display name falls back to the user name. Two people named "Ann Lee" show as "Ann
    // Lee (alee)", and "Ann Lee (alee) (inactive)" when that person is inactive.
    String name = StringUtils.defaultIfBlank(person.displayName(), userName).trim();
    if (sharedDisplayNames.contains(name.toLowerCase(Locale.ROOT))) {
      name = name + " (" + person.userName() + ")";
    }
    return person.active() ? name : name + INACTIVE_SUFFIX;
  }

  private static String optionText(Column column, JsonNode optionId) {
    return column.getValues().stream()
        .filter(option -> optionId.isNumber() && option.getId() == optionId.intValue())
        .map(ColumnValue::getValue)
        .findFirst()
        .orElse(optionId.isTextual() ? optionId.asText() : optionId.toString());
  }

  /** A multi-value cell's elements, or the single value where the cell is not an array. */
  private static List<String> elements(JsonNode value, Function<JsonNode, String> label) {
    List<String> labels = new ArrayList<>();
    if (value.isArray()) {
      value.forEach(element -> labels.add(label.apply(element)));
    } else {
      labels.add(label.apply(value));
    }
    return labels;
  }

  /** How a column's name compares: case and whitespace blind. */
  static String nameKey(String name) {
    // A null name gives an empty key.
    return StringUtils.deleteWhitespace(StringUtils.defaultString(name)).toLowerCase(Locale.ROOT);
  }

  /** Whether a column is pinned outside any group, which places it after the others. */
  private static boolean showsOnTheRight(ShredReportTemplate.Column column) {
    return column.isPinned() && column.getGroupId() == null;
  }
}
