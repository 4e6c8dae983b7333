/*
 * Turns a parsed formula tree into one Excel formula string for a single sheet row. translate
 * builds a fresh Translation that walks the tree recursively through of, translated and call. On
 * that walk, formula-backed refs are inlined and plain refs become row-specific cells via the
 * supplied letter lookup. Failures never throw: they set missingColumn or tooLong, after which
 * every of call yields an empty string and translate returns empty. topLevelRoundPlaces is
 * independent and only inspects the root.
 */
package com.calvitra.shredformula.excel;

import com.calvitra.shredformula.ast.BinaryNode;
import com.calvitra.shredformula.ast.CallNode;
import com.calvitra.shredformula.ast.ColumnRefNode;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.ast.GroupNode;
import com.calvitra.shredformula.model.FormulaFunction;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Translates a formula AST into an IFERROR-wrapped Excel formula, or returns empty when it cannot.
 *
 * <p>References become IF(ISERROR(cell),cell,IF(COUNT(cell)=0,NA(),cell)): an errored cell passes its
 * error on, a cell without a number surfaces NA, and otherwise the value passes through. The whole tree
 * is wrapped in an outer IFERROR that turns errors and NA into a blank cell.
 *
 * <p>Aggregates skip blank (NA) arguments and propagate errored ones.
 *
 * <p>Output must clear FormulaExcelWhitelist and stay within MAX_FORMULA_LENGTH, else empty.
 */
public final class FormulaExcelTranslator {

  /** Upper bound on emitted formula length. */
  public static final int MAX_FORMULA_LENGTH = 8192;
  /** Stands in for a blank argument of MIN, so it never becomes the minimum. */
  private static final String MIN_SENTINEL = "9.99E+307";
  /** Stands in for a blank argument of MAX, so it never becomes the maximum. */
  private static final String MAX_SENTINEL = "-9.99E+307";

  private FormulaExcelTranslator() {
  }

  /**
   * Emits the IFERROR-wrapped formula for a tree, or empty when it cannot be translated (an inlining
   * cycle, a ref to an unknown column, an unknown node, or output that overruns the length limit or
   * whitelist). A ref inlines its formula when that ref is itself formula-backed, else resolves to its cell.
   */
  public static Optional<String> translate(
      FormulaNode tree, Map<String, FormulaNode> formulaTreesByRef, Function<String, String> columnLetterOfRef, int row) {
    // A new Translation per call keeps the cycle guard and stop flags from leaking between trees
    // or rows.
    Translation translation = new Translation(formulaTreesByRef, columnLetterOfRef, row);
    String body = translation.of(tree);
    // Checked before wrapping because a stopped walk can still leave partial text such as "()" in
    // body.
    if (translation.stopped()) {
      return Optional.empty();
    }
    // The length limit is applied to the wrapped string, so a body of 8181 to 8192 characters
    // still fails once the 12 wrapper characters are added.
    String formula = "IFERROR(" + body + ",\"\")";
    return formula.length() <= MAX_FORMULA_LENGTH && FormulaExcelWhitelist.matches(formula)
        ? Optional.of(formula)
        : Optional.empty();
  }

  /** The top-level ROUND's integer decimals the tree applies, or null when it is not ROUND-rooted. */
  public static Integer topLevelRoundPlaces(FormulaNode tree) {
    FormulaNode node = tree;
    // Redundant parentheses are peeled first, so ((ROUND(x,2))) still reports 2.
    while (node instanceof GroupNode group) {
      node = group.inner();
    }
    // A ROUND without places counts as 0, matching what call emits; any other root, including a
    // binary expression containing a ROUND, gives null.
    return node instanceof CallNode call && call.function() == FormulaFunction.ROUND
        ? (call.places() == null ? 0 : call.places().intValue())
        : null;
  }

