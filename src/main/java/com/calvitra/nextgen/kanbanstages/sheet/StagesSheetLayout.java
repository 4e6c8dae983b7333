/*
 * Defines the fixed six-column layout of the stages spreadsheet and converts question types to and
 * from the labels shown in it. The column constants are positions in HEADERS, so the two must
 * change together. typeFromLabel has no label table of its own: it runs every type through
 * typeLabel and compares both sides through the same normalise step, so a label changed in the
 * switch is read back with no other edit.
 */
package com.calvitra.nextgen.kanbanstages.sheet;

import com.calvitra.nextgen.enums.QuestionType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The single definition of the spreadsheet layout an admin uses to author
 * stages: the header row, the column each value sits in, and the labels used
 * for question types.
 *
 * <p>One row is one question. The stage columns repeat on every row and carry
 * the stage's order and name. The question columns carry that question's order,
 * its type, its text and, for multiple choice, its choices; a stage with no
 * questions is a row with only the stage columns filled.
 */
public final class StagesSheetLayout {

    /** Stage order, stage name, question order, type, text, choices. */
    public static final List<String> HEADERS =
            List.of("Stage Order", "Stage Name", "Question Order", "Question Type", "Question Text", "Choices");

    /** Column holding the stage's order. */
    public static final int STAGE_ORDER_COLUMN = 0;

    /** Column holding the stage's name. */
    public static final int STAGE_NAME_COLUMN = 1;

    /** Column holding a question's order within its stage. */
    public static final int QUESTION_ORDER_COLUMN = 2;

    /** Column holding the question's type label. */
    public static final int QUESTION_TYPE_COLUMN = 3;

    /** Column holding the question's text. */
    public static final int QUESTION_TEXT_COLUMN = 4;

    /** Column holding the multiple-choice options, one per line. */
    public static final int CHOICES_COLUMN = 5;

    /**
     * Matches one or more whitespace characters of any kind, which normalise collapses to a single
     * space.
     */
    private static final Pattern WHITESPACE_RUNS = Pattern.compile("\\s+");

    private StagesSheetLayout() {}

    /**
     * The spreadsheet label for a question type, or {@code null} when there is
     * no type to show.
     */
    public static String typeLabel(QuestionType type) {
        if (type == null) {
            return null;
        }
        // The switch expression has no default, so a new QuestionType constant will not compile
        // until it gets a label here.
        return switch (type) {
            case YES_NO -> "Yes / No";
            case MULTIPLE_CHOICE -> "Multiple Choice";
            case FREE_TEXT -> "Free Text";
        };
    }

    /**
     * Reads a spreadsheet label back to its type, ignoring case, the spaces
     * around the text, and any run of spaces. Empty when the label names no
     * type; the parser turns that into a row problem.
     */
    public static Optional<QuestionType> typeFromLabel(String label) {
        if (label == null) {
            return Optional.empty();
        }
        // Example: "  yes  /   NO " trims to "yes  /   NO", collapses to "yes / NO" and lowercases
        // to "yes / no", which equals normalise("Yes / No"), giving YES_NO.
        var normalised = normalise(label);
        return Arrays.stream(QuestionType.values())
                .filter(type -> normalise(typeLabel(type)).equals(normalised))
                .findFirst();
    }

    private static String normalise(String label) {
        // Trimming happens before collapsing, so leading and trailing whitespace is removed rather
        // than left as a single space. Locale.ROOT keeps the lowercasing the same whatever the
        // server's default locale is.
        return WHITESPACE_RUNS.matcher(label.trim()).replaceAll(" ").toLowerCase(Locale.ROOT);
    }
}
