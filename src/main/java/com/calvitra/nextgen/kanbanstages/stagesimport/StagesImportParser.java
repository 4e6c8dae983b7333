/*
 * Parses sheet rows into ImportedStage values and gathers every problem before failing. parse
 * feeds each row to a Collected accumulator, which records per-row problems as it goes. It also
 * keeps each well-formed stage row, so that clashes spanning rows can be found once all rows are
 * seen: one stage under two orders, or one order under two stages. Stages are built only when the
 * combined problem list is empty, sorted by stage order, with questions sorted by question order.
 * Stage names are matched ignoring case through a lowercased key, and the first spelling seen is
 * the one reported and returned.
 */
package com.calvitra.nextgen.kanbanstages.stagesimport;

import static com.calvitra.nextgen.enums.QuestionType.MULTIPLE_CHOICE;
import static com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout.CHOICES_COLUMN;
import static com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout.QUESTION_ORDER_COLUMN;
import static com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout.QUESTION_TEXT_COLUMN;
import static com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout.QUESTION_TYPE_COLUMN;
import static com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout.STAGE_NAME_COLUMN;
import static com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout.STAGE_ORDER_COLUMN;

import com.calvitra.common.excel.SheetRow;
import com.calvitra.nextgen.enums.QuestionType;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;
import com.calvitra.nextgen.kanbanstages.exception.StagesImportException;
import com.calvitra.nextgen.kanbanstages.sheet.StagesSheetLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns the rows of an authored stages spreadsheet into the stages they
 * describe: one row is one question, and rows that share a stage's columns
 * belong to that stage.
 *
 * <p>Everything the file does wrong is collected rather than stopped at, so an
 * admin fixes the whole sheet in one pass. This parser only reports what the
 * file itself gets wrong.
 */
public final class StagesImportParser {

    /** Longest stage name the app accepts. */
    public static final int MAX_STAGE_NAME_LENGTH = 255;

    /**
     * Message for the INVALID_ROWS failure; the individual "Row n: ..." lines travel as its
     * details.
     */
    private static final String INVALID_HEADLINE = "The file has rows that cannot be imported:";
    private static final int MIN_MULTIPLE_CHOICE_OPTIONS = 2;
    /**
     * Digits only, so a sign, a decimal point, a space or an empty value fails before any parsing
     * is tried.
     */
    private static final Pattern WHOLE_NUMBER = Pattern.compile("\\d+");
    /**
     * \R matches any line-break sequence, including \r\n, so choices separated by either style of
     * break split the same way.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\R");

    private StagesImportParser() {}

    /**
     * Parses the question rows into stages ordered by their stage order, each
     * with its questions ordered by their question order. A stage with no
     * questions rows still yields a stage, with an empty list.
     *
     * <p>A header-only sheet has nothing the app could import and fails with
     * {@link StagesImportException#noStages()}. When rows cannot be imported,
     * every reason is gathered into one {@link StagesImportException} instead
     * of stopping at the first.
     */
    public static List<ImportedStage> parse(List<SheetRow> rows) throws StagesImportException {
        // An empty row list, meaning nothing under the header, fails as NO_STAGES rather than
        // returning an empty stage list.
        if (rows.isEmpty()) {
            throw StagesImportException.noStages();
        }
        var collected = new Collected();
        // Every row is added even after earlier rows have failed, so the admin sees all problems
        // at once.
        rows.forEach(collected::add);

        // stages() is only reached when there are no problems. Maps that kept only the first value
        // seen, or questions stored despite row errors, therefore never leave this class.
        var problems = collected.problems();
        if (!problems.isEmpty()) {
            throw new StagesImportException(
                    StagesImportErrorCode.INVALID_ROWS, INVALID_HEADLINE, problems);
        }
        return collected.stages();
    }

    /**
     * Precondition: every row holds a non-null entry for each column up to CHOICES_COLUMN. Callers
     * use isEmpty with no null check, and get throws for a shorter list.
     */
    private static String cell(SheetRow row, int column) {
        return row.cells().get(column);
    }