  /** Per-run translation state: the inlining cycle guard and the flags that stop the walk. */
  private static final class Translation {
    private final Map<String, FormulaNode> formulaTreesByRef;
    private final Function<String, String> columnLetterOfRef;
    private final int row;
    /**
     * Refs on the current inlining path only; they are removed on the way back out.
     */
    private final Set<String> inliningRefs = new HashSet<>();
    /**
     * Also set for unknown node types and inlining cycles, so it marks any untranslatable tree,
     * not just a missing column.
     */
    private boolean missingColumn;
    private boolean tooLong;

    private Translation(Map<String, FormulaNode> formulaTreesByRef, Function<String, String> columnLetterOfRef, int row) {
      this.formulaTreesByRef = formulaTreesByRef;
      this.columnLetterOfRef = columnLetterOfRef;
      this.row = row;
    }

    private boolean stopped() {
      return missingColumn || tooLong;
    }

    /**
     * Every recursive step passes through here, so once a flag is set the remaining subtrees
     * collapse to empty strings instead of building more text.
     */
    private String of(FormulaNode node) {
      if (stopped()) {
        return "";
      }
      String text = translated(node);
      // Checking each fragment stops a deep tree early rather than after the whole string is
      // assembled.
      if (text.length() > MAX_FORMULA_LENGTH) {
        tooLong = true;
        return "";
      }
      // A nested call may have set a flag while text still holds partial output, so that text is
      // discarded.
      return stopped() ? "" : text;
    }

    private String translated(FormulaNode node) {
      if (node instanceof ColumnRefNode ref) {
        // The stored-tree check wins, so a ref that also has a column letter is inlined and never
        // read from its cell.
        return isInlined(ref) ? inlined(ref.ref()) : reference(ref.ref());
      }
      if (node instanceof GroupNode group) {
        return "(" + of(group.inner()) + ")";
      }
      if (node instanceof BinaryNode binary) {
        // Wrapping every binary result in parentheses keeps the tree's grouping whatever Excel's
        // own operator precedence would do.
        return "(" + of(binary.left()) + binary.operator().getSymbol() + of(binary.right()) + ")";
      }
      if (node instanceof CallNode call) {
        return call(call);
      }
      // Any other node type reuses missingColumn to stop the walk.
      missingColumn = true;
      return "";
    }

    /** A formula-backed ref with a stored body inlines rather than reading its cell, at any depth. */
    private boolean isInlined(FormulaNode node) {
      return node instanceof ColumnRefNode ref && formulaTreesByRef.containsKey(ref.ref());
    }

    private String inlined(String ref) {
      // add returns false when the ref is already being inlined higher up, e.g. A's formula refers
      // to B and B's refers back to A.
      if (!inliningRefs.add(ref)) {
        // cycle: not translatable
        missingColumn = true;
        return "";
      }
      String body = "(" + of(formulaTreesByRef.get(ref)) + ")";
      // Removing the ref after its body is built lets two sibling refs both inline the same third
      // ref without being taken for a cycle.
      inliningRefs.remove(ref);
      return body;
    }

    private String reference(String ref) {
      String cell = cellOf(ref);
      // cellOf reports an unknown ref through the flag, so its empty result is never wrapped.
      if (missingColumn) {
        return "";
      }
      // an errored cell passes its error on; a cell without a number surfaces NA; otherwise the value
      return "IF(ISERROR(" + cell + ")," + cell + ",IF(COUNT(" + cell + ")=0,NA()," + cell + "))";
    }

