/*
 * Carries a syntax error's code, source offset and optional argument text as data, so callers can
 * build their own message rather than parse getMessage().
 */
package com.calvitra.shredformula.parser;

import com.calvitra.shredformula.check.FormulaErrorCode;

import lombok.Getter;

@Getter
public class FormulaSyntaxException extends RuntimeException {

	private final FormulaErrorCode code;
	private final int offset;
	/**
	 * Holds the function name, operator symbol or offending token text. It is null when the error
	 * is created through the two-argument of.
	 */
	private final String argument;
	private final boolean argumentIsColumnRef;

	FormulaSyntaxException(FormulaErrorCode code, int offset, String argument, boolean argumentIsColumnRef) {
		// The message holds only the code name and offset; the argument is not included.
		super(code.name() + " at " + offset);
		this.code = code;
		this.offset = offset;
		this.argument = argument;
		this.argumentIsColumnRef = argumentIsColumnRef;
	}

	static FormulaSyntaxException of(FormulaErrorCode code, int offset) {
		return new FormulaSyntaxException(code, offset, null, false);
	}

	static FormulaSyntaxException of(FormulaErrorCode code, int offset, String argument) {
		return new FormulaSyntaxException(code, offset, argument, false);
	}

	static FormulaSyntaxException naming(FormulaErrorCode code, int offset, String text, boolean columnRef) {
		return new FormulaSyntaxException(code, offset, text, columnRef);
	}
}