    /** Parses a whole number of one or more; blank, fractional, zero and words are all null. */
    private static Integer positiveInt(String value) {
        // Examples: "3" gives 3; "0" matches and parses but returns null; "99999999999" matches
        // but overflows in parseInt, so it is caught and also gives null.
        if (!WHOLE_NUMBER.matcher(value).matches()) {
            return null;
        }
        try {
            var parsed = Integer.parseInt(value);
            return parsed < 1 ? null : parsed;
        } catch (NumberFormatException tooLarge) {
            // A run of digits too big to fit an int.
            return null;
        }
    }

    /** The options a cell holds, one per line, trimmed and with blanks dropped. */
    private static List<String> splitChoices(String choices) {
        // Example: "Red\n\n  Blue \r\nGreen" gives [Red, Blue, Green]. Blank lines never count
        // towards the two-choice minimum.
        return LINE_BREAK.splitAsStream(choices)
                .map(String::trim)
                .filter(choice -> !choice.isEmpty())
                .toList();
    }

    /**
     * Gives "Review" and "REVIEW" one key, so they are treated as the same stage.
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** One well-formed stage row, kept so order clashes can be reported by row. */
    private record StageRow(int rowNumber, String key, int stageOrder) {}

    /** A stage-level problem and the first row it was seen on, for stable ordering. */
    private record StageLine(int firstRow, int tieBreak, String text) {}

    /** A question in the order its stage asks it. */
    private record OrderedQuestion(int order, StageQuestion question) {}

    /** The stages, questions and problems gathered from the file's rows. */
    private static final class Collected {

        /**
         * Row-level messages, in the order the rows were added.
         */
        private final List<String> rowProblems = new ArrayList<>();
        /**
         * One entry per row with a valid name and order, duplicates included, for the cross-row
         * checks.
         */
        private final List<StageRow> stageRows = new ArrayList<>();
        /**
         * First spelling seen per key; later spellings of the same key are ignored.
         */
        private final Map<String, String> names = new HashMap<>();
        /**
         * Question orders already taken in each stage, keyed by stage key.
         */
        private final Map<String, Set<Integer>> usedQuestionOrders = new HashMap<>();
        /**
         * First stage order seen per key; a different later order is caught through stageRows
         * instead.
         */
        private final Map<String, Integer> orderByKey = new HashMap<>();
        private final Map<String, List<OrderedQuestion>> questionsByKey = new HashMap<>();

        /** Reads one row, tolerating any of it and reporting what is wrong. */
        void add(SheetRow row) {
            // Name and order are checked separately, so one bad row can report both problems.
            var name = cell(row, STAGE_NAME_COLUMN);
            var nameValid = checkName(row, name);

            var stageOrder = positiveInt(cell(row, STAGE_ORDER_COLUMN));
            if (stageOrder == null) {
                rowProblems.add(line(row, "Stage order must be a whole number"));
            }
            // Only a row with both a usable name and a usable order registers a stage. Question
            // columns on any other row are still validated, but with a null key, so the question
            // is not stored.
            var stageValid = nameValid && stageOrder != null;
            if (stageValid) {
                registerStage(row, name, stageOrder);
            }
            // A row with every question column empty still registers its stage, which is how a
            // stage with no questions appears.
            if (isQuestionRow(row)) {
                addQuestion(row, stageValid ? key(name) : null);
            }
        }

        /** A usable stage name: present and within the limit. */
        private boolean checkName(SheetRow row, String name) {
            if (name.isEmpty()) {
                rowProblems.add(line(row, "Stage name is missing"));
                return false;
            }
            if (name.length() > MAX_STAGE_NAME_LENGTH) {
                rowProblems.add(
                        line(row, "Stage name is longer than " + MAX_STAGE_NAME_LENGTH + " characters"));
                return false;
            }
            return true;
        }

        private void registerStage(SheetRow row, String name, int stageOrder) {
            var key = key(name);
            // putIfAbsent keeps the first value, while stageRows records every row so that
            // stagesUnderSeveralOrders can report the conflicting ones.
            names.putIfAbsent(key, name);
            orderByKey.putIfAbsent(key, stageOrder);
            stageRows.add(new StageRow(row.rowNumber(), key, stageOrder));
        }

