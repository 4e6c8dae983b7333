/*
 * Turns a flat token list into a formula tree by recursive descent, ranking addition-level
 * operators below multiplication-level ones and treating column references, names, bracketed
 * groups and function calls as values. All methods share one cursor into the token list, and each
 * method leaves it just past what it consumed. Each value slot carries an Expectation saying what
 * came before it, so a missing or misplaced token can be reported with a specific error code and
 * offset. Every failure is thrown as a FormulaSyntaxException, and no partial tree is returned.
 */
package com.calvitra.shredformula.parser;

import com.calvitra.shredformula.ast.BinaryNode;
import com.calvitra.shredformula.ast.CallNode;
import com.calvitra.shredformula.ast.ColumnRefNode;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.ast.GroupNode;
import com.calvitra.shredformula.ast.NameNode;
import com.calvitra.shredformula.check.FormulaErrorCode;
import com.calvitra.shredformula.lexer.FormulaToken;
import com.calvitra.shredformula.lexer.FormulaTokenKind;
import com.calvitra.shredformula.model.FormulaFunction;
import com.calvitra.shredformula.model.FormulaOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class FormulaParser {

	/**
	 * The loops compare precedence for equality, so any operator whose precedence equals ADD's is
	 * folded by sum, and any whose precedence equals MULTIPLY's is folded by product.
	 */
	private static final int ADDITIVE = FormulaOperator.ADD.getPrecedence();
	private static final int MULTIPLICATIVE = FormulaOperator.MULTIPLY.getPrecedence();
	/**
	 * The check compares token text, not numeric value, so "00" or "2.0" is rejected even though
	 * it equals an allowed number.
	 */
	private static final Set<String> ALLOWED_PLACES = Set.of("0", "1", "2");

	private final List<FormulaToken> tokens;
	/**
	 * Position of the next unread token; it moves forward only through next() or an explicit
	 * index++ after a peek.
	 */
	private int index;

	private FormulaParser(List<FormulaToken> tokens) {
		this.tokens = tokens;
	}

	/**
	 * After the top-level sum returns, any unread token is an error. This stops "A B" from quietly
	 * parsing as just A.
	 */
	public static FormulaNode parse(List<FormulaToken> tokens) {
		if (tokens == null || tokens.isEmpty()) {
			throw FormulaSyntaxException.of(FormulaErrorCode.FORMULA_EMPTY, 0);
		}
		FormulaParser parser = new FormulaParser(tokens);
		FormulaNode root = parser.sum(Expectation.START);
		parser.rejectLeftover();
		return root;
	}

	/**
	 * Operators at the same level associate to the left: "A - B - C" builds (A - B) - C, because
	 * each new operator takes the tree built so far as its left side.
	 */
	private FormulaNode sum(Expectation expectation) {
		FormulaNode left = product(expectation);
		while (peekOperator(ADDITIVE)) {
			FormulaToken operator = next();
			left = new BinaryNode(operatorOf(operator), left, product(Expectation.after(operator)), operator.offset());
		}
		return left;
	}

	/**
	 * Binds tighter than sum: for "A + B * C", sum reads A, then the product after + reads B and
	 * folds * C, giving A + (B * C).
	 */
	private FormulaNode product(Expectation expectation) {
		FormulaNode left = primary(expectation);
		while (peekOperator(MULTIPLICATIVE)) {
			FormulaToken operator = next();
			left = new BinaryNode(operatorOf(operator), left, primary(Expectation.after(operator)), operator.offset());
		}
		return left;
	}

	/**
	 * Each token kind is either a value start or a case-specific error. The Expectation picks the
	 * message, so "A +" at the end names the + that lacks a right value.
	 */
	private FormulaNode primary(Expectation expectation) {
		FormulaToken token = peek();
		if (token == null) {
			throw missingAtEnd(expectation);
		}
		return switch (token.kind()) {
			case COLUMN_REF -> new ColumnRefNode(next().text(), token.offset());
			case NAME -> new NameNode(next().text(), token.offset());
			case WORD_CALL -> call();
			case OPEN -> group();
			// Number literals are never values here. Only readPlaces consumes a NUMBER token.
			case NUMBER -> throw FormulaSyntaxException.of(FormulaErrorCode.CONSTANT_NOT_ALLOWED, token.offset());
			case OPERATOR -> throw operatorWithoutValue(expectation, token);
			case CLOSE -> throw closeWhereValueExpected(expectation, token);
			case COMMA -> throw commaWhereValueExpected(expectation, token);
		};
	}

	private FormulaNode call() {
		FormulaToken name = next();
		FormulaFunction function = FormulaFunction.fromName(name.text())
				.orElseThrow(() -> FormulaSyntaxException.of(FormulaErrorCode.UNKNOWN_FUNCTION, name.offset(), name.text()));
		// The opening bracket's offset is kept so an unclosed call points back at where it began.
		FormulaToken open = next();

		FormulaToken first = peek();
		// "f()" is rejected before any value is parsed, with an error code chosen by the kind of
		// function.
		if (first != null && first.is(FormulaTokenKind.CLOSE)) {
			throw emptyCall(function, first);
		}

		List<FormulaNode> values = new ArrayList<>();
		Expectation expectation = Expectation.AFTER_OPEN;
		while (true) {
			values.add(sum(expectation));

			FormulaToken after = peek();
			if (after == null) {
				throw FormulaSyntaxException.of(FormulaErrorCode.UNCLOSED_BRACKET, open.offset());
			}
			if (after.is(FormulaTokenKind.CLOSE)) {
				index++;
				return new CallNode(function, values, null, name.offset());
			}
			if (!after.is(FormulaTokenKind.COMMA)) {
				throw missingOperatorBefore(after);
			}
			index++;

			// A places-accepting function returns at its first comma, so it takes exactly one
			// value followed by one places number.
			if (function.isAcceptsPlaces()) {
				return new CallNode(function, values, readPlaces(open, after), name.offset());
			}
			if (function.getMaxValues() == 1) {
				throw FormulaSyntaxException.of(FormulaErrorCode.ABS_TAKES_ONE_VALUE, after.offset());
			}
			expectation = Expectation.AFTER_COMMA;
		}
	}

	/**
	 * Needs exactly NUMBER then CLOSE after the comma, and consumes both. For example, "ROUND(A,
	 * 1)" yields 1, while "ROUND(A, 1, 2)" fails at the second comma with ROUND_ARGUMENTS.
	 */
	private int readPlaces(FormulaToken open, FormulaToken comma) {
		FormulaToken places = peek();
		if (places == null || places.is(FormulaTokenKind.CLOSE) || places.is(FormulaTokenKind.COMMA)) {
			throw FormulaSyntaxException.of(FormulaErrorCode.MISSING_VALUE, comma.offset());
		}
		if (!places.is(FormulaTokenKind.NUMBER)) {
			throw FormulaSyntaxException.of(FormulaErrorCode.ROUND_ARGUMENTS, places.offset());
		}
		if (!ALLOWED_PLACES.contains(places.text())) {
			throw FormulaSyntaxException.of(FormulaErrorCode.ROUND_PLACES, places.offset());
		}
		index++;

		FormulaToken after = peek();
		if (after == null) {
			throw FormulaSyntaxException.of(FormulaErrorCode.UNCLOSED_BRACKET, open.offset());
		}
		if (!after.is(FormulaTokenKind.CLOSE)) {
			throw FormulaSyntaxException.of(FormulaErrorCode.ROUND_ARGUMENTS, after.offset());
		}
		index++;
		return Integer.parseInt(places.text());
	}

	/**
	 * A comma directly inside plain brackets gets its own error code, separate from other leftover
	 * tokens, because commas belong only to calls.
	 */
	private FormulaNode group() {
		FormulaToken open = next();
		FormulaNode inner = sum(Expectation.AFTER_OPEN);
		FormulaToken after = peek();
		if (after == null) {
			throw FormulaSyntaxException.of(FormulaErrorCode.UNCLOSED_BRACKET, open.offset());
		}
		if (after.is(FormulaTokenKind.CLOSE)) {
			index++;
			return new GroupNode(inner, open.offset());
		}
		if (after.is(FormulaTokenKind.COMMA)) {
			throw FormulaSyntaxException.of(FormulaErrorCode.COMMA_OUTSIDE_FUNCTION, after.offset());
		}
		throw missingOperatorBefore(after);
	}

	/**
	 * A stray CLOSE or COMMA at top level gets its own code. Any other leftover token means two
	 * values sit side by side with no operator between them.
	 */
	private void rejectLeftover() {
		FormulaToken leftover = peek();
		if (leftover == null) {
			return;
		}
		if (leftover.is(FormulaTokenKind.CLOSE)) {
			throw FormulaSyntaxException.of(FormulaErrorCode.UNOPENED_BRACKET, leftover.offset());
		}
		if (leftover.is(FormulaTokenKind.COMMA)) {
			throw FormulaSyntaxException.of(FormulaErrorCode.COMMA_OUTSIDE_FUNCTION, leftover.offset());
		}
		throw missingOperatorBefore(leftover);
	}

	private static FormulaSyntaxException emptyCall(FormulaFunction function, FormulaToken close) {
		if (function.isAcceptsPlaces()) {
			return FormulaSyntaxException.of(FormulaErrorCode.ROUND_ARGUMENTS, close.offset());
		}
		if (function.getMaxValues() == 1) {
			return FormulaSyntaxException.of(FormulaErrorCode.ABS_TAKES_ONE_VALUE, close.offset());
		}
		return FormulaSyntaxException.of(FormulaErrorCode.TOO_FEW_VALUES, close.offset(), function.name());
	}

	private FormulaSyntaxException missingAtEnd(Expectation expectation) {
		// The offset of the last token stands in for the end of input. parse has already rejected
		// an empty list, so this index is valid.
		int end = tokens.get(tokens.size() - 1).offset();
		return switch (expectation.kind()) {
			case AFTER_OPERATOR -> operatorNeedsValues(expectation.operator());
			case AFTER_OPEN -> FormulaSyntaxException.of(FormulaErrorCode.UNCLOSED_BRACKET, end);
			case AFTER_COMMA -> FormulaSyntaxException.of(FormulaErrorCode.MISSING_VALUE, end);
			case START -> FormulaSyntaxException.of(FormulaErrorCode.FORMULA_EMPTY, 0);
		};
	}

	private static FormulaSyntaxException operatorWithoutValue(Expectation expectation, FormulaToken operator) {
		// In "A + * B", the slot after + finds *, and the error names + because it is the operator
		// lacking a value. At the start, as in "* A", the error names the * token itself.
		return operatorNeedsValues(
				expectation.kind() == ExpectationKind.AFTER_OPERATOR ? expectation.operator() : operator);
	}

	private static FormulaSyntaxException closeWhereValueExpected(Expectation expectation, FormulaToken close) {
		return switch (expectation.kind()) {
			case AFTER_OPERATOR -> operatorNeedsValues(expectation.operator());
			case AFTER_OPEN, AFTER_COMMA -> FormulaSyntaxException.of(FormulaErrorCode.MISSING_VALUE, close.offset());
			case START -> FormulaSyntaxException.of(FormulaErrorCode.UNOPENED_BRACKET, close.offset());
		};
	}

	private static FormulaSyntaxException commaWhereValueExpected(Expectation expectation, FormulaToken comma) {
		return switch (expectation.kind()) {
			case AFTER_OPERATOR -> operatorNeedsValues(expectation.operator());
			case AFTER_OPEN, AFTER_COMMA -> FormulaSyntaxException.of(FormulaErrorCode.MISSING_VALUE, comma.offset());
			case START -> FormulaSyntaxException.of(FormulaErrorCode.COMMA_OUTSIDE_FUNCTION, comma.offset());
		};
	}

	private static FormulaSyntaxException operatorNeedsValues(FormulaToken operator) {
		return FormulaSyntaxException.of(FormulaErrorCode.OPERATOR_NEEDS_VALUES, operator.offset(), operator.text());
	}

	private static FormulaSyntaxException missingOperatorBefore(FormulaToken token) {
		// The flag tells the error consumer whether the unexpected text was a column reference.
		return FormulaSyntaxException.naming(
				FormulaErrorCode.MISSING_OPERATOR, token.offset(), token.text(), token.is(FormulaTokenKind.COLUMN_REF));
	}

	private boolean peekOperator(int precedence) {
		FormulaToken token = peek();
		return token != null
				&& token.is(FormulaTokenKind.OPERATOR)
				&& operatorOf(token).getPrecedence() == precedence;
	}

	private static FormulaOperator operatorOf(FormulaToken token) {
		// Only the first character of the token text is looked up. An unknown symbol throws
		// NoSuchElementException from orElseThrow.
		return FormulaOperator.fromSymbol(token.text().charAt(0)).orElseThrow();
	}

	private FormulaToken peek() {
		return index < tokens.size() ? tokens.get(index) : null;
	}

	private FormulaToken next() {
		// There is no bounds check, so callers must peek first or already know that a token is
		// present.
		return tokens.get(index++);
	}

	private enum ExpectationKind { START, AFTER_OPEN, AFTER_COMMA, AFTER_OPERATOR }

	/**
	 * operator is set only for AFTER_OPERATOR. The three fixed instances are shared because they
	 * carry no token.
	 */
	private record Expectation(ExpectationKind kind, FormulaToken operator) {
		static final Expectation START = new Expectation(ExpectationKind.START, null);
		static final Expectation AFTER_OPEN = new Expectation(ExpectationKind.AFTER_OPEN, null);
		static final Expectation AFTER_COMMA = new Expectation(ExpectationKind.AFTER_COMMA, null);

		static Expectation after(FormulaToken operator) {
			return new Expectation(ExpectationKind.AFTER_OPERATOR, operator);
		}
	}
}