    private String call(CallNode call) {
      if (call.function() == FormulaFunction.ROUND) {
        // ROUND and ABS use only their first argument with no blank guard, so a blank input
        // surfaces NA and the outer IFERROR blanks it. The places digits must also clear the
        // whitelist, so places of 3 to 9 make translate return empty.
        return "ROUND(" + of(call.values().get(0)) + "," + (call.places() == null ? 0 : call.places().intValue()) + ")";
      }
      if (call.function() == FormulaFunction.ABS) {
        return "ABS(" + of(call.values().get(0)) + ")";
      }
      // plain cell refs aggregate directly over the cell list; anything else is translated per argument
      if (call.values().stream().allMatch(value -> value instanceof ColumnRefNode ref && !isInlined(ref))) {
        return aggregateOfCells(call.function(), call.values());
      }
      // Each argument goes through of, so after one fails the stream still maps the rest, each to
      // an empty string.
      List<String> values = call.values().stream().map(this::of).toList();
      // The summed length is checked here because aggregate repeats every argument several times
      // in its output.
      if (stopped() || values.stream().mapToInt(String::length).sum() > MAX_FORMULA_LENGTH) {
        // Only one reason is recorded: a missing column stays the cause, otherwise the overrun
        // sets tooLong.
        tooLong = !missingColumn;
        return "";
      }
      return aggregate(call.function(), values);
    }

    // An error in any cell propagates, no number in any cell gives NA, else the function over the cells.
    private String aggregateOfCells(FormulaFunction function, List<FormulaNode> refs) {
      // The cast holds because this path is taken only when every value is a plain, non-inlined
      // ColumnRefNode.
      List<String> cells = refs.stream().map(ref -> cellOf(((ColumnRefNode) ref).ref())).toList();
      String list = String.join(",", cells);
      String sum = "SUM(" + list + ")";
      // The SUM over the cells only probes for errors. ISERR ignores NA, so an errored cell such
      // as a division by zero propagates while blanks fall through to the COUNT test.
      // function.name() becomes the Excel function name, so it must be one of the whitelisted
      // names.
      return "IF(ISERR(" + sum + ")," + sum + ",IF(COUNT(" + list + ")=0,NA()," + function.name() + "(" + list + ")))";
    }

    private String cellOf(String ref) {
      // A null letter marks the ref unknown; otherwise the row is appended, e.g. letter C and row
      // 7 give C7.
      String letter = columnLetterOfRef.apply(ref);
      if (letter == null) {
        missingColumn = true;
        return "";
      }
      return letter + row;
    }

    // An aggregate over translated arguments: the first errored argument propagates, NA when no
    // argument is a number, else the function with blank (NA) arguments replaced by a neutral operand.
    // AVERAGE divides by the count of numeric arguments.
    private String aggregate(FormulaFunction function, List<String> values) {
      // count adds ISNUMBER booleans, so with three arguments of which one is blank it evaluates
      // to 2.
      String count = values.stream().map(value -> "ISNUMBER(" + value + ")").collect(Collectors.joining("+"));
      String result;
      switch (function) {
        // Blanks add 0 and the divisor counts only numbers, so arguments 4, blank and 8 give
        // (4+0+8)/2 = 6.
        case AVERAGE -> result = "SUM(" + skippingBlanks(values, "0") + ")/(" + count + ")";
        case MIN -> result = "MIN(" + skippingBlanks(values, MIN_SENTINEL) + ")";
        case MAX -> result = "MAX(" + skippingBlanks(values, MAX_SENTINEL) + ")";
        default -> result = "SUM(" + skippingBlanks(values, "0") + ")";
      }
      // The zero-count guard sits inside all error checks, and it also keeps AVERAGE from dividing
      // by zero.
      String guarded = "IF((" + count + ")=0,NA()," + result + ")";
      // Wrapping from the last argument back to the first puts the first argument's test
      // outermost, so the leftmost error is the one returned.
      for (int index = values.size() - 1; index >= 0; index--) {
        String value = values.get(index);
        guarded = "IF(ISERR(" + value + ")," + value + "," + guarded + ")";
      }
      return guarded;
    }

    // Replaces each NA (blank) argument by the given neutral operand; other values pass through.
    private static String skippingBlanks(List<String> values, String blankAs) {
      // Each argument appears twice in its IF, one reason output grows quickly with nesting.
      return values.stream()
          .map(value -> "IF(ISNA(" + value + ")," + blankAs + "," + value + ")")
          .collect(Collectors.joining(","));
    }

  }
}