        /** A row describes a question when any of the question columns is filled. */
        private static boolean isQuestionRow(SheetRow row) {
            return !cell(row, QUESTION_ORDER_COLUMN).isEmpty()
                    || !cell(row, QUESTION_TYPE_COLUMN).isEmpty()
                    || !cell(row, QUESTION_TEXT_COLUMN).isEmpty()
                    || !cell(row, CHOICES_COLUMN).isEmpty();
        }

        /** Reads one question row into the stage it belongs to, when its stage and order are well formed. */
        private void addQuestion(SheetRow row, String stageKey) {
            // Each check adds a problem and carries on, so a row missing its type, text and order
            // reports all three.
            var type = StagesSheetLayout.typeFromLabel(cell(row, QUESTION_TYPE_COLUMN));
            if (type.isEmpty()) {
                rowProblems.add(line(row, "Question type is not recognised"));
            }
            var text = cell(row, QUESTION_TEXT_COLUMN);
            if (text.isEmpty()) {
                rowProblems.add(line(row, "Question text is missing"));
            }
            var questionOrder = positiveInt(cell(row, QUESTION_ORDER_COLUMN));
            if (questionOrder == null) {
                rowProblems.add(line(row, "Question order must be a whole number"));
            }
            var choices = splitChoices(cell(row, CHOICES_COLUMN));
            // Choices are judged only when the type is recognised; with an unrecognised type, only
            // the type problem is reported.
            type.ifPresent(recognised -> checkChoices(row, recognised, choices));

            // The question is stored even when its type, text or order is a duplicate or invalid.
            // This is harmless because any recorded problem stops parse before stages() runs.
            if (stageKey != null && questionOrder != null) {
                checkQuestionOrderUnused(row, stageKey, questionOrder);
                questionsByKey
                        .computeIfAbsent(stageKey, ignored -> new ArrayList<>())
                        .add(new OrderedQuestion(questionOrder, toQuestion(type.orElse(null), text, choices)));
            }
        }

        /** Choices belong exactly to the multiple-choice questions that need them. */
        private void checkChoices(SheetRow row, QuestionType type, List<String> choices) {
            // Example: a Multiple Choice row whose cell reads "Yes\n\n" splits to one choice and
            // is reported.
            if (type == MULTIPLE_CHOICE && choices.size() < MIN_MULTIPLE_CHOICE_OPTIONS) {
                rowProblems.add(line(row, "Multiple Choice questions need at least two choices"));
            }
            if (type != MULTIPLE_CHOICE && !choices.isEmpty()) {
                rowProblems.add(line(row, "Only Multiple Choice questions can have choices"));
            }
        }

        /** Two questions at one stage cannot share a question order. */
        private void checkQuestionOrderUnused(SheetRow row, String stageKey, int questionOrder) {
            // Set.add returns false for an order already present. If two "Review" rows both use
            // question order 2, the second row is reported, naming the first spelling of the
            // stage.
            var used = usedQuestionOrders.computeIfAbsent(stageKey, ignored -> new HashSet<>());
            if (!used.add(questionOrder)) {
                rowProblems.add(line(
                        row, "Question order " + questionOrder + " is already used in stage \"" + names.get(stageKey)
                                        + "\""));
            }
        }

        /**
         * The question a row describes. Choices only survive for a
         * multiple-choice question.
         */
        private static StageQuestion toQuestion(QuestionType type, String text, List<String> choices) {
            // Non-multiple-choice questions get null options rather than an empty list.
            var options = type == MULTIPLE_CHOICE ? choices : null;
            // The first and last StageQuestion components are always null for imported questions.
            return new StageQuestion(null, type, text, options, null);
        }

        private static String line(SheetRow row, String message) {
            return "Row " + row.rowNumber() + ": " + message;
        }

        /** Every problem in the file, row problems first, then stage-level ones by the row they start on. */
        List<String> problems() {
            // Row problems keep their row order. Stage-level lines are sorted by their first row;
            // on a tie, the tieBreak of 0 puts "appears more than once" before the tieBreak-1
            // order clash.
            List<String> all = new ArrayList<>(rowProblems);
            stageLevelLines().stream()
                    .sorted(Comparator.comparingInt(StageLine::firstRow).thenComparingInt(StageLine::tieBreak))
                    .map(StageLine::text)
                    .forEach(all::add);
            return all;
        }

        /** Problems about how the stages relate to one another. */
        private List<StageLine> stageLevelLines() {
            List<StageLine> lines = new ArrayList<>();
            lines.addAll(stagesUnderSeveralOrders());
            lines.addAll(ordersUnderSeveralStages());
            return lines;
        }

        /** A stage written under more than one stage order has no single place to go. */
        private List<StageLine> stagesUnderSeveralOrders() {
            // Insertion order makes firstRows.get(0) and get(1) the first rows of the first two
            // distinct orders. Example: "Review" on row 2 with order 1, row 3 with order 1 and row
            // 5 with order 3 gives {1=2, 3=5} and the text "rows 2 and 5". A third order is not
            // listed.
            Map<String, Map<Integer, Integer>> firstRowByOrder = new LinkedHashMap<>();
            for (StageRow stageRow : stageRows) {
                firstRowByOrder
                        .computeIfAbsent(stageRow.key(), ignored -> new LinkedHashMap<>())
                        .putIfAbsent(stageRow.stageOrder(), stageRow.rowNumber());
            }
            List<StageLine> lines = new ArrayList<>();
            firstRowByOrder.forEach((key, rowsByOrder) -> {
                if (rowsByOrder.size() > 1) {
                    var firstRows = new ArrayList<>(rowsByOrder.values());
                    lines.add(new StageLine(
                            firstRows.get(0),
                            0,
                            "Stage \"" + names.get(key) + "\" appears more than once (rows "
                                    + firstRows.get(0)
                                    + " and "
                                    + firstRows.get(1)
                                    + ")"));
                }
            });
            return lines;
        }

        /** A stage order two stages cannot both take. */
        private List<StageLine> ordersUnderSeveralStages() {
            // Example: order 2 used by "Draft" on row 2 and by "Final" on row 4 gives "Stage order
            // 2 is used by both "Draft" and "Final" (rows 2 and 4)". Only the first two stages are
            // named.
            Map<Integer, Map<String, Integer>> firstRowByKey = new LinkedHashMap<>();
            for (StageRow stageRow : stageRows) {
                firstRowByKey
                        .computeIfAbsent(stageRow.stageOrder(), ignored -> new LinkedHashMap<>())
                        .putIfAbsent(stageRow.key(), stageRow.rowNumber());
            }
            List<StageLine> lines = new ArrayList<>();
            firstRowByKey.forEach((order, rowsByKey) -> {
                if (rowsByKey.size() > 1) {
                    var keys = new ArrayList<>(rowsByKey.keySet());
                    int firstRow = rowsByKey.get(keys.get(0));
                    int secondRow = rowsByKey.get(keys.get(1));
                    lines.add(new StageLine(
                            firstRow,
                            1,
                            "Stage order " + order + " is used by both \""
                                    + names.get(keys.get(0))
                                    + "\" and \""
                                    + names.get(keys.get(1))
                                    + "\" (rows "
                                    + firstRow
                                    + " and "
                                    + secondRow
                                    + ")"));
                }
            });
            return lines;
        }

        /** The collected stages, ordered by their stage order, questions in their order. */
        List<ImportedStage> stages() {
            // Two stages sharing an order would already have thrown in parse, so orders are
            // distinct here and the sort gives one definite sequence.
            return orderByKey.entrySet().stream()
                    .sorted(Map.Entry.comparingByValue())
                    .map(entry -> new ImportedStage(names.get(entry.getKey()), orderedQuestions(entry.getKey())))
                    .toList();
        }

        private List<StageQuestion> orderedQuestions(String stageKey) {
            // A stage with no question rows has no entry, so it gets an empty list. Duplicate
            // question orders cannot reach here, so each stage's question order is unambiguous.
            return questionsByKey.getOrDefault(stageKey, List.of()).stream()
                    .sorted(Comparator.comparingInt(OrderedQuestion::order))
                    .map(OrderedQuestion::question)
                    .toList();
        }
    }
}
